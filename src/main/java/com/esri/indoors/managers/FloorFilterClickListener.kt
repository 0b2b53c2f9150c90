/*
 * Opens the floor filter panel. It syncs the "any floor" checkbox with the stored floor filter
 * before attaching its listener, so the sync does not clear any choice. It then builds a fresh
 * adapter, fills the list, sets the title and shows the floor layout in the map fragment.
 */
package com.esri.indoors.managers

import android.app.Activity
import android.view.View
import com.esri.indoors.R
import com.esri.indoors.adapter.MeetingRoomsFloorFilterListAdapter
import com.esri.indoors.helpers.AppSharedPreferences

internal class FloorFilterClickListener(val manager: ListMeetingRoomsManager, val activity: Activity): View.OnClickListener {

    override fun onClick(v: View?) {
        manager.anyFloorFilterCheckBox?.isChecked =
                AppSharedPreferences.getMeetingRoomFloorFilter(activity.applicationContext).isEmpty()
        manager.anyFloorFilterCheckBox?.setOnCheckedChangeListener(FloorCheckedChangeListener(this))
        manager.meetingRoomsFloorFilterListAdapter = MeetingRoomsFloorFilterListAdapter(activity, activity, manager)
        manager.floorFilterList?.adapter = manager.meetingRoomsFloorFilterListAdapter
        // The adapter must be attached before the list is filled.
        manager.updateFloorFiltersList(activity)
        manager.filterButtonTitle?.text = activity.resources.getString(R.string.mtg_room_floor_filter_title)
        manager.setLayoutInMapFragment(activity, manager.meetingRoomsFloorFilterHeader,
                manager.meetingRoomsFloorFilterLayout)
    }
}
