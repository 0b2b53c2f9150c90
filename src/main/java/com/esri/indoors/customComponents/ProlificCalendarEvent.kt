/*
 * Holds one calendar event's start and end times as mutable Calendar values.
 */
package com.esri.indoors.customComponents

import java.util.Calendar

data class ProlificCalendarEvent(
    var startTime: Calendar,
    var endTime: Calendar
)
