package com.esri.indoors.helpers

import android.util.Log
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.exception.MsalException

/**
 * Callback after account is loaded from MSAL. Stores the MSAL account and resolves the deferred. If
 * loading the account fails, sign out and resolve the deferred.
 */
class LoadAccountCallback internal constructor(
    private val action: LoadAccountAction
) :
    ISingleAccountPublicClientApplication.CurrentAccountCallback {

    /**
     * Every path in this callback resolves the deferred and none rejects it; a load error only
     * leads to sign-out.
     */
    override fun onAccountLoaded(activeAccount: IAccount?) {
        // when the account is loaded, store the account and resolve the deferred
        action.helper.account = activeAccount
        action.helper.safeResolve(action.deferred)
    }

    override fun onAccountChanged(priorAccount: IAccount?, currentAccount: IAccount?) {
        // if account has changed to null then sign out
        if (currentAccount == null) {
            // A null current account signs out first, and the deferred resolves whatever the
            // sign-out outcome; the stored account is not updated here.
            action.helper.doSignOut().always {
                action.helper.safeResolve(action.deferred)
            }
        } else {
            // set the account to the new account and resolve the deferred
            action.helper.account = currentAccount
            action.helper.safeResolve(action.deferred)
        }

    }

    override fun onError(exception: MsalException) {
        // if fail to load account, sign out and resolve deferred
        Log.e(
            MicrosoftGraphHelper.TAG,
            "Error loading Microsoft account. ${exception.message}"
        )

        // The error is only logged; sign-out runs, and the deferred resolves once it settles,
        // success or failure.
        action.helper.doSignOut().always {
            action.helper.safeResolve(action.deferred)
        }

    }
}
