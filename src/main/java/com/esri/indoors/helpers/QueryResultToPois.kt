/*
 * Converts the features of a query result into Poi objects bound to one layer, then resolves the
 * deferred with the list.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.Feature
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

internal class QueryResultToPois(
    private val queryResult: Iterable<Feature?>,
    private val layer: IndoorsLayer,
    private val deferred: Deferred<Any?, Exception>
): () -> Unit {
    override fun invoke() {
        val pois = ArrayList<Poi>()
        for (feature in queryResult) {
            // Null features are skipped, as are features for which Poi.createFromAttributes
            // returns null, so the list can be shorter than the result or empty.
            val poi = if (feature == null) null
                      else Poi.createFromAttributes(feature.attributes, feature.geometry, layer)
            if (poi != null) pois.add(poi)
        }
        deferred.resolve(pois)
    }
}
