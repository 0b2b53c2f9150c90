package com.esri.indoors.managers

import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

/**
 * Tries to provide a reasonable default when we were unable to fetch any Layer POIs.  If no reasonable
 * default does exist, then it just passes the exception on.
 *
 */
internal class PoiFromLayerErrorHandler(val resolveOnError: Boolean,
                                        val deferred: Deferred<Any?, Exception>)
    : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        // With resolveOnError, an empty list replaces the error, so callers get no POIs rather
        // than a failure.
        if (resolveOnError) {
            deferred.resolve(listOf<Poi>())
        } else {
            deferred.reject(error)
        }
    }
}
