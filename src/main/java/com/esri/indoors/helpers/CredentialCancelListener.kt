/*
 * When the credential dialog is cancelled, resolves the deferred with a null username, a null
 * password and true, the same result the negative button gives.
 */
package com.esri.indoors.helpers

import android.content.DialogInterface
import nl.komponents.kovenant.Deferred

internal class CredentialCancelListener(private val deferred: Deferred<Triple<String?, String?, Boolean>, Exception>) :
        DialogInterface.OnCancelListener {

    override fun onCancel(dialogInterface: DialogInterface?) = deferred.resolve(Triple(null, null, true))
}
