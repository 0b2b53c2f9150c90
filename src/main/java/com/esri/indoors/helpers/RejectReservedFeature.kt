/*
 * Adapts an error callback to a Kovenant deferred: any exception passed in rejects it unchanged.
 */
package com.esri.indoors.helpers

import nl.komponents.kovenant.Deferred
import com.esri.arcgisruntime.data.ArcGISFeature

class RejectReservedFeature(private val deferred: Deferred<ArcGISFeature?, Exception>) : (Exception) -> Unit{
    override fun invoke(exception: Exception) {
        deferred.reject(exception)
    }
}
