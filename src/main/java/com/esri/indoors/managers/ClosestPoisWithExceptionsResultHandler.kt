/*
 * Forwards a pair of pois and optional per-category exceptions to the deferred unchanged,
 * resolving it.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.Poi

import nl.komponents.kovenant.Deferred

internal class ClosestPoisWithExceptionsResultHandler(
    private val deferred: Deferred<Pair<List<Poi>, Map<String, Exception>?>, Exception>
) : (Pair<List<Poi>, Map<String, Exception>?>) -> Unit {

    override fun invoke(it: Pair<List<Poi>, Map<String, Exception>?>) {
        deferred.resolve(it)
    }

}
