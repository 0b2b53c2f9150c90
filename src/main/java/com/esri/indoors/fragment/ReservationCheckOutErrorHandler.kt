/*
 * Shows a message when check-out fails.
 */
package com.esri.indoors.fragment

import com.esri.indoors.R
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.OverrideMessageException

class ReservationCheckOutErrorHandler(private val handler: ReservationCheckOutClickHandler) : (Exception) -> Unit {

    override fun invoke(it: Exception) {
        // An OverrideMessageException with a non-blank message is shown verbatim. Any other
        // failure, or a blank override, uses the check-out error string filled with the unit name,
        // or an empty string when the unit name is null.
        val overrideMessage = it as? OverrideMessageException
        if (overrideMessage != null && !overrideMessage.message.isNullOrBlank()) {
            MessageHelper.showMessage(this.handler.fragment.activity, it.message)
            return
        }

        val format = this.handler.fragment.getString(R.string.check_out_reservation_error)
        val message = String.format(format, this.handler.reservation.unitName ?: "")
        MessageHelper.showMessage(this.handler.fragment.activity, message)
    }
}
