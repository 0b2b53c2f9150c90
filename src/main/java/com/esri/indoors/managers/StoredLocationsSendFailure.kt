/*
 * Ends a failed send of stored device locations by logging a warning and resolving the shared
 * deferred with false.
 */
package com.esri.indoors.managers

import android.util.Log
import nl.komponents.kovenant.Deferred

/**
 * Implements the error part of the addStoredDeviceLocationsToFeatureService promise chain.
 */
internal class StoredLocationsSendFailure(
        val deferred: Deferred<Boolean, Exception>
) : (java.lang.Exception) -> Unit {

    override fun invoke(e: java.lang.Exception) {
        Log.w(TrackingManager.TAG, "addStoredDeviceLocationsToFeatureService: ${e.message}")
        // Resolves instead of rejecting, so callers see the failure as false; this handler clears
        // no stored rows.
        deferred.resolve(false)
    }
}
