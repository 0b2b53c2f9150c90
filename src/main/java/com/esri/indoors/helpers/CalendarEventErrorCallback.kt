/*
 * Passes a failed calendar lookup on by rejecting the held Deferred with the same exception, so
 * its promise fails.
 */
package com.esri.indoors.helpers

import com.esri.indoors.models.CalendarEvent
import nl.komponents.kovenant.Deferred

internal class CalendarEventErrorCallback(private val deferred: Deferred<CalendarEvent?, Exception>)
    : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        deferred.reject(error)
    }

}
