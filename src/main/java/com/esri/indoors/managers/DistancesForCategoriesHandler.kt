/*
 * Success callback for per-category POI lists: flattens them into one list, asks the manager to
 * update distances for those POIs, and routes the outcome into the shared deferred.
 * DistanceResultsPassThrough forwards a successful update, while DistanceUpdateFallback resolves
 * with the flattened POIs on failure, so the deferred is resolved on both paths.
 */
package com.esri.indoors.managers

import android.content.Context
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

internal class DistancesForCategoriesHandler(val manager: MapManager,
                                             val context: Context,
                                             val mapView: MapView,
                                             val panelOffsetHeight: Double,
                                             val deferred: Deferred<Any?, Exception>)
    : (List<List<Poi>>) -> Unit {
    override fun invoke(results: List<List<Poi>>) {
        // Category order is kept, and a POI listed under two categories appears twice.
        val pois = results.flatten()

        manager.updateLimitedPoisDistance(context, pois, 125, mapView, panelOffsetHeight)
            .success(DistanceResultsPassThrough(this))
            .fail(DistanceUpdateFallback(this, pois))
    }
}
