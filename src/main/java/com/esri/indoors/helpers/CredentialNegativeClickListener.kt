/*
 * When the negative button is pressed, resolves the credential deferred with a null username, a
 * null password and true, the same result used for cancel and dismiss.
 */
package com.esri.indoors.helpers

import android.content.DialogInterface
import nl.komponents.kovenant.Deferred

internal class CredentialNegativeClickListener(private val deferred: Deferred<Triple<String?, String?, Boolean>, Exception>) :
        DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, which: Int) = deferred.resolve(Triple(null, null, true))
}
