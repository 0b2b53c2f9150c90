package com.esri.indoors.helpers

import com.esri.indoors.customComponents.DayAgendaEvent
import com.esri.indoors.indoorsModel.IndoorsSchema
import com.esri.indoors.models.Reservation
import java.util.Calendar
import nl.komponents.kovenant.Deferred

// map Reservation objects to DayAgendaEvent objects
internal class DayAgendaEventsCallback(private val deferred: Deferred<MutableList<DayAgendaEvent>, Exception>, private val startDate: Calendar) : (List<Reservation>) -> Unit {
    override fun invoke(reservations: List<Reservation>) {
        val list = mutableListOf<DayAgendaEvent>()
        reservations.forEach { reservation ->
            // the effective end is the check-out time of a checked-out reservation if it is before the end time
            var effEndTime = reservation.checkOutTime
            // For a reservation ending at 17:00, a check-out at 15:30 makes the event end at
            // 15:30. A check-out at 17:30, or any state other than CHECKED_OUT, keeps 17:00.
            if (reservation.state != IndoorsSchema.ReservationState.CHECKED_OUT
                    || effEndTime == null || (reservation.endTime != null && effEndTime >= reservation.endTime)) {
                effEndTime = reservation.endTime
            }

            // we only show the reservation if the effective event end date is after startDate of day range
            listOf(if (effEndTime != null && effEndTime > startDate) {
                DayAgendaEvent(reservation.title, reservation.startTime, effEndTime, reservation)
            } else {
                null
            }).filterNotNullTo(list)
        }

        deferred.resolve(list)
    }
}
