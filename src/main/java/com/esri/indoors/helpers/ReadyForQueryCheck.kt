/*
 * Prepares a layer for querying. It rejects if the layer is not loadable; otherwise it fetches the
 * unfiltered table, retries loading it, and resolves once that retry settles. For a loaded service
 * table it first clears the cache and adds an always-true term based on the current time to the
 * where clause.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.indoors.indoorsModel.IndoorsLayer
import java.util.Calendar
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.resolve

/**
 * Ensures the feature table's where query is set.
 */
class ReadyForQueryCheck(private val layer: IndoorsLayer,
                         private val deferred: Deferred<Unit, Exception>,
                         private val queryParams: QueryParameters?) : () -> Unit{
    override fun invoke() {
        if (layer.isNotLoadable)
        {
            deferred.reject(Exception("getLayerReadyForQuery: Indoors layer is not loadable."))
            return
        }

        layer.getUnfilteredFeatureTable().success { table ->
            FeatureHelper.retryLoadFeatureTable(table).always {
                // Any exception from clearing the cache or editing the clause is swallowed, so the
                // deferred is still resolved.
                try {
                    if (table?.loadStatus == LoadStatus.LOADED && table is ServiceFeatureTable) {
                        table.clearCache(false)

                        // add an always-true condition based on the current time to the where clause
                        val now = Calendar.getInstance().timeInMillis

                        // The term compares the current millisecond time with itself, so results
                        // are unchanged but the clause text differs on each call. With now as 5, a
                        // clause a=1 becomes (a=1) AND 5 = 5, and a blank clause becomes 5 = 5.
                        // With null queryParams these steps do nothing.
                        if (queryParams?.whereClause.isNullOrBlank())
                            queryParams?.whereClause = now.toString() + " = " + now.toString()
                        else
                            queryParams?.whereClause = "(" + queryParams?.whereClause + ") AND " + now.toString() + " = " + now.toString()
                    }
                } catch (e: Exception) {
                    // errors here are ignored
                }
                // resolve the deferred
                deferred.resolve()
            }
        }
    }
}
