/*
 * Handles a failed silent token request. When the error says interactive login is required, it
 * tries an interactive sign-in with the action's activity; otherwise it fails the request at once.
 */
package com.esri.indoors.helpers

import com.esri.indoors.helpers.MicrosoftGraphHelper.MicrosoftGraphError
import com.microsoft.identity.client.ISingleAccountPublicClientApplication

internal class AcquireTokenSilentFailHandler(
    val outer: AcquireTokenAction, val pca: ISingleAccountPublicClientApplication
) : (MicrosoftGraphError) -> Unit {
    override fun invoke(silentErr: MicrosoftGraphError) {
        // Each outcome below clears isGettingToken and empties the waiting queue before settling
        // this request's deferred, so a new token request can begin afterwards.
        if (silentErr.interactiveLoginRequired) {

            outer.outer.acquireTokenInteractively(outer.activity, pca).success(object : (String) -> Unit {
                override fun invoke(token: String) {
                    outer.outer.isGettingToken = false
                    outer.outer.waitingOnTokenDefds.forEach { waitingDeferred -> waitingDeferred.resolve(token) }
                    outer.outer.waitingOnTokenDefds.clear()
                    outer.deferred.resolve(token)
                }
            }).fail(AcquireTokenInteractiveFailHandler(this))

        } else {
            outer.outer.isGettingToken = false
            outer.outer.waitingOnTokenDefds.forEach { waitingDeferred -> waitingDeferred.reject(silentErr) }
            outer.outer.waitingOnTokenDefds.clear()
            outer.deferred.reject(silentErr)
        }
    }
}
