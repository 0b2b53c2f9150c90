package com.esri.indoors.indoorsModel

import com.esri.indoors.models.Poi

/**
 * Resolves the handler's deferred with the converted POIs, whatever their count, including none.
 */
internal class QueryForPoisSuccess(private val handler: QueryForPoisHandler) :
        (List<Poi>) -> Unit {

    /**
     * Called when the conversion of the query result
     * succeeds and provides the list of POIs.
     *
     * @param pois        the list of POIs
     */
    override fun invoke(pois: List<Poi>) {
        handler.deferred.resolve(pois)
    }

}
