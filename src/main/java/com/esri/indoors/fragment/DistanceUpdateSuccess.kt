/*
 * Resolves the owner's deferred with the distance-updated list and location, keeping the
 * exceptions map from the original search result.
 */
package com.esri.indoors.fragment

import com.esri.indoors.models.IndoorsPoint
import com.esri.indoors.models.Poi

internal class DistanceUpdateSuccess(
        private val owner: DistanceUpdateHandler,
        private val searchResult: Pair<List<Poi>, Map<String, Exception>>
): (Pair<List<Poi>?, IndoorsPoint?>) -> Unit {
    /**
     * A null list from the update becomes an empty list, so the triple's first element is never
     * null.
     */
    override fun invoke(it: Pair<List<Poi>?, IndoorsPoint?>) = owner.deferred.resolve(
            Triple(it.first ?: emptyList(), it.second, searchResult.second)
    )
}
