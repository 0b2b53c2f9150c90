/*
 * Queries each given layer for its poi features and caches each layer's result on a background
 * task. It then resolves the shared deferred with true only if no cache step returned false. A
 * failed query or cache step rejects the deferred instead.
 */
package com.esri.indoors.managers

import android.util.Log
import com.esri.indoors.indoorsModel.IndoorsLayer
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.task
import nl.komponents.kovenant.then
import nl.komponents.kovenant.unwrap

class MapManagerCacheAllFeatures(private val manager: MapManager, private val deferred: Deferred<Boolean, Exception>) : (List<IndoorsLayer>) -> Unit {
    override fun invoke(layersToCache: List<IndoorsLayer>) {
        // Declared var so that the empty case below can swap in a single stand-alone promise.
        var promises = layersToCache
                .map { layer ->
                    manager.queryAllPoiFeatures(layer).then {
                        task { manager.cacheFeature(it, layer) }
                    }.unwrap()
                }

        // no layers to cache: finish with a single unsuccessful result
        if (promises.isEmpty()) {
            val result = deferred<Boolean, Exception>()
            Log.d(MapManager.TAG, "Feature-Cache: Loading finished. Total cache size is ${manager.peopleFeatures.size + manager.categoryFeatures.size}.")
            promises = listOf(result.promise)
            result.resolve(false)
        }

        all(promises).success {
            Log.d(MapManager.TAG, "Feature-Cache: Loading finished. Total cache size is ${manager.peopleFeatures.size + manager.categoryFeatures.size}.")
            // For example, results [true, false, true] resolve false and [true, true] resolve
            // true; with no layers, the single false result resolves false.
            deferred.resolve(!it.contains(false))
        }.fail {
            deferred.reject(it)
        }
    }
}
