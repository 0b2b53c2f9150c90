package com.esri.indoors

import android.app.AlertDialog

/**
 * A dialog to warn the user that sign-in failed and asks if would like to retry or sign in again.
 */
class LoginErrorAlertRunnable(
    val activity: MainActivity,
    val message: String?,
    val dialogTitle: String
) : Runnable {

    override fun run() {
        // Skips the dialog when the activity is finishing or destroyed, since showing it then
        // would fail.
        if (!activity.isFinishing && !activity.isDestroyed) {
            // Not cancelable, so the user must pick retry or sign in; a null message falls back to
            // the refresh text.
            AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(dialogTitle)
                .setMessage(message ?: activity.getString(R.string.refresh_portal))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.retry), LoginErrorRetryListener(this))
                .setNegativeButton(activity.getString(R.string.cancel), LoginErrorSignInListener(this))
                .show()
        }
    }
}
