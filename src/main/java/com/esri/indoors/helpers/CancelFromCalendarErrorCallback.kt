/*
 * Runs when the calendar step after a cancellation fails. The error itself is not shown; the user
 * gets the cancellation message with an option to open the calendar app at the reservation's
 * start. Navigation may then return to explore mode.
 */
package com.esri.indoors.helpers

import android.app.Activity
import com.esri.indoors.R
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.Reservation

internal class CancelFromCalendarErrorCallback(private val activity: Activity,
                                             private val reservation: Reservation,
                                             private val collapsePanel: Boolean)
    : (Exception) -> Unit{
    override fun invoke(error: Exception) {
        // A null unitName is formatted as an empty string rather than the text null.
        val messageToBeDisplayed = java.lang.String.format(
                activity.getString(R.string.cancel_reservation_success_remove_from_cal),
                if (reservation.unitName != null) reservation.unitName else "")
        MessageHelper.showConfirmMessage(activity,
                messageToBeDisplayed,
                activity.getString(R.string.info),
                activity.getString(R.string.remove_reservation_from_calendar_option),
                activity.getString(R.string.close)) { proceedFurther: Boolean ->
            if (proceedFurther) {
                Utilities.openCalendarApp(reservation.startTime, activity)
            }
        }
        // Whether the panel is popped depends only on collapsePanel, not on the user's answer in
        // the dialog.
        if (collapsePanel) {
            NavigationManager.getInstance().popPanelNavigationTo(NavigationManager.MapMode.EXPLORE)
        }
    }
}
