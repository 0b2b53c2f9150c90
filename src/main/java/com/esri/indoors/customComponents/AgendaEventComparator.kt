package com.esri.indoors.customComponents

// Orders by start time; events starting together put the later end first
internal object AgendaEventComparator: Comparator<InternalAgendaEvent> {
    override fun compare(e1: InternalAgendaEvent, e2: InternalAgendaEvent): Int {
        // Calendar equality also checks time zone and week settings; equal instants otherwise
        // still compare as zero.
        return if (e1.agendaStartTime == e2.agendaStartTime) {
            e2.agendaEndTime.compareTo(e1.agendaEndTime)
        } else
            e1.agendaStartTime.compareTo(e2.agendaStartTime)
    }
}
