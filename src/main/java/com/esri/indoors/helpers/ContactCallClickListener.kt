/*
 * Closes the contact dialog held in the shared reference, then dials the stored number with its
 * optional extension.
 */
package com.esri.indoors.helpers

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref

internal class ContactCallClickListener(private val dialog: Ref.ObjectRef<AlertDialog?>, private val phoneNumber: String, private val extension: String?, private val activity: Activity?) :
        View.OnClickListener {
    override fun onClick(view: View) {
        // If the reference still holds null, the dismiss is skipped and the call is still made.
        with(dialog.element as AlertDialog?) {
            this?.dismiss()
        }
        Utilities.callNumber(phoneNumber, extension, activity)
    }
}
