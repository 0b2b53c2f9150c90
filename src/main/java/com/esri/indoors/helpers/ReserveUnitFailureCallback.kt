/*
 * Wraps any exception in an IndoorsReservationError without the conflict flag and rejects the
 * booking deferred with it.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.ArcGISFeature
import nl.komponents.kovenant.Deferred

internal class ReserveUnitFailureCallback(private val deferred: Deferred<ArcGISFeature?, IndoorsReservationModelHelper.IndoorsReservationError>) : (Exception) -> Unit {
    override fun invoke(err: Exception) {
        deferred.reject(IndoorsReservationModelHelper.IndoorsReservationError(err))
    }
}
