/*
 * Pairs buffer results with layer names by position and resolves the deferred with the filled map,
 * or rejects it when the two counts differ.
 */
package com.esri.indoors.managers

import android.util.Log

import com.esri.arcgisruntime.geometry.Geometry

import nl.komponents.kovenant.Deferred

internal class DistanceBufferLayersResultHandler(
    private val layers: List<String>,
    private val geometriesForLayers: MutableMap<String, Pair<Geometry?, Exception?>>,
    private val deferred: Deferred<Map<String, Pair<Geometry?, Exception?>>, Exception>
) : (List<Pair<Geometry?, Exception?>>) -> Unit {

    override fun invoke(bufferGeoms: List<Pair<Geometry?, Exception?>>) {
        // Results are matched by index, so differing counts would put buffers on the wrong layers.
        // For example, three layers and two results rejects.
        if (bufferGeoms.size == layers.size) {
            // The passed-in map is written in place, and that same map object is what gets
            // resolved.
            layers.forEachIndexed { i, layer ->
                geometriesForLayers[layer] =
                    bufferGeoms.getOrNull(i) ?: Pair<Geometry?, Exception?>(null, null)
            }
            deferred.resolve(geometriesForLayers)
        } else {
            val ex = Exception(
                "Buffer geometry result size does not " +
                        "match layer size."
            )
            Log.w(CategoriesManager.TAG, ex.message.toString())
            deferred.reject(ex)
        }
    }

}
