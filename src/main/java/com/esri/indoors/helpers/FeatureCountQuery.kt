/*
 * Receives a feature table, counts its features with the shared query parameters, and settles a
 * count deferred. A missing table rejects at once. Otherwise the result arrives on a done
 * listener, which resolves with the count or rejects on an unfinished or failed future.
 */
package com.esri.indoors.helpers

import android.util.Log
import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.indoors.indoorsModel.IndoorsLayer
import nl.komponents.kovenant.Deferred
import com.esri.indoors.helpers.FeatureHelper.TAG

/**
 * Query the layer (passed into constructor) for the count of features. The count resolves
 * the deferred.
 */
class FeatureCountQuery(private val queryParams: QueryParameters,
                        private val layer: IndoorsLayer,
                        private val deferred: Deferred<Long, Exception>) : (FeatureTable?) -> Unit{
    override fun invoke(table: FeatureTable?) {
        // query for the count of all features on the layer
        // from the unfiltered feature table
        if (queryParams.whereClause.isBlank()) {
            // A blank where clause is replaced with an always-true condition so every feature is
            // counted. This changes the query parameters object passed in, not a copy.
            queryParams.whereClause = "1=1"
        }

        // Null when the table is null, which the check below reports.
        val listenableFuture = table?.queryFeatureCountAsync(queryParams)

        if (listenableFuture == null) {
            Log.e(TAG, "getFeatureCount: " + layer.name + " - Unable to create listenable future.")
            deferred.reject(Exception("getFeatureCount: " + layer.name + " - Unable to create listenable future."))
        }
        else {
            listenableFuture.addDoneListener {
                try {
                    if (listenableFuture.isDone) {
                        // get the result count
                        val totalFeaturesCount = listenableFuture.get()
                        // A null count is reported as zero.
                        deferred.resolve(totalFeaturesCount ?: 0)
                    }
                    else
                    {
                        Log.e(TAG, "getFeatureCount: " + layer.name + " - Query result not done.")
                        deferred.reject(Exception("getFeatureCount: " + layer.name + " - Query result not done."))
                    }
                }
                catch(e: Exception)
                {
                    // Skips the rejection when the deferred was already settled in the try block.
                    if (!deferred.promise.isDone()) {
                        Log.e(TAG, "getFeatureCount: " + layer.name + " - " + e.message + ".")
                        deferred.reject(e)
                    }
                }
            }
        }
    }
}
