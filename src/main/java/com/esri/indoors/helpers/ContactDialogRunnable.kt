/*
 * Shows the dialog from the builder and stores it in the shared reference, so the contact click
 * listeners can dismiss it later.
 */
package com.esri.indoors.helpers

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class ContactDialogRunnable(private val dialog: Ref.ObjectRef<AlertDialog?>, private val dialogBuilder: AlertDialog.Builder) : Runnable {

    override fun run() {
        dialog.element = dialogBuilder.show()
    }
}
