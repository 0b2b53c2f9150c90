/*
 * Failure handler for table loading: it logs the name, url and message.
 */
package com.esri.indoors.helpers

import android.util.Log
import com.esri.arcgisruntime.data.FeatureTable
import nl.komponents.kovenant.Deferred

internal class ServiceTableError(private val name: String, private val url: String, private val deferred: Deferred<FeatureTable?, Exception>) {
  operator fun invoke(it: Exception) {
    // resolve with a null table instead of rejecting
    Log.e(FeatureHelper.TAG, "Unable to load feature table $name: $url: ${it.message}")
    // Callers must therefore check for a null table.
    deferred.resolve(null)
  }
}
