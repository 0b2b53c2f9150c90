/*
 * Handles failure to get the layers to cache by logging the error and resolving the deferred with
 * false instead of rejecting it.
 */
package com.esri.indoors.managers

import android.util.Log
import nl.komponents.kovenant.Deferred

class MapManagerCacheAllFeaturesFailure(private val deferred: Deferred<Boolean, Exception>) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        Log.e(MapManager.TAG, "Unable to get layers to cache: ${error.message}")
        deferred.resolve(false)
    }
}
