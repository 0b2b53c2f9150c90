/*
 * Runs after a reservation action succeeds and asks the map manager for a refreshed copy of the
 * reservation. It passes itself to the success and failure callbacks, which read its type, context
 * and deferred to settle the caller's promise.
 */
package com.esri.indoors.models

import android.content.Context

import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.managers.MapManager

import nl.komponents.kovenant.Deferred

class ReservationActionRefresh(private val reservation: Reservation, val reservationType: ReservationsLayer.ReservationType?, val context: Context?, val deferred: Deferred<Reservation?, Exception>) : (Unit) -> Unit {

    override fun invoke(unit: Unit) {

        val mapManager = MapManager.getInstance()
        mapManager.getRefreshedPoi(reservation)
                // success callback
                .success(ReservationActionRefreshSuccess(this))
                // failure callback
                .fail(ReservationActionRefreshFailure(this))
    }

}
