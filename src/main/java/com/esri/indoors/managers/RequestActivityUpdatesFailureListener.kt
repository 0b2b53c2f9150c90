package com.esri.indoors.managers

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

/**
 * When requesting activity updates this is the failed result.
 */
internal object RequestActivityUpdatesFailureListener : OnFailureListener {

    override fun onFailure(exception: Exception) {
        // Failure is only logged at debug level, and the exception is dropped.
        Log.d(TrackingManager.TAG, "Requesting activity updates failed to start")
    }
}
