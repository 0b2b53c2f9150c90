/*
 * Runnable that settles a deferred once the delete future finishes: it resolves true if the result
 * can be read, and rejects otherwise.
 */
package com.esri.indoors.helpers

import android.util.Log
import com.esri.arcgisruntime.concurrent.ListenableFuture
import nl.komponents.kovenant.Deferred

internal class DeleteFeatureDone(futureUpdateResult: ListenableFuture<*>, deferred: Deferred<Boolean, Exception>) : Runnable {
  private val futureUpdateResult: ListenableFuture<*>
  private val deferred: Deferred<Boolean, Exception>

  /**
   * Copies the constructor parameters into the private fields read by run.
   */
  init {
    this.futureUpdateResult = futureUpdateResult
    this.deferred = deferred
  }

  override fun run() {

    if (futureUpdateResult.isDone) {
      try {
        futureUpdateResult.get()
        Log.d(FeatureHelper.TAG, "Feature deleted.")
        deferred.resolve(true)
      } catch (e: Exception) {
        Log.e(FeatureHelper.TAG, "Delete Feature Error: ${e.message}")
        // The caught exception is replaced by a new one holding only its message.
        deferred.reject(Exception(e.message))
      }
    } else {
      deferred.reject(Exception("Failed to delete feature."))
    }
  }
}
