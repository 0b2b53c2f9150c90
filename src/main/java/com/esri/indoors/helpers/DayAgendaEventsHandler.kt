package com.esri.indoors.helpers

import com.esri.indoors.customComponents.DayAgendaEvent
import com.microsoft.graph.models.extensions.ScheduleInformation
import nl.komponents.kovenant.Deferred

/**
 * Creates the DayAgendaEvent list from the schedule information. Resolves the deferred with the new
 * list.
 */
internal class DayAgendaEventsHandler(
    private val deferred: Deferred<List<DayAgendaEvent>, Exception>
) : (ScheduleInformation?) -> Unit {
    /**
     * Never rejects: null schedule information resolves an empty list, and a null item becomes an
     * event with null subject, start and end.
     */
    override fun invoke(scheduleInformation: ScheduleInformation?) {
        // map schedule info to list of dayAgendaEvents
        val eventList =
            scheduleInformation?.scheduleItems?.map { s ->
                DayAgendaEvent(
                    s?.subject,
                    s?.let { item ->
                        item.getStartCalender()
                    },
                    s?.let { item ->
                        item.getEndCalender()
                    }
                )
            } ?: emptyList()
        // return the mapped list of dayAgendaEvents
        deferred.resolve(eventList)
    }
}
