/*
 * Passes the result of an MSAL single-account sign-out on to a Kovenant deferred, clearing web
 * view cookies on both outcomes before resolving with Unit or rejecting.
 */
package com.esri.indoors.helpers

import android.util.Log
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.resolve

/**
 * Handles callbacks when signing out msal.
 */
class DoSignOutCallback(
    private val deferred: Deferred<Unit, Exception>
): ISingleAccountPublicClientApplication.SignOutCallback {

    override fun onSignOut() {
        Utilities.clearWebViewCookies()
        deferred.resolve()
    }

    override fun onError(exception: MsalException) {
        Utilities.clearWebViewCookies()
        Log.e(MicrosoftGraphHelper.TAG, "Unable to sign out of microsoft graph: ${exception.errorCode}: ${exception.message}")
        // Rejects with the MsalException itself, which fits the deferred's Exception failure type,
        // so callers can read its error code.
        deferred.reject(exception)
    }
}
