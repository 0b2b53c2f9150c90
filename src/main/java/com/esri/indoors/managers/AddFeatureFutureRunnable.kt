package com.esri.indoors.managers

import android.util.Log
import com.esri.arcgisruntime.concurrent.ListenableFuture
import nl.komponents.kovenant.Deferred

/**
 * Implements the runnable that sets the routine promise to resolved or rejected depending on the
 * state of the future add result.
 *
 * @see com.esri.indoors.managers.TrackingManager.addFeature
 */
internal class AddFeatureFutureRunnable(
        private val futureAddResult: ListenableFuture<Void>,
        private val deferred: Deferred<Boolean, Exception>) : Runnable {

    override fun run() {

        // Reading a future that has not finished would block, so an unfinished one is rejected at
        // once instead.
        if (futureAddResult.isDone) {
            try {
                // Ensure no error occurred in adding the feature
                futureAddResult.get()
                Log.d(TrackingManager.TAG, "Feature added.")
                deferred.resolve(true)
            } catch (e: Exception) {
                Log.e(TrackingManager.TAG, "addFeature: " + e.message)
                // Only the message is kept; the original exception type and cause are not passed
                // on.
                deferred.reject(java.lang.Exception(e.message))
            }
        } else {
            deferred.reject(java.lang.Exception("Failed to add feature."))
        }
    }
}
