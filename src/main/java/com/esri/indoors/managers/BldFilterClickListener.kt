/*
 * Responds to taps on the buildings filter button: it syncs the 'Any' radio button with the stored
 * building filter and wires it to clear the stored filters and reset capacity. It then installs a
 * fresh building filter adapter and shows the building filter layout. All state is shared through
 * ListMeetingRoomsManager and AppSharedPreferences.
 */
package com.esri.indoors.managers

import android.app.Activity
import android.view.View

import com.esri.indoors.R
import com.esri.indoors.adapter.MeetingRoomsBldFilterListAdapter
import com.esri.indoors.helpers.AppSharedPreferences

/**
 * BldFilterClickListener - handles user taps the button to bring up the 'buildings filter' menu.
 *
 */

internal class BldFilterClickListener(private val manager: ListMeetingRoomsManager, private val activity: Activity) : View.OnClickListener {

    override fun onClick(v: View?) {
        //check "Any" building filter select button when no building filter is set
        if (manager.anyBldFilterRadioButton != null) {
            // The old listener is detached before isChecked is restored from preferences, so
            // restoring the state cannot fire the clearing logic below.
            manager.anyBldFilterRadioButton!!.setOnCheckedChangeListener(null)
            manager.anyBldFilterRadioButton!!.isChecked =
                    AppSharedPreferences.getMeetingRoomBuildingFilter(activity.applicationContext).isEmpty()
        }

        //listener for "Any" building/floor filter select button
        if (manager.anyBldFilterRadioButton != null) {
            manager.anyBldFilterRadioButton!!.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    // Checking 'Any' stores empty building and floor filters; an empty building
                    // filter is what marks 'Any' as checked the next time the menu opens.
                    AppSharedPreferences.setMeetingRoomBuildingFilter(activity.applicationContext, emptySet())
                    AppSharedPreferences.setMeetingRoomFloorFilter(activity.applicationContext, emptySet())

                    // Set the new default capacity to 0.
                    manager.selectedCapacity = 0
                    manager.setCapacitySeekBarListener(activity)
                    // Both filter lists are refreshed so their rows reflect the cleared
                    // preferences.
                    manager.bldFilterList?.adapter?.notifyDataSetChanged()
                    manager.floorFilterList?.adapter?.notifyDataSetChanged()
                }
            }
        }

        manager.meetingRoomsBldFilterListAdapter = MeetingRoomsBldFilterListAdapter(activity.applicationContext, activity, manager)
        manager.bldFilterList?.adapter = manager.meetingRoomsBldFilterListAdapter
        manager.updateBldFiltersList(activity)
        manager.filterButtonTitle?.text = activity.resources.getString(R.string.mtg_room_bld_filter_title)
        manager.setLayoutInMapFragment(activity, manager.meetingRoomsFloorFilterHeader, manager.meetingRoomsBldFilterLayout)
    }
}
