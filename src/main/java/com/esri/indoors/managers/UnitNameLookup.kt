/*
 * Looks up a unit name in a list of POIs. It copies the list into a map and runs the manager's
 * filterCacheForUnitName in a Kovenant background task, then settles the deferred with that task's
 * result or failure.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.Poi
import java.util.concurrent.ConcurrentHashMap
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.task

internal class UnitNameLookup(private val manager: MapManager, private val unitName: String, private val deferred: Deferred<Poi?, Exception>) : (List<Poi>) -> Unit {
    override fun invoke(pois: List<Poi>) {
        task {
            // Keys are list positions as strings, so [a,b] becomes {"0":a,"1":b}.
            val poiMap = pois.withIndex().associate { (i, n) -> i.toString() to n } // Creates a map

            manager.filterCacheForUnitName(ConcurrentHashMap<String, Poi>(poiMap), unitName)
        }.success {
            deferred.resolve(it)
        }.fail {
            deferred.reject(it)
        }
    }
}
