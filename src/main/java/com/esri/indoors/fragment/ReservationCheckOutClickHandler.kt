/*
 * Reacts to the answer of the check-out confirmation for one reservation. On a yes, it disables
 * pull-to-refresh on both detail layouts, hides their content behind a progress bar and starts the
 * check-out request. Its fields are public so the success, error and details handlers built from
 * it can read them back.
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

/**
 * handle click on the check out button
 */
class ReservationCheckOutClickHandler(val fragment: MapFragment,
                                      val reservation: Reservation,
                                      val activityContext: Context,
                                      val reservationType: ReservationsLayer.ReservationType,
                                      val uniqueId: String,
                                      val reservationTitle: String,
                                      val reservationSubtitle: String,
                                      val noZoom: Boolean,
                                      val eventData: MutableMap<String, Any?>?) : (Boolean) -> Unit {

    /**
     * A false answer leaves the panel untouched.
     */
    override fun invoke(success: Boolean) {
        // once the user clicks yes hide and don't allow refreshing detail panel
        if (success) {
            // Refresh is disabled so a pull cannot reload the details while check-out runs;
            // ReservationCheckOutDetailsShower redraws them afterwards.
            this.fragment.reservationDetailsSwipeRefresh?.isEnabled = false
            this.fragment.reservationDetailsErrorSwipeRefresh?.isEnabled = false
            this.fragment.reservationDetailsLayoutErrorContent?.visibility = View.GONE
            this.fragment.reservationDetailsLayoutContent?.visibility = View.GONE
            this.fragment.reservationDetailsProgressBar?.isVisible = true

            // Success and failure each show their own message, and alwaysUi rebuilds the
            // destination details on both paths.
            this.reservation.checkOut(this.activityContext, this.reservationType)
                .successUi(ReservationCheckOutSuccessHandler(this))
                .failUi(ReservationCheckOutErrorHandler(this))
                .alwaysUi(ReservationCheckOutDetailsShower(this))
        }
    }
}
