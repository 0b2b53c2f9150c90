package com.esri.indoors.helpers

import com.esri.indoors.models.CalendarEvent
import com.esri.indoors.models.Reservation
import nl.komponents.kovenant.Deferred

internal class CalendarEventMatchCallback(private val reservation: Reservation,
                                        private val deferred: Deferred<CalendarEvent, Exception>)
    : (List<CalendarEvent>) -> Unit {

    override fun invoke(calendarEvents: List<CalendarEvent>) {
        // Matches on title only. If several events match, the first is used. If none match, the
        // result rejects, which callers read as "not in the calendar".
        var filteredEvents = calendarEvents.filter { it.title == reservation.title }
        filteredEvents.firstOrNull()?.let { deferred.resolve(it) } ?: deferred.reject(Exception("No calendar event matches the reservation."))
    }
}
