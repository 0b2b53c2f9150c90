/*
 * Dialog button handler that clears app preferences, resets the sign-in-shown flag and starts
 * SignInActivity for a result.
 */
package com.esri.indoors

import android.content.DialogInterface
import android.content.Intent

/**
 * Allow the user to sign in.
 */
class LoginErrorSignInListener(val outer: LoginErrorAlertRunnable) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        outer.activity.clearAppPreferences()
        outer.activity.signInActivityShown = false
        // The result returns to the activity under its requestLoginActivityCode.
        outer.activity.startActivityForResult(Intent(outer.activity, SignInActivity::class.java), outer.activity.requestLoginActivityCode)
    }
}
