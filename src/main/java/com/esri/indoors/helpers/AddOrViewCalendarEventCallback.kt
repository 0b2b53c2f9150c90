/*
 * Decides what happens once a calendar lookup for a reservation finishes. A found event leads to a
 * prompt offering to open that event. A null result adds the reservation to the calendar through
 * the reservation helper, using the stored reservation type.
 */
package com.esri.indoors.helpers

import android.app.Activity
import com.esri.indoors.R
import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.models.CalendarEvent
import com.esri.indoors.models.Reservation

internal class AddOrViewCalendarEventCallback(private val reservationHelper: IndoorsReservationModelHelper,
                                              private val activity: Activity,
                                              private val reservation: Reservation,
                                              private val reservationType: ReservationsLayer.ReservationType) : (CalendarEvent?)-> Unit {

    override fun invoke(calendarEvent: CalendarEvent?) {
        if(calendarEvent!= null){
            // Only a POSITIVE button press opens the existing event; any other choice leaves the
            // calendar as it is.
            MessageHelper.showMessageWithMultipleOptions(activity, activity.getString(R.string.info),
                    activity.getString(R.string.booking_already_exists_calendar),
                    activity.getString(R.string.show_booking), activity.getString(R.string.close),""){buttonType ->
                if(buttonType == MessageHelper.ButtonType.POSITIVE){
                    Utilities.viewEvent(activity, calendarEvent.eventId.toLong())
                }
            }

        }
        else {
            // The new calendar entry takes its start and end from the reservation's own times.
            reservationHelper.addNewPoiToCalendarApp(activity, reservation, reservation.startTime,
                    reservation.endTime, reservationType)
        }
    }
}
