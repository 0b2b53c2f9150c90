/*
 * Holds an agenda event whose event times default to the very same Calendar objects as its agenda
 * times, so mutating one changes both.
 */
package com.esri.indoors.customComponents

import com.esri.indoors.models.Reservation
import java.util.Calendar

internal data class InternalAgendaEvent(val title: String, var agendaStartTime: Calendar, var agendaEndTime: Calendar, var eventStartTime: Calendar = agendaStartTime, var eventEndTime: Calendar = agendaEndTime, var indoorsReservation: Reservation? = null)
