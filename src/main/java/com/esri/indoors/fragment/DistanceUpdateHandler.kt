/*
 * Takes a finished search result and, if it belongs to the fragment's current query, asks
 * MapManager to update distances for its points of interest. DistanceUpdateSuccess and
 * DistanceUpdateFailure both settle the public deferred by reading it through this owner.
 */
package com.esri.indoors.fragment

import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.IndoorsPoint
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

internal class DistanceUpdateHandler(
        private val fragment: SearchFragment,
        private val queryId: String,
        val deferred: Deferred<Triple<List<Poi>, IndoorsPoint?, Map<String, Exception>>, Exception>
): (Pair<List<Poi>, Map<String, Exception>>) -> Unit {

    override fun invoke(searchResult: Pair<List<Poi>, Map<String, Exception>>) {
        // A stale result skips the distance work: for example, queryId "a" arriving after
        // currentQueryId became "b" goes to the else branch.
        if (queryId == fragment.currentQueryId) {
            MapManager.instance.updateLimitedPoisDistance(fragment.context,
                    searchResult.first, 125)
                    .success(DistanceUpdateSuccess(this, searchResult))
                    .fail(DistanceUpdateFailure(this, searchResult))
        }
        else {
            // Stale results resolve at once with a null location and the search's exceptions
            // unchanged.
            deferred.resolve(Triple(searchResult.first, null, searchResult.second))
        }
    }
}
