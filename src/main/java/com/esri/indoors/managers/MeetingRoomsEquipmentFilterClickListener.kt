/*
 * Opens the equipment filter panel. It syncs the "any equipment" checkbox with the shared
 * selection, then attaches its listener. It binds a new adapter and fills the list, and it shows
 * the equipment layout under the building filter header.
 */
package com.esri.indoors.managers

import android.app.Activity
import android.view.View
import com.esri.indoors.R
import com.esri.indoors.adapter.EquipmentFilterListAdapter

internal class MeetingRoomsEquipmentFilterClickListener(val manager: ListMeetingRoomsManager, private val activity: Activity): View.OnClickListener {

    override fun onClick(v: View?) {
        manager.anyEquipmentCheckBox?.isChecked = ListMeetingRoomsManager.selectedEquipment.isEmpty()
        manager.anyEquipmentCheckBox?.setOnCheckedChangeListener(EquipmentCheckedChangeListener(this))
        // A new adapter is built on each open, so the list starts from the manager's current
        // state.
        manager.equipmentListAdapter = EquipmentFilterListAdapter(activity, listMeetingRoomsManager = manager)
        manager.equipmentFilterList?.adapter = manager.equipmentListAdapter
        manager.updateEquipmentsList(activity)
        manager.filterButtonTitle?.text =  activity.getString(R.string.equipment_title)
        manager.setLayoutInMapFragment(activity, manager.meetingRoomsBldFilterHeader, manager.meetingRoomEquipmentFilterLayout)
    }
}
