/*
 * Handles a failed distance update by logging the error and still resolving the owner's deferred,
 * so a search whose distances cannot be computed still delivers results.
 */
package com.esri.indoors.fragment

import android.util.Log
import com.esri.indoors.models.Poi

internal class DistanceUpdateFailure(
        private val owner: DistanceUpdateHandler,
        private val searchResult: Pair<List<Poi>, Map<String, Exception>>
): (Exception) -> Unit {

    override fun invoke(it: Exception) {
        Log.e(SearchFragment.TAG, "Unable to update search results distances: " + it.message)
        // The triple carries the original points, a null location and the search's own exceptions
        // map.
        owner.deferred.resolve(Triple(searchResult.first, null, searchResult.second))
    }
}
