/*
 * Takes history points of interest, lets the fragment drop those with multiple assignments, then
 * asks MapManager to update distances for the rest. HistoryDistanceSuccess and
 * HistoryDistanceFailure settle the public deferred through this owner.
 */
package com.esri.indoors.fragment

import android.content.Context
import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.IndoorsPoint
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

internal class HistoryDistanceHandler(
        private val fragment: SearchFragment,
        private val context: Context,
        val deferred: Deferred<Pair<List<Poi>, IndoorsPoint?>, Exception>
): (List<Poi>) -> Unit {

    override fun invoke(pois: List<Poi>) {
        // The filtered list also goes to the failure handler, so a failed update returns this
        // list, not the raw input.
        val filteredPois = fragment.filterFeaturesWithMultipleAssignments(pois)
        MapManager.instance.updateLimitedPoisDistance(context, filteredPois,
                125)
                .success(HistoryDistanceSuccess(this))
                .fail(HistoryDistanceFailure(this, filteredPois))
    }
}
