/*
 * Failure callback for the distance update: logs the error message, then still resolves the
 * parent's deferred with the POIs as given and a null point, so the caller sees no rejection.
 */
package com.esri.indoors.managers

import android.util.Log
import com.esri.indoors.models.Poi

internal class DistanceUpdateFallback(val parent: DistancesForCategoriesHandler,
                                      val pois: List<Poi>)
    : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        Log.e(MapManager.TAG, "Unable to update poi distances for explore: ${error.message}")
        parent.deferred.resolve(Pair(pois, null))
    }
}
