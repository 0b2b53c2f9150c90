/*
 * Success callback for a reservation refresh that updates hotel notifications when needed, then
 * resolves the deferred with the refreshed reservation.
 */
package com.esri.indoors.models

import com.esri.indoors.helpers.ReservationNotificationHelper
import com.esri.indoors.indoorsModel.ReservationsLayer

class ReservationActionRefreshSuccess(private val outer: ReservationActionRefresh) : (Poi?) -> Unit {
    override fun invoke(poi: Poi?) {
        // A refreshed POI that is not a Reservation becomes null, and that null is what the helper
        // and the deferred receive.
        val updatedReservation = poi as? Reservation
        if (outer.reservationType == ReservationsLayer.ReservationType.HOTEL) {
            ReservationNotificationHelper.updateHotelNotifications(outer.context, updatedReservation)
        }
        outer.deferred.resolve(updatedReservation)
    }
}
