package com.esri.indoors.managers

import android.app.Activity
import android.view.View
import com.esri.indoors.R
import com.esri.indoors.adapter.AreaTypeListAdapter
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.Utilities

/**
 * Listener that updates views for Area Type, as SpaceTypeClickListener does for Space Type.
 *
 * @param manager Instance of kotlin view manager class
 * @param activity Instance of hosting activity
 */
internal class AreaTypeClickListener(private val manager: ListHotelManager,
                                     private val activity: Activity): View.OnClickListener {
    override fun onClick(view: View?) {
        // The box is checked only when no area type is stored.
        manager.anyAreaTypeCheckBox?.isChecked = AppSharedPreferences
                .getWorkspaceAreaTypes(activity.applicationContext).isEmpty()
        manager.anyAreaTypeCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Checking the box stores an empty map, which means any area type.
                AppSharedPreferences.setWorkspaceAreaTypes(activity.applicationContext, mapOf())
                ListHotelManager.clearSelectedEquipmentFilter()
                if (manager.hotelAreaList?.isComputingLayout == false) {
                    manager.hotelAreaList?.adapter?.notifyDataSetChanged()
                }
            } else {
                manager.anyAreaTypeCheckBox?.isChecked = AppSharedPreferences
                        .getWorkspaceAreaTypes(activity.applicationContext).isEmpty()
            }
        }
        manager.bookHotelHeaderText?.text = activity.applicationContext.getString(R.string.area)
        manager.areaTypeListAdapter = AreaTypeListAdapter(activity, manager)
        manager.hotelAreaList?.adapter = manager.areaTypeListAdapter
        manager.updateHotelAreaList(activity)
        manager.doneBookHotelButton?.visibility = View.VISIBLE

        manager.mapFragment.panelWeight = 1f
        manager.mapFragment.slidingPanel?.anchorPoint = Utilities.getAnchorHeightFromDensity(activity,
            0.58f, manager.mapFragment.panelWeight)
        manager.mapFragment.setPanelHeight()
        if (manager.pressedFromFilters)  {
            manager.hotelHeaderTitle?.text = activity.applicationContext.getString(R.string.area)
            manager.mapFragment.setVisiblePanel(manager.hotelFiltersHeaderLayout, manager.hotelAreaListView)
        } else {
            manager.mapFragment.setVisiblePanel(manager.bookHotelHeaderLayout, manager.hotelAreaListView)
        }
        manager.mapFragment.setBottomPlaceHolderViewHeight()
        manager.mapFragment.anchorPanel()
    }
}
