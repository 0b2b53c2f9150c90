package com.esri.indoors.helpers

import nl.komponents.kovenant.Deferred

/**
 * Returns false for whether the time zone is supported as there was an error retrieving
 * supported time zones.
 */
internal class TimeZoneErrorHandler(
    private val deferred: Deferred<Boolean, Exception>
): (Exception) -> Unit {
    /**
     * Resolves instead of rejecting, so callers always get a Boolean; the exception itself is
     * dropped.
     */
    override fun invoke(it: Exception) {
        // report the time zone as unsupported in case there was an error.
        deferred.resolve(false)
    }
}
