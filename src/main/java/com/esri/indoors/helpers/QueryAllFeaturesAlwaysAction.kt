/*
 * Callback that starts the feature query for a parent QueryAllFeaturesAction. It reads the
 * parent's query parameters, field-loading flag, feature table and deferred, and hands the result
 * future to QueryResultDoneListener, which settles that deferred.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.ServiceFeatureTable

/**
 * Runs once the distance buffer step has finished, whether it succeeded or failed.
 */
internal class QueryAllFeaturesAlwaysAction(
    val parent: QueryAllFeaturesAction,
    private val serviceFeatureTable: ServiceFeatureTable?
): () -> Unit {
    override fun invoke() {
        // The service table is used only when all fields are requested and one was supplied;
        // otherwise the parent's feature table runs a default query.
        val future =
            if (parent.loadAllFields && serviceFeatureTable != null)
                serviceFeatureTable.queryFeaturesAsync(
                    parent.queryParams,
                    ServiceFeatureTable.QueryFeatureFields.LOAD_ALL
                )
            else parent.featureTable.queryFeaturesAsync(parent.queryParams)
        future?.addDoneListener(QueryResultDoneListener(parent.deferred, parent.featureTable, future))
    }
}
