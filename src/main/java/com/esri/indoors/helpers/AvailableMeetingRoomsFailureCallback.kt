/*
 * Logs the failed meeting-room lookup under the reservation helper's tag, then rejects the shared
 * deferred with the same exception, so waiting callers get the original error.
 */
package com.esri.indoors.helpers

import android.util.Log
import com.esri.indoors.models.IndoorsUnit
import nl.komponents.kovenant.Deferred

internal class AvailableMeetingRoomsFailureCallback(
        private val deferred: Deferred<List<IndoorsUnit>?,
                Exception>) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        Log.e(IndoorsReservationModelHelper.TAG, "Can't get meeting rooms from units layer ${exception.message}")
        deferred.reject(exception)
    }
}
