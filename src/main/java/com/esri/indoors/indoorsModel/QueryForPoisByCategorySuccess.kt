package com.esri.indoors.indoorsModel

import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

/**
 * Only the POI list is resolved. Per-category errors in the map are dropped, so partial failures
 * still resolve.
 */
internal class QueryForPoisByCategorySuccess(private val deferred: Deferred<List<Poi>, Exception>) :
        (Pair<List<Poi>, Map<String, Exception>>) -> Unit {

    /**
     * Called when the category query succeeds and provides the list of POIs.
     * The `Map<String, Exception>` may contain information about any errors, though.
     *
     * @param it        the pair containing the list of POIs and a map containing any errors
     */
    override fun invoke(it: Pair<List<Poi>, Map<String, Exception>>) {
        deferred.resolve(it.first)
    }

}
