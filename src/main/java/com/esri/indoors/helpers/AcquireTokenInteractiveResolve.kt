/*
 * Last step after a failed interactive sign-in and the sign-out that follows. It walks the outer
 * chain back to the helper, then rejects all queued token deferreds and this request's deferred
 * with the interactive error.
 */
package com.esri.indoors.helpers

import com.esri.indoors.helpers.MicrosoftGraphHelper.MicrosoftGraphError

internal class AcquireTokenInteractiveResolve(
    val outer: AcquireTokenInteractiveFailHandler, val interactiveErr: MicrosoftGraphError
) : () -> Unit {
    override fun invoke() {
        outer.outer.outer.outer.isGettingToken = false
        outer.outer.outer.outer.waitingOnTokenDefds.forEach { waitingDeferred -> waitingDeferred.reject(interactiveErr) }
        outer.outer.outer.outer.waitingOnTokenDefds.clear()
        outer.outer.outer.deferred.reject(interactiveErr)
    }
}
