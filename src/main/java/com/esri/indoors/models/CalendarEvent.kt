/*
 * Holds one calendar event's timing, location and display details, with three mutable fields left
 * null until set after construction.
 */
package com.esri.indoors.models

/**
 * Only the first four fields are required; an event counts as all-day unless eventAllDay is passed
 * as false.
 */
data class CalendarEvent(
    val eventId: String,
    val title: String,
    val startTime: Long,
    val endTime: Long,
    val eventTimeZone: String? = null,
    val eventAllDay: Boolean = true,
    val eventLocation: String? = null,
    val eventFacilityName: String? = null,
    val eventType: String? = null,
    val color: Int? = null,
    var timeToEventLocation: Double? = null,
    var distanceToEventLocation: Double? = null,
    var mappedPoi: Poi? = null,
)
