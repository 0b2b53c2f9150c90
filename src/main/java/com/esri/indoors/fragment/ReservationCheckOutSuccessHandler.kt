/*
 * Shows the check-out success string filled with the unit name, or an empty string if it is null.
 * The unit name comes from the handler's original reservation, not from the reservation the
 * request returns.
 */
package com.esri.indoors.fragment

import com.esri.indoors.R
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.models.Reservation

class ReservationCheckOutSuccessHandler(private val handler: ReservationCheckOutClickHandler) : (Reservation) -> Unit {
    override fun invoke(reservation: Reservation) {
        val format = this.handler.fragment.getString(R.string.check_out_reservation_success)
        val message = java.lang.String.format(format, this.handler.reservation.unitName ?: "")
        MessageHelper.showMessage(this.handler.fragment.activity, message)
    }
}
