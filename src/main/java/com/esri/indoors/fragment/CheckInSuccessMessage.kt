/*
 * Success handler for a reservation check-in that shows the success text formatted with the
 * handler's unit name, or empty text when that name is null.
 */
package com.esri.indoors.fragment

import com.esri.indoors.R
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.models.Reservation

internal class CheckInSuccessMessage(private val handler: ReservationCheckInHandler) :
    ((Reservation) -> Unit) {
    /**
     * The reservation passed in is not read; the text always uses the handler's reservation.
     */
    override fun invoke(reservation: Reservation) {
        MessageHelper.showMessage(
            handler.fragment.activity, String.format(
                handler.fragment.getString(R.string.check_in_reservation_success),
                handler.reservation.unitName ?: ""
            )
        )
    }
}
