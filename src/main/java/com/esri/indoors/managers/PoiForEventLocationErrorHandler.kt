/*
 * Error path for finding an event's POI: logs the failure, then runs a lookup by location name in
 * a background task. MappedPoiFallbackSuccessHandler stores a found or null result on the event,
 * and FallbackFailureHandler handles a failing lookup. Neither callback rejects, so the shared
 * Unit deferred resolves either way.
 */
package com.esri.indoors.managers

import android.util.Log
import com.esri.indoors.models.CalendarEvent
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.task

/**
 * POI for event location fails, try to resolve from the cache
 *
 */
internal class PoiForEventLocationErrorHandler(val manager: MapManager,
                                               val locationName: String,
                                               val event: CalendarEvent,
                                               val deferred: Deferred<Unit, Exception>)
    : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        Log.w(MapManager.TAG, "Error querying unit for calendar event: ${error.message}")
        // Kovenant's task runs the lookup asynchronously, and the callbacks are attached to the
        // promise it returns.
        task(body = FilterUnitNameFallbackTask(this))
            .success(MappedPoiFallbackSuccessHandler(this))
            .fail(FallbackFailureHandler(this))
    }
}
