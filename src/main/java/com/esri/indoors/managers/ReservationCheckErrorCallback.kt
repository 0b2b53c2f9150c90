/*
 * Treats any failure as no reservation: the deferred is resolved with false and is never rejected.
 */
package com.esri.indoors.managers

import nl.komponents.kovenant.Deferred

class ReservationCheckErrorCallback(private val deferred: Deferred<Any?, Exception>): (Exception) -> Unit {
    override fun invoke(it: Exception) {
        deferred.resolve(false)
    }
}
