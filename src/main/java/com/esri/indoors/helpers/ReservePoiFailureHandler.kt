/*
 * Failure callback that rejects a Unit deferred with the caught exception wrapped in an
 * IndoorsReservationError, so every rejection carries one error type.
 */
package com.esri.indoors.helpers

import com.esri.indoors.helpers.IndoorsReservationModelHelper.IndoorsReservationError
import nl.komponents.kovenant.Deferred

// Wrap the exception in a reservation error.
internal class ReservePoiFailureHandler(private val deferred: Deferred<Unit, IndoorsReservationError>)
    : (Exception) -> Unit {

    override fun invoke(it: Exception) {
        deferred.reject(IndoorsReservationError(it))
    }
}
