/*
 * Filters meeting rooms to those free between the check-in and check-out dates: it queries
 * overlapping active reservations and keeps each room whose unitId the result does not contain,
 * resolving the deferred with that list.
 */
package com.esri.indoors.helpers

import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.models.IndoorsUnit
import java.util.Calendar
import nl.komponents.kovenant.Deferred

internal class AvailableMeetingRoomsCallback(private val reservationsLayer: ReservationsLayer,
                                             private val checkInDate: Calendar,
                                             private val checkOutDate: Calendar,
                                             private val deferred: Deferred<List<IndoorsUnit>?,Exception>) : (List<IndoorsUnit>?) -> Unit {
    override fun invoke(meetingRooms: List<IndoorsUnit>?) {
        reservationsLayer.getOverlappingActiveReservations(checkInDate, checkOutDate)
                .success { reservations ->
                    val available = meetingRooms?.filterNot { reservations.contains(it.unitId) }
                    // When meetingRooms is null, the deferred resolves with null.
                    deferred.resolve(available)
                }.fail { error ->
                    deferred.reject(error)
                }
    }
}
