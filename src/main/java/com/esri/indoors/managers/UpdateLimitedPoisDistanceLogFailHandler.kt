/*
 * Failure callback for the straight-line distance lookup. It logs the message under
 * MapManager.TAG, then resolves rather than rejects, with the original pois and a null point.
 */
package com.esri.indoors.managers

import android.util.Log
import com.esri.indoors.models.IndoorsPoint
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

internal class UpdateLimitedPoisDistanceLogFailHandler(private val deferred: Deferred<Pair<List<Poi>, IndoorsPoint?>, Exception>, private val pois: List<Poi>) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        Log.e(MapManager.TAG, "Unable to get straight line distance for pois: " + exception.message)
        deferred.resolve(Pair(pois, null))
    }
}
