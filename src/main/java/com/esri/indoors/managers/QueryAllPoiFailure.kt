/*
 * A failure callback for the all-POI query that logs the error. It resolves the deferred with null
 * instead of rejecting it.
 */
package com.esri.indoors.managers

import android.util.Log
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

internal class QueryAllPoiFailure(private val deferred: Deferred<List<Poi>?, Exception>) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        Log.e(MapManager.TAG, "Feature-Cache: queryAllPoiFeatures: ${it.message}")
        // Callers therefore see a failed query as a null list, never as a rejection.
        deferred.resolve(null)
    }
}
