/*
 * On query failure, marks the layer unavailable with the error and cause messages, refreshes the
 * error banner, then rejects the deferred.
 */
package com.esri.indoors.helpers

import com.esri.indoors.managers.MapManager

internal class RejectQueryResult(private val parent: QueryWithoutExpressionTableHandler):
    (Exception) -> Unit {
    override fun invoke(error: Exception) {
        parent.parent.layer.setIsAvailable(false, "${error.message}: ${error.cause?.message}")
        MapManager.getInstance().updateMapLayerErrorBanner()
        parent.parent.deferred.reject(error)
    }
}
