/*
 * Runnable that settles a deferred once an apply-edits future finishes, and clears the table's
 * edits before settling on every path.
 */
package com.esri.indoors.helpers

import android.util.Log
import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.data.FeatureEditResult
import com.esri.arcgisruntime.data.ServiceFeatureTable
import nl.komponents.kovenant.Deferred

internal class ApplyEditsRunnable(private val futureApplyResult: ListenableFuture<*>, private val featureTable: ServiceFeatureTable, private val deferred: Deferred<Boolean, Exception>) : Runnable {

  override fun run() {
    if (futureApplyResult.isDone) {
      try {
        // If the result is not a List, the cast throws and the catch block below rejects.
        val editResult = futureApplyResult.get() as List<FeatureEditResult>

        FeatureHelper.clearEdits(featureTable).always {
          Log.d(FeatureHelper.TAG, "Edit result size: ${editResult.size}")
          // Resolves true only if no result has errors; with three results and one failed, it
          // resolves false.
          deferred.resolve(editResult.none { it.hasCompletedWithErrors() })
        }
      } catch (e: Exception) {
        FeatureHelper.clearEdits(featureTable).always {
          Log.w(FeatureHelper.TAG, "Error applyEdits: ${e.message}")
          deferred.reject(e)
        }
      }

    } else {
      FeatureHelper.clearEdits(featureTable).always { deferred.reject(Exception("Failed to apply edits to featureTable.")) }
    }
  }
}
