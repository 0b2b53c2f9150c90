/*
 * First step of a query against a layer's unfiltered feature table. If the layer cannot load, it
 * rejects at once. Otherwise it waits for the table and passes itself to
 * QueryWithoutExpressionTableHandler, which reads its public fields.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.geometry.Point
import com.esri.indoors.indoorsModel.IndoorsLayer
import nl.komponents.kovenant.Deferred

internal class QueryWithoutExpressionAction(
    val layer: IndoorsLayer,
    val deferred: Deferred<Any?, Exception>,
    val queryParams: QueryParameters,
    val loadAllFields: Boolean,
    val fromPoint: Point?
): () -> Unit {
    override fun invoke() {
        if (layer.isNotLoadable)
            deferred.reject(Exception(
                "queryAllFeaturesWithoutDefinitionExpression: Indoors layer is not loadable."
            ))
        else layer.getUnfilteredFeatureTable().success(QueryWithoutExpressionTableHandler(this))
    }
}
