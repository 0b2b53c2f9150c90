/*
 * Turns a failed closest-pois query into success by resolving the deferred with an empty list.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.Poi

import nl.komponents.kovenant.Deferred

internal class ClosestPoisErrorHandler(
    private val deferred: Deferred<List<Poi>, Exception>
) : (Exception) -> Unit {

    override fun invoke(it: Exception) {
        deferred.resolve(listOf())
    }

}
