/*
 * Starts a distance update for a list of pois and settles the shared deferred. Invoking it passes
 * the list and the stored map, panel and source settings to manager.updatePoisDistance. On success
 * the computed pair is forwarded. On failure the deferred resolves with the original list and a
 * null point, so this path never rejects it.
 */
package com.esri.indoors.managers

import android.content.Context
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.indoors.models.IndoorsPoint
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

internal class UpdateLimitedPoisDistanceHandler(private val manager: MapManager, private val context: Context, private val mapView: MapView,
                                       private val panelOffsetHeight: Double, private val sourcePoint: Point?, private val sourceFloor: Int, private val useUserPositionOutsideMapExtent: Boolean,
                                       val deferred: Deferred<Pair<List<Poi>?, IndoorsPoint?>, Exception>
) : (List<Poi>) -> Unit {
    override fun invoke(it: List<Poi>) {
        // Both handlers get this instance so they can reach deferred, which is why that field is
        // not private.
        manager.updatePoisDistance(context, it, mapView, panelOffsetHeight, sourcePoint, sourceFloor, useUserPositionOutsideMapExtent)
                .success(UpdateLimitedPoisDistanceSuccessHandler(this))
                .fail(UpdateLimitedPoisDistanceFallbackHandler(this, it))
    }

}
