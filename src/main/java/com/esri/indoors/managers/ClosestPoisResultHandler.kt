/*
 * Resolves the deferred with only the pois from a result pair, dropping the per-category exception
 * map.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.Poi

import nl.komponents.kovenant.Deferred

internal class ClosestPoisResultHandler(
    private val deferred: Deferred<List<Poi>, Exception>
) : (Pair<List<Poi>, Map<String, Exception>?>) -> Unit {

    override fun invoke(it: Pair<List<Poi>, Map<String, Exception>?>) {
        deferred.resolve(it.first)
    }

}
