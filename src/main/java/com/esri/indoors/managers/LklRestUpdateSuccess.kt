package com.esri.indoors.managers

import android.util.Log

/**
 * Implements the success part of the update feature with REST promise.
 */
internal class LklRestUpdateSuccess(
        val parent: LklFeatureAddOrUpdateHandler
) : (Boolean) -> Unit {

    /**
     * The REST result flag is ignored; this path always resolves true.
     */
    override fun invoke(updateSuccessful: Boolean) {
        Log.d(TrackingManager.TAG, "Last known location (lkl) layer updated with rest")
        parent.deferred.resolve(true)
    }
}
