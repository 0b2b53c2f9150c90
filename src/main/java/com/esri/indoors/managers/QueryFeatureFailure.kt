/*
 * A failure callback for a per-layer feature query that logs the error and layer name. It still
 * resolves, pairing the layer with a null feature.
 */
package com.esri.indoors.managers

import android.util.Log
import com.esri.arcgisruntime.data.ArcGISFeature
import com.esri.indoors.indoorsModel.IndoorsLayer
import nl.komponents.kovenant.Deferred

internal class QueryFeatureFailure(private val layer: IndoorsLayer, private val deferred: Deferred<Pair<IndoorsLayer, ArcGISFeature?>, Exception>) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        Log.e(MapManager.TAG, "Error execution queryFeature: [${layer.name}] - ${it.message}")
        // Resolving instead of rejecting keeps an entry for this layer in any combined per-layer
        // results.
        deferred.resolve(Pair(layer, null))
    }
}
