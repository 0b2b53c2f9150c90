/*
 * Success counterpart of RejectQueryResult: marks the layer available, refreshes the map layer
 * error banner, and resolves the parent's deferred with the raw query result.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.FeatureQueryResult
import com.esri.indoors.managers.MapManager

internal class ResolveQueryResult(private val parent: QueryWithoutExpressionTableHandler):
    (FeatureQueryResult) -> Unit {
    override fun invoke(queryResult: FeatureQueryResult) {
        parent.parent.layer.setIsAvailable(true)
        MapManager.getInstance().updateMapLayerErrorBanner()
        parent.parent.deferred.resolve(queryResult)
    }
}
