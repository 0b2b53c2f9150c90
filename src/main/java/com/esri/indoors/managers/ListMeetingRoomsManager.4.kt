package com.esri.indoors.managers

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.indoors.customComponents.DateTimePicker
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.models.IndoorsUnit
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import java.util.Calendar

class ListMeetingRoomsManager {

    companion object {
        /**
         * Kept in the companion object, so the all-day flag and the chosen start and end dates are
         * shared by every instance and survive a new manager being created.
         */
        private var isAllDayMtg = false
        private var mtgRoomStartDate: Calendar = defaultStartTime()
        private var mtgRoomEndDate: Calendar = defaultEndTime()
    }

    /**
     * Every view reference is nullable and accessed with ?., so a setup call made before the views
     * are bound does nothing instead of throwing.
     */
    private var meetingRoomsListErrorDisplay: TextView? = null
    private var startTimePicker: DateTimePicker? = null
    private var endTimePicker: DateTimePicker? = null
    private var startDatePicker: DateTimePicker? = null
    private var endDatePicker: DateTimePicker? = null
    private var thirtyMinButton: Button? = null
    private var oneHourButton: Button? = null
    private var twoHourButton: Button? = null
    private var allDayButton: Button? = null
    private var durationButton: ImageView? = null
    private var filterButton: ImageView? = null
    private var emptyMeetingRoomsListText: TextView? = null
    private var siteFiltersListSwipeRefresh: SwipeRefreshLayout? = null
    private var bldFiltersListSwipeRefresh: SwipeRefreshLayout? = null
    private var floorFiltersListSwipeRefresh: SwipeRefreshLayout? = null
    private var equipmentSwipeRefresh: SwipeRefreshLayout? = null
    private var bookedMeetingRoomsSwipeRefresh: SwipeRefreshLayout? = null
    private var siteFilterLayout: RelativeLayout? = null
    private var bldFilterLayout: RelativeLayout? = null
    private var floorFilterLayout: RelativeLayout? = null

    val TAG = ""
    private var meetingRoomsListSwipeRefresh: SwipeRefreshLayout? = null
    private var meetingRoomsList: List<IndoorsUnit>? = null
    private var meetingRoomsListProgressBar: ProgressBar? = null

    private var allDaySwitch: SwitchCompat? = null

    private fun useMicrosoft365ForListMtgRooms(activity: Activity) {
        val unitsLayer = MapManager.getInstance().indoorsMap?.unitsLayer
        unitsLayer?.let {
            // successUi and failUi run their callbacks on the UI thread, so the views can be
            // touched directly here.
            it.getMeetingRoomsFromUnitsLayer().successUi { list: List<IndoorsUnit> ->
                setSiteFilterVisibility(activity, list)
                setEquipmentFilterVisibility(activity)
                // The filtered list is stored first because the Office 365 query below reads it
                // back through getMeetingRoomsList().
                setMeetingRoomsList(filterByCapacityBuildingFloorSiteEquipment(selectedCapacity, list, activity))
                emptyMeetingRoomsListText?.visibility = View.GONE
                meetingRoomsListErrorDisplay?.visibility = View.GONE
                // Only rooms that passed the filters are queried. A null stored list becomes an
                // empty email list.
                queryOffice365AndSetData(getMeetingRoomsList()?.map { it.scheduleEmail }
                        ?: emptyList(), startDate, endDate, activity)
            }.failUi { e: Exception ->
                Log.e(TAG, "Failed to get meeting rooms from units layer ${e.message}")
                getMeetingRoomsListProgressBar()?.visibility = View.GONE
                meetingRoomsListErrorDisplay?.visibility = View.GONE
                showEmptyMeetingRoomsListText(activity)
                // The adapter gets an empty list so that rooms from an earlier load are not left
                // on screen after a failure.
                setAvailableMeetingRoomsListInAdapter(listOf(), activity)
            }
        } ?: run {
            meetingRoomsListProgressBar?.visibility = View.GONE
            showEmptyMeetingRoomsListText(activity)
        }
    }

    private fun setSwipeRefreshListeners(activity: Activity) {
        meetingRoomsListSwipeRefresh?.setOnRefreshListener {
            // The pull indicator is hidden at once, not when the reload finishes.
            getMeetingRoomsListSwipeRefresh()?.isRefreshing = false
            getAvailableMeetingRooms(activity)
        }
        bldFiltersListSwipeRefresh?.setOnRefreshListener {
            getBldFiltersListSwipeRefresh()?.isRefreshing = false
            updateBldFiltersList(activity)
        }

        floorFiltersListSwipeRefresh?.setOnRefreshListener {
            getFloorFiltersListSwipeRefresh()?.isRefreshing = false
            updateFloorFiltersList(activity)
        }

        bookedMeetingRoomsSwipeRefresh?.setOnRefreshListener {
            getBookedMeetingRoomsSwipeRefresh()?.isRefreshing = false
            updateBookedMeetingRoomsList(activity)
        }

        siteFiltersListSwipeRefresh?.setOnRefreshListener {
            getSiteFiltersListSwipeRefresh()?.isRefreshing = false
            updateSiteFiltersList(activity)
        }
        equipmentSwipeRefresh?.setOnRefreshListener {
            getEquipmentSwipeRefresh()?.isRefreshing = false
            updateEquipmentsList(activity)
        }
    }

    private fun setStartEndDateListener(activity: Activity) {
        // The switch is restored before its listener is attached at 120, so restoring it does not
        // fire that listener.
        allDaySwitch?.isChecked = isAllDayMtg
        if (allDaySwitch?.isChecked == true)
            quickAccessButtonSelected(activity, allDayButton)
        else quickAccessButtonSelected(activity, null)
        startDatePicker?.setDateValue(mtgRoomStartDate)
        endDatePicker?.setDateValue(mtgRoomEndDate)
        startDatePicker?.setAllowPastDates(false)
        endDatePicker?.setAllowPastDates(false)
        allDaySwitch?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked)
                quickAccessButtonSelected(activity, allDayButton)
            else quickAccessButtonSelected(activity, null)

        }
        // A new start date also becomes the earliest date the end picker allows, and the end is
        // rechecked so it stays after the start.
        startDatePicker?.setOnDateChange { cal ->
            cal?.let { start ->
                Utilities.setCalendarDate(mtgRoomStartDate, start)
                verifyEndDateIsAfterStartDate()
                endDatePicker?.setMinSelectableDate(start)
                // After a manual edit the quick-access buttons are restyled to match the new
                // range.
                updateSelectedQuickAccessButtonStyle(activity)
            }
        }
        // Changing the end date does not move the start picker's limits. Only the end-after-start
        // check applies.
        endDatePicker?.setOnDateChange { cal ->
            cal?.let {
                Utilities.setCalendarDate(mtgRoomEndDate, it)
                verifyEndDateIsAfterStartDate()
                updateSelectedQuickAccessButtonStyle(activity)
            }
        }
    }

    /**
     * These pickers write only the time of day into the shared calendars. The date pickers set the
     * date.
     */
    private fun setStartEndTimeListener(activity: Activity) {
        startTimePicker?.setTimeValue(mtgRoomStartDate)
        endTimePicker?.setTimeValue(mtgRoomEndDate)
        startTimePicker?.setOnDateTimeChange { cal ->
            cal?.let {
                Utilities.setCalendarTime(mtgRoomStartDate, it)
                verifyEndDateIsAfterStartDate()
                updateSelectedQuickAccessButtonStyle(activity)
            }
        }
        endTimePicker?.setOnDateTimeChange { cal ->
            cal?.let {
                Utilities.setCalendarTime(mtgRoomEndDate, it)
                verifyEndDateIsAfterStartDate()
                updateSelectedQuickAccessButtonStyle(activity)
            }
        }
    }

    private fun setQuickAccessDurationListeners(activity: Activity) {
        // The quick-access buttons reload rooms right away. Toggling the all-day switch only
        // changes the selection.
        thirtyMinButton?.setOnClickListener {
            quickAccessButtonSelected(activity, thirtyMinButton)
            getAvailableMeetingRooms(activity)
        }

        oneHourButton?.setOnClickListener {
            quickAccessButtonSelected(activity, oneHourButton)
            getAvailableMeetingRooms(activity)
        }

        twoHourButton?.setOnClickListener {
            quickAccessButtonSelected(activity, twoHourButton)
            getAvailableMeetingRooms(activity)
        }

        allDayButton?.setOnClickListener {
            quickAccessButtonSelected(activity, allDayButton)
            getAvailableMeetingRooms(activity)
        }
    }

    private fun setDurationFilterListener(activity: Activity) {
        durationButton?.setOnClickListener {
            setLayoutInMapFragment(activity, getMeetingRoomsDurationFilterHeader(), getMeetingRoomsDurationFilterLayout())
        }
    }

    private fun setFiltersListener(activity: Activity) {
        setBuildingFloorSiteCountLabel(activity)
        filterButton?.setOnClickListener {
            setLayoutInMapFragment(activity, getMeetingRoomsFloorBldFilterHeader(), getMeetingRoomsFloorBldFilterLayout())
        }
    }

    private fun setSiteFilterListener(activity: Activity) {
        siteFilterLayout?.setOnClickListener(SiteFilterClickListener(this, activity))
    }

    private fun setBldFilterListener(activity: Activity) {
        bldFilterLayout?.setOnClickListener(BldFilterClickListener(this, activity))
    }

    private fun setFloorFilterListener(activity: Activity) {
        floorFilterLayout?.setOnClickListener(FloorFilterClickListener(this, activity))
    }
}
