/*
 * Stores the fallback lookup's result, which may be null, as the event's mapped POI, then resolves
 * the parent's deferred with Unit.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.Poi
import nl.komponents.kovenant.resolve

internal class MappedPoiFallbackSuccessHandler(val parent: PoiForEventLocationErrorHandler): (Poi?) -> Unit {
    override fun invoke(poi: Poi?) {
        parent.event.mappedPoi = poi
        parent.deferred.resolve()
    }
}
