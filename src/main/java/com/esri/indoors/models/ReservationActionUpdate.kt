/*
 * Applies a check-in, check-out or cancel to a reservation feature. It rebuilds a Reservation from
 * the feature's attributes to check again whether the action is still allowed, then writes the new
 * value and state into the attributes and saves the feature. A refused action is thrown as an
 * exception rather than returned as a rejected promise.
 */
package com.esri.indoors.models

import android.content.Context

import com.esri.arcgisruntime.data.ArcGISFeature
import com.esri.arcgisruntime.data.Field
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.helpers.OverrideMessageException
import com.esri.indoors.indoorsModel.ReservationsLayer

import nl.komponents.kovenant.Promise

class ReservationActionUpdate(private val reservationsLayer: ReservationsLayer, private val action: Reservation.ReservationAction, private val context: Context?, private val value: Any?, private val valueField: Field, private val stateValue: Int, private val stateField: Field, private val errorLogSnippet: String) : (ArcGISFeature) -> Promise<Unit, Exception> {

    override fun invoke(reservationFeature: ArcGISFeature): Promise<Unit, Exception> {
        val reservation = Reservation.createReservationFromAttributes(reservationFeature.attributes, reservationFeature.geometry, reservationsLayer)

        // The when covers all three actions, and each check returns an allowed flag paired with an
        // optional user-facing message.
        val (canDo, errorMessage) = when (action) {
            Reservation.ReservationAction.CHECK_IN -> reservation.canCheckInWithErrorMessage(context)
            Reservation.ReservationAction.CHECK_OUT -> reservation.canCheckOutWithErrorMessage(context)
            Reservation.ReservationAction.CANCEL -> reservation.canCancelWithErrorMessage(context)
        }

        if (canDo) {
            // Both fields go into the feature's own attribute map before the save, so the value
            // and the new state are sent in one update.
            reservationFeature.attributes.put(valueField.name, value)
            // set the new reservation state
            reservationFeature.attributes.put(stateField.name, stateValue)
            return FeatureHelper.updateFeature(reservationsLayer, reservationFeature)
        } else {
            // A null or empty message falls back to generic text, so the snippet "cancel" gives
            // "Can no longer cancel reservation."; otherwise the message is kept in an
            // OverrideMessageException.
            if (errorMessage == null || errorMessage.isEmpty()) {
                throw Exception("Can no longer $errorLogSnippet reservation.")
            } else {
                throw OverrideMessageException(errorMessage)
            }
        }
    }

}
