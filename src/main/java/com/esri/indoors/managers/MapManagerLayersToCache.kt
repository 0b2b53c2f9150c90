/*
 * Chooses layers for the feature cache by adding each layer, in the given order, while the running
 * feature total stays within maxCachedFeatures. It then resolves the deferred with the chosen
 * layers.
 */
package com.esri.indoors.managers

import android.util.Log
import com.esri.indoors.indoorsModel.IndoorsLayer
import nl.komponents.kovenant.Deferred

class MapManagerLayersToCache(
        private val maxCachedFeatures: Int,
        private val deferred: Deferred<List<IndoorsLayer>, Exception>
) : (List<Pair<IndoorsLayer, Long>>) -> Unit {
    override fun invoke(featureCounts: List<Pair<IndoorsLayer, Long>>) {
        // only load data we can hold in the cache
        var currentSize: Long = 0
        val layersToCache = ArrayList<IndoorsLayer>()
        for ((layer,featureCount) in featureCounts) {
            // Skipped layers still add to the total: with a limit of 100 and counts 60, 50, 30 the
            // totals are 60, 110, 140, so only the first layer is kept.
            currentSize += featureCount
            if (currentSize <= maxCachedFeatures) {
                layersToCache.add(layer)
            }
            Log.d(MapManager.TAG, "Feature-Cache: ${layer.name}: $featureCount: $currentSize")
        }
        Log.d(MapManager.TAG, "Feature-Cache: Only caching: ${layersToCache.joinToString { it.name }}")
        deferred.resolve(layersToCache)
    }
}
