/*
 * Runs a reservation check-in after a yes/no confirmation. When the result is true, it disables
 * both swipe-refresh views, hides the details and error content and shows the progress bar. It
 * then starts the check-in and attaches UI-thread handlers for a success message and an error
 * message. The stored id, titles, zoom flag and event data feed the final details call.
 */
package com.esri.indoors.fragment

import android.content.Context
import android.view.View
import androidx.core.view.isVisible
import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.models.Reservation
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class ReservationCheckInHandler(
    internal val fragment: MapFragment,
    internal val reservation: Reservation,
    private val activityContext: Context,
    private val reservationType: ReservationsLayer.ReservationType,
    internal val uniqueId: String,
    internal val reservationTitle: String,
    internal val reservationSubtitle: String,
    internal val noZoom: Boolean,
    internal val eventData: MutableMap<String, Any?>?
) :
    ((Boolean) -> Unit) {
    /**
     * A false result does nothing, so the details views stay as they were.
     */
    override fun invoke(isGranted: Boolean) {
        if (isGranted) {
            fragment.reservationDetailsSwipeRefresh?.isEnabled = false
            fragment.reservationDetailsErrorSwipeRefresh?.isEnabled = false
            fragment.reservationDetailsLayoutErrorContent?.visibility = View.GONE
            fragment.reservationDetailsLayoutContent?.visibility = View.GONE
            fragment.reservationDetailsProgressBar?.isVisible = true
            // alwaysUi runs after either outcome, so the destination details are requested again
            // whether the check-in succeeds or fails.
            reservation.checkIn(activityContext, reservationType)
                .successUi(CheckInSuccessMessage(this))
                .failUi(CheckInErrorMessage(this))
                .alwaysUi(ShowDestinationDetailsAction(this))
        }
    }
}
