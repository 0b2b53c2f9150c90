/*
 * Runnable that settles a deferred once the add future finishes: it resolves true if the future's
 * result can be read, and rejects otherwise.
 */
package com.esri.indoors.helpers

import android.util.Log
import com.esri.arcgisruntime.concurrent.ListenableFuture
import nl.komponents.kovenant.Deferred

internal class AddFeatureDone(private val futureAddResult: ListenableFuture<*>, private val deferred: Deferred<Boolean, Exception>) : Runnable {
  override fun run() {

    if (futureAddResult.isDone) {
      try {
        futureAddResult.get()
        Log.d(FeatureHelper.TAG, "Feature added.")
        deferred.resolve(true)
      } catch (e: Exception) {
        Log.e(FeatureHelper.TAG, "Add Feature Error: ${e.message}")
        // Rejects with a new Exception that carries only the message of the caught one.
        deferred.reject(Exception(e.message))
      }
    } else {
      // Reached when the run happens before the future is done.
      deferred.reject(Exception("Failed to add feature."))
    }
  }
}
