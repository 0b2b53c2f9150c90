/*
 * Failure callback that logs a warning with the error message, then rejects the deferred with the
 * same exception, so callers still see the failure.
 */
package com.esri.indoors.managers

import android.util.Log
import nl.komponents.kovenant.Deferred

internal class LayersToCacheErrorHandler(val deferred: Deferred<Any?, Exception>): (Exception) -> Unit {
    override fun invoke(error: Exception) {
        Log.w(MapManager.TAG, "Feature-Cache: Unable to get layers to cache: ${error.message}")
        deferred.reject(error)
    }
}
