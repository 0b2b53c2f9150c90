/*
 * Reports a finished cancellation based on the calendar lookup result. With no matching event it
 * shows a plain success message. With an event it asks whether to open that event so the user can
 * remove it. In either case it may then return the panel navigation to explore mode.
 */
package com.esri.indoors.helpers

import android.app.Activity
import com.esri.indoors.R
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.CalendarEvent
import com.esri.indoors.models.Reservation

internal class CancelOrViewCalendarEventCallback(private val activity: Activity,
                                               private val reservation: Reservation,
                                               private val collapsePanel: Boolean)
    : (CalendarEvent?) -> Unit {
    override fun invoke(calendarEvents: CalendarEvent?) {
        // A null event means the reservation is not in the calendar, so there is nothing to offer
        // to remove.
        if (calendarEvents == null) {
            val messageToBeDisplayed = java.lang.String.format(
                    activity.getString(R.string.cancel_reservation_success),
                    (if (reservation.unitName != null) reservation.unitName else ""))
            MessageHelper.showMessage(activity, messageToBeDisplayed)
        } else {
            val messageToBeDisplayed = java.lang.String.format(
                    activity.getString(R.string.cancel_reservation_success_remove_from_cal),
                    (if (reservation.unitName != null) reservation.unitName else ""))

            MessageHelper.showConfirmMessage(activity,
                    messageToBeDisplayed,
                    activity.getString(R.string.info),
                    activity.getString(R.string.remove_reservation_from_calendar_option),
                    activity.getString(R.string.close)) { proceedFurther: Boolean ->
                if (proceedFurther) {
                    // Opens the matched event by its ID, converted to Long for viewEvent.
                    Utilities.viewEvent(activity, calendarEvents.eventId.toLong())
                }
            }
        }
        if (collapsePanel) {
            NavigationManager.getInstance().popPanelNavigationTo(NavigationManager.MapMode.EXPLORE)
        }

    }
}
