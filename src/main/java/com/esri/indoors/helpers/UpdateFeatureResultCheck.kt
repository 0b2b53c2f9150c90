/*
 * Listener that settles a deferred from an update future: it resolves with true when get succeeds
 * and rejects otherwise.
 */
package com.esri.indoors.helpers

import android.util.Log
import com.esri.arcgisruntime.concurrent.ListenableFuture
import nl.komponents.kovenant.Deferred
import com.esri.indoors.helpers.FeatureHelper.TAG

internal class UpdateFeatureResultCheck(
    private val futureUpdateResult: ListenableFuture<*>,
    private val deferred: Deferred<Any?, Exception>
): Runnable {
    override fun run() {
        // If the future is not done when this runs, the update counts as failed instead of being
        // waited on.
        if (futureUpdateResult.isDone) {
            try {
                futureUpdateResult.get()
                Log.d(TAG, "Feature updated.")
                deferred.resolve(true)
            } catch (e: Exception) {
                Log.e(TAG, "Update Feature Error: ${e.message}")
                // Only the message is kept; the original exception and its type are not passed on.
                deferred.reject(Exception(e.message))
            }
        } else
            deferred.reject(Exception("Failed to update feature."))
    }
}
