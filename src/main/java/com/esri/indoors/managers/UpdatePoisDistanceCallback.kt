/*
 * Completion callback that resolves the deferred with the pois as given. They are paired with a
 * new IndoorsPoint built from sourcePoint and sourceFloor.
 */
package com.esri.indoors.managers

import com.esri.arcgisruntime.geometry.Point
import com.esri.indoors.models.IndoorsPoint
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

internal class UpdatePoisDistanceCallback(private val deferred: Deferred<Pair<List<Poi>, IndoorsPoint?>, Exception>, private val pois: List<Poi>, private val sourcePoint: Point, private val sourceFloor: Int) : () -> Unit {
    override fun invoke() {
        deferred.resolve(Pair(pois, IndoorsPoint(sourcePoint, sourceFloor)))
    }
}
