package com.esri.indoors.managers

import com.esri.indoors.helpers.Utilities
import com.esri.indoors.models.Poi

import java.util.Calendar

/**
 * ConflictShowScheduleHandler - user wants us to show the meeting room's schedule.
 *
 */

internal class ConflictShowScheduleHandler(private val poi: Poi?,
                                          private val startDate: Calendar) : () -> Unit {

    override fun invoke() {
        // Opens this room's schedule at the start date of the conflicting request.
        NavigationManager.instance.showPoiSchedule(poi, Utilities.copyCalendar(startDate))
    }
}
