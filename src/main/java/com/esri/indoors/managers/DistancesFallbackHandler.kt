/*
 * Failure callback that turns any error into a successful resolution with an empty POI list and a
 * null point.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

internal class DistancesFallbackHandler(val deferred: Deferred<Any?, Exception>)
    : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        deferred.resolve(Pair(listOf<Poi>(), null))
    }
}
