package com.esri.indoors.helpers

import android.util.Log
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalServiceException
import com.microsoft.identity.client.exception.MsalUiRequiredException
import nl.komponents.kovenant.Deferred

/**
 * Result callback when Microsoft authentication result is received in the acquiring the token.
 */
class AuthenticationResultCallback internal constructor(
    private val helper: MicrosoftGraphHelper,
    private val isInteractive: Boolean,
    internal val deferred: Deferred<String, MicrosoftGraphHelper.MicrosoftGraphError>
) : AuthenticationCallback {

    /**
     * When a result is received, set the access token and resolve the deferred with the token. If
     * the result does not contain a token, the token is cleared and the deferred is rejected.
     */
    override fun onSuccess(authenticationResult: IAuthenticationResult?) {
        // clear any cookies if this was an interactive request
        if (isInteractive) {
            // Cookies are cleared only for interactive requests; silent requests do not go through
            // the web view.
            Utilities.clearWebViewCookies()
        }

        // get access token from result
        val token = authenticationResult?.accessToken

        // get the account
        helper.account = authenticationResult?.account

        // check token isn't null or empty
        if (!token.isNullOrEmpty()) {
            // set the access token and resolve the deferred
            helper.accessToken = token
            // The token is stored on the helper before resolving, so anything chained on the
            // deferred already sees it.
            deferred.resolve(token)

        } else {
            // clear token, sign out and reject deferred
            val ex = Exception("Microsoft graph api returned an empty token.")
            Log.e(MicrosoftGraphHelper.TAG, ex.message.toString())
            // The account from the result is kept above even here; the sign-out that follows is
            // what drops it.
            helper.accessToken = null
            // The deferred stays pending until sign-out settles; EmptyTokenRejectAction then
            // rejects it with the empty-token error.
            helper.doSignOut().always(EmptyTokenRejectAction(this@AuthenticationResultCallback, ex))
        }
    }

    /**
     * When an error is received, depending on the type of error, report the appropriate error and
     * reject the deferred.
     */
    override fun onError(exception: MsalException?) {
        // clear any cookies if this was an interactive request
        if (isInteractive) {
            Utilities.clearWebViewCookies()
        }

        // A null exception falls through every branch to the generic else case, with null code and
        // message in the text.
        val status = exception?.errorCode
        // Branches are tested in order, so a ui-required exception wins even if its code or class
        // would match a later branch.
        when {
            // ui required, client must handle interactive login
            exception is MsalUiRequiredException -> {
                // log and report failure
                val ex = Exception("Microsoft graph interactive login required: ${exception.errorCode}: ${exception.message}")
                Log.d(MicrosoftGraphHelper.TAG, ex.message.toString())
                helper.accessToken = null
                // True in the second argument tells the caller to start interactive login.
                deferred.reject(
                    MicrosoftGraphHelper.MicrosoftGraphError(
                        ex,
                        true
                    )
                )
            }
            // login was cancelled by the sdk
            status == "auth_cancelled_by_sdk" -> {
                // log and report failure
                val ex = Exception("Microsoft graph login cancelled by sdk")
                Log.d(MicrosoftGraphHelper.TAG, ex.message.toString())
                helper.accessToken = null
                // Cancellation is flagged by the third argument, not the interactive one, as in
                // onCancel.
                deferred.reject(
                    MicrosoftGraphHelper.MicrosoftGraphError(
                        ex,
                        false,
                        true
                    )
                )
            }
            // client error, interactive login required only when there is no current account
            exception is MsalClientException -> {
                // Only no_current_account asks for interactive login; every other client code
                // fails without it.
                when (exception.errorCode) {
                    "no_current_account" -> {
                        // log and report failure
                        val ex = Exception("No current microsoft graph account, interactive login required: ${exception.errorCode}: ${exception.message}")
                        Log.d(MicrosoftGraphHelper.TAG, ex.message.toString())
                        helper.accessToken = null
                        deferred.reject(
                            MicrosoftGraphHelper.MicrosoftGraphError(
                                ex,
                                true
                            )
                        )
                    }
                    else -> {
                        // log and report failure
                        val ex = Exception("Client error authenticating with microsoft graph: ${exception.errorCode}: ${exception.message}")
                        Log.e(MicrosoftGraphHelper.TAG, ex.message.toString())
                        helper.accessToken = null
                        // Every error path clears the access token before rejecting, so no stale
                        // token survives a failure.
                        deferred.reject(
                            MicrosoftGraphHelper.MicrosoftGraphError(
                                ex,
                                false
                            )
                        )
                    }
                }

            }
            // if there is an issue with the microsoft server fail but don't interactively login
            exception is MsalServiceException -> {
                // log and report failure
                val ex = Exception("Service error authenticating with microsoft graph: ${exception.errorCode}: ${exception.message}")
                Log.e(MicrosoftGraphHelper.TAG, ex.message.toString())
                helper.accessToken = null
                deferred.reject(
                    MicrosoftGraphHelper.MicrosoftGraphError(
                        ex,
                        false
                    )
                )
            }
            else -> {
                // otherwise, fail but don't interactively log in.
                // log and report failure
                val ex = Exception("Error authenticating with microsoft graph: ${exception?.errorCode}: ${exception?.message}")
                Log.e(MicrosoftGraphHelper.TAG, ex.message.toString())
                helper.accessToken = null
                deferred.reject(
                    MicrosoftGraphHelper.MicrosoftGraphError(
                        ex,
                        false
                    )
                )
            }
        }
    }

    /**
     * If the user cancels, clear the token and fail the deferred.
     */
    override fun onCancel() {
        // clear any cookies if this was an interactive request
        if (isInteractive) {
            Utilities.clearWebViewCookies()
        }

        // Reported the same way as an sdk cancellation: not interactive, with the third argument
        // set.
        val ex = Exception("Microsoft graph login cancelled")
        Log.d(MicrosoftGraphHelper.TAG, ex.message.toString())
        helper.accessToken = null
        deferred.reject(
            MicrosoftGraphHelper.MicrosoftGraphError(
                ex,
                false,
                true
            )
        )
    }
}
