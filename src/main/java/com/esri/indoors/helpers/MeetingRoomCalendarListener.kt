package com.esri.indoors.helpers

import android.app.Activity
import android.app.Dialog
import android.view.View
import com.esri.indoors.R
import com.esri.indoors.models.Poi
import java.util.Calendar
import kotlin.jvm.internal.Ref

/**
 * Used to handle when the user presses the add to calendar now button, where the user successfully reserves or schedules
 * a meeting room. Attempts to create a new calendar event with information about the meeting, if the user has a
 * calendar app installed.
 */
internal class MeetingRoomCalendarListener(private val poi: Poi?,
                                  private val activity: Activity,
                                  private val startDate: Calendar,
                                  private val endDate: Calendar,
                                  private val meetingTitle: Ref.ObjectRef<String>,
                                  private val meetingRoomDialog: Dialog) : View.OnClickListener {


    /**
     * Builds an event description that contains a link for the room, then fills a busy calendar
     * event with the stored meeting title.
     */
    override fun onClick(p0: View?) {
        val link = SmartLaunch.generateLink(poi)
        val tail = activity.getString(R.string.mtg_room_reserve_description)
        // The description string resource takes the generated link as its format argument.
        val description = String.format(tail, link)

        // Call createEvent to add the reservation to the user's calendar.
        Utilities
                .createEvent(startDate, endDate, poi?.name, "", activity, false,
                        description, meetingTitle.element, Utilities.CalendarStatus.AVAILABILITY_BUSY)
        // The dialog is dismissed once createEvent returns, whether or not an event was created.
        meetingRoomDialog.dismiss()
    }
}
