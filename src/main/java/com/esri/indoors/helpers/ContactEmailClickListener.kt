/*
 * Closes the contact dialog held in the shared reference, then opens an email to the stored
 * address through Utilities.sendEmail.
 */
package com.esri.indoors.helpers

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref

internal class ContactEmailClickListener(private val dialog: Ref.ObjectRef<AlertDialog?>, private val email: String, private val activity: Activity?) :
        View.OnClickListener {
    override fun onClick(view: View) {
        // If the reference holds null, the dismiss is skipped but the email is still sent.
        with(dialog.element as AlertDialog?) {
            this?.dismiss()
        }
        Utilities.sendEmail(email, activity)
    }
}
