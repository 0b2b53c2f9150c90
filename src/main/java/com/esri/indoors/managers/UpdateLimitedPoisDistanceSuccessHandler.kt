/*
 * Success callback that forwards the distance pair unchanged to the enclosing handler's deferred.
 * The list and the point may each be null.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.IndoorsPoint
import com.esri.indoors.models.Poi

internal class UpdateLimitedPoisDistanceSuccessHandler(private val outer: UpdateLimitedPoisDistanceHandler) : (Pair<List<Poi>?, IndoorsPoint?>) -> Unit {
    override fun invoke(distanceResult: Pair<List<Poi>?, IndoorsPoint?>) {
        outer.deferred.resolve(distanceResult)
    }
}
