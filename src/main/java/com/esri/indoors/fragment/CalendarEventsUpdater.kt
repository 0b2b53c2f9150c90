/*
 * Adapts CalendarManager.updateEventsWithMappedLocations into a one-argument function, so a list
 * of calendar events can be passed straight to a promise chain with a fixed context and request
 * id.
 */
package com.esri.indoors.fragment

import android.content.Context
import com.esri.indoors.managers.CalendarManager
import com.esri.indoors.models.CalendarEvent
import nl.komponents.kovenant.Promise

internal class CalendarEventsUpdater(
		private val context: Context,
		private val requestId: Int) : Function1<List<CalendarEvent>, Promise<List<CalendarEvent>, Exception>> {
	override fun invoke(it: List<CalendarEvent>): Promise<List<CalendarEvent>, Exception> {
		return CalendarManager.getInstance().updateEventsWithMappedLocations(context, it, requestId)
	}
}
