/*
 * Resolves the credential deferred as cancelled when the dialog is dismissed, unless a button or
 * the cancel listener has already settled it.
 */
package com.esri.indoors.helpers

import android.content.DialogInterface
import nl.komponents.kovenant.Deferred

internal class CredentialDismissListener(private val deferred: Deferred<Triple<String?, String?, Boolean>, Exception>) :
        DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface?) {
        // The isDone check keeps the deferred from being resolved a second time after another
        // listener has resolved it.
        if (!deferred.promise.isDone()) {
            deferred.resolve(Triple(null, null, true))
        }
    }
}
