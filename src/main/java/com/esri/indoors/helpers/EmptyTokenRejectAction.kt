package com.esri.indoors.helpers

/**
 * Rejects the deferred with a non-interactive error when the token is empty.
 */
internal class EmptyTokenRejectAction(
    private val callback: AuthenticationResultCallback,
    private val ex: Exception
): () -> Unit {
    /**
     * Runs from doSignOut().always, so the rejection happens only after sign-out settles, whether
     * it succeeded or not.
     */
    override fun invoke() {
        // False in the second argument marks the error as not needing interactive login.
        callback.deferred.reject(
            MicrosoftGraphHelper.MicrosoftGraphError(
                ex,
                false
            )
        )
    }

}
