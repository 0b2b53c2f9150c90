/*
 * Stores a checkbox's state as the preference for not showing the dialog again about a wrong
 * building ID or API, using the context it was given.
 */
package com.esri.indoors.fragment

import android.content.Context
import android.widget.CompoundButton
import com.esri.indoors.helpers.AppSharedPreferences

internal class PositioningInfoCheckListener(
    private val context: Context
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        AppSharedPreferences.setDoNotShowDialogOnWrongBuildingIDOrAPI(context, isChecked)
    }
}
