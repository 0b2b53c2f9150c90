/*
 * Shows the credential dialog and stores it in the shared reference. It then wires the username
 * and password fields so that the positive button is enabled only while both hold text. When the
 * flag asks for it, it also reveals the invalid-credentials message.
 */
package com.esri.indoors.helpers

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.esri.indoors.R
import kotlin.jvm.internal.Ref

internal class CredentialDialogRunnable(private val dialog: Ref.ObjectRef<AlertDialog?>, private val dialogBuilder: AlertDialog.Builder,
    private val showInvalidMessage: Boolean) : Runnable {

    override fun run() {
        // Showing comes first because the button and view lookups below run on the dialog that
        // show returns.
        dialog.element = dialogBuilder.show()
        if (showInvalidMessage) {
            (dialog.element as AlertDialog?)?.findViewById<TextView>(R.id.invalid_credentials_text_view)?.run { visibility = View.VISIBLE }
        }
        val positiveBtn = (dialog.element as AlertDialog?)?.getButton(DialogInterface.BUTTON_POSITIVE)
        val usernameEditText = (dialog.element as AlertDialog?)?.findViewById<EditText>(R.id.credential_username_edit_text)
        val passwordEditText = (dialog.element as AlertDialog?)?.findViewById<EditText>(R.id.credential_password_edit_text)
        val updatePositiveBtnFunction = SetPositiveButtonEnabled(positiveBtn, usernameEditText, passwordEditText)
        val textWatcher = CredentialTextWatcher(updatePositiveBtnFunction)
        usernameEditText?.addTextChangedListener(textWatcher)
        passwordEditText?.addTextChangedListener(textWatcher)
        // Sets the initial button state, because the watcher reacts only to later edits. With both
        // fields empty, the button starts disabled.
        updatePositiveBtnFunction.updatePositiveButton()
    }
}
