/*
 * Holds an event's title, nullable start and end times, and optional reservation.
 */
package com.esri.indoors.customComponents

import com.esri.indoors.models.Reservation
import java.util.Calendar

data class DayAgendaEvent(val title: String?, var startTime: Calendar?, var endTime: Calendar?, var indoorsReservation: Reservation? = null)
