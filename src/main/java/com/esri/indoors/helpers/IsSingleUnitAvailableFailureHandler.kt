/*
 * Forwards any exception unchanged into the held Boolean deferred, rejecting its promise with that
 * same error.
 */
package com.esri.indoors.helpers

import nl.komponents.kovenant.Deferred

// Re-reject the original exception.
internal class IsSingleUnitAvailableFailureHandler(private val deferred: Deferred<Boolean, Exception>)
    : (Exception) -> Unit {

    override fun invoke(it: Exception) {
        deferred.reject(it)
    }
}
