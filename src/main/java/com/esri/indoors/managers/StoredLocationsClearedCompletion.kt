/*
 * Runs after clearing of the stored rows finishes, whether that succeeded or failed, then logs the
 * count and resolves the shared deferred.
 */
package com.esri.indoors.managers

import android.util.Log

/**
 * Implements the always part of the clearDeviceLocationsFromDatabase promise.
 */
internal class StoredLocationsClearedCompletion(
        val parent: StoredLocationsEditsAppliedHandler
) : () -> Unit {

    override fun invoke() {
        Log.d(TrackingManager.TAG, "addStoredDeviceLocationsToFeatureService: sent ${parent.allSavedFeatures.size} stored device locations to feature service.")
        // Resolves true even if clearing failed, because the parent handler only starts clearing
        // after applyEdits reported success.
        parent.deferred.resolve(true)
    }
}
