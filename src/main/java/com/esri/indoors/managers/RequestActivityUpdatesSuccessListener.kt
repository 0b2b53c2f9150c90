package com.esri.indoors.managers

import android.util.Log

import com.google.android.gms.tasks.OnSuccessListener

/**
 * When requesting activity updates this is the successful result.
 */
internal object RequestActivityUpdatesSuccessListener : OnSuccessListener<Void> {

    override fun onSuccess(result: Void?) {
        // Success has no payload, so the Void result is ignored and only logged.
        Log.d(TrackingManager.TAG, "Successfully requested activity updates")
    }
}
