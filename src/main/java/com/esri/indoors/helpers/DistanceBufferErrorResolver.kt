/*
 * Turns a failure into a resolved pair of null geometry and the error, so the deferred is resolved
 * rather than rejected.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.geometry.Geometry
import nl.komponents.kovenant.Deferred

/**
 * Resolves the deferred with the error.
 */
class DistanceBufferErrorResolver(private val deferred: Deferred<Pair<Geometry?, Exception?>,
        Exception>) : (Exception) -> Unit{
    override fun invoke(error: Exception) {
        deferred.resolve(Pair(null, error))
    }
}
