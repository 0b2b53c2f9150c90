package com.esri.indoors.indoorsModel

import com.esri.indoors.models.Poi

/**
 * A failed category lookup is not fatal: the POIs resolve without categories.
 */
internal class QueryForPoisAndAddCategoriesFailure(private val handler: QueryForPoisAndAddCategoriesHandler,
                                                   private val pois: List<Poi>
) : (Exception) -> Unit {

    /**
     * Called when obtaining the categories for the POIs fails.
     */
    override fun invoke(it: Exception) {
        if (!handler.deferred.promise.isDone()) handler.deferred.resolve(pois)
    }

}
