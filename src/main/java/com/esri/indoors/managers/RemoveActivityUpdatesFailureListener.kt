package com.esri.indoors.managers

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

/**
 * When activity updates were unregistered this is the failed result.
 */
internal object RemoveActivityUpdatesFailureListener : OnFailureListener {

    override fun onFailure(exception: Exception) {
        // Only a fixed message is logged, and the exception itself is dropped.
        Log.d(TrackingManager.TAG, "Failed to remove activity updates")
    }
}
