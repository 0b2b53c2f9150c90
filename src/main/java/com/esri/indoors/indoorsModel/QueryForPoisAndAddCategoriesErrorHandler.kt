/*
 * Settles the POI-list deferred after a failed query, choosing at construction between an empty
 * result and passing the error on.
 */
package com.esri.indoors.indoorsModel

import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

internal class QueryForPoisAndAddCategoriesErrorHandler(private val resolveOnError: Boolean,
                                                        private val deferred: Deferred<List<Poi>, Exception>
) : (Exception) -> Unit {

    /**
     * Called when the POI query fails.
     *
     * @param it        the exception
     */
    override fun invoke(it: Exception) {
        // A true resolveOnError hides the failure as zero POIs.
        if (resolveOnError)
            deferred.resolve(emptyList())
        else
            deferred.reject(it)
    }

}
