/*
 * Logs the exception message under the reservation helper's tag, then rejects the shared units
 * deferred with that same exception, so callers see the original error.
 */
package com.esri.indoors.helpers

import android.util.Log
import com.esri.indoors.models.IndoorsUnit
import nl.komponents.kovenant.Deferred

internal class AvailableHotelUnitsFailureCallback(
        private val deferred: Deferred<List<IndoorsUnit>?,
                Exception>) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        Log.e(IndoorsReservationModelHelper.TAG, "Can't get workspaces from units layer ${exception.message}")
        deferred.reject(exception)
    }
}
