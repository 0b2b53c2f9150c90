/*
 * Filters a list of hotel units down to those free for a date range by fetching overlapping active
 * reservations and dropping the units they name, then settling the shared deferred with the
 * outcome.
 */
package com.esri.indoors.helpers

import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.models.IndoorsUnit
import java.util.Calendar
import nl.komponents.kovenant.Deferred

internal class AvailableHotelUnitsCallback(private val reservationsLayer: ReservationsLayer,
                                           private val checkInDate: Calendar,
                                           private val checkOutDate: Calendar,
                                           private val deferred:Deferred<List<IndoorsUnit>?,Exception>) : (List<IndoorsUnit>?) -> Unit {
    override fun invoke(hotelUnits: List<IndoorsUnit>?) {
        reservationsLayer.getOverlappingActiveReservations(checkInDate,checkOutDate)
                .success { reservations ->
                    val available = hotelUnits?.filterNot { reservations.contains(it.unitId) }
                    // A null unit list resolves as null, not as an empty list, and a failed
                    // reservation lookup rejects instead.
                    deferred.resolve(available)
                }.fail { error ->
                    deferred.reject(error)
                }
    }
}
