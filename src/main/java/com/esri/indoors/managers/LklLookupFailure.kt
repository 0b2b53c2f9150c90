package com.esri.indoors.managers

import nl.komponents.kovenant.Deferred

/**
 * Implements the error part of the promise whose success is handled by
 * LklFeatureAddOrUpdateHandler.
 */
internal class LklLookupFailure (
        val deferred: Deferred<Boolean, Exception>
) : (java.lang.Exception) -> Unit {
    
    override fun invoke(e: java.lang.Exception) {
        // Errors before the lkl handler runs are passed to the caller unchanged.
        deferred.reject(e)
    }
}
