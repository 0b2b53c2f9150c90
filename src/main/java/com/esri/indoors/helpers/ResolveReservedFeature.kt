/*
 * Callback that settles a Kovenant deferred and never rejects it: true resolves it with the
 * existing feature, false resolves it with null.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.ArcGISFeature
import nl.komponents.kovenant.Deferred

class ResolveReservedFeature(private val deferred: Deferred<ArcGISFeature?, Exception>,
                             private val existingFeature : ArcGISFeature?): (Boolean) -> Unit{
    override fun invoke(success: Boolean) {
        if (success) {
            deferred.resolve(existingFeature)
        } else {
            deferred.resolve(null)
        }
    }
}
