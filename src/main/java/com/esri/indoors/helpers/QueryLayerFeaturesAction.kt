package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.FeatureQueryResult
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.managers.MapManager
import nl.komponents.kovenant.Deferred

/**
 * Runs the query and resolves the deferred on query success.
 */
class QueryLayerFeaturesAction(private val layer: IndoorsLayer,
                              private val deferred: Deferred<FeatureQueryResult, Exception>,
                              private val queryParams: QueryParameters,
                              private val loadAllFields: Boolean) : () -> Unit{
    override fun invoke() {
        if (layer.isNotLoadable) {
            deferred.reject(Exception("queryAllFeatures: Indoors layer is not loadable."))
        } else {
            // Both outcomes update layer availability and the error banner before settling the
            // deferred.
            FeatureHelper.queryAllFeatures(layer.featureTable, queryParams, loadAllFields).success { result ->
                layer.setIsAvailable(true)
                MapManager.getInstance().updateMapLayerErrorBanner()
                deferred.resolve(result)
            }.fail {
                // The reason joins message and cause, e.g. "Query failed: timeout". A missing
                // cause is rendered as "null".
                layer.setIsAvailable(false, (it.message + ": " + it.cause?.message))
                MapManager.getInstance().updateMapLayerErrorBanner()
                deferred.reject(it)
            }
        }
    }
}
