/*
 * Failure callback that only rejects a deferred of any value type with the exception it receives.
 */
package com.esri.indoors.models

import nl.komponents.kovenant.Deferred

class ReservationPopulateUnitFailure(private val deferred: Deferred<*, Exception>) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        deferred.reject(exception)
    }
}
