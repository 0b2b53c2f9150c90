/*
 * Records whether any reservations were found in a shared boolean reference and resolves the
 * deferred with that flag. When one exists, it also shows a dialog naming the first reservation's
 * unit, which can open that unit's info card.
 */
package com.esri.indoors.managers

import android.app.Activity
import com.esri.indoors.R
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.models.Poi
import com.esri.indoors.models.Reservation
import kotlin.jvm.internal.Ref
import nl.komponents.kovenant.Deferred

class ReservationCheckCallback(private var reservationExists: Ref.BooleanRef, private val activity: Activity?, private val deferred: Deferred<Boolean, Exception>): (List<Reservation>) -> Unit{
    override fun invoke(roomReservations: List<Reservation>) {
        if (roomReservations.isNotEmpty()) {
            reservationExists.element = true
            // The deferred is resolved right after the dialog is shown, without waiting for the
            // user's answer.
            MessageHelper.showConfirmMessage(activity, activity?.getString(R.string.select_different_duration_message)?.format(roomReservations.first().unitName),
                    activity?.getString(R.string.info), activity?.getString(R.string.show_booking), activity?.getString(R.string.close)) { it ->
                if (it) {
                    NavigationManager.instance.showFeatureInfoCard(roomReservations.firstOrNull() as Poi?, activity)
                }
            }
        } else {
            reservationExists.element = false
        }
        deferred.resolve(reservationExists.element)
    }
}
