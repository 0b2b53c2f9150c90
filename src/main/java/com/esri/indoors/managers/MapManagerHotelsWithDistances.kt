/*
 * Success handler that resolves the deferred with the workspace list supplied at construction; the
 * received pois and point are not read.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.IndoorsPoint
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

class MapManagerHotelsWithDistances(
        private val deferred: Deferred<List<HotelWorkspace>, Exception>,
        private val workspaces: List<HotelWorkspace>) : (Pair<List<Poi>, IndoorsPoint>) -> Unit {
    override fun invoke(result: Pair<List<Poi>, IndoorsPoint>) {
        deferred.resolve(workspaces)
    }
}
