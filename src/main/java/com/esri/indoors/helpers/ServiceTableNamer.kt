/*
 * Success handler for table loading: it sets the display name before resolving with the table.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.FeatureTable
import nl.komponents.kovenant.Deferred

internal class ServiceTableNamer(private val name: String, private val deferred: Deferred<FeatureTable?, Exception>) {
  operator fun invoke(loadedFeatureTable: FeatureTable) {
    loadedFeatureTable.displayName = name
    deferred.resolve(loadedFeatureTable)
  }
}
