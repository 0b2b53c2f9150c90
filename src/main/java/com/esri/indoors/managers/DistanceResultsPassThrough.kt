/*
 * Success callback that forwards the distance-update result, the POI list and point pair,
 * unchanged into the parent handler's deferred.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.IndoorsPoint
import com.esri.indoors.models.Poi

internal class DistanceResultsPassThrough(val parent: DistancesForCategoriesHandler)
    : (Pair<List<Poi>?, IndoorsPoint?>) -> Unit {
    override fun invoke(result: Pair<List<Poi>?, IndoorsPoint?>) {
        parent.deferred.resolve(result)
    }
}
