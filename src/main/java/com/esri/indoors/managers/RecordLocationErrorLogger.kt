/*
 * Singleton handler logging an exception's message as a warning, prefixed recordLocation.
 */
package com.esri.indoors.managers

import android.util.Log

internal object RecordLocationErrorLogger : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        Log.w(TrackingManager.TAG, "recordLocation: " + it.message)
    }
}
