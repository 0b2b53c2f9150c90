/*
 * When the positive button is pressed, reads the username and password fields from the dialog in
 * the shared reference and resolves the deferred with their text and false.
 */
package com.esri.indoors.helpers

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import com.esri.indoors.R
import kotlin.jvm.internal.Ref
import nl.komponents.kovenant.Deferred

internal class CredentialPositiveClickListener(private val dialog: Ref.ObjectRef<AlertDialog?>, private val deferred: Deferred<Triple<String?, String?, Boolean>, Exception>) :
        DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        val usernameEditText = (dialog.element as AlertDialog?)?.findViewById<EditText>(R.id.credential_username_edit_text)
        val passwordEditText = (dialog.element as AlertDialog?)?.findViewById<EditText>(R.id.credential_password_edit_text)
        // The false third value separates a submitted entry from the cancel result, which carries
        // true with null fields.
        deferred.resolve(Triple(usernameEditText?.text.toString(), passwordEditText?.text.toString(), false))
    }
}
