package com.esri.indoors.managers

import android.widget.CompoundButton

/**
 * The "any equipment" box of the workspace equipment filter, as EquipmentCheckedChangeListener is
 * for meeting rooms.
 */
internal class AnyEquipmentCheckedListener(val listener: EquipmentFilterClickListener) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Checking the "any" box clears the selection, and the list is redrawn so item checks
        // match.
        if (isChecked) {
            ListHotelManager.clearSelectedEquipmentFilter()
            if (listener.manager.hotelEquipmentList?.isComputingLayout == false)
                listener.manager.hotelEquipmentList?.adapter?.notifyDataSetChanged()
        } else {
            // Unchecking "any" with nothing selected checks it again.
            listener.manager.anyEquipmentCheckBox?.isChecked = ListHotelManager.selectedEquipment.isEmpty()
        }
    }
}
