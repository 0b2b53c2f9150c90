/*
 * Adds a distance buffer to the query parameters, then passes itself and an optional service table
 * to QueryAllFeaturesAlwaysAction. That action runs whether the buffer step succeeds or fails.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.geometry.Point
import nl.komponents.kovenant.Deferred

internal class QueryAllFeaturesAction(
    val loadAllFields: Boolean,
    val fromPoint: Point?,
    val featureTable: FeatureTable,
    val queryParams: QueryParameters,
    val deferred: Deferred<Any, Exception>
): () -> Unit {
    override fun invoke() {
        var serviceFeatureTable: ServiceFeatureTable? = null

        // The service table is looked up only when all fields are wanted or a point is given. It
        // is null if the table is not a ServiceFeatureTable.
        if (loadAllFields || fromPoint != null)
            serviceFeatureTable = featureTable as? ServiceFeatureTable

        FeatureHelper.addDistanceBufferToLimitResults(
            featureTable,
            queryParams,
            fromPoint,
            true
        ).always(QueryAllFeaturesAlwaysAction(this, serviceFeatureTable))
    }
}
