/*
 * Shows the space-type list in the sliding panel. The chosen space types are stored in
 * AppSharedPreferences. The "any" checkbox is checked when that stored set is empty, and checking
 * it clears the set. The rest follows the same steps as the equipment listener: a new adapter, a
 * list refresh, a panel resize and anchor, and a header chosen by pressedFromFilters.
 */
package com.esri.indoors.managers

import android.app.Activity
import android.view.View
import com.esri.indoors.R
import com.esri.indoors.adapter.SpaceTypeListAdapter
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.Utilities

/**
 * Listener that updates views for Space Type.
 *
 * @param manager Instance of kotlin view manager class
 * @param activity Instance of hosting activity
 */
internal class SpaceTypeClickListener(private val manager: ListHotelManager,
                                      private val activity: Activity): View.OnClickListener {
    override fun onClick(view: View?) {
        // For example, if no types are stored, the size is 0 and the box starts checked.
        manager.anySpaceTypeCheckBox?.isChecked = AppSharedPreferences
                .getWorkspaceSpaceTypes(activity.applicationContext).size == 0
        // Checking the box stores an empty set. Unchecking it cannot leave an empty selection
        // unmarked: the box is reset from the stored set, so with nothing stored it becomes
        // checked again.
        manager.anySpaceTypeCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                AppSharedPreferences
                    .setWorkspaceSpaceTypes(activity.applicationContext, setOf())
                // Checking "any" space type also clears the shared equipment selection.
                ListHotelManager.clearSelectedEquipmentFilter()
                // RecyclerView throws if it is notified while computing a layout, so the refresh
                // is skipped then. The comparison with false also skips a null list.
                if (manager.hotelSpaceList?.isComputingLayout == false) {
                    manager.hotelSpaceList?.adapter?.notifyDataSetChanged()
                }
            } else {
                manager.anySpaceTypeCheckBox?.isChecked = AppSharedPreferences
                        .getWorkspaceSpaceTypes(activity.applicationContext).size == 0
            }
        }
        manager.bookHotelHeaderText?.text = activity.applicationContext
                .getString(R.string.hotel_space_type)
        // A new adapter is made on each click and kept on the manager before updateSpaceTypeList
        // runs.
        manager.spaceTypeListAdapter = SpaceTypeListAdapter(activity, manager)
        manager.hotelSpaceList?.adapter = manager.spaceTypeListAdapter
        manager.updateSpaceTypeList(activity)
        manager.doneBookHotelButton?.visibility = View.VISIBLE

        // The weight must be set before the anchor is computed from it with the 0.58 factor.
        manager.mapFragment.panelWeight = 1f
        manager.mapFragment.slidingPanel?.anchorPoint = Utilities.getAnchorHeightFromDensity(activity,
            0.58f, manager.mapFragment.panelWeight)
        manager.mapFragment.setPanelHeight()
        // With pressedFromFilters true, the filters header is shown and retitled. Otherwise the
        // book-hotel header is used.
        if (manager.pressedFromFilters)  {
            manager.hotelHeaderTitle?.text = activity.applicationContext
                    .getString(R.string.hotel_space_type)
            manager.mapFragment.setVisiblePanel(
                    manager.hotelFiltersHeaderLayout, manager.hotelSpaceListView
            )
        } else {
            manager.mapFragment.setVisiblePanel(
                    manager.bookHotelHeaderLayout, manager.hotelSpaceListView
            )
        }
        // These run after the visible views are chosen, and anchoring comes last.
        manager.mapFragment.setBottomPlaceHolderViewHeight()
        manager.mapFragment.anchorPanel()
    }
}
