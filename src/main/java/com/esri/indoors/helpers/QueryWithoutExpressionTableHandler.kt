/*
 * Adjusts the query parameters for an unfiltered table and runs the query. Success goes to
 * ResolveQueryResult and failure to RejectQueryResult, and both settle the parent's deferred.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.loadable.LoadStatus
import java.util.Calendar

internal class QueryWithoutExpressionTableHandler(val parent: QueryWithoutExpressionAction):
    (FeatureTable?) -> Unit {
    override fun invoke(agsTable: FeatureTable?) {
        try {
            // Only a loaded service feature table gets its cache cleared and its where clause
            // changed; any other table, or null, is queried as given.
            if (agsTable?.loadStatus == LoadStatus.LOADED && agsTable is ServiceFeatureTable) {
                agsTable.clearCache(false)
                val now = Calendar.getInstance().timeInMillis
                val clause: String? = parent.queryParams.whereClause
                // Appends an always-true comparison of the current time in milliseconds, so "FLOOR
                // = 1" becomes "(FLOOR = 1) AND 5 = 5" for a time of 5, and a null or blank clause
                // becomes just the comparison; the shared parameters object is changed in place.
                parent.queryParams.whereClause =
                    if (clause.isNullOrBlank()) "$now = $now" else "($clause) AND $now = $now"
            }
        } catch (e: Exception) {
            // the query still runs with the unchanged where clause
        }
        FeatureHelper.queryAllFeatures(
            agsTable,
            parent.queryParams,
            parent.loadAllFields,
            parent.fromPoint
        )
            .success(ResolveQueryResult(this))
            .fail(RejectQueryResult(this))
    }
}
