/*
 * Callable handler that applies a table's edits and turns the Boolean outcome into a Unit
 * deferred.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.ServiceFeatureTable
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.resolve

internal class ApplyEditsTableHandler(private val deferred: Deferred<Unit, Exception>) {
  operator fun invoke(table: FeatureTable?) {

    // A null table also fails this check and rejects.
    if (table !is ServiceFeatureTable) {
      return deferred.reject(Exception("No service feature table to apply edits to."))
    } else {

      // Resolves only when applyEdits succeeds with true; a false result or a failure rejects.
      FeatureHelper.applyEdits(table).success { applied ->
        if (applied) {
          deferred.resolve()
        } else {
          deferred.reject(Exception("Apply edits failed."))
        }
      }.fail { it ->
        deferred.reject(it)
      }
    }
  }
}
