/*
 * Failure callback for the UID retry: drops the error and resolves the parent's deferred with the
 * first query's POIs.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.Poi

internal class ResultPoisFallbackHandler(val parent: PoiFromLayerResolver,
                                         val resultPois: List<Poi>): (Exception) -> Unit {
    override fun invoke(error: Exception) {
        parent.deferred.resolve(resultPois)
    }
}
