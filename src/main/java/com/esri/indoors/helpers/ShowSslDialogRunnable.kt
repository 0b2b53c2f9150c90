/*
 * Shows the built dialog only when the activity is non-null and not finishing, so nothing is shown
 * on a closing screen.
 */
package com.esri.indoors.helpers

import android.app.Activity
import android.app.AlertDialog

internal class ShowSslDialogRunnable(private val activity: Activity?,
    private val dialogBuilder: AlertDialog.Builder) : Runnable {

    override fun run() {
        if (activity != null && !activity.isFinishing) {
            dialogBuilder.show()
        }
    }
}
