/*
 * Done listener for a feature query future: it reads the result and resolves the deferred with it.
 * It rejects when the future is not done or throws, and both failure paths log a warning with the
 * table's display name.
 */
package com.esri.indoors.helpers

import android.util.Log
import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.data.FeatureQueryResult
import com.esri.arcgisruntime.data.FeatureTable
import nl.komponents.kovenant.Deferred
import com.esri.indoors.helpers.FeatureHelper.TAG

/**
 * Resolves the deferred or rejects it if an error occurs.
 */
class QueryResultDoneListener(private val deferred: Deferred<in FeatureQueryResult, Exception>,
                              private val featureTable: FeatureTable,
                              private val listenableFuture: ListenableFuture<FeatureQueryResult>) : Runnable{
    override fun run() {
        try {
            // get the result if future is done
            if (listenableFuture.isDone) {
                // get() rethrows any query failure, which the catch below turns into a rejection.
                val queryFeatureResult = listenableFuture.get()
                // The count is computed and then discarded before resolving.
                queryFeatureResult.count()
                deferred.resolve(queryFeatureResult)
            } else {
                Log.w(TAG, featureTable.displayName + " query failed: Query result not done.")
                deferred.reject(Exception("queryAllFeatures: Query result not done."))
            }
            // catch exceptions from the query
        } catch (e: Exception) {
            Log.w(TAG, featureTable.displayName + " query failed: " + e.message)
            deferred.reject(e)
        }

    }
}
