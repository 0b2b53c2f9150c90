/*
 * Receives the POI found for an event's location name, writes it onto the event and resolves the
 * shared Unit deferred. A null POI triggers a second lookup by unit name in a background task.
 * MappedPoiSuccessHandler stores that lookup's result, possibly null, and UnitNameFailureHandler
 * resolves on error, so each path shown ends in resolution.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.CalendarEvent
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.task

/**
 * Resolves for calendar event the POI that maps to the event's location name
 *
 */
internal class PoiForEventLocationResolver(val manager: MapManager,
                                           val locationName: String,
                                           val event: CalendarEvent,
                                           val deferred: Deferred<Unit, Exception>)
    : (Poi?) -> Unit {
    override fun invoke(poi: Poi?) {
        // Only a null POI goes to the name lookup, and a non-null one is used directly.
        if (poi == null) {
            task(body = FilterUnitNameTask(this))
                .success(MappedPoiSuccessHandler(this))
                .fail(UnitNameFailureHandler(this))
        } else {
            event.mappedPoi = poi
            deferred.resolve()
        }
    }
}
