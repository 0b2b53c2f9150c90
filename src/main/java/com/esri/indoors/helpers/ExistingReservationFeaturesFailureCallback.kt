/*
 * Rejects the reservation-features deferred with the given error as is, adding no wrapping or
 * logging.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.ArcGISFeature
import nl.komponents.kovenant.Deferred

internal class ExistingReservationFeaturesFailureCallback(private val deferred: Deferred<List<ArcGISFeature>, Exception>) : (Exception) -> Unit {
    override fun invoke(err: Exception) {
        deferred.reject(err)
    }
}
