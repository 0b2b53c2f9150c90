package com.esri.indoors.managers

import android.util.Log
import com.esri.arcgisruntime.concurrent.ListenableFuture
import nl.komponents.kovenant.Deferred

/**
 * Implements the runnable that sets the routine promise to resolved or rejected depending on the
 * state of the future add result.
 *
 * @see com.esri.indoors.managers.TrackingManager.addFeatures
 */
internal class AddFeaturesFutureRunnable(
    private val futureAddResult: ListenableFuture<Void>,
    private val deferred: Deferred<Boolean, Exception>
) : Runnable {

    override fun run() {
        // get() is reached only after isDone, so it cannot block here.
        if (futureAddResult.isDone) {
            try {
                // Ensure no error occurred in adding the features
                futureAddResult.get()
                deferred.resolve(true)
            } catch (e: Exception) {
                Log.w(TrackingManager.TAG, "addFeatures: " + e.message)
                // The caught exception is passed on unchanged, keeping its type and cause.
                deferred.reject(e)
            }
        } else {
            deferred.reject(Exception("Failed to add features."))
        }
    }
}
