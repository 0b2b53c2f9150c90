/*
 * Loads an IndoorsMap's areas table as one step of a chain and settles the given deferred. With no
 * areas table it resolves at once. Otherwise it sets up any service-backed table, then reads the
 * table.
 */
package com.esri.indoors.indoorsModel

import com.esri.arcgisruntime.data.ServiceFeatureTable
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.resolve

internal class AreasTableLoadStep(private val map: IndoorsMap, private val deferred: Deferred<Unit, Exception>) : () -> Unit {
    override fun invoke() {
        val areasTable = map.areasTable
        if (areasTable == null) {
            deferred.resolve()
        } else {
            // An areas layer backed by a feature service is used as an external layer, read without caching.
            val areaServiceTable = areasTable.layer.featureTable as? ServiceFeatureTable
            if (areaServiceTable != null) {
                areasTable.isExternalFeatureLayer = true
                areasTable.url = areaServiceTable.uri
                areaServiceTable.featureRequestMode = ServiceFeatureTable.FeatureRequestMode.ON_INTERACTION_NO_CACHE
            }

            // always hands AreasTableResolveAction the outcome of the read, whether it succeeds or
            // fails.
            areasTable.readAreasTable().always(AreasTableResolveAction(deferred))
        }
    }
}
