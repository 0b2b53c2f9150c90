/*
 * Runs when interactive sign-in fails: it signs the user out, and once sign-out settles either
 * way, it passes the interactive error to AcquireTokenInteractiveResolve.
 */
package com.esri.indoors.helpers

import com.esri.indoors.helpers.MicrosoftGraphHelper.MicrosoftGraphError

internal class AcquireTokenInteractiveFailHandler(val outer: AcquireTokenSilentFailHandler) : (MicrosoftGraphError
) -> Unit {
    override fun invoke(interactiveErr: MicrosoftGraphError) {
        // sign out, then reject all waiting deferreds
        val doSignOutPromise = outer.outer.outer.doSignOut()
        doSignOutPromise.always(AcquireTokenInteractiveResolve(this, interactiveErr))
    }
}
