/*
 * Groups a mutable list of agenda events with a separate span event.
 */
package com.esri.indoors.customComponents

internal data class EventBucket(val events: MutableList<InternalAgendaEvent>, val span: InternalAgendaEvent)
