/*
 * Resets all location filters when "any site" is checked. Checking the button clears the stored
 * site, building and floor filters together. It resets the capacity choice, rebuilds the capacity
 * controls and redraws the three lists. Unchecking the button does nothing.
 */
package com.esri.indoors.managers

import android.widget.CompoundButton
import com.esri.indoors.helpers.AppSharedPreferences

internal class SiteCheckedChangeListener(val listener: SiteFilterClickListener) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            AppSharedPreferences.setMeetingRoomSiteFilter(listener.activity, setOf())
            AppSharedPreferences.setMeetingRoomBuildingFilter(listener.activity, setOf())
            AppSharedPreferences.setMeetingRoomFloorFilter(listener.activity, setOf())
            // The capacity is reset before the controls are rebuilt, so the seek bar moves to the
            // largest available capacity.
            listener.manager.selectedCapacity = 0
            listener.manager.setCapacitySeekBarListener(listener.activity)
            listener.manager.siteFilterList?.adapter?.notifyDataSetChanged()
            listener.manager.bldFilterList?.adapter?.notifyDataSetChanged()
            listener.manager.floorFilterList?.adapter?.notifyDataSetChanged()
        }
    }
}
