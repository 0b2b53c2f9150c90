/*
 * Background task body for the error path: looks up the parent's location name with the manager's
 * filterAllCachesForUnitName.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.Poi

internal class FilterUnitNameFallbackTask(val parent: PoiForEventLocationErrorHandler): () -> Poi? {
    override fun invoke(): Poi? {
        return parent.manager.filterAllCachesForUnitName(parent.locationName)
    }
}
