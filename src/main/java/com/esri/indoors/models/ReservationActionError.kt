/*
 * Failure callback that logs which reservation action failed, using the snippet as the verb in the
 * message, then rejects the deferred with the same exception.
 */
package com.esri.indoors.models

import android.util.Log

import nl.komponents.kovenant.Deferred

class ReservationActionError(private val errorLogSnippet: String?, private val deferred: Deferred<Reservation?, Exception>) : (Exception) -> Unit {

    override fun invoke(exception: Exception) {
        Log.e(Reservation.TAG, "Unable to $errorLogSnippet reservation: ${exception.message}")
        deferred.reject(exception)
    }

}
