package com.esri.indoors.managers

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.esri.indoors.R
import com.esri.indoors.adapter.EquipmentFilterListAdapter
import com.esri.indoors.adapter.MeetingRoomsBldFilterListAdapter
import com.esri.indoors.adapter.MeetingRoomsFloorFilterListAdapter
import com.esri.indoors.adapter.MeetingsSiteFilterAdapter
import com.esri.indoors.customComponents.DateTimePicker
import com.esri.indoors.fragment.MapFragment
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.models.IndoorsUnit
import java.util.Calendar
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi

class ListMeetingRoomsManager(private var mapFragment: MapFragment) {

    private var endDatePicker: DateTimePicker? = null
    private var endTimePicker: DateTimePicker? = null
    private var durationBackButton: ImageView? = null
    private var equipmentRowLayout: RelativeLayout? = null
    private var meetingRoomsBldFilterListAdapter: MeetingRoomsBldFilterListAdapter? = null
    private var meetingRoomsFloorFilterListAdapter: MeetingRoomsFloorFilterListAdapter? = null
    private var equipmentListAdapter: EquipmentFilterListAdapter? = null
    private var equipmentProgressBar: ProgressBar? = null
    private var equipmentErrorView: TextView? = null
    private var siteFilterAdapter: MeetingsSiteFilterAdapter? = null
    private var siteFilterListProgressBar: ProgressBar? = null
    private var siteFilterErrorView: TextView? = null
    private var bldFiltersListProgressBar: ProgressBar? = null
    private var bldFilterErrorView: TextView? = null
    private var floorFiltersListProgressBar: ProgressBar? = null
    private var floorFilterErrorView: TextView? = null

    private fun setEquipmentFilterListener(activity: Activity?) {
        // Without an activity no listener is attached, so the equipment row stays inert.
        activity ?: return
        equipmentRowLayout?.setOnClickListener { updateEquipmentsList(activity) }
    }

    fun getMeetingRoomEquipments(context: Context?) : Promise<List<String>?, Exception> {
        val deferred = deferred<List<String>?, Exception>()

        val indoorsMap = MapManager.instance.indoorsMap
        val unitsLayer = indoorsMap?.unitsLayer

        // With no units layer or context this resolves to an empty list instead of rejecting, so
        // callers see "no equipment" rather than an error.
        if (unitsLayer == null || context == null) {
            deferred.resolve(listOf())
        }else{
            unitsLayer.getMeetingRoomsFromUnitsLayer()
                    .success {
                        // Only rooms passing the saved site, building and floor filters contribute
                        // equipment.
                        val filteredMeetingRooms = it?.filter { mtgRoomUnit ->
                            getEquipmentFilterExpression(context, mtgRoomUnit)
                        }

                        // Each room's own and common lists are joined and flattened without
                        // removing duplicates. For example, rooms [A, B] and [B] give [A, B, B]. A
                        // null result from the query resolves as null.
                        val meetingRoomEquipments = filteredMeetingRooms?.map { it.meetingRoomEquipments + it.commonHotelMeetingRoomEquipments }?.flatten()
                        deferred.resolve(meetingRoomEquipments)
                    }
                    .failUi { err ->
                        deferred.reject(err)
                    }
        }
        return deferred.promise
    }

    // A unit matches when it fits every filter that has a selection; with no selection at all, every unit matches.
    private fun getEquipmentFilterExpression(context: Context, mtgRoomUnit: IndoorsUnit): Boolean {
        // Preferences are read again for every unit, so a filter changed mid-query affects the
        // remaining units.
        val siteFilters = AppSharedPreferences.getMeetingRoomSiteFilter(context)
        val buildingFilters = AppSharedPreferences.getMeetingRoomBuildingFilter(context)
        val floorFilters = AppSharedPreferences.getMeetingRoomFloorFilter(context)
        val isMatchedSite = siteFilters.contains(mtgRoomUnit.siteName)
        val isMatchedBuilding = buildingFilters.contains(mtgRoomUnit.facilityName)
        val isMatchedFloor = floorFilters.contains(mtgRoomUnit.levelName)

        val isSiteSelected = !siteFilters.isNullOrEmpty()
        val isBldSelected = !buildingFilters.isNullOrEmpty()
        val isFloorSelected = !floorFilters.isNullOrEmpty()

        // Example: with a site and a floor selected but no building, a unit must match both site
        // and floor, and its building is ignored.
        return if(isSiteSelected) {
            if (isBldSelected && isFloorSelected) {
                isMatchedSite && isMatchedBuilding && isMatchedFloor
            } else if (isBldSelected) {
                isMatchedSite && isMatchedBuilding
            }else if (isFloorSelected) {
                isMatchedSite && isMatchedFloor
            }
            else
        {
            isMatchedSite
        }
        }else {
            if (isBldSelected) {
                when {
                    isFloorSelected -> {
                        isMatchedBuilding && isMatchedFloor
                    }
                    else -> isMatchedBuilding
                }
            } else if (isFloorSelected) {
                isMatchedFloor
            } else
                true
        }

    }

    /**
     * Keeps the range non-empty. If start is 10:00 and end is 09:30 (or equal), end becomes 11:00
     * on the start day and both pickers show it.
     */
    private fun verifyEndDateIsAfterStartDate() {
        if (mtgRoomStartDate >= mtgRoomEndDate) {
            Utilities.setCalendarTime(mtgRoomEndDate, mtgRoomStartDate)
            Utilities.setCalendarDate(mtgRoomEndDate, mtgRoomStartDate)
            // Calendar.add carries into the date, so a 23:30 start gives an end of 00:30 on the
            // next day.
            mtgRoomEndDate.add(Calendar.HOUR_OF_DAY, 1)
            endDatePicker?.setDateValue(mtgRoomEndDate)
            endTimePicker?.setTimeValue(mtgRoomEndDate)
        }
    }

    private fun setDurationFilterBackButtonListener(activity: Activity) {
        // Clears the quick-access selection before returning to the meeting room list.
        durationBackButton?.setOnClickListener {
            updateSelectedQuickAccessButtonStyle(activity)
            mapFragment.showMeetingRooms()
        }
    }

    internal fun updateSiteFiltersList(activity: Activity) {
        // Does nothing until the adapter has been assigned.
        val siteFilterAdapter = siteFilterAdapter ?: return
        // When offline, the list is cleared and the error view shown, so no entries from an
        // earlier load remain.
        if (Utilities.isNetworkAvailable(activity)) {
            siteFilterListProgressBar?.visibility = View.VISIBLE
            siteFilterErrorView?.visibility = View.GONE
            siteFilterAdapter.updateData()
                    .alwaysUi { siteFilterListProgressBar?.visibility = View.GONE }
                    .failUi {
                        val errorMsg = activity.getString(R.string.category_item_list_service_unavailable)
                        MessageHelper.showReportableErrorMessage(activity, errorMsg, it.message.toString())
                    }
        } else {
            siteFilterAdapter.clearData()
            siteFilterErrorView?.visibility = View.VISIBLE
        }
    }

    internal fun updateBldFiltersList(activity: Activity) {
        val meetingRoomsBldFilterListAdapter = meetingRoomsBldFilterListAdapter ?: return
        if (Utilities.isNetworkAvailable(activity)) {
            bldFiltersListProgressBar?.visibility = View.VISIBLE
            bldFilterErrorView?.visibility = View.GONE
            meetingRoomsBldFilterListAdapter.updateData()
                    .alwaysUi { bldFiltersListProgressBar?.visibility = View.GONE }
                    .failUi {
                        val errorMsg = activity.getString(R.string.category_item_list_service_unavailable)
                        MessageHelper.showReportableErrorMessage(activity, errorMsg, it.message.toString())
                    }
        } else {
            meetingRoomsBldFilterListAdapter.clearData()
            bldFilterErrorView?.visibility = View.VISIBLE
        }
    }

    internal fun updateFloorFiltersList(activity: Activity) {
        val meetingRoomsFloorFilterListAdapter = meetingRoomsFloorFilterListAdapter ?: return
        if (Utilities.isNetworkAvailable(activity)) {
            floorFiltersListProgressBar?.visibility = View.VISIBLE
            floorFilterErrorView?.visibility = View.GONE
            meetingRoomsFloorFilterListAdapter.updateData()
                    .alwaysUi { floorFiltersListProgressBar?.visibility = View.GONE }
                    .failUi {
                        val errorMsg = activity.getString(R.string.category_item_list_service_unavailable)
                        MessageHelper.showReportableErrorMessage(activity, errorMsg, it.message.toString())
                    }
        } else {
            meetingRoomsFloorFilterListAdapter.clearData()
            floorFilterErrorView?.visibility = View.VISIBLE
        }
    }

    internal fun updateEquipmentsList(activity: Activity?) {
        val equipmentListAdapter = equipmentListAdapter ?: return
        // A null activity takes the offline branch: the list is cleared and the error view shown.
        if(activity != null && Utilities.isNetworkAvailable(activity)) {
            equipmentErrorView?.visibility = View.GONE
            equipmentProgressBar?.visibility = View.VISIBLE
            equipmentListAdapter.updateData(activity)
                    .alwaysUi { equipmentProgressBar?.visibility = View.GONE }
                    .failUi {
                        val errorMsg = activity.getString(R.string.category_item_list_service_unavailable)
                        MessageHelper.showReportableErrorMessage(activity, errorMsg, it.message.toString())
                    }
        } else {
            equipmentListAdapter.clearData()
            equipmentErrorView?.visibility = View.VISIBLE
        }
    }

    /**
     * Held in the companion, so the chosen range is shared by every instance and outlives any one
     * manager.
     */
    companion object {
        private var mtgRoomStartDate: Calendar = defaultStartTime()
        private var mtgRoomEndDate: Calendar = defaultEndTime()
    }
}
