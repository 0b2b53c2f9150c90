/*
 * Handles the "any equipment" checkbox. Checking it clears the shared equipment selection and
 * refreshes the list. Unchecking re-checks it while nothing is selected.
 */
package com.esri.indoors.managers

import android.widget.CompoundButton

internal class EquipmentCheckedChangeListener(val listener: MeetingRoomsEquipmentFilterClickListener) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            ListMeetingRoomsManager.selectedEquipment = setOf()
            // RecyclerView throws if notified while it computes a layout, so the refresh is
            // skipped then.
            if (listener.manager.equipmentFilterList?.isComputingLayout == false)
                listener.manager.equipmentFilterList?.adapter?.notifyDataSetChanged()
        } else {
            // The box only stays unchecked if some equipment is selected, e.g. an empty set
            // re-checks it.
            listener.manager.anyEquipmentCheckBox?.isChecked = ListMeetingRoomsManager.selectedEquipment.isEmpty()
        }
    }
}
