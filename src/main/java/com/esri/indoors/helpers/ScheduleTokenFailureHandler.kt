package com.esri.indoors.helpers

import android.util.Log
import nl.komponents.kovenant.Deferred

/**
 * Handles acquire token failure for getting schedule. Logs the failure and rejects the deferred with the error.
 */
internal class ScheduleTokenFailureHandler(
    private val deferred: Deferred<*, MicrosoftGraphHelper.MicrosoftGraphError>
): (MicrosoftGraphHelper.MicrosoftGraphError) -> Unit {
    /**
     * Passes the original error through unchanged, so its flags still reach whoever waits on the
     * schedule deferred.
     */
    override fun invoke(it: MicrosoftGraphHelper.MicrosoftGraphError) {
        Log.e(MicrosoftGraphHelper.TAG, "Could not acquire microsoft token to get schedule.")
        deferred.reject(it)
    }
}
