/*
 * A failure callback for the feature-count request that logs the message. It then rejects the
 * deferred with the same exception.
 */
package com.esri.indoors.managers

import android.util.Log
import nl.komponents.kovenant.Deferred

internal class SortedLayerCountsFailure(private val deferred: Deferred<*, Exception>) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        Log.e(MapManager.TAG, "Feature-Cache: Unable to get layer's feature counts. ${it.message}")
        deferred.reject(it)
    }
}
