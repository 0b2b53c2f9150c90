/*
 * Wraps a calendar query as a no-argument function that reads events from the given calendar IDs
 * between two times.
 */
package com.esri.indoors.helpers

import android.app.Activity
import com.esri.indoors.models.CalendarEvent
import java.util.Calendar

internal class CalendarEventsQuery(private val activity: Activity,
                                   private val calendarIds: List<Long>,
                                   private val startTime: Calendar, private val endTime: Calendar)
    : () -> List<CalendarEvent>{
    override fun invoke(): List<CalendarEvent> {
        // The Calendar objects are turned into milliseconds only when invoked, so later changes to
        // them shift the range.
        return Utilities.getAllCalendarEvents(
                activity, calendarIds,
                startTime.timeInMillis,
                endTime.timeInMillis)
    }

}
