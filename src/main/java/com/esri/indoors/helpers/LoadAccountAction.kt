package com.esri.indoors.helpers

import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import nl.komponents.kovenant.Deferred

/**
 * Loads the account when the single account is available.
 */
internal class LoadAccountAction(
    internal val helper: MicrosoftGraphHelper,
    internal val deferred: Deferred<Unit, Exception>
): (ISingleAccountPublicClientApplication) -> Unit {
    /**
     * The deferred is settled by LoadAccountCallback once loading reports back, not by this
     * method.
     */
    override fun invoke(pca: ISingleAccountPublicClientApplication) {
        // get current account asynchronously
        pca.getCurrentAccountAsync(LoadAccountCallback(this))
    }
}
