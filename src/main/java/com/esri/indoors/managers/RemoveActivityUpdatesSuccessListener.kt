package com.esri.indoors.managers

import android.util.Log

import com.google.android.gms.tasks.OnSuccessListener

/**
 * When activity updates were unregistered this is the success result.
 */
internal object RemoveActivityUpdatesSuccessListener : OnSuccessListener<Void> {

    override fun onSuccess(result: Void?) {
        // Success is only logged, and the Void result carries no data.
        Log.d(TrackingManager.TAG, "Removed activity updates successfully")
    }
}
