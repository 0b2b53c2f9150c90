package com.esri.indoors.managers

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.esri.indoors.fragment.MapFragment
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.models.IndoorsUnit
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class ListMeetingRoomsManager {
    private var backButtonBldFilter: ImageView? = null
    private var backButtonFloorFilter: ImageView? = null
    private var capacityNumberTextView: TextView? = null
    private var capacitySeekBar: SeekBar? = null
    private var exactCapacitySelection: RadioButton? = null
    private var isExactCapacitySelected = false
    private var isMinCapacitySelected = false
    private var maxCapacityLabel: TextView? = null
    private var maxCapacitySelection: RadioButton? = null
    private var meetingRoomsList: List<IndoorsUnit>? = null
    private var minCapacityLabel: TextView? = null
    private var minCapacitySelection: RadioButton? = null
    private var selectedCapacity = 0
    private var mapFragment: MapFragment
    private val TAG: String

    /**
     * Get Meeting rooms which satisfy the filter criteria and apply to list
     */
    fun filterByBuildingFloorSiteEquipment(meetingRoomsList: List<IndoorsUnit>?, activity: Activity): List<IndoorsUnit>? {
        var newFilterList = ArrayList<IndoorsUnit>()
        var siteFilter = AppSharedPreferences.getMeetingRoomSiteFilter(activity.applicationContext)
        var buildingFilter = AppSharedPreferences.getMeetingRoomBuildingFilter(activity.applicationContext)
        var floorFilter = AppSharedPreferences.getMeetingRoomFloorFilter(activity.applicationContext)
        var equipmentFilters = selectedEquipment

        // Only the first stored site entry is used; a missing or blank first entry means no site
        // filter, and the list passes through unchanged.
        var siteFilteredList = if (siteFilter.firstOrNull()?.isNotBlank() == true)
            meetingRoomsList?.filter { it.siteName == siteFilter.firstOrNull() }
        else meetingRoomsList

        siteFilteredList = if (equipmentFilters.isNotEmpty())
            // A room must carry every selected equipment item, not just one of them.
            siteFilteredList?.filter { it.allEquipments.containsAll(equipmentFilters) }
        else siteFilteredList

        // With no building or floor filter, the input list itself is returned, which may be null,
        // rather than a new list.
        if (buildingFilter.isEmpty() && floorFilter.isEmpty())
            return siteFilteredList

        if (buildingFilter.size >= 1 && floorFilter.isEmpty()) {
            siteFilteredList?.forEach {
                if (buildingFilter.contains(it.facilityName))
                    newFilterList.add(it)
            }
        }

        // A room must match both a selected building and a selected floor; floor names are not
        // tied to their building.
        if (buildingFilter.size >= 1 && floorFilter.size >= 1) {
            siteFilteredList?.forEach {
                if (buildingFilter.contains(it.facilityName)) {
                    if (floorFilter.contains(it.levelName))
                        newFilterList.add(it)
                }
            }
        }
        return newFilterList
    }

    /**
     * Get Meeting rooms which satisfy the filter criteria and apply to list
     */
    private fun filterByCapacityBuildingFloorSiteEquipment(capacity: Int, meetingRoomsList: List<IndoorsUnit>?, activity: Activity): List<IndoorsUnit>? {
        var newFilterList = ArrayList<IndoorsUnit>()
        var siteFilter = AppSharedPreferences.getMeetingRoomSiteFilter(activity.applicationContext)
        var buildingFilter = AppSharedPreferences.getMeetingRoomBuildingFilter(activity.applicationContext)
        var floorFilter = AppSharedPreferences.getMeetingRoomFloorFilter(activity.applicationContext)
        var equipmentFilters = selectedEquipment

        var siteFilteredList = if (siteFilter.firstOrNull()?.isNotBlank() == true)
            meetingRoomsList?.filter { it.siteName == siteFilter.firstOrNull() }
        else meetingRoomsList

        siteFilteredList = if (equipmentFilters.isNotEmpty())
            siteFilteredList?.filter { it.allEquipments.containsAll(equipmentFilters) }
        else siteFilteredList

        // Capacity 0 means no capacity filter. The site and equipment filters are applied again in
        // the call, which gives the same result on an already filtered list.
        if (capacity == 0) {
            return filterByBuildingFloorSiteEquipment(siteFilteredList, activity)
        } else if (buildingFilter.size >= 1 && floorFilter.isEmpty() && capacity > 0) {
            siteFilteredList?.forEach {
                if (isExactCapacitySelected ) {
                    if (buildingFilter.contains(it.facilityName)) {
                        if (it.capacity == capacity || it.capacity == null)
                            newFilterList.add(it)
                    }
                } else if (isMinCapacitySelected) {
                    if (buildingFilter.contains(it.facilityName)) {
                        // Elvis binds tighter than the comparison, so this reads (capacity ?: 0)
                        // >= capacity. The null check keeps rooms with unknown capacity in every
                        // mode when a building is chosen.
                        if (it.capacity ?: 0 >= capacity || it.capacity == null)
                            newFilterList.add(it)
                    }
                } else {
                    //Max capacity is selected
                    if (buildingFilter.contains(it.facilityName)) {
                        if (it.capacity ?: 0 <= capacity || it.capacity == null)
                            newFilterList.add(it)
                    }
                }
            }
        } //There is a building filter selected and also a floor filter selected
        else if (buildingFilter.size >= 1 && floorFilter.size >= 1 && capacity > 0) {
            siteFilteredList?.forEach {
                if (isExactCapacitySelected) {
                    if (buildingFilter.contains(it.facilityName)) {
                        if (floorFilter.contains(it.levelName)) {
                            if (it.capacity == capacity || it.capacity == null)
                                newFilterList.add(it)
                        }
                    }
                } else if (isMinCapacitySelected) {
                    if (buildingFilter.contains(it.facilityName)) {
                        if (floorFilter.contains(it.levelName)) {
                            if (it.capacity ?: 0 >= capacity || it.capacity == null)
                                newFilterList.add(it)
                        }
                    }
                } else {
                    //Max capacity is Selected
                    if (buildingFilter.contains(it.facilityName)) {
                        if (floorFilter.contains(it.levelName)) {
                            if (it.capacity ?: 0 <= capacity || it.capacity == null)
                                newFilterList.add(it)
                        }
                    }
                }
            }
        } else if (buildingFilter.isEmpty() && floorFilter.isEmpty() && capacity > 0) {
            // Unlike the building branches, rooms with null capacity count as 0 here. They are
            // dropped by exact and minimum, and kept by maximum.
            siteFilteredList?.forEach {
                if (isExactCapacitySelected ) {
                    if (it.capacity == capacity )
                        newFilterList.add(it)

                } else if (isMinCapacitySelected) {
                    if (it.capacity ?: 0 >= capacity )
                        newFilterList.add(it)

                } else {
                    if (it.capacity ?: 0 <= capacity )
                        newFilterList.add(it)
                }
            }
        }
        return newFilterList
    }

    /**
     * Sets back button listeners on the floor and building filter screens
     */
    private fun setFiltersBackButtonListener(activity: Activity) {
        // Both back buttons refresh the count label and then return to the combined building and
        // floor filter panel.
        backButtonFloorFilter?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setBuildingFloorSiteCountLabel(activity)
                setLayoutInMapFragment(activity, meetingRoomsFloorBldFilterHeader, meetingRoomsFloorBldFilterLayout)
            }
        })

        backButtonBldFilter?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setBuildingFloorSiteCountLabel(activity)
                setLayoutInMapFragment(activity, meetingRoomsFloorBldFilterHeader, meetingRoomsFloorBldFilterLayout)
            }
        })
    }

    fun setLayoutInMapFragment(activity: Activity, headerLayout: RelativeLayout, mainLayout: RelativeLayout) {
        mapFragment.setPanelWeight(1f)
        mapFragment.slidingPanel?.setAnchorPoint(Utilities.getAnchorHeightFromDensity(activity!!, 0.58f, mapFragment.panelWeight))
        mapFragment.setPanelHeight()
        mapFragment.setVisiblePanel(headerLayout, mainLayout)
        mapFragment.setBottomPlaceHolderViewHeight()
        mapFragment.anchorPanel()
    }

    /**
     * Gets the meeting rooms from the units layer to set up the capacity seek bar
     */
    fun setCapacitySeekBarListener(activity: Activity) {
        var mtgRoomsCapacityList: IntArray
        // Disable seekBar until capacity range is calculated
        capacitySeekBar?.isEnabled = false
        val map = MapManager.getInstance().indoorsMap
        val unitsLayer = map?.unitsLayer
        unitsLayer?.let {
            val meetingRoomsList = unitsLayer.getMeetingRoomsFromUnitsLayer()
            // Kovenant's successUi and failUi callbacks run on the UI thread, so views can be
            // changed directly.
            meetingRoomsList.successUi { meetingRooms ->
                mtgRoomsCapacityList = meetingRooms.mapNotNull { it.capacity }.distinct().sorted().toIntArray()
                if (mtgRoomsCapacityList.isNotEmpty()) {
                    val minCapacity = mtgRoomsCapacityList.first()
                    val maxCapacity = mtgRoomsCapacityList.last()
                    capacitySeekBar?.max = mtgRoomsCapacityList.size - 1
                    // With a single distinct capacity there is nothing to choose, so the bar stays
                    // disabled.
                    capacitySeekBar?.isEnabled = minCapacity != maxCapacity
                    setCapacitySectionTextViews(minCapacity, maxCapacity, mtgRoomsCapacityList)
                    capacitySeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                            // Progress stays within 0..size-1 because max was set to size-1 above.
                            selectedCapacity = mtgRoomsCapacityList[progress]
                            updateCapacitySectionOnSelected(activity, mtgRoomsCapacityList, seekBar, minCapacity, maxCapacity)
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                    })
                }
            }.failUi {
                Log.e(TAG, "failed to get meeting rooms from units layer " + it.message)
                capacitySeekBar?.isEnabled = false
                capacityNumberTextView?.text = ""
                minCapacityLabel?.text = ""
                maxCapacityLabel?.text = ""
            }
        }
    }

    /**
     * Updates the UIs once a view is selected on the capacity section
     */
    fun updateCapacitySectionOnSelected(activity: Activity, mtgRoomsCapacityList: IntArray?, seekBar: SeekBar?, minCapacity: Int, maxCapacity: Int) {
        if (mtgRoomsCapacityList == null || mtgRoomsCapacityList.isEmpty())
            return
        if (isExactCapacitySelected) {
            // 0 means no capacity chosen yet. Exact and minimum modes start from the largest
            // capacity.
            if (selectedCapacity == 0)
                selectedCapacity = maxCapacity
            doUpdateCapacitySectionColorsOnSelected(activity, exactCapacitySelection, minCapacitySelection, maxCapacitySelection)
            capacityNumberTextView?.text = getCapacityNumberRangeText(minCapacity, maxCapacity, seekBar?.progress ?: 0, isExactCapacitySelected, isMinCapacitySelected, mtgRoomsCapacityList!!)

        } else if (isMinCapacitySelected) {
            if (selectedCapacity == 0)
                selectedCapacity = maxCapacity
            doUpdateCapacitySectionColorsOnSelected(activity, minCapacitySelection, maxCapacitySelection, exactCapacitySelection)
            capacityNumberTextView?.text = getCapacityNumberRangeText(minCapacity, maxCapacity, seekBar?.progress ?: 0, isExactCapacitySelected, isMinCapacitySelected, mtgRoomsCapacityList!!)

        } else {
            // A maximum equal to the largest capacity admits every room, so it is stored as 0,
            // which the capacity filter treats as no filter.
            if (selectedCapacity == maxCapacity)
                selectedCapacity = 0
            doUpdateCapacitySectionColorsOnSelected(activity, maxCapacitySelection, minCapacitySelection, exactCapacitySelection)
            capacityNumberTextView?.text = getCapacityNumberRangeText(minCapacity, maxCapacity, seekBar?.progress ?: 0, isExactCapacitySelected, isMinCapacitySelected, mtgRoomsCapacityList!!)

        }
    }

    /**
     * Sets the capacity number range and min and max capacity accordingly.
     */
    fun setCapacitySectionTextViews(minCapacity: Int, maxCapacity: Int, mtgRoomsCapacityList: IntArray) {
        if (minCapacity == maxCapacity) {
            minCapacityLabel?.text = minCapacity.toString()
            maxCapacityLabel?.text = ""
            capacityNumberTextView?.text = minCapacity.toString()
            // ProgressBar clamps progress to max, so this puts the thumb at the last index.
            capacitySeekBar?.progress = mtgRoomsCapacityList.size

        } else {
            minCapacityLabel?.text = minCapacity.toString()
            maxCapacityLabel?.text = maxCapacity.toString()
            if (capacitySeekBar != null) {
                // The text follows the current thumb position, so the label matches a bar reused
                // across loads.
                var i = capacitySeekBar?.progress ?: 0
                capacityNumberTextView?.text = getCapacityNumberRangeText(minCapacity, maxCapacity, i, isExactCapacitySelected, isMinCapacitySelected, mtgRoomsCapacityList)
            }
        }
    }

    /**
     * Returns the descriptive range for the capacity number text view
     */
    fun getCapacityNumberRangeText(minCapacity: Int, maxCapacity: Int, progress: Int, isExact: Boolean, isMin: Boolean, mtgRoomsCapacityList: IntArray): String {
        // With [4, 8, 12] and progress 1: exact gives "8", minimum gives "8 - 12", maximum gives
        // "4 - 8". At either end of the range, minimum and maximum show a single number.
        return if (isExact) {
            mtgRoomsCapacityList[progress].toString()
        } else if (isMin) {
            if (maxCapacity == mtgRoomsCapacityList[progress])
                mtgRoomsCapacityList[progress].toString()
            else
                mtgRoomsCapacityList[progress].toString() + " - " + maxCapacity
        } else {
            if (minCapacity == mtgRoomsCapacityList[progress]) {
                mtgRoomsCapacityList[progress].toString()
            } else {
                minCapacity.toString() + " - " + mtgRoomsCapacityList[progress]
            }
        }
    }

    companion object {
        /**
         * Kept in the companion object, so every instance shares the same equipment selection.
         */
        private var selectedEquipment = setOf<String>()
    }
}
