/*
 * Switches the sliding map panel to the equipment filter list when clicked. It sets the "any
 * equipment" checkbox from the static selectedEquipment set and puts a new
 * EquipmentFilterListAdapter on the manager's list before refreshing it. It then resizes and
 * anchors the map fragment's panel. Which header is shown depends on manager.pressedFromFilters,
 * which FiltersClickListener sets to true.
 */
package com.esri.indoors.managers

import android.app.Activity
import android.view.View
import com.esri.indoors.R
import com.esri.indoors.adapter.EquipmentFilterListAdapter
import com.esri.indoors.helpers.Utilities

/**
 * Listener that updates views for Equipment filter.
 *
 * @param manager Instance of kotlin view manager class
 * @param activity Instance of hosting activity
 */
internal class EquipmentFilterClickListener(val manager: ListHotelManager,
                                            private val activity: Activity): View.OnClickListener {
    override fun onClick(view: View?) {
        // Checked only when no equipment is selected, so an empty selection reads as "any".
        manager.anyEquipmentCheckBox?.isChecked = ListHotelManager.selectedEquipment.isEmpty()
        manager.anyEquipmentCheckBox?.setOnCheckedChangeListener(
                AnyEquipmentCheckedListener(this)
        )
        manager.bookHotelHeaderText?.text =
            activity.applicationContext.getString(R.string.equipment_title)
        // Each click builds a new adapter and stores it on the manager, so
        // hotelEquipmentListAdapter matches the adapter now on the list.
        manager.hotelEquipmentListAdapter =
            EquipmentFilterListAdapter(activity, manager)
        manager.hotelEquipmentList?.adapter = manager.hotelEquipmentListAdapter
        manager.updateEquipmentsList(activity)
        manager.doneBookHotelButton?.visibility = View.VISIBLE

        // The weight is set first because getAnchorHeightFromDensity reads it with the 0.58
        // factor. setPanelHeight then runs with the new anchor.
        manager.mapFragment.panelWeight = 1f
        manager.mapFragment.slidingPanel?.anchorPoint = Utilities.getAnchorHeightFromDensity(activity,
            0.58f, manager.mapFragment.panelWeight)
        manager.mapFragment.setPanelHeight()

        // Only the filters branch changes hotelHeaderTitle. The book-hotel branch keeps its header
        // text as it is.
        if (manager.pressedFromFilters)  {
            manager.hotelHeaderTitle?.text = activity.applicationContext
                .getString(R.string.equipment_title)
            manager.mapFragment.setVisiblePanel(
                manager.hotelFiltersHeaderLayout, manager.hotelEquipmentListView
            )
        } else {
            manager.mapFragment.setVisiblePanel(
                manager.bookHotelHeaderLayout, manager.hotelEquipmentListView
            )
        }
        // Runs after setVisiblePanel has chosen the views, then the panel is anchored last.
        manager.mapFragment.setBottomPlaceHolderViewHeight()
        manager.mapFragment.anchorPanel()
    }
}
