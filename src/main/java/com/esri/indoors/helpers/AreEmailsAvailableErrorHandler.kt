/*
 * Failure callback for getting a token during the availability check: it logs the problem and
 * rejects the caller's deferred with the same error, whatever its result type.
 */
package com.esri.indoors.helpers

import android.util.Log
import com.esri.indoors.helpers.MicrosoftGraphHelper.MicrosoftGraphError
import nl.komponents.kovenant.Deferred

internal class AreEmailsAvailableErrorHandler(val deferred: Deferred<*,
        MicrosoftGraphError>) : (MicrosoftGraphError) -> Unit {
    override fun invoke(p1: MicrosoftGraphError) {
        Log.e(MicrosoftGraphHelper.TAG, "Could not acquire microsoft token to check if emails are available.")
        deferred.reject(p1)
    }
}
