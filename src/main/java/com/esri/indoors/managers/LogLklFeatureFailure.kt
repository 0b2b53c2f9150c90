package com.esri.indoors.managers

import android.util.Log

/**
 * If a last know location feature can not be added to the Last Know Location feature service this will
 * results in this error function being called.
 */
internal object LogLklFeatureFailure : (Exception) -> Unit {

    override fun invoke(exception: Exception) {
        // Only the exception message is logged, at debug level, and nothing is rethrown.
        Log.d(
            TrackingManager.TAG,
            "createFeatureAndSendToFeatureService: Device tracking schedule enabled. Unable to add the last known location: ${exception.message}"
        )
    }
}
