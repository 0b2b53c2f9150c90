/*
 * Re-evaluates the credential dialog's positive button on every text change in a watched field,
 * while the before and after callbacks do nothing.
 */
package com.esri.indoors.helpers

import android.text.Editable
import android.text.TextWatcher

internal class CredentialTextWatcher(private val setPositiveBtnEnabled: SetPositiveButtonEnabled) : TextWatcher {

    override fun afterTextChanged(s: Editable?) = Unit

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
        setPositiveBtnEnabled.updatePositiveButton()
}
