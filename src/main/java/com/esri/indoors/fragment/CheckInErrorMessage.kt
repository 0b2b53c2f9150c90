/*
 * Failure handler for a reservation check-in that shows the exception's own text when it is an
 * OverrideMessageException, otherwise a generic error naming the unit.
 */
package com.esri.indoors.fragment

import com.esri.indoors.R
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.OverrideMessageException

internal class CheckInErrorMessage(private val handler: ReservationCheckInHandler) :
    ((Exception) -> Unit) {
    override fun invoke(it: Exception) {
        // An override with a blank or null message falls through to the generic text, so the user
        // never gets an empty message.
        if (it is OverrideMessageException && !it.message.isNullOrBlank()) {
            MessageHelper.showMessage(
                handler.fragment.activity, it.message
            )
        } else {
            // A null unit name formats as empty text.
            MessageHelper.showMessage(
                handler.fragment.activity, String.format(
                    handler.fragment.getString(R.string.check_in_reservation_error),
                    handler.reservation.unitName ?: ""
                )
            )
        }
    }
}
