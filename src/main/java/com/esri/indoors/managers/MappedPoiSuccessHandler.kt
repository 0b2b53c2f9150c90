/*
 * Stores the unit-name lookup's result, which may be null, as the event's mapped POI, then
 * resolves the resolver's deferred.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.Poi
import nl.komponents.kovenant.resolve

internal class MappedPoiSuccessHandler(val parent: PoiForEventLocationResolver): (Poi?) -> Unit {
    override fun invoke(poi: Poi?) {
        parent.event.mappedPoi = poi
        parent.deferred.resolve()
    }
}
