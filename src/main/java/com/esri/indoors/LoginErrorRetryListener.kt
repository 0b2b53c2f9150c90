/*
 * Dialog button handler that reads the saved JSON user credential and asks the activity to refresh
 * portal information with it.
 */
package com.esri.indoors

import android.content.DialogInterface

import com.esri.indoors.helpers.AppSharedPreferences

/**
 * Attempt to log in again.
 */
class LoginErrorRetryListener(val outer: LoginErrorAlertRunnable) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // A missing credential becomes an empty string.
        val jsonUserCredential = AppSharedPreferences.getJsonUserCredential(outer.activity) ?: ""
        outer.activity.refreshPortalInformationAndProceed(jsonUserCredential)
    }
}
