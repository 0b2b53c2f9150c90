package com.esri.indoors.managers

import android.util.Log

/**
 * Implements the error part of the update feature with REST promise.
 */
internal class LklRestUpdateFailure(
        val parent: LklFeatureAddOrUpdateHandler
) : (java.lang.Exception) -> Unit {

    override fun invoke(e: java.lang.Exception) {
        // A null message is logged as the text "null" instead.
        Log.e(TrackingManager.TAG, e.message.toString())
        parent.deferred.reject(e)
    }
}
