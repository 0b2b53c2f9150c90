/*
 * Background task body for the null-POI path: looks up the resolver's location name with the
 * manager's filterAllCachesForUnitName.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.Poi

internal class FilterUnitNameTask(val parent: PoiForEventLocationResolver): () -> Poi? {
    override fun invoke(): Poi? {
        return parent.manager.filterAllCachesForUnitName(parent.locationName)
    }
}
