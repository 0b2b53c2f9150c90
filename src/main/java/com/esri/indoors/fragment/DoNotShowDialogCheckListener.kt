/*
 * Checkbox listener that saves the checked state, on every change, as the preference for not
 * showing the dialog on server errors.
 */
package com.esri.indoors.fragment

import android.content.Context
import android.widget.CompoundButton
import com.esri.indoors.helpers.AppSharedPreferences

class DoNotShowDialogCheckListener(private val context: Context) :
        CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
            // Save the dialog visibility key.
            AppSharedPreferences.setDoNotShowDialogOnServerError(context, checked)
        }
    }
