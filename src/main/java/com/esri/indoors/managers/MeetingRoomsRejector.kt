/*
 * Failure callback that passes the error straight through by rejecting the deferred with it.
 */
package com.esri.indoors.managers

import nl.komponents.kovenant.Deferred

internal class MeetingRoomsRejector(val deferred: Deferred<Any?, Exception>)
    : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        deferred.reject(error)
    }
}
