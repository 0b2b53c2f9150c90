package com.esri.indoors.managers

import nl.komponents.kovenant.Deferred

/**
 * Implements the error part of the promise chained in addLocationToFeatureService.
 */
internal class AddLocationToFeatureServiceFailure (
        val deferred: Deferred<Unit, Exception>
) : (Exception) -> Unit {
    
    override fun invoke(e: Exception) {
        // Only the message is kept in the new exception; the original cause is dropped.
        deferred.reject(Exception("Failed to send stored locations to service. (${e.message})"))
    }
}
