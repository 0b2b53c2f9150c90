/*
 * Rejects the agenda-events deferred with the given error unchanged, without wrapping or logging
 * it.
 */
package com.esri.indoors.helpers

import com.esri.indoors.customComponents.DayAgendaEvent
import nl.komponents.kovenant.Deferred

internal class DayAgendaEventsFailureCallback(private val deferred: Deferred<MutableList<DayAgendaEvent>, Exception>) : (Exception) -> Unit {
    override fun invoke(err: Exception) {
        deferred.reject(err)
    }
}
