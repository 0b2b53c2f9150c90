/*
 * Answers ArcGIS Runtime authentication challenges by blocking the calling thread on a
 * CountDownLatch until asynchronous work finishes: the SSL trust lookup, or a credential dialog
 * built on the UI thread. Self-signed challenges continue with the trust choice. Portal credential
 * challenges are served only while the context is a live SignInActivity. Credential challenges for
 * service feature tables are refused. Certificate challenges get a single pass through the default
 * handler, and any other type goes to the default handler. Cancellations and repeated certificate
 * failures are recorded as flags on the PortalManager singleton, and paths that reach the end
 * dismiss any credential dialog and turn a null response into CANCEL.
 */
package com.esri.indoors.helpers

import android.app.Activity
import android.app.Dialog
import android.util.Log
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.portal.Portal
import com.esri.arcgisruntime.security.AuthenticationChallenge
import com.esri.arcgisruntime.security.AuthenticationChallengeResponse
import com.esri.arcgisruntime.security.DefaultAuthenticationChallengeHandler
import com.esri.arcgisruntime.security.SelfSignedResponse
import com.esri.arcgisruntime.security.UserCredential
import com.esri.indoors.SignInActivity
import com.esri.indoors.managers.PortalManager
import java.util.concurrent.CountDownLatch

class CustomAuthenticationChallengeHandler(val context: Activity) :
    DefaultAuthenticationChallengeHandler(context) {

    private val TAG = CustomAuthenticationChallengeHandler::class.java.simpleName
    /**
     * Counts certificate challenges handed to the default handler; nothing here resets it, so
     * after the first one every later certificate challenge on this instance is cancelled.
     */
    private var pkiChallengeCount = 0
    /**
     * Once a challenge's failureCount reaches this value, the credential dialog is told that an
     * earlier attempt failed.
     */
    private val maxFailureCount = 1
    /**
     * Written on the UI thread inside handleChallenge and cleared by closeCredentialDialog after
     * the waiting thread resumes.
     */
    private var credentialDialog: Dialog? = null

    /**
     * Works when no dialog exists or it is already hidden; the reference is always dropped, so a
     * second call does nothing.
     */
    fun closeCredentialDialog() {
        if (credentialDialog?.isShowing == true) {
            credentialDialog?.dismiss()
        }
        credentialDialog = null
    }

    override fun handleChallenge(challenge: AuthenticationChallenge): AuthenticationChallengeResponse {
        var response: AuthenticationChallengeResponse? = null

        if (challenge.type == AuthenticationChallenge.Type.SELF_SIGNED_CHALLENGE) {
            // Handle self-signed SSL certificate challenges
            val latch = CountDownLatch(1)
            // Stays false unless the success callback reports true, so a failed lookup leads to
            // the certificate being refused.
            var trustSslCertificate = false

            val remoteURL = challenge.remoteResource.uri

            Utilities.shouldWeTrustSslCertificate(context, remoteURL)
                .success {
                    trustSslCertificate = it
                }
                .always {
                    latch.countDown()
                }

            try {
                // Holds this thread until the lookup's always callback counts down, which happens
                // on success and on failure.
                latch.await()
            } catch (e: InterruptedException) {
                return handleError(challenge, "SSL certificate latch error: ${e.message}")
            }
            // return continue with self-signed response and flag telling the DefaultAuthenticationChallengeHandler
            // if it should trust the certificate or not
            response = AuthenticationChallengeResponse(
                AuthenticationChallengeResponse.Action.CONTINUE_WITH_SELF_SIGNED_RESPONSE,
                SelfSignedResponse(trustSslCertificate, trustSslCertificate)
            )
        } else if (challenge.type == AuthenticationChallenge.Type.USER_CREDENTIAL_CHALLENGE && challenge.remoteResource is Portal) {
            // Ensure that the only Challenge action we allow is for the SignInActivity
            val activity = context as? SignInActivity
            // A finishing or destroyed sign-in activity is rejected too, since no dialog could be
            // shown on it.
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                Log.w(
                    TAG,
                    "Preventing user credential challenge that did not come from the signin activity: ${challenge.remoteResource?.uri}"
                )
                val error = challenge.exception?.message ?: "Current user does not have access."
                return handleError(challenge, error)
            }

            val portal = challenge.remoteResource as Portal
            // A portal that is already loaded needs no credentials, so the challenge is cancelled
            // rather than prompting again.
            if (portal.loadStatus == LoadStatus.LOADED) {
                // The portal is already loaded, so no further credential prompts are needed for it
                response = AuthenticationChallengeResponse(
                    AuthenticationChallengeResponse.Action.CANCEL,
                    challenge
                )
            } else {
                // Handle the User Credential Challenge Action in this portal
                val latch = CountDownLatch(1)
                var username: String? = null
                var password: String? = null
                var isManuallyCancelled = false

                // Checked before posting to the UI thread so that no dialog is requested for an
                // activity that is closing.
                if (context.isDestroyed || context.isFinishing) {
                    return handleError(challenge, "Activity has stopped.")
                }

                context.runOnUiThread(Runnable {
                    val providedUrl: String = portal.uri

                    // The third argument is true once the challenge has failed at least
                    // maxFailureCount times; for example, failureCount 1 >= 1 gives true and
                    // failureCount 0 gives false.
                    val dialogAndTask =
                        Utilities.getCredential(
                            context,
                            providedUrl,
                            challenge.failureCount >= maxFailureCount
                        )
                    // Kept so that closeCredentialDialog at the end of handleChallenge can dismiss
                    // the dialog once the latch is released.
                    credentialDialog = dialogAndTask.second

                    dialogAndTask.first.success { triple ->
                        username = triple.first
                        password = triple.second
                        // The third item of the triple carries the dialog's own cancel flag.
                        isManuallyCancelled = triple.third

                        // An empty username and password is treated as a cancel
                        if (username.isNullOrEmpty() && password.isNullOrEmpty()) {
                            isManuallyCancelled = true
                        }
                    }.always {
                        // Counting down in always, rather than in success, releases the waiting
                        // thread even when the credential task fails.
                        latch.countDown()
                    }
                })

                try {
                    // The captured username, password and cancel flag are only read after this
                    // wait returns, once the UI-thread callback has set them.
                    latch.await()
                } catch (e: InterruptedException) {
                    return handleError(challenge, "User credential latch error: ${e.message}")
                }

                if (isManuallyCancelled) {
                    // Records the cancellation on the shared PortalManager so that other code can
                    // tell a user cancel apart from a failure.
                    PortalManager.getInstance().authenticationCancelled = true
                    // the user cancelled the credential dialog
                    response = AuthenticationChallengeResponse(
                        AuthenticationChallengeResponse.Action.CANCEL,
                        challenge
                    )
                } else {
                    // continue with the entered credentials
                    response = AuthenticationChallengeResponse(
                        AuthenticationChallengeResponse.Action.CONTINUE_WITH_CREDENTIAL,
                        UserCredential(username, password)
                    )
                }
            }
        } else if (challenge.type == AuthenticationChallenge.Type.USER_CREDENTIAL_CHALLENGE && challenge.remoteResource is ServiceFeatureTable) {
            Log.w(
                TAG,
                "Preventing default authentication popup for ${challenge.remoteResource?.uri}"
            )
            val error = challenge.exception?.message
                ?: "Current user is not allowed to access the service feature table. Prevent default authentication popup."
            // Suppresses the default sign-in popup: the response carries the challenge's exception
            // when there is one, otherwise CANCEL.
            return handleError(challenge, error)
        } else if (challenge.type == AuthenticationChallenge.Type.CERTIFICATE_CHALLENGE) {
            // handle certificate challenges
            if (pkiChallengeCount < 1) {
                ++pkiChallengeCount
                // On the first certificate challenge, certificate selection is left to the default
                // handler.
                response = super.handleChallenge(challenge)
            } else {
                // If we've tried with incorrect creds already, show failure
                PortalManager.getInstance().incorrectCertificateSelected = true
                response = AuthenticationChallengeResponse(
                    AuthenticationChallengeResponse.Action.CANCEL,
                    challenge
                )
            }

            // Covers both a CANCEL returned by the default handler and the forced cancel on a
            // repeated challenge.
            if (response == null || response.action == AuthenticationChallengeResponse.Action.CANCEL) {
                PortalManager.getInstance().authenticationCancelled = true
            }
        } else {
            // Ensure that the only Challenge action we allow is for the SignInActivity
            val activity = context as? SignInActivity
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                Log.w(
                    TAG,
                    "Preventing OAUTH credential challenge that did not come from the signin activity: ${challenge.remoteResource?.uri}"
                )
                val error = challenge.exception?.message ?: "Current user does not have access."
                return handleError(challenge, error)
            }

            // For example, OAuth challenges coming from a live SignInActivity are handled entirely
            // by the default handler.
            response = super.handleChallenge(challenge)

            if (response == null || response.action == AuthenticationChallengeResponse.Action.CANCEL) {
                PortalManager.getInstance().authenticationCancelled = true
            }
        }

        // Reached by every branch that does not return early, including the self-signed and
        // certificate branches, where it only clears a null reference.
        closeCredentialDialog()

        // A null response from the default handler becomes CANCEL, so the method always returns a
        // response.
        return response ?: AuthenticationChallengeResponse(
            AuthenticationChallengeResponse.Action.CANCEL,
            challenge
        )
    }

    /**
     * Logs the message, then fails the challenge with its own exception when it has one, otherwise
     * cancels it.
     */
    private fun handleError(
        challenge: AuthenticationChallenge,
        message: String
    ): AuthenticationChallengeResponse {
        Log.e(TAG, "An error occurred handling ${challenge.type}: $message")
        return if (challenge.exception != null) {
            AuthenticationChallengeResponse(challenge.exception)
        } else {
            AuthenticationChallengeResponse(
                AuthenticationChallengeResponse.Action.CANCEL,
                challenge
            )
        }
    }
}
