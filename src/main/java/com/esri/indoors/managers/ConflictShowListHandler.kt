package com.esri.indoors.managers

import java.util.Calendar

/**
 * ConflictShowListHandler - user wants us to show the available meeting rooms list.
 *
 */

internal class ConflictShowListHandler(private val startDate: Calendar,
                                      private val endDate: Calendar) : () -> Unit {

    override fun invoke() {
        // The start and end times are stored before the available rooms panel is pushed.
        ListMeetingRoomsManager.setStartEndTimes(startDate, endDate)
        NavigationManager.instance.pushPanelNavigation(NavigationManager.MapMode.AVAILABLE_MEETING_ROOMS_SHOWN)
    }
}
