package com.esri.indoors.helpers

import android.util.Log
import nl.komponents.kovenant.Deferred

/**
 * Handles acquire token failure for creating event. Logs the failure and rejects the deferred with the error.
 */
internal class CreateEventRejectHandler(
    private val deferred: Deferred<*, MicrosoftGraphHelper.MicrosoftGraphError>
): (MicrosoftGraphHelper.MicrosoftGraphError) -> Unit {
    /**
     * Passes the original error through unchanged, so its flags still reach whoever waits on the
     * event deferred.
     */
    override fun invoke(it: MicrosoftGraphHelper.MicrosoftGraphError) {
        Log.e(MicrosoftGraphHelper.TAG, "Could not acquire microsoft token to create an event.")
        deferred.reject(it)
    }
}
