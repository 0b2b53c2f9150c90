/*
 * Failure handler for the buffered query check: it logs the table name and message.
 */
package com.esri.indoors.helpers

import android.util.Log
import com.esri.arcgisruntime.data.FeatureTable
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.resolve

internal class DistanceBufferError(private val table: FeatureTable, private val resolveOnError: Boolean, private val deferred: Deferred<Unit, Exception>) {
  operator fun invoke(it: Exception) {

    Log.e(FeatureHelper.TAG, "Unable to apply buffer to limit query results for ${table.displayName}: ${it.message}")
    // if resolveOnError is true, resolve anyway
    if (resolveOnError) {
      deferred.resolve()
    } else {
      deferred.reject(it)
    }
  }
}
