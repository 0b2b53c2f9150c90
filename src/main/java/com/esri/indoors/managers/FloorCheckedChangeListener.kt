/*
 * Handles the "any floor" checkbox. Checking it stores an empty floor filter in shared preferences
 * and redraws the floor list so its rows match. Unchecking it re-checks the box unless some floor
 * is still stored.
 */
package com.esri.indoors.managers

import android.widget.CompoundButton
import com.esri.indoors.helpers.AppSharedPreferences

internal class FloorCheckedChangeListener(val listener: FloorFilterClickListener): CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            AppSharedPreferences.setMeetingRoomFloorFilter(listener.activity.applicationContext, setOf())
            listener.manager.floorFilterList?.adapter?.notifyDataSetChanged()
        } else {
            listener.manager.anyFloorFilterCheckBox?.isChecked =
                    AppSharedPreferences.getMeetingRoomFloorFilter(listener.activity.applicationContext).isEmpty()
        }
    }
}
