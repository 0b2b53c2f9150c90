/*
 * Starts one token request for MicrosoftGraphHelper by trying a silent acquisition first. Success
 * and failure go to separate handler objects, which each receive this action so they can reach the
 * helper, this request's deferred and the activity. Each outcome resolves or rejects every
 * deferred queued in waitingOnTokenDefds along with this one.
 */
package com.esri.indoors.helpers

import android.app.Activity
import android.util.Log
import com.esri.indoors.helpers.MicrosoftGraphHelper.MicrosoftGraphError
import nl.komponents.kovenant.Deferred

internal class AcquireTokenAction(val outer: MicrosoftGraphHelper,
                                 val deferred: Deferred<String, MicrosoftGraphError>,
                                 val activity: Activity?) : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        val pca = outer.pca
        // Without a client app nothing can be requested. The in-progress flag is reset so a later
        // call can start over.
        if (pca == null) {
            // pca should already have been created
            val e = MicrosoftGraphError(Exception("Microsoft public client app has not been created. Unable to " +
                    "acquire token."), false)
            Log.e(MicrosoftGraphHelper.TAG, e.problem.message!!)
            outer.isGettingToken = false
            outer.waitingOnTokenDefds.forEach { waitingDeferred -> waitingDeferred.reject(e) }
            outer.waitingOnTokenDefds.clear()
            deferred.reject(e)
        } else {
            outer.acquireTokenSilently(pca).success(AcquireTokenSuccessHandler(this)).fail(
                    AcquireTokenSilentFailHandler(
                            this,
                            pca
                    )
            )
        }
    }
}
