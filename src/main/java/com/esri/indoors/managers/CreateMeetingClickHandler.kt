/*
 * Receives the result of a room availability check and either opens a calendar event that books
 * the room or shows the conflict dialog. When the room is available, the event description embeds
 * a link generated for the poi, and the event is marked busy and addressed to the room's schedule
 * email. When it is unavailable, the stored times and both option flags go to the conflict dialog,
 * which uses them to decide whether to offer the list and schedule options.
 */
package com.esri.indoors.managers

import android.app.Activity

import com.esri.indoors.R
import com.esri.indoors.helpers.SmartLaunch
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.models.Poi

import java.util.Calendar

/**
 * CreateMeetingClickHandler - when a user taps on the 'create meeting' button.
 *
 */

internal class CreateMeetingClickHandler(private val poi: Poi,
                                        private val activityContext: Activity,
                                        private val startDate: Calendar,
                                        private val endDate: Calendar,
                                        private val isAllDay: Boolean,
                                        private val showListOptionOnConflict: Boolean,
                                        private val showScheduleOptionOnConflict: Boolean) : ((Boolean) -> Unit) {

    override fun invoke(isAvailable: Boolean) {

        if (isAvailable) {
            // Generate a URI we can use to embed into the meeting's description.
            val linkUri = SmartLaunch.generateLink(poi)
            val rawDescription = activityContext.getString(R.string.mtg_room_reserve_description)
            // The generated link is substituted into the format specifier of the description
            // resource string.
            val description = String.format(rawDescription, linkUri)

            // If the room name or the schedule email is missing, no event is created and nothing
            // else happens, even though the room was available.
            if (poi.name != null && poi.scheduleEmail != null) {
                Utilities.createEvent(startDate,
                                      endDate,
                                      poi.name,
                                      poi.scheduleEmail,
                                      activityContext,
                                      isAllDay,
                                      description,
                                      null,
                                      Utilities.CalendarStatus.AVAILABILITY_BUSY)
            }
        }

        else {
            // This meeting room is not available, show a conflict dialog.
            ListMeetingRoomsManager.showMeetingRoomConflictDialog(activityContext,
                                          poi,
                                          startDate,
                                          endDate,
                                          showListOptionOnConflict,
                                          showScheduleOptionOnConflict)
        }
    }
}
