/*
 * Failure handler for layer loading that logs name, url and message, then resolves with null
 * instead of rejecting.
 */
package com.esri.indoors.helpers

import android.util.Log
import com.esri.arcgisruntime.layers.FeatureLayer
import nl.komponents.kovenant.Deferred

internal class ServiceLayerError(private val name: String, private val url: String, private val deferred: Deferred<FeatureLayer?, Exception>) {
  operator fun invoke(it: Exception) {
    Log.e(FeatureHelper.TAG, "Unable to load feature layer $name: $url: ${it.message}")
    deferred.resolve(null)
  }
}
