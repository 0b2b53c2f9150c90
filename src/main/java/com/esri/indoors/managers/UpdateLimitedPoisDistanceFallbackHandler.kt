package com.esri.indoors.managers

import com.esri.indoors.models.Poi

/**
 * The exception is dropped, so the outer deferred is never rejected here.
 */
internal class UpdateLimitedPoisDistanceFallbackHandler(private val outer: UpdateLimitedPoisDistanceHandler, private val pois: List<Poi>) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        // On failure, resolve with the unmodified pois and no source point
        outer.deferred.resolve(Pair(pois, null))
    }
}
