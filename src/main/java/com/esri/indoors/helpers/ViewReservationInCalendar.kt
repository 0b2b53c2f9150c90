/*
 * Callback that opens the given calendar event through Utilities.viewEvent, passing its id as a
 * Long; a null event does nothing.
 */
package com.esri.indoors.helpers

import android.app.Activity
import com.esri.indoors.models.CalendarEvent

class ViewReservationInCalendar(private val activity: Activity): (CalendarEvent?) -> Unit {
    override fun invoke(event: CalendarEvent?) {
        event?.let {
            Utilities.viewEvent(activity, it.eventId.toLong())
        }
    }
}
