/*
 * Enables the positive button only while both the username and password fields hold non-empty
 * text. Invoking the object and calling updatePositiveButton do the same thing.
 */
package com.esri.indoors.helpers

import android.widget.Button
import android.widget.EditText

internal class SetPositiveButtonEnabled(private val positiveBtn: Button?, private val usernameEditText: EditText?,
    private val passwordEditText: EditText?) : () -> Unit {
    override fun invoke() = updatePositiveButton()

    fun updatePositiveButton() {
        positiveBtn?.run {
            isEnabled = (usernameEditText?.text.toString().isNotEmpty()) && (passwordEditText?.text.toString().isNotEmpty())
        }
    }
}
