/*
 * Runs the meeting room panel of the map screen. It looks up views inside layout fields assigned
 * from outside, wires their listeners, and loads either the rooms free in the chosen time window
 * or the user's booked rooms. Available rooms come from the indoors reservation model or,
 * otherwise, from the units layer plus a Microsoft Graph free/busy query; both paths filter by
 * site, equipment, building, floor and capacity, add distances, and then fill a freshly built list
 * adapter and the map's available-unit graphics. The time window and equipment selection sit in
 * companion state shared by every instance, edited in place by the date and time pickers and the
 * quick-access duration buttons. The layout fields must be set before
 * initializeAvailableMeetingRooms runs, since every view lookup goes through them, and every load
 * is a Kovenant promise whose result is applied on the UI thread.
 */
package com.esri.indoors.managers

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.indoors.R
import com.esri.indoors.adapter.AvailableMeetingRoomsListAdapter
import com.esri.indoors.adapter.EquipmentFilterListAdapter
import com.esri.indoors.adapter.MeetingRoomsBldFilterListAdapter
import com.esri.indoors.adapter.MeetingRoomsFloorFilterListAdapter
import com.esri.indoors.adapter.MeetingsSiteFilterAdapter
import com.esri.indoors.adapter.ReservationsAdapter
import com.esri.indoors.customComponents.DateTimePicker
import com.esri.indoors.fragment.MapFragment
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.IndoorsReservationModelHelper
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.MicrosoftGraphHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Poi
import com.esri.indoors.models.Reservation
import com.esri.indoors.models.Site
import com.google.android.material.tabs.TabLayout
import java.util.Calendar
import java.util.Locale
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

/**
 * Holds the MapFragment for panel sizing, map pins and the way back to the room list; each filter
 * screen is a header and body layout pair handed to setLayoutInMapFragment.
 */
class ListMeetingRoomsManager(private var mapFragment: MapFragment) {
    val TAG = ListMeetingRoomsManager::class.java.simpleName
    private var emptyBookedMeetingRoomsText: TextView? = null
    // meeting rooms list components
    var meetingRoomTabLayout: TabLayout? = null
    /**
     * The rooms behind the list, replaced at each load stage: cleared at the start, set to the
     * filtered rooms, narrowed by the free/busy result, and replaced by the distance-enriched list
     * when that is not empty. getErrorDetailsForPoiAsMeetingRoom searches it, and
     * setAvailableMeetingRoomsListInAdapter draws map graphics from it rather than from its
     * argument.
     */
    var meetingRoomsList: List<IndoorsUnit>? = null

    /**
     * This and the other public layout and header fields that setUserControls does not assign must
     * be set before initializeAvailableMeetingRooms; with any of them null, the views inside it
     * stay null and their listeners are never attached, since every lookup uses ?. calls.
     */
    var meetingRoomsLayout: RelativeLayout? = null
    var meetingRoomsHeader: RelativeLayout? = null
    private var durationButton: ImageView? = null
    private var sortButton: ImageView? = null
    private var meetingRoomsRecyclerView: RecyclerView? = null
    private var meetingRoomsListAdapter: AvailableMeetingRoomsListAdapter? = null
    private var emptyMeetingRoomsListText: TextView? = null

    // bld filter components
    var meetingRoomsFloorFilterLayout: RelativeLayout? = null
    var meetingRoomsFloorFilterHeader: RelativeLayout? = null
    private var backButtonFloorFilter: ImageView? = null
    private var bldFiltersListProgressBar: ProgressBar? = null
    private var bldFilterCount: TextView? = null
    private var bldFilterLayout: RelativeLayout? = null
    private var bldFilterChevron: ImageView? = null
    internal var bldFilterList: RecyclerView? = null
    private var bldFilterErrorView: TextView? = null
    private var bldFloorFilterBackBtn: ImageView? = null

    // floor filter components
    var meetingRoomsFloorBldFilterLayout: RelativeLayout? = null
    var meetingRoomsFloorBldFilterHeader: RelativeLayout? = null
    private var floorFilterLayout: RelativeLayout? = null
    private var equipmentRowLayout: RelativeLayout? = null
    private var backButtonBldFilter: ImageView? = null
    private var floorFilterChevron: ImageView? = null
    internal var floorFilterList: RecyclerView? = null
    private var floorFilterCount: TextView? = null
    private var floorFiltersListProgressBar: ProgressBar? = null
    // duration filter components
    var meetingRoomsDurationFilterLayout: RelativeLayout? = null
    var meetingRoomsDurationFilterHeader: RelativeLayout? = null

    private var meetingRoomsListErrorDisplay: TextView? = null
    private var oneHourButton: Button? = null
    private var twoHourButton: Button? = null
    private var thirtyMinButton: Button? = null
    private var allDayButton: Button? = null
    // Booked Meeting Rooms
    var bookedMeetingRoomsLayout: RelativeLayout? = null
    private var bookedMeetingRoomsList: RecyclerView? = null
    private var bookedMeetingRoomsListAdapter: ReservationsAdapter? = null
    private var bookedMeetingRoomsDatePicker: DateTimePicker? = null
    // equipment filter components
    var meetingRoomEquipmentFilterLayout: RelativeLayout? = null
    private var startDatePicker: DateTimePicker? = null
    private var startTimePicker: DateTimePicker? = null
    private var endDatePicker: DateTimePicker? = null
    private var endTimePicker: DateTimePicker? = null
    private var filterButton: ImageView? = null
    internal var filterButtonTitle: TextView? = null
    // filter field
    private var isFilterApplied = false
    // capacity filter
    internal var minCapacitySelection: RadioButton? = null
    internal var maxCapacitySelection: RadioButton? = null
    internal var exactCapacitySelection: RadioButton? = null
    internal var minCapacityLabel: TextView? = null
    internal var maxCapacityLabel: TextView? = null
    internal var capacitySeekBar: SeekBar? = null
    internal var capacityNumberTextView: TextView? = null

    /**
     * Capacity mode comes from this flag and isExactCapacitySelected; when both are false the
     * capacity filter and the range labels work in maximum mode.
     */
    var isMinCapacitySelected = false
    private var availabilityText: TextView? = null
    // Available meeting rooms components
    var availableMeetingRoomsLayout: RelativeLayout? = null
    private var siteFilterLayout: RelativeLayout? = null
    var meetingRoomsBldFilterLayout: RelativeLayout? = null
    var meetingRoomsSiteFilterLayout: RelativeLayout? = null

    /**
     * Time in milliseconds of the last Microsoft sign-in failure; queryOffice365AndSetData starts
     * no query less than 1000 ms after it.
     */
    private var microsoftAuthenticationErrorTime: Long? = null

    var anyFloorFilterCheckBox: CheckBox? = null
    var floorFilterErrorView: TextView? = null
    private var siteFilterErrorView: TextView? = null
    private var equipmentFilterCount: TextView? = null
    var equipmentSwipeRefresh: SwipeRefreshLayout? = null
    var floorFiltersListSwipeRefresh: SwipeRefreshLayout? = null
    var bldFiltersListSwipeRefresh: SwipeRefreshLayout? = null
    var siteFiltersListSwipeRefresh: SwipeRefreshLayout? = null
    var meetingRoomsListSwipeRefresh: SwipeRefreshLayout? = null
    private var durationBackButton: ImageView? = null
    private var equipmentProgressBar: ProgressBar? = null
    private var siteFilterListProgressBar: ProgressBar? = null
    var meetingRoomsBldFilterHeader: RelativeLayout? = null

    private var equipmentChevron: ImageView? = null
    private var siteFilterChevron: ImageView? = null

    private var siteFilterCount: TextView? = null
    // booked meeting Rooms
    var bookedMeetingRoomsSwipeRefresh: SwipeRefreshLayout? = null

    private var allDaySwitch: SwitchCompat? = null
    private var bookedMeetingRoomsProgressBar: ProgressBar? = null
    // selected filters data
    var selectedCapacity: Int = 0
    /**
     * selectedCapacity holds the value picked on the seek bar, with 0 meaning no capacity limit;
     * filterByCapacityBuildingFloorSiteEquipment reads it together with the two mode flags.
     */
    var isExactCapacitySelected: Boolean = false
    var anyBldFilterRadioButton: RadioButton? = null
    var anySiteFilterRadioButton: RadioButton? = null
    var anyEquipmentCheckBox: CheckBox? = null
    var equipmentErrorView: TextView? = null

    // equipment fields
    internal var equipmentFilterList: RecyclerView? = null
    /**
     * Neither this adapter nor the site, building and floor filter adapters is created in this
     * class; until they are assigned, the matching update...List method returns at once.
     */
    internal var equipmentListAdapter: EquipmentFilterListAdapter? = null
    // floor filter fields
    internal var meetingRoomsFloorFilterListAdapter: MeetingRoomsFloorFilterListAdapter? = null
    // building filter fields
    var meetingRoomsListProgressBar: ProgressBar? = null
    internal var meetingRoomsBldFilterListAdapter: MeetingRoomsBldFilterListAdapter? = null
    internal var siteFilterList: RecyclerView? = null
    internal var siteFilterAdapter: MeetingsSiteFilterAdapter? = null

    // Holds the meeting room start and end times, the all-day flag, the selected equipment
    // and the default site, and shows the meeting room conflict dialog.
    companion object {
        var defaultSite: Site? = null

        /**
         * Kept in the companion object, so the all-day flag and the chosen start and end dates are
         * shared by every instance and survive a new manager being created.
         *
         * Shared by every instance of this manager, not held per instance.
         *
         * Companion state is shared by every instance of this class and outlives any one screen.
         */
        var isAllDayMtg = false

        /**
         * Stored start of the search window, edited in place by the pickers; read it through
         * startDate, which copies it and widens it for all-day searches.
         */
        private var mtgRoomStartDate: Calendar

        /**
         * Stored end of the search window; verifyEndDateIsAfterStartDate moves it to one hour
         * after the start whenever the pickers would put it at or before the start.
         */
        private var mtgRoomEndDate: Calendar

        /**
         * Empty means no equipment is chosen yet.
         *
         * Kept in the companion object, so every instance shares the same equipment selection.
         */
        var selectedEquipment: Set<String> = emptySet()

        /**
         * Runs once, when the companion is first used, so the first screen opens on the default
         * half-hour-aligned one-hour slot.
         */
        init {
            mtgRoomStartDate = defaultStartTime()
            mtgRoomEndDate = defaultEndTime()
        }

        /**
         * Default start time: If now is Nov 29 at 11:12, we start at Nov 29 at 11:30.
         * If now is Nov 29 at 23:45, we start at Nov 30 at 00:00.
         */
        fun defaultStartTime(): Calendar {
            val startDate = Calendar.getInstance()
            val hour = startDate.get(Calendar.HOUR_OF_DAY)
            val min = startDate.get(Calendar.MINUTE)
            // Between 23:00 and 23:30 the time is first pushed forward 30 minutes, for example
            // 23:20 becomes 23:50, and only then handed to the rounding helper.
            if (hour == 23 && min <= 30) {
                startDate.add(Calendar.MINUTE, 30)
            }
            Utilities.roundToNextHalfHour(startDate, true)
            return startDate
        }

        /**
         * Default end time: one hour after start time.
         */
        fun defaultEndTime(): Calendar {
            // Builds its own start from the clock rather than taking one, so every call returns a
            // new Calendar that the caller may change freely.
            val endTime = defaultStartTime()
            endTime.add(Calendar.HOUR_OF_DAY, 1)
            return endTime
        }

        /**
         * Returns a copy, so callers can change the result without touching the stored start; with
         * isAllDayMtg set, the copy moves to the beginning of its day while the stored time of day
         * stays intact for when all-day is switched off.
         */
        val startDate: Calendar get() {
            val startDate = Utilities.copyCalendar(mtgRoomStartDate)
            if (isAllDayMtg) {
                Utilities.setCalendarTimeToBeginningOfDay(startDate)
            }
            return startDate
        }

        /**
         * Mirror of startDate: a copy of the stored end, moved to the end of its day for all-day
         * searches, so a window of 10:30 to 11:30 reads as the whole day.
         */
        val endDate: Calendar get() {
            val endDate = Utilities.copyCalendar(mtgRoomEndDate)
            if (isAllDayMtg) {
                Utilities.setCalendarTimeToEndOfDay(endDate)
            }
            return endDate
        }

        /**
         * Clears the all-day flag and restarts both times from the clock;
         * showAvailableMeetingRoomsLayout calls it each time the available tab is opened.
         */
        fun setDefaultStartEndTimes() {
            isAllDayMtg = false
            mtgRoomStartDate = defaultStartTime()
            mtgRoomEndDate = defaultEndTime()
        }

        fun setStartEndTimes(startTime: Calendar, endTime: Calendar) {
            // the all-day flag follows from the given times, the times themselves are kept exactly
            isAllDayMtg = Utilities.isAllDay(startTime, endTime)
            // The Calendars are stored as given, not copied, so later in-place edits by the picker
            // listeners also change the objects the caller passed in.
            mtgRoomStartDate = startTime
            mtgRoomEndDate = endTime
        }

        /**
         * Shows that the meeting room is not available, with options to view the list
         * and/or the room's schedule depending on the given flags.
         */
        fun showMeetingRoomConflictDialog(
            activityContext: Activity,
            poi: Poi?,
            startDate: Calendar,
            endDate: Calendar,
            showListOption: Boolean,
            showScheduleOption: Boolean
        ) {
            // The message template receives the room name and the formatted start and end times,
            // in that order.
            val message = String.format(
                activityContext.getString(R.string.mtg_room_not_available_message),
                poi?.name,
                Utilities.formatTime(startDate),
                Utilities.formatTime(endDate)
            )

            // All three handlers are built up front; which one ends up on which button depends on
            // the two flags below.
            val showListHandler: () -> Unit = ConflictShowListHandler(startDate, endDate)
            val showScheduleHandler: () -> Unit = ConflictShowScheduleHandler(poi, startDate)
            val okHandler: () -> Unit = ConflictOkHandler

            // These defaults fit the cases with the list option: the first button offers the list,
            // and the neutral and negative slots start with empty text and no handler.
            var positiveButtonText = activityContext.getString(R.string.mtg_room_show_list_title)
            var positiveHandler: () -> Unit = showListHandler
            var neutralButtonText = ""
            var neutralHandler: (() -> Unit)? = null
            var negativeButtonText = ""
            var negativeHandler: (() -> Unit)? = null

            // The four cases give these buttons: both flags, list then schedule then OK; list
            // only, list then OK; schedule only, schedule then OK; neither, a single OK. Any slot
            // left unset keeps its empty text and null handler.
            if (showListOption && showScheduleOption) {
                // with both options, three buttons are presented
                neutralButtonText = activityContext.getString(R.string.mtg_room_see_schedule_title)
                neutralHandler = showScheduleHandler
                negativeButtonText = activityContext.getString(R.string.ok)
                negativeHandler = okHandler
            } else if (showListOption) {
                // option to view list, plus ok
                neutralButtonText = activityContext.getString(R.string.ok)
                neutralHandler = okHandler
            } else if (showScheduleOption) {
                // option to see the meeting room's schedule, plus ok
                positiveButtonText = activityContext.getString(R.string.mtg_room_see_schedule_title)
                positiveHandler = showScheduleHandler
                neutralButtonText = activityContext.getString(R.string.ok)
                neutralHandler = okHandler
            } else {
                // only ok
                positiveButtonText = activityContext.getString(R.string.ok)
                positiveHandler = okHandler
            }

            // ConflictDialogButtonHandler receives all three handlers, so it alone decides which
            // one runs for the pressed button.
            MessageHelper.showMessageWithMultipleOptions(
                activityContext,
                activityContext.getString(R.string.info),
                message,
                positiveButtonText,
                neutralButtonText,
                negativeButtonText,
                // The texts go in as positive, neutral, negative, so the second button runs the
                // neutral handler and the third the negative one.
                ConflictDialogButtonHandler(positiveHandler, neutralHandler, negativeHandler)
            )
        }

        /**
         * Empties the shared selection, so every instance and the equipment filter stop requiring
         * any item.
         */
        fun clearSelectedEquipment() {
            selectedEquipment = emptySet()
        }
    }

    /**
     * Entry point for the panel: views and listeners come first, then branding, since
     * applyBranding tints views that setUserControls looks up; if the booked tab is already
     * selected, the booked list is also shown and loaded.
     */
    fun initializeAvailableMeetingRooms(activity: Activity) {
        // setup activity ui components
        setUserControls(activity, false)
        applyBranding(activity)
        if (isBookedMeetingRoomsShown()) {
            showBookedMeetingRoomsLayout()
            updateBookedMeetingRoomsList(activity)
        }

    }

    /**
     * Looks up the meeting room screen's views and wires their listeners.
     * The tab layout is only set up when [skipTabLayout] is false.
     */
    private fun setUserControls(activity: Activity, skipTabLayout: Boolean) {
        // Each lookup goes through a parent layout that may be null, so a missing parent leaves
        // its child fields null instead of throwing.
        availableMeetingRoomsLayout =
            meetingRoomsLayout?.findViewById(R.id.meeting_rooms_available_details_layout)
        bookedMeetingRoomsLayout =
            meetingRoomsLayout?.findViewById(R.id.meeting_rooms_booked_details_layout)
        sortButton = availableMeetingRoomsLayout?.findViewById(R.id.mtg_distance_filter)
        filterButton = availableMeetingRoomsLayout?.findViewById(R.id.mtg_lvl_bld_filter)
        durationButton = availableMeetingRoomsLayout?.findViewById(R.id.mtg_room_duration_filter)
        thirtyMinButton = availableMeetingRoomsLayout?.findViewById(R.id.mtg_room_duration_30_min_btn)
        oneHourButton = availableMeetingRoomsLayout?.findViewById(R.id.mtg_room_duration_1_hr_btn)
        twoHourButton = availableMeetingRoomsLayout?.findViewById(R.id.mtg_room_duration_2_hr_btn)
        allDayButton = availableMeetingRoomsLayout?.findViewById(R.id.mtg_room_duration_all_day_btn)
        meetingRoomsRecyclerView = availableMeetingRoomsLayout?.findViewById(R.id.mtg_rooms_list)
        // Each RecyclerView gets its layout manager here, before the load and filter code attaches
        // an adapter.
        meetingRoomsRecyclerView?.layoutManager = LinearLayoutManager(activity.applicationContext)
        meetingRoomsListSwipeRefresh =
            availableMeetingRoomsLayout?.findViewById(R.id.mtg_rooms_swipe_refresh)
        meetingRoomsListProgressBar =
            availableMeetingRoomsLayout?.findViewById(R.id.mtg_rooms_list_progress_bar)
        // The duration screen's views live in their own layout, so they resolve only if
        // meetingRoomsDurationFilterLayout was assigned.
        allDaySwitch =  meetingRoomsDurationFilterLayout?.findViewById(R.id.mtg_room_all_day_switch)
        startDatePicker = meetingRoomsDurationFilterLayout?.findViewById(R.id.mtg_room_start_date_picker)
        startTimePicker = meetingRoomsDurationFilterLayout?.findViewById(R.id.mtg_room_start_time_picker)
        endDatePicker = meetingRoomsDurationFilterLayout?.findViewById(R.id.mtg_room_end_date_picker)
        endTimePicker = meetingRoomsDurationFilterLayout?.findViewById(R.id.mtg_room_end_time_picker)
        durationBackButton = meetingRoomsDurationFilterHeader?.findViewById(R.id.avail_mtg_room_duration_back_button)
        availabilityText = availableMeetingRoomsLayout?.findViewById(R.id.mtg_room_available_title)
        floorFilterLayout = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.mtg_room_floor_filter_layout)
        bldFilterLayout = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.mtg_room_bld_filter_layout)
        siteFilterLayout = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.mtg_room_site_filter_layout)
        floorFilterCount = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.mtg_room_floor_filter_count)
        bldFilterCount = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.mtg_room_bld_filter_count)
        siteFilterCount = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.mtg_room_site_filter_count)
        equipmentFilterCount = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.meeting_room_equipment_count)
        equipmentRowLayout = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.meeting_room_equipment_layout)
        bldFloorFilterBackBtn = meetingRoomsFloorBldFilterHeader?.findViewById(R.id.avail_mtg_room_lvl_bld_filter_back_button)
        meetingRoomsListErrorDisplay =
            availableMeetingRoomsLayout?.findViewById(R.id.mtg_rooms_list_error_display)
        emptyMeetingRoomsListText =
            availableMeetingRoomsLayout?.findViewById(R.id.empty_mtg_rooms_list_text)
        // The "any" controls of the building, floor, site and equipment screens are looked up here
        // so applyBranding can tint them.
        anyBldFilterRadioButton = meetingRoomsBldFilterLayout?.findViewById(R.id.checkBox_bld_type_any)
        anyFloorFilterCheckBox = meetingRoomsFloorFilterLayout?.findViewById(R.id.checkBox_floor_type_any)
        anySiteFilterRadioButton = meetingRoomsSiteFilterLayout?.findViewById(R.id.checkBox_site_type_any)
        anyEquipmentCheckBox = meetingRoomEquipmentFilterLayout?.findViewById(R.id.checkBox_meeting_room_equipment_any)
        floorFilterList = meetingRoomsFloorFilterLayout?.findViewById(R.id.meeting_rooms_floor_filter_list)
        bldFilterList = meetingRoomsBldFilterLayout?.findViewById(R.id.meeting_rooms_bld_filter_list)
        siteFilterList = meetingRoomsSiteFilterLayout?.findViewById(R.id.meeting_rooms_site_filter_list)
        bldFilterList?.layoutManager = LinearLayoutManager(activity.applicationContext)
        floorFilterList?.layoutManager = LinearLayoutManager(activity.applicationContext)
        siteFilterList?.layoutManager = LinearLayoutManager(activity.applicationContext)
        equipmentFilterList = meetingRoomEquipmentFilterLayout?.findViewById(R.id.meeting_room_equipment_list)
        equipmentFilterList?.layoutManager = LinearLayoutManager(activity.applicationContext)
        floorFiltersListProgressBar = meetingRoomsFloorFilterLayout?.findViewById(R.id.mtg_room_floor_filter_progress_bar)
        equipmentProgressBar = meetingRoomEquipmentFilterLayout?.findViewById(R.id.meeting_room_equipment_progress_bar)
        equipmentSwipeRefresh = meetingRoomEquipmentFilterLayout?.findViewById(R.id.meeting_room_equipment_swipe_refresh)
        equipmentErrorView = meetingRoomEquipmentFilterLayout?.findViewById(R.id.meeting_room_equipment_error_view)
        siteFilterListProgressBar = meetingRoomsSiteFilterLayout?.findViewById(R.id.site_filter_progress_bar)
        siteFiltersListSwipeRefresh = meetingRoomsSiteFilterLayout?.findViewById(R.id.site_filter_swipe_refresh)
        floorFiltersListSwipeRefresh = meetingRoomsFloorFilterLayout?.findViewById(R.id.floor_filter_swipe_refresh)
        backButtonBldFilter = meetingRoomsFloorFilterHeader?.findViewById(R.id.mtg_room_floor_filter_back_button)
        backButtonFloorFilter = meetingRoomsFloorFilterHeader?.findViewById(R.id.mtg_room_floor_filter_back_button)
        filterButtonTitle = meetingRoomsFloorFilterHeader?.findViewById(R.id.mtg_room_floor_filter_header_title)
        bldFiltersListProgressBar = meetingRoomsBldFilterLayout?.findViewById(R.id.bld_filter_progress_bar)
        bldFiltersListSwipeRefresh = meetingRoomsBldFilterLayout?.findViewById(R.id.bld_filter_swipe_refresh)
        capacitySeekBar = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.mtg_room_capacity_seek_bar)
        capacityNumberTextView = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.capacity_number_layout)
        exactCapacitySelection = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.exact_mtg_room_capacity)
        maxCapacitySelection = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.max_mtg_room_capacity)
        minCapacitySelection = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.min_mtg_room_capacity)
        minCapacityLabel = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.capacity_min)
        maxCapacityLabel = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.capacity_max)
        floorFilterErrorView = meetingRoomsFloorFilterLayout?.findViewById(R.id.floor_filter_error_view)
        bldFilterErrorView = meetingRoomsBldFilterLayout?.findViewById(R.id.bld_filter_error_view)
        siteFilterErrorView = meetingRoomsSiteFilterLayout?.findViewById(R.id.site_filter_error_view)
        siteFilterChevron = siteFilterLayout?.findViewById(R.id.mtgs_site_chevron)
        bldFilterChevron = bldFilterLayout?.findViewById(R.id.bld_chevron)
        floorFilterChevron = floorFilterLayout?.findViewById(R.id.floor_chevron)
        equipmentChevron = equipmentRowLayout?.findViewById(R.id.meeting_room_equipment_chevron)
        // Found inside meetingRoomsHeader; isBookedMeetingRoomsShown reads its selected tab, so
        // until this runs the class treats the available tab as showing.
        meetingRoomTabLayout = meetingRoomsHeader?.findViewById(R.id.meeting_room_tab_layout)
        bookedMeetingRoomsSwipeRefresh =
            bookedMeetingRoomsLayout?.findViewById(R.id.booked_meeting_rooms_swipe_refresh)
        bookedMeetingRoomsList = bookedMeetingRoomsLayout?.findViewById(R.id.booked_meeting_rooms_list)
        bookedMeetingRoomsList?.layoutManager = LinearLayoutManager(activity.applicationContext)
        bookedMeetingRoomsProgressBar =
            bookedMeetingRoomsLayout?.findViewById(R.id.booked_meeting_rooms_list_progress_bar)
        emptyBookedMeetingRoomsText =
            bookedMeetingRoomsLayout?.findViewById(R.id.empty_booked_meeting_rooms_text)
        bookedMeetingRoomsDatePicker = bookedMeetingRoomsLayout?.findViewById(R.id.booked_meeting_rooms_date_picker)

        // showAvailableMeetingRoomsLayout calls this method again with skipTabLayout true, which
        // keeps the current tab listener and visibility.
        if (!skipTabLayout) {
            setupTabLayout(activity);
        }
        // The room search starts before the listeners are attached; its result arrives
        // asynchronously on the UI thread, after this method has returned.
        getAvailableMeetingRooms(activity)
        // Each listener setter below replaces the listener set on a previous run, so calling this
        // method again does not stack handlers.
        setSwipeRefreshListeners(activity)
        setStartEndDateListener(activity)
        setStartEndTimeListener(activity)
        setQuickAccessDurationListeners(activity)
        setDurationFilterListener(activity)
        setFiltersListener(activity)
        setSiteFilterListener(activity)
        setBldFilterListener(activity)
        setFloorFilterListener(activity)
        setEquipmentFilterListener(activity)
        setCapacitySeekBarListener(activity)
        setFiltersBackButtonListener(activity)
        setDurationFilterBackButtonListener(activity)
        setBldFloorFilterBackButtonListener()
        // Highlights the quick-access button that matches the stored window, which
        // setStartEndDateListener may have just changed.
        updateSelectedQuickAccessButtonStyle(activity)
        setBookedMeetingRoomsDateFilterListener(activity)
    }

    /**
     * The tabs are shown only with the indoors reservation model, since booked rooms are read from
     * its reservations layer.
     */
    private fun setupTabLayout(activity: Activity) {
        if (MapManager.instance.useIndoorsReservationModel()) {
            meetingRoomTabLayout?.visibility = View.VISIBLE

            // add listener
            meetingRoomTabLayout?.clearOnTabSelectedListeners()
            // The listeners are cleared first, so repeated setup does not leave several listeners
            // that each reload the list on one tab change.
            meetingRoomTabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                // Position 1 is the booked tab; any other selected tab shows the available layout,
                // which also resets the times and rebuilds the controls.
                override fun onTabSelected(tab: TabLayout.Tab) {
                    if (isBookedMeetingRoomsShown()) {
                        showBookedMeetingRoomsLayout()
                        updateBookedMeetingRoomsList(activity)
                    } else {
                        showAvailableMeetingRoomsLayout(activity)
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}

                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
        } else {
            // With no tab selected the position is not 1, so isBookedMeetingRoomsShown stays false
            // and only available rooms are shown.
            meetingRoomTabLayout?.selectTab(null)
            meetingRoomTabLayout?.visibility = View.GONE
        }
    }

    /**
     * Elvis binds tighter than ==, so this reads (position ?: 0) == 1, and a missing tab layout
     * counts as the available tab.
     */
    private fun isBookedMeetingRoomsShown() = meetingRoomTabLayout?.selectedTabPosition ?: 0 == 1

    /**
     * A null activity only swaps the visible layout; with an activity the window is reset to the
     * default slot and setUserControls reruns, which starts a new search.
     */
    private fun showAvailableMeetingRoomsLayout(activity: Activity?) {
        bookedMeetingRoomsLayout?.visibility = View.GONE
        availableMeetingRoomsLayout?.visibility = View.VISIBLE
        if (activity != null) {
            setDefaultStartEndTimes()
            setUserControls(activity, true)
        }
    }

    /**
     * The available-room pins are removed from the map, since they belong to the other tab.
     */
    private fun showBookedMeetingRoomsLayout() {
        availableMeetingRoomsLayout?.visibility = View.GONE
        bookedMeetingRoomsLayout?.visibility = View.VISIBLE
        mapFragment.removeAvailableUnitsPins()
    }

    /**
     * The list is emptied and the spinner shown before the query, so old bookings never stay on
     * screen during a reload.
     */
    private fun updateBookedMeetingRoomsList(activity: Activity) {
        bookedMeetingRoomsProgressBar?.visibility = View.VISIBLE
        bookedMeetingRoomsListAdapter?.updateData(listOf())
        emptyBookedMeetingRoomsText?.visibility = View.GONE
        // The pull-to-refresh spinner is stopped at once, since the progress bar above shows the
        // reload.
        bookedMeetingRoomsSwipeRefresh?.isRefreshing = false

        val indoorsMap = MapManager.instance.indoorsMap
        val reservationsLayer = indoorsMap?.reservationsLayer
        // Without a reservations layer there is nothing to query, so the empty-bookings message is
        // shown straight away.
        if (reservationsLayer == null)
            showBookedMeetingRooms(listOf(), activity)
        else {
            val selectedDate = bookedMeetingRoomsDatePicker?.dateValue
            // A null date from the picker is passed to the layer as it is.
            reservationsLayer.getUsersFutureReservationsByType(ReservationsLayer.ReservationType.MEETING_ROOM, activity, selectedDate) successUi {
                // ignore results for a day that is no longer selected
                if (selectedDate?.timeInMillis == bookedMeetingRoomsDatePicker?.dateValue?.timeInMillis) {
                    // The helper splits the result into usable and invalid reservations; the
                    // invalid ones go to a popup and only the usable ones fill the list.
                    val (goodReservations, badReservations) = IndoorsReservationModelHelper.instance.filterInvalidReservations(it)
                    IndoorsReservationModelHelper.instance.showInvalidReservationsPopup(badReservations, activity)
                    showBookedMeetingRooms(goodReservations, activity)
                }
            } failUi {
                // A failed query shows an empty list, so the empty-bookings message explains the
                // state.
                showBookedMeetingRooms(listOf(), activity)
            }
        }
    }

    /**
     * The adapter is built once, on the first call that has an activity; later calls only swap its
     * data.
     */
    private fun showBookedMeetingRooms(reservations: List<Reservation>, activity: Activity?) {
        if (bookedMeetingRoomsListAdapter == null) {
            if (activity != null) {
                bookedMeetingRoomsListAdapter = ReservationsAdapter(activity)
                bookedMeetingRoomsListAdapter?.reservationType = ReservationsLayer.ReservationType.MEETING_ROOM
                // A removed booking may empty the list, so the empty message is checked again; a
                // refresh request reruns the whole query.
                bookedMeetingRoomsListAdapter?.onItemRemovedListener = {
                    updateEmptyBookingsMessage(activity)
                }
                bookedMeetingRoomsListAdapter?.refreshNeededListener = {
                    updateBookedMeetingRoomsList(activity)
                }
            }

            bookedMeetingRoomsList?.adapter = bookedMeetingRoomsListAdapter
        }

        // Hides the spinner that updateBookedMeetingRoomsList showed before the query.
        bookedMeetingRoomsProgressBar?.visibility = View.GONE
        bookedMeetingRoomsListAdapter?.updateData(reservations)
        updateEmptyBookingsMessage(activity)
    }

    private fun updateEmptyBookingsMessage(context: Context?) {
        // Elvis binds tighter than &&, so a null adapter counts as empty; with a null context no
        // text can be resolved and the message is hidden.
        if (bookedMeetingRoomsListAdapter?.isEmpty ?: true && context != null) {
            if (emptyBookedMeetingRoomsText != null) {
                // Being offline wins over the date choice: with no network the no-network text is
                // shown whatever date is picked; with a network, no picked date gives the general
                // text and a picked date the per-day text.
                val textToDisplay =
                    if (Utilities.isNetworkAvailable(context)) {
                        if (bookedMeetingRoomsDatePicker?.dateValue == null)
                            context.getString(R.string.no_bookings)
                        else
                            context.getString(R.string.no_bookings_on_day)
                    }
                    else {
                        context.getString(R.string.no_bookings_no_network)
                    }
                emptyBookedMeetingRoomsText?.text = textToDisplay
            }
            emptyBookedMeetingRoomsText?.visibility = View.VISIBLE
        } else {
            emptyBookedMeetingRoomsText?.visibility = View.GONE
        }
    }

    /**
     * Restarts the available-room search for the stored window: the list and pins are cleared, the
     * spinner and window text are shown, and the chosen data source fills the list asynchronously.
     */
    private fun getAvailableMeetingRooms(activity: Activity) {
        // initialize the list as empty
        meetingRoomsList = listOf()
        // Clearing through the adapter first keeps rooms from an earlier window off the screen
        // while the new query runs.
        setAvailableMeetingRoomsListInAdapter(meetingRoomsList ?: listOf(), activity)

        meetingRoomsListProgressBar?.visibility = View.VISIBLE
        // startDate and endDate here are the companion getters, so an all-day window is shown as
        // whole days.
        availabilityText?.text = getAvailabilityText(activity, startDate, endDate)

        if (MapManager.instance.useIndoorsReservationModel()) {
            useIndoorsReservationModelForListMtgRooms(activity)
        } else {
            useMicrosoft365ForListMtgRooms(activity)
        }

        // run puts AppSharedPreferences in scope so the filter getters resolve on it; the icon
        // reflects the building and floor preferences and the capacity settings.
        AppSharedPreferences.run {
            isFilterApplied = getMeetingRoomBuildingFilter(activity).isNotEmpty() || getMeetingRoomFloorFilter(activity).isNotEmpty() ||
                    (isMinCapacitySelected || isExactCapacitySelected || selectedCapacity != 0)

            filterButton?.setImageDrawable(if (isFilterApplied) ContextCompat.getDrawable(activity, R.drawable.ic_filter_applied) else ContextCompat.getDrawable(activity, R.drawable.ic_filter))
        }
    }

    /**
     * The reservations model answers for the window itself, so its rooms only need the local
     * filters and distances before being shown.
     */
    private fun useIndoorsReservationModelForListMtgRooms(activity: Activity) {
        IndoorsReservationModelHelper.instance.getAvailableMeetingRooms(startDate, endDate) successUi {
            setSiteFilterVisibility(activity, it)
            setEquipmentFilterVisibility(activity)
            // Capacity, site, equipment, building and floor filters are applied to the model's
            // rooms in one call.
            meetingRoomsList = filterByCapacityBuildingFloorSiteEquipment(selectedCapacity, it, activity)
            emptyMeetingRoomsListText?.visibility = View.GONE
            meetingRoomsListErrorDisplay?.visibility = View.GONE
            addDistancesAndSetMtgRoomsListInAdapter(meetingRoomsList, activity)
        } failUi {
            Log.e(TAG, "Failed to get meeting rooms from reservations model ${it.message}")
            // On failure the spinner is hidden and the empty-list text shown, then the list and
            // pins are cleared through the adapter.
            meetingRoomsListProgressBar?.visibility = View.GONE
            meetingRoomsListErrorDisplay?.visibility = View.GONE
            showEmptyMeetingRoomsListText(activity)
            setAvailableMeetingRoomsListInAdapter(listOf(), activity)
        }
    }

    /**
     * Room data comes from the units layer and availability from Microsoft Graph through
     * queryOffice365AndSetData; without a units layer only the spinner is hidden and the empty
     * text shown.
     */
    private fun useMicrosoft365ForListMtgRooms(activity: Activity) {
        val unitsLayer = MapManager.getInstance().indoorsMap?.unitsLayer
        unitsLayer?.let {
            it.getMeetingRoomsFromUnitsLayer().successUi { list: List<IndoorsUnit> ->
                setSiteFilterVisibility(activity, list)
                setEquipmentFilterVisibility(activity)
                // The filtered list is stored first because the Office 365 query below reads it
                // back through meetingRoomsList.
                meetingRoomsList = filterByCapacityBuildingFloorSiteEquipment(selectedCapacity, list, activity)
                emptyMeetingRoomsListText?.visibility = View.GONE
                meetingRoomsListErrorDisplay?.visibility = View.GONE
                // Only the filtered rooms' schedule emails are queried; null emails are dropped
                // inside queryOffice365AndSetData.
                queryOffice365AndSetData(meetingRoomsList?.map { it.scheduleEmail }
                        ?: emptyList(), startDate, endDate, activity)
            }.failUi { e: Exception ->
                Log.e(TAG, "Failed to get meeting rooms from units layer ${e.message}")
                // Same failure handling as the reservation model path: spinner hidden, empty text
                // shown, list and pins cleared.
                meetingRoomsListProgressBar?.visibility = View.GONE
                meetingRoomsListErrorDisplay?.visibility = View.GONE
                showEmptyMeetingRoomsListText(activity)
                setAvailableMeetingRoomsListInAdapter(listOf(), activity)
            }
        } ?: run {
            meetingRoomsListProgressBar?.visibility = View.GONE
            showEmptyMeetingRoomsListText(activity)
        }
    }

    /**
     * Each pull-to-refresh stops its own spinner at once and reruns the matching loader, which
     * shows its own progress bar.
     */
    private fun setSwipeRefreshListeners(activity: Activity) {
        meetingRoomsListSwipeRefresh?.setOnRefreshListener {
            meetingRoomsListSwipeRefresh?.isRefreshing = false
            getAvailableMeetingRooms(activity)
        }
        bldFiltersListSwipeRefresh?.setOnRefreshListener {
            bldFiltersListSwipeRefresh?.isRefreshing = false
            updateBldFiltersList(activity)
        }

        floorFiltersListSwipeRefresh?.setOnRefreshListener {
            floorFiltersListSwipeRefresh?.isRefreshing = false
            updateFloorFiltersList(activity)
        }

        bookedMeetingRoomsSwipeRefresh?.setOnRefreshListener {
            bookedMeetingRoomsSwipeRefresh?.isRefreshing = false
            updateBookedMeetingRoomsList(activity)
        }

        siteFiltersListSwipeRefresh?.setOnRefreshListener {
            siteFiltersListSwipeRefresh?.isRefreshing = false
            updateSiteFiltersList(activity)
        }
        equipmentSwipeRefresh?.setOnRefreshListener {
            equipmentSwipeRefresh?.isRefreshing = false
            updateEquipmentsList(activity)
        }
    }

    /**
     * Pushes the stored window and all-day flag into the controls, then sets listeners that edit
     * the stored Calendars in place.
     */
    private fun setStartEndDateListener(activity: Activity) {
        // On the first run the switch is set before its listener is attached, so loading the
        // stored flag fires no change.
        allDaySwitch?.isChecked = isAllDayMtg
        if (allDaySwitch?.isChecked == true)
            quickAccessButtonSelected(activity, allDayButton)
        else quickAccessButtonSelected(activity, null)
        startDatePicker?.dateValue = mtgRoomStartDate
        endDatePicker?.dateValue = mtgRoomEndDate
        startDatePicker?.allowPastDates = false
        endDatePicker?.allowPastDates = false
        // Switching on acts like the all-day quick button; switching off keeps the stored times
        // and only shows the time pickers again.
        allDaySwitch?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked)
                quickAccessButtonSelected(activity, allDayButton)
            else quickAccessButtonSelected(activity, null)

        }
        // A date change edits the stored start in place through Utilities.setCalendarDate and
        // re-highlights the quick buttons; this listener runs no new search.
        startDatePicker?.onDateChange = { cal ->
            cal?.let { start ->
                Utilities.setCalendarDate(mtgRoomStartDate, start)
                verifyEndDateIsAfterStartDate()
                // The end date picker then cannot go before the new start date.
                endDatePicker?.minSelectableDate = start
                updateSelectedQuickAccessButtonStyle(activity)
            }
        }
        // Same flow for the end date; if the new end is not after the start,
        // verifyEndDateIsAfterStartDate moves it.
        endDatePicker?.onDateChange = { cal ->
            cal?.let {
                Utilities.setCalendarDate(mtgRoomEndDate, it)
                verifyEndDateIsAfterStartDate()
                updateSelectedQuickAccessButtonStyle(activity)
            }
        }
    }

    /**
     * The time pickers work like the date pickers, handing the picked time to
     * Utilities.setCalendarTime on the stored Calendars.
     */
    private fun setStartEndTimeListener(activity: Activity) {
        startTimePicker?.timeValue = mtgRoomStartDate
        endTimePicker?.timeValue = mtgRoomEndDate
        startTimePicker?.onDateTimeChange = { cal ->
            cal?.let {
                Utilities.setCalendarTime(mtgRoomStartDate, it)
                verifyEndDateIsAfterStartDate()
                updateSelectedQuickAccessButtonStyle(activity)
            }
        }
        endTimePicker?.onDateTimeChange = { cal ->
            cal?.let {
                Utilities.setCalendarTime(mtgRoomEndDate, it)
                verifyEndDateIsAfterStartDate()
                updateSelectedQuickAccessButtonStyle(activity)
            }
        }
    }

    /**
     * Each quick button sets the window and then searches at once, unlike the pickers, which only
     * change the stored times.
     */
    private fun setQuickAccessDurationListeners(activity: Activity) {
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

    /**
     * The duration screen opens in the sliding panel; its back button returns through
     * mapFragment.showMeetingRooms.
     */
    private fun setDurationFilterListener(activity: Activity) {
        durationButton?.setOnClickListener {
            setLayoutInMapFragment(activity, meetingRoomsDurationFilterHeader, meetingRoomsDurationFilterLayout)
        }
    }

    private fun setFiltersListener(activity: Activity) {
        // Labels are filled before the filter screen can be opened, so it first shows the stored
        // selections.
        setBuildingFloorSiteCountLabel(activity)
        filterButton?.setOnClickListener {
            setLayoutInMapFragment(activity, meetingRoomsFloorBldFilterHeader, meetingRoomsFloorBldFilterLayout)
        }
    }

    private fun setSiteFilterListener(activity: Activity) {
        // The click listeners receive this manager and the activity, so they can reach its
        // internal lists and adapters.
        siteFilterLayout?.setOnClickListener(SiteFilterClickListener(this, activity))
    }

    private fun setBldFilterListener(activity: Activity) {
        bldFilterLayout?.setOnClickListener(BldFilterClickListener(this, activity))
    }

    private fun setFloorFilterListener(activity: Activity) {
        floorFilterLayout?.setOnClickListener(FloorFilterClickListener(this, activity))
    }

    private fun setEquipmentFilterListener(activity: Activity?) {
        activity ?: return
        // Tapping the equipment row reloads the equipment list.
        equipmentRowLayout?.setOnClickListener { updateEquipmentsList(activity) }
    }

    /**
     * Collects the equipment names of every meeting room that passes the stored site, building and
     * floor filters; the names are flattened without removing duplicates, so two rooms with the
     * same item list it twice.
     */
    fun getMeetingRoomEquipments(context: Context?) : Promise<List<String>?, Exception> {
        val deferred = deferred<List<String>?, Exception>()

        val indoorsMap = MapManager.instance.indoorsMap
        val unitsLayer = indoorsMap?.unitsLayer

        // With no units layer or no context the promise resolves to an empty list rather than
        // failing.
        if (unitsLayer == null || context == null) {
            deferred.resolve(listOf())
        }else{
            unitsLayer.getMeetingRoomsFromUnitsLayer()
                    .success {
                        // A null room list from the layer makes both steps null, so the promise
                        // resolves to null.
                        val filteredMeetingRooms = it?.filter { mtgRoomUnit ->
                            getEquipmentFilterExpression(context, mtgRoomUnit)
                        }

                        // Each room adds its own equipment and the shared hotel meeting room
                        // equipment.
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
        // The three preferences are read again for every room tested.
        val siteFilters = AppSharedPreferences.getMeetingRoomSiteFilter(context)
        val buildingFilters = AppSharedPreferences.getMeetingRoomBuildingFilter(context)
        val floorFilters = AppSharedPreferences.getMeetingRoomFloorFilter(context)
        val isMatchedSite = siteFilters.contains(mtgRoomUnit.siteName)
        val isMatchedBuilding = buildingFilters.contains(mtgRoomUnit.facilityName)
        val isMatchedFloor = floorFilters.contains(mtgRoomUnit.levelName)

        val isSiteSelected = !siteFilters.isNullOrEmpty()
        val isBldSelected = !buildingFilters.isNullOrEmpty()
        val isFloorSelected = !floorFilters.isNullOrEmpty()

        // Example: site "North" and floor "2" selected with no building means a room needs
        // siteName "North" and levelName "2"; with nothing selected every room matches.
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
     * Uses Calendar's compareTo, so an end equal to the start also counts as invalid.
     */
    private fun verifyEndDateIsAfterStartDate() {
        if (mtgRoomStartDate >= mtgRoomEndDate) {
            // Example: start Nov 29 14:30 and end Nov 29 14:00 give an end of Nov 29 15:30; time
            // and date are both copied before the hour is added, so an end on an earlier day moves
            // as well.
            Utilities.setCalendarTime(mtgRoomEndDate, mtgRoomStartDate)
            Utilities.setCalendarDate(mtgRoomEndDate, mtgRoomStartDate)
            mtgRoomEndDate.add(Calendar.HOUR_OF_DAY, 1)
            // The end pickers are refreshed because the stored end changed without their input.
            endDatePicker?.dateValue = mtgRoomEndDate
            endTimePicker?.timeValue = mtgRoomEndDate
        }
    }

    private fun setDurationFilterBackButtonListener(activity: Activity) {
        durationBackButton?.setOnClickListener {
            // The quick button highlight is refreshed on leaving, since the pickers may have
            // changed the window.
            updateSelectedQuickAccessButtonStyle(activity)
            mapFragment.showMeetingRooms()
        }
    }

    internal fun updateSiteFiltersList(activity: Activity) {
        // The adapter is held in a local so the null check still holds inside the callbacks.
        val siteFilterAdapter = siteFilterAdapter ?: return
        if (Utilities.isNetworkAvailable(activity)) {
            siteFilterListProgressBar?.visibility = View.VISIBLE
            siteFilterErrorView?.visibility = View.GONE
            // The spinner is hidden on success and failure alike; a failure also shows a
            // reportable error with the exception message.
            siteFilterAdapter.updateData()
                    .alwaysUi { siteFilterListProgressBar?.visibility = View.GONE }
                    .failUi {
                        val errorMsg = activity.getString(R.string.category_item_list_service_unavailable)
                        MessageHelper.showReportableErrorMessage(activity, errorMsg, it.message.toString())
                    }
        } else {
            // Offline, the list is emptied and the error view shown instead of querying.
            siteFilterAdapter.clearData()
            siteFilterErrorView?.visibility = View.VISIBLE
        }
    }

    /**
     * Same flow as updateSiteFiltersList, for the building list and its views.
     */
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

    /**
     * Same flow as updateSiteFiltersList, for the floor list and its views.
     */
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
        // A null activity takes the offline branch, clearing the list and showing the error view.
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
     * Get Meeting rooms which satisfy the filter criteria and apply to list
     */
    fun filterByBuildingFloorSiteEquipment(meetingRoomsList: List<IndoorsUnit>?, activity: Activity): List<IndoorsUnit>? {
        // Filters run in order: site, then equipment, then building and floor together.
        var newFilterList = ArrayList<IndoorsUnit>()
        var siteFilter = AppSharedPreferences.getMeetingRoomSiteFilter(activity.applicationContext)
        var buildingFilter = AppSharedPreferences.getMeetingRoomBuildingFilter(activity.applicationContext)
        var floorFilter = AppSharedPreferences.getMeetingRoomFloorFilter(activity.applicationContext)
        var equipmentFilters = selectedEquipment

        // Only the first stored site name is used; a blank or missing first entry means no site
        // filter.
        var siteFilteredList = if (siteFilter.firstOrNull()?.isNotBlank() == true)
            meetingRoomsList?.filter { it.siteName == siteFilter.firstOrNull() }
        else meetingRoomsList

        // A room must carry every selected item; with projector and whiteboard selected, a room
        // with only a projector is dropped.
        siteFilteredList = if (equipmentFilters.isNotEmpty())
            siteFilteredList?.filter { it.allEquipments.containsAll(equipmentFilters) }
        else siteFilteredList

        // With no building or floor selected, the site and equipment result is returned directly,
        // which may be the list that was passed in.
        if (buildingFilter.isEmpty() && floorFilter.isEmpty())
            return siteFilteredList

        // A building selection with no floors keeps rooms in any selected building, whatever their
        // level.
        if (buildingFilter.size >= 1 && floorFilter.isEmpty()) {
            siteFilteredList?.forEach {
                if (buildingFilter.contains(it.facilityName))
                    newFilterList.add(it)
            }
        }

        // With both selected, a room needs a selected building and a selected level name.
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
        // Same site and equipment steps as filterByBuildingFloorSiteEquipment, then capacity
        // checked together with the building and floor filters.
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

        // A capacity of 0 means no capacity filter, so the building and floor step is handed over;
        // the site and equipment filters then run again on an already filtered list, which changes
        // nothing.
        if (capacity == 0) {
            return filterByBuildingFloorSiteEquipment(siteFilteredList, activity)
        } else if (buildingFilter.size >= 1 && floorFilter.isEmpty() && capacity > 0) {
            siteFilteredList?.forEach {
                if (isExactCapacitySelected ) {
                    if (buildingFilter.contains(it.facilityName)) {
                        // Within a building filter, rooms with no known capacity are kept in every
                        // mode.
                        if (it.capacity == capacity || it.capacity == null)
                            newFilterList.add(it)
                    }
                } else if (isMinCapacitySelected) {
                    if (buildingFilter.contains(it.facilityName)) {
                        // ?: binds tighter than >=, so a null capacity compares as 0; the extra
                        // null test keeps such rooms anyway.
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
            // Without building or floor filters, a room with no capacity counts as 0: dropped in
            // exact and minimum modes, kept in maximum mode.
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
        // Both back buttons refresh the selection labels before returning to the combined filter
        // screen, so choices made on a sub-screen show there.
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

    /**
     * Opens a header and body pair in the sliding panel, anchored at a height the helper derives
     * from 0.58 and the panel weight.
     */
    fun setLayoutInMapFragment(activity: Activity, headerLayout: RelativeLayout?, mainLayout: RelativeLayout?) {
        // The weight is set first because the anchor height is computed from it.
        mapFragment.panelWeight = 1f
        mapFragment.slidingPanel?.setAnchorPoint(Utilities.getAnchorHeightFromDensity(activity!!, 0.58f, mapFragment.panelWeight))
        mapFragment.setPanelHeight()
        // The visible layouts are swapped after the panel height is set, then the placeholder is
        // resized and the panel anchored.
        mapFragment.setVisiblePanel(headerLayout, mainLayout)
        mapFragment.setBottomPlaceHolderViewHeight()
        mapFragment.anchorPanel()
    }

    /**
     * Gets the meeting rooms from the units layer to set up the capacity seek bar
     */
    fun setCapacitySeekBarListener(activity: Activity) {
        // The seek bar indexes a sorted array of distinct capacities rather than raw numbers, so
        // each step is a real room size.
        var mtgRoomsCapacityList: IntArray
        // Disable seekBar until capacity range is calculated
        capacitySeekBar?.isEnabled = false
        val map = MapManager.getInstance().indoorsMap
        val unitsLayer = map?.unitsLayer
        unitsLayer?.let {
            val meetingRoomsList = unitsLayer.getMeetingRoomsFromUnitsLayer()
            meetingRoomsList.successUi { meetingRooms ->
                mtgRoomsCapacityList = meetingRooms.mapNotNull { it.capacity }.distinct().sorted().toIntArray()
                // Example: capacities 8, 4, 4, 12 and one unknown give [4, 8, 12]; max becomes 2
                // and progress 1 selects 8. With no known capacities the bar stays disabled and no
                // listener is set.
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
                            // The raw value is stored first; updateCapacitySectionOnSelected may
                            // then turn it into 0 in maximum mode.
                            selectedCapacity = mtgRoomsCapacityList[progress]
                            updateCapacitySectionOnSelected(activity, mtgRoomsCapacityList, seekBar, minCapacity, maxCapacity)
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                    })
                }
            }.failUi {
                // On failure the bar stays disabled and its labels are blanked.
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
        // Runs after the seek bar listener has stored the raw value; a missing or empty capacity
        // list changes nothing.
        if (mtgRoomsCapacityList == null || mtgRoomsCapacityList.isEmpty())
            return
        // In exact and minimum modes a 0 (no limit) becomes the largest capacity, so the filter
        // has a value to compare against.
        if (isExactCapacitySelected) {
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
            // In maximum mode the top value means no limit, so it becomes 0; for [4, 8, 12] with
            // the bar at 12, selectedCapacity becomes 0 and
            // filterByCapacityBuildingFloorSiteEquipment skips the capacity test.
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
        // With one capacity the bar cannot move, so the value is shown alone and the max label is
        // blanked.
        if (minCapacity == maxCapacity) {
            minCapacityLabel?.text = minCapacity.toString()
            maxCapacityLabel?.text = ""
            capacityNumberTextView?.text = minCapacity.toString()
            capacitySeekBar?.progress = mtgRoomsCapacityList.size

        } else {
            minCapacityLabel?.text = minCapacity.toString()
            maxCapacityLabel?.text = maxCapacity.toString()
            if (capacitySeekBar != null) {
                // The current position, 0 if unknown, picks the range text for the stored mode.
                var i = capacitySeekBar?.progress ?: 0
                capacityNumberTextView?.text = getCapacityNumberRangeText(minCapacity, maxCapacity, i, isExactCapacitySelected, isMinCapacitySelected, mtgRoomsCapacityList)
            }
        }
    }

    /**
     * Returns the descriptive range for the capacity number text view
     */
    fun getCapacityNumberRangeText(minCapacity: Int, maxCapacity: Int, progress: Int, isExact: Boolean, isMin: Boolean, mtgRoomsCapacityList: IntArray): String {
        // progress must be a valid index into the list. With [4, 8, 12] and progress 1, exact
        // gives "8", minimum "8 - 12" and maximum "4 - 8".
        return if (isExact) {
            mtgRoomsCapacityList[progress].toString()
        } else if (isMin) {
            // At the top end the range would read "12 - 12", so only "12" is shown; the maximum
            // branch does the same at the bottom end.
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

    /**
     * The selected mode button gets the primary background and secondary text; the other two get
     * the outlined background tinted with the on-white color.
     */
    private fun doUpdateCapacitySectionColorsOnSelected(context: Context, controlSelected: RadioButton?, firstControlUnselected: RadioButton?, secondControlUnselected: RadioButton?) {
        controlSelected?.setTextColor(BrandingManager.getInstance().secondaryColor)
        controlSelected?.setBackgroundColor(BrandingManager.getInstance().primaryColor)

        firstControlUnselected?.setTextColor(BrandingManager.getInstance().onWhiteColor)
        firstControlUnselected?.setBackground(ContextCompat.getDrawable(context, R.drawable.button_outlined_no_radius))
        firstControlUnselected?.backgroundTintList = BrandingManager.getColorStateList(BrandingManager.getInstance().onWhiteColor)

        secondControlUnselected?.setTextColor(BrandingManager.getInstance().onWhiteColor)
        secondControlUnselected?.setBackground(ContextCompat.getDrawable(context, R.drawable.button_outlined_no_radius))
        secondControlUnselected?.backgroundTintList = BrandingManager.getColorStateList(BrandingManager.getInstance().onWhiteColor)
    }

    /**
     * Leaves the combined filter screen for the room list.
     */
    private fun setBldFloorFilterBackButtonListener() {
        bldFloorFilterBackBtn?.setOnClickListener {
            mapFragment.showMeetingRooms()
        }
    }

    /**
     * The all-day flag is passed with the window to the date range formatter.
     */
    private fun getAvailabilityText(activity: Activity, startDate: Calendar, endDate: Calendar): String? {
        return Utilities.formatDateRange(activity, startDate, endDate, isAllDayMtg)
    }

    /**
     * Shows rooms in the list and, while the available tab and the meeting rooms panel are
     * visible, on the map; a new adapter replaces the old one on every call.
     */
    private fun setAvailableMeetingRoomsListInAdapter(meetingRooms: List<IndoorsUnit>, activity: Activity) {
        // Map graphics are drawn only while this tab and the panel show, and they come from
        // meetingRoomsList rather than the meetingRooms argument.
        if (!isBookedMeetingRoomsShown() && NavigationManager.getInstance().isMeetingRoomsPanelShown) {
            if (MapManager.getInstance().useIndoorsReservationModel()) {
                mapFragment.initializeAvailableUnitsGraphics(meetingRoomsList)
                IndoorsReservationModelHelper.getInstance().setReservationsLayerWhenPanelOpened()
            } else {
                // Without the reservations model only rooms with an error-free availability result
                // get a pin.
                mapFragment.initializeAvailableUnitsGraphics(meetingRoomsList?.filter {unit ->
                    val availabilityResult = unit.availabilityResult
                    availabilityResult != null && !availabilityResult.hasError})
            }
        }

        // Built with this manager, so the adapter can call back into it.
        meetingRoomsListAdapter = AvailableMeetingRoomsListAdapter(activity.applicationContext, activity, this)

        meetingRoomsListAdapter?.updateData(meetingRooms)

        meetingRoomsRecyclerView?.let {
            it.adapter = meetingRoomsListAdapter
        }

        // The sort button is rebound to the new adapter each time.
        sortButton?.setOnClickListener {
            meetingRoomsListAdapter?.showSortDialog(activity)
        }
    }

    /**
     * Asks MapManager for the rooms with distances added; a non-empty result replaces
     * meetingRoomsList before the list is shown.
     */
    private fun addDistancesAndSetMtgRoomsListInAdapter(meetingRooms: List<IndoorsUnit>?, activity: Activity) {
        MapManager.getInstance().getMeetingRoomsWithDistances(meetingRooms, activity.applicationContext) successUi {mtgRoomsWithDistance ->
            if (mtgRoomsWithDistance == null || mtgRoomsWithDistance.isEmpty()) {
                // An empty distance result shows the empty text but still passes the original
                // rooms to the list; meetingRoomsList keeps its earlier value here.
                meetingRoomsListProgressBar?.visibility = View.GONE
                showEmptyMeetingRoomsListText(activity)
                setAvailableMeetingRoomsListInAdapter(meetingRooms ?: emptyList(), activity)
            } else {
                meetingRoomsList = mtgRoomsWithDistance
                setAvailableMeetingRoomsListInAdapter(meetingRoomsList ?: emptyList(), activity)
            }
        } failUi {
            // A distance failure is not fatal: the rooms are shown without distances.
            Log.e(TAG, "Unable to add distance to meeting rooms")
            setAvailableMeetingRoomsListInAdapter(meetingRooms ?: emptyList(), activity)
        }
    }

    /**
     * Shows the site row only for a floor-aware map with a sites layer; otherwise the row is
     * hidden and the stored site filter removed, so no hidden site selection keeps filtering the
     * list.
     */
    private fun setSiteFilterVisibility(activity: Activity?, mtgRoomsWithDistance: List<IndoorsUnit>?) {
        if (mtgRoomsWithDistance == null || activity == null || MapManager.getInstance().indoorsMap?.sitesLayer == null || !MapManager.getInstance().isFloorAware) {
            activity?.let { AppSharedPreferences.removeMeetingsSiteFilterPreferences(it) } // reset site filter preferences
            siteFilterLayout?.visibility = View.GONE

            return
        }

        val sites = mutableListOf<Site?>()

        // A room yields a Site only when both its site id and site name are non-blank.
        mtgRoomsWithDistance.forEach {mtgRoom ->
            val site = if (!mtgRoom.siteId.isNullOrBlank() && !mtgRoom.siteName.isNullOrBlank()) {
                Site(mtgRoom.siteId!!, mtgRoom.siteName!!, mtgRoom.attributes, mtgRoom.geometry)
            } else { null }

            site?.let { sites.add(it) }
        }

        // Counts distinct site names: none hides the row and clears the stored site filter, while
        // one or more show it.
        when (sites.map { it?.siteName }.distinct().count()) {
            0 -> {
                siteFilterLayout?.visibility = View.GONE
                AppSharedPreferences.removeMeetingsSiteFilterPreferences(activity) // reset site filter preferences
            }
            1 -> {
                siteFilterLayout?.visibility = View.VISIBLE
            }
            else -> {
                siteFilterLayout?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Shows the equipment row only when the units layer defines a meeting room or shared hotel
     * equipment field.
     */
    private fun setEquipmentFilterVisibility(context: Context?) {
        val unitsLayer = MapManager.getInstance().indoorsMap?.unitsLayer

        // Without a units layer the row is hidden and the shared selection cleared; the checks
        // below then see null fields, so the row stays hidden.
        if (unitsLayer == null || context == null) {
            equipmentRowLayout?.visibility = View.GONE

            if (context != null) {
                clearSelectedEquipment()
            }
        }

        val isMeetingEquipmentPresent: Boolean =
        if (unitsLayer?.meetingRoomEquipmentFields.isNullOrEmpty() && unitsLayer?.commonHotelMeetingsEquipmentField.isNullOrEmpty()) {
            false
        } else {
            true
        }

        equipmentRowLayout?.visibility = if (isMeetingEquipmentPresent) View.VISIBLE else View.GONE
    }

  /**
   * Gets the free/busy status of multiple email addresses for a given date/time range and
   * keeps the meeting rooms that are available or whose status could not be checked.
   *
   * @param emails            list of email addresses that this method will use to get free/busy status.
   * @param queryStartDate    starting date/time to search for respective free/busy status of each email.
   * @param queryEndDate      ending date/time to search for respective free/busy status of each email.
   * @param activityContext   Activity used for the query and for showing the results.
   */
  private fun queryOffice365AndSetData(emails: List<String?>, queryStartDate: Calendar, queryEndDate: Calendar, activityContext: Activity) {

    // Don't query again within a second of an authentication problem
    if (microsoftAuthenticationErrorTime != null && (Calendar.getInstance().timeInMillis - microsoftAuthenticationErrorTime!!) < 1000) {
      // Returning here starts no query and leaves the list as it is.
      return
    }

    // make sure we don't have a bunch of null values in our list of emails
    val cleanEmails = emails.filterNotNull()

    // Start async task to query email address status for schedule dates
    MicrosoftGraphHelper.getInstance().areEmailsAvailable(activityContext, cleanEmails, queryStartDate, queryEndDate)
      .successUi { result ->

        // map from email addresses to the availability results
        val availabilityResultsByEmail = result.associateBy { it.email?.toLowerCase(Locale.ROOT) }

        // set the availability results for each unique room
        meetingRoomsList?.forEach { room: IndoorsUnit ->
          val email = room.scheduleEmail?.toLowerCase(Locale.ROOT)
          // Keys were lowercased with Locale.ROOT, so emails match whatever their case; a room
          // with no matching result gets null, and if two results share an email associateBy keeps
          // the last.
          val availabilityResult = availabilityResultsByEmail[email]
          room.availabilityResult = availabilityResult
        }

        // Rooms stay when free or when their status could not be checked; a null result drops the
        // room.
        meetingRoomsList = meetingRoomsList?.filter {
          it.availabilityResult?.let {
            it.isAvailable || it.hasError
          } ?: false
        }
        // True when every remaining room has an error; the empty case is handled first below.
        val allErrors = meetingRoomsList?.all {
          it.availabilityResult?.hasError ?: false
        } ?: false

        // if there are no results print message to user
        val list = meetingRoomsList
        // For example, when every room is busy the empty text is shown, and the list step below
        // still runs.
        if (list == null || list.isEmpty()) {
          showEmptyMeetingRoomsListText(activityContext)
        } else if (allErrors && !Utilities.isNetworkAvailable(activityContext)) {
          // Errors with no network mean nothing was checked, so the rooms are dropped.
          meetingRoomsList = listOf()
          showEmptyMeetingRoomsListText(activityContext)
        }

        // Runs in every case, so the adapter and map are refreshed even for an empty list.
        addDistancesAndSetMtgRoomsListInAdapter(meetingRoomsList, activityContext)
      }
      .failUi { error ->

        Log.e(TAG, "Unable to get available meeting rooms: ${error.problem.message}")

        // Authentication problems are shown on screen and hold back further queries for a moment
        var isAuthProblem = true

        // Stays null for a cancelled sign-in and when offline, so those cases show no reportable
        // error.
        var errorReportDetails: String? = null

        // Error cases: offline, the no-network text with no auth flag; sign-in cancelled, auth
        // flag and no report; sign-in error, auth flag and a report with the problem message;
        // anything else, no auth flag and a report naming the queried emails and the signed-in
        // account.
        val errorMessage = if (Utilities.isNetworkAvailable(activityContext)) {

          if (error.isAuthCancelled) {
            activityContext.getString(R.string.unable_to_find_mtg_rooms_not_logged_in)

          } else if (error.isAuthError) {
            errorReportDetails = error.problem.message.toString()
            activityContext.getString(R.string.unable_to_sign_into_microsoft)

          } else {

            // Unable to get meeting room(s) status information for the current user account:
            val currentUserAccount = MicrosoftGraphHelper.getInstance().username ?: ""

            val errorMsgTemplate = activityContext.getString(R.string.unable_to_find_mtg_rooms_with_email)

            // The report joins all queried emails with ", " and adds the underlying problem
            // message on a new line.
            errorReportDetails = String.format(errorMsgTemplate, emails.joinToString(separator = ", "), currentUserAccount) + "\n" + error.problem.message

            isAuthProblem = false
            activityContext.getString(R.string.unable_to_find_mtg_rooms)
          }
        } else {
          isAuthProblem = false
          activityContext.getString(R.string.unable_to_find_mtg_rooms_no_network)
        }

        // Stamps the time checked at the top of this method, holding back queries for one second.
        if (isAuthProblem) {
          microsoftAuthenticationErrorTime = Calendar.getInstance().timeInMillis
        }

        // show a reportable error when there are details about it
        errorReportDetails?.let {

          // The list is cleared here as well as below, so a reported error never leaves old rooms
          // showing.
          MessageHelper.showReportableErrorMessage(activityContext, errorMessage, it)

          // clear meeting rooms list
          meetingRoomsList = listOf()
          setAvailableMeetingRoomsListInAdapter(meetingRoomsList ?: listOf(), activityContext)
        }

        // display authentication errors on screen
        if (isAuthProblem) {
          // Sign-in errors reopen the room list panel and show the message in its error view
          // instead of the empty text.
          setLayoutInMapFragment(activityContext, meetingRoomsHeader, meetingRoomsLayout)

          meetingRoomsListErrorDisplay?.let {
            it.text = errorMessage
            it.visibility = View.VISIBLE
          }

          // clear meeting rooms list
          meetingRoomsList = listOf()
          setAvailableMeetingRoomsListInAdapter(meetingRoomsList ?: listOf(), activityContext)
        } else {
          // Show the empty list message instead
          showEmptyMeetingRoomsListText(activityContext)

          // clear meeting rooms list
          meetingRoomsList = listOf()
          setAvailableMeetingRoomsListInAdapter(meetingRoomsList ?: listOf(), activityContext)
        }
      }
  }

  /**
   * Display text message when meetingRoomsList is empty.
   *
   * @param activity Activity context.
   */
  private fun showEmptyMeetingRoomsListText(activity: Activity) {
    // Does nothing if the empty-text view was never found.
    emptyMeetingRoomsListText?.let {
      val statusMessage = if (Utilities.isNetworkAvailable(activity)) {
        activity.getString(R.string.no_mtg_rooms_available_for_details)
      } else {
        // If the network is unavailable, say so instead
        activity.getString(R.string.unable_to_find_mtg_rooms_no_network)
      }

      it.text = statusMessage
      it.visibility = View.VISIBLE
    }
  }

  /**
   * Set the floors, buildings, sites and equipment selected in meeting room filter
   *
   * @param activity Activity context.
   */
  fun setBuildingFloorSiteCountLabel(activity: Activity) {

    // Reads the stored site, building and floor choices to label the rows of the combined filter
    // screen.
    val sitesSelected = AppSharedPreferences.getMeetingRoomSiteFilter(activity.applicationContext)
    val bldSelected = AppSharedPreferences.getMeetingRoomBuildingFilter(activity.applicationContext)
    val floorsSelected = AppSharedPreferences.getMeetingRoomFloorFilter(activity.applicationContext)

    // Set text for buildings filter
    bldFilterCount?.text =
      if (bldSelected.isNotEmpty()) {
        // Only the first stored building is named.
        bldSelected.first()
      } else {
        activity.applicationContext.getString(R.string.any)
      }

    // Set text for floors filter
    floorFilterCount?.text =
      if (floorsSelected.isNotEmpty()) {
        // All selected floors are listed, joined with ", ", such as "1, 2, 3".
        floorsSelected.joinToString(", ")
      } else {
        activity.applicationContext.getString(R.string.any)
      }

    // Set text for sites filter
    siteFilterCount?.text =
      if (sitesSelected.isNotEmpty()) {
        sitesSelected.firstOrNull()
      } else {
        activity.applicationContext.getString(R.string.any)
      }

    equipmentFilterCount?.text = ""
    // One item is shown by name and several by count, so three items show "3".
    equipmentFilterCount?.text =
      when {
        selectedEquipment.isEmpty() -> activity.applicationContext.getString(R.string.any)
        selectedEquipment.size == 1 -> selectedEquipment.first()
        selectedEquipment.size > 1  -> "${selectedEquipment.size}"
        else                        -> activity.applicationContext.getString(R.string.any)
      }

  }

  /**
   * Returns whether the single specified meeting room is available.
   * - resolves to `true` when the meeting room has no email to check
   *
   * @param mtgRoomEmail    email of the hotel about to be checked
   * @param startDate       starting date/time to search for free/busy
   * @param endDate         ending date/time for free/busy query
   */
  private fun isMeetingRoomAvailable(activity: Activity, mtgRoomEmail: String?, startDate: Calendar, endDate: Calendar): Promise<Boolean, MicrosoftGraphHelper.MicrosoftGraphError> {

    // This will be the mechanism to return the results of the async request to the caller
    val deferred = deferred<Boolean, MicrosoftGraphHelper.MicrosoftGraphError>()

    // A room with no email resolves true without a query, so it is treated as free.
    if (mtgRoomEmail.isNullOrBlank()) {
      // Without an email address there is nothing to query for availability.
      deferred.resolve(true)
    } else {
      // The resolver and rejecter receive the deferred and settle it from the Graph result.
      MicrosoftGraphHelper.getInstance()
        .areEmailsAvailable(activity, listOf(mtgRoomEmail), startDate, endDate)
        .success (AvailabilityResolver(deferred))
        .fail    (AvailabilityRejecter(deferred))
    }

    // Return the "promise" to eventually return the status
    return deferred.promise
  }

  /**
   * When the action bar's create meeting menu item gets clicked, this method is invoked to
   * check if the destination room can be queried and is still available before the meeting is created.
   *
   * @param poi                           The object model for the destination room.
   * @param activityContext               Activity used for the query and for showing messages.
   * @param startDate                     Default meeting start date/time.
   * @param endDate                       Default meeting end date/time.
   * @param showListOptionOnConflict      Whether to offer the meeting room list when the room is not available
   * @param showScheduleOptionOnConflict  Whether to offer scheduling when the room is not available
   */
  fun handleCreateMeetingButtonOnClick(poi: Poi, activityContext: Activity, startDate: Calendar, endDate: Calendar, showListOptionOnConflict: Boolean, showScheduleOptionOnConflict: Boolean) {

    // Don't check for hotel availability if there's already information describing why email availability
    // cannot even be requested...
    getErrorDetailsForPoiAsMeetingRoom(poi)?.takeUnless { it.isNullOrEmpty() }?.let {

      // an error occurred when searching POI items just for the meeting room(s)...
      val officeAccountEmailAddress = MicrosoftGraphHelper.getInstance().username ?: ""

      // Add an error message to the selected room
      var errorMsgBase = activityContext.getString(R.string.cannot_check_avail_mtg_room)

      // say which room POI has the error
      val errorAlertTitle = String.format(errorMsgBase, poi.name)

      // Declare 2 "levels" of description of the error
      // 1) Include the email address that could not be queried
      val errorMsgTemplate_IncludeRoomName = activityContext.getString(R.string.cannot_check_avail_mtg_room_with_account)
      // Filled with the room name and the signed-in account, which is empty when none is known.
      val errorAlertMessage_IncludeRoomName = String.format(errorMsgTemplate_IncludeRoomName, poi.name, officeAccountEmailAddress)

      // 2) Include more lower-level details describing the root cause of the error
      errorMsgBase = activityContext.getString(R.string.error_details_hotel_mtg_room)
      // The detailed message embeds the message above plus the stored error details, read from the
      // list a second time.
      val errorMsgTemplate_IncludeReasonDetails = String.format(errorMsgBase, errorAlertMessage_IncludeRoomName, getErrorDetailsForPoiAsMeetingRoom(poi))
      val errorAlertMessage_IncludeReasonDetails = errorMsgTemplate_IncludeReasonDetails

      // The room is not queried in this branch; the reportable error is all that follows.
      MessageHelper.showReportableErrorMessage(activityContext, errorAlertTitle, errorAlertMessage_IncludeReasonDetails)

    } ?: run {

      // ...nope, so continue with the free/busy query
      val isAllDayEvent = Utilities.isAllDay(startDate, endDate)
      // The all-day flag is derived from the given times and passed to the handler along with the
      // conflict options.
      isMeetingRoomAvailable(activityContext, poi.scheduleEmail, startDate, endDate)
      .successUi(CreateMeetingClickHandler(poi, activityContext, startDate, endDate, isAllDayEvent, showListOptionOnConflict, showScheduleOptionOnConflict))
      .failUi { error ->

        Log.w(TAG, "Unable to check if hotel is still available: ${error.problem.message}")
      }
    }
  }

    /**
     * Determine details for any error that occurred while checking the availability of the
     * the location as a meeting room
     */
    private fun getErrorDetailsForPoiAsMeetingRoom(poi: Poi): String? {
        // Held in a local so the null check holds while iterating.
        val meetingRoomsList = meetingRoomsList
        if (poi.scheduleEmail != null && meetingRoomsList != null) {
            for (u: IndoorsUnit in meetingRoomsList) {
                // Emails are compared with ==, so only an exact match finds the room, and the
                // first match wins.
                if (u.scheduleEmail == poi.scheduleEmail &&
                    u.availabilityResult != null &&
                    u.availabilityResult!!.hasError) {
                    return u.availabilityResult?.errorDetails
                }
            }
        }
        return null
    }

    /**
     * Refresh the booked rooms list when a meeting room booking date
     * is changed by the user from the Booked Rooms nav section
     */
    private fun setBookedMeetingRoomsDateFilterListener(activity: Activity) {
        bookedMeetingRoomsDatePicker?.allowPastDates = false
        // Any date change, including a cleared date, reloads the list;
        // updateBookedMeetingRoomsList drops results for a date that is no longer selected.
        bookedMeetingRoomsDatePicker?.onDateChange = { _: Calendar? ->
            updateBookedMeetingRoomsList(activity)
        }
    }

    /**
     * Updates the selected quick-access button and the end time
     */
    private fun quickAccessButtonSelected(context: Context, button: Button?) {
        // Used by the quick buttons and the all-day switch; a null button only leaves all-day
        // mode.
        if (button == allDayButton) {
            //set to all day
            startTimePicker?.visibility = View.GONE
            endTimePicker?.visibility = View.GONE
            isAllDayMtg = true
            // Setting the switch re-enters this method through its listener only when the state
            // really changes; the nested call finds the switch already set and stops there.
            allDaySwitch?.isChecked = true

            //use date stamp only
            Utilities.getCalendarAtBeginningOfDay(Utilities.copyCalendar(mtgRoomStartDate))
        }
        else {
            //set to specific day
            startTimePicker?.visibility = View.VISIBLE
            endTimePicker?.visibility = View.VISIBLE
            isAllDayMtg = false
            allDaySwitch?.isChecked = false

            // With a null button the stored times are kept unchanged.
            if (button != null) {
                //add time interval to end time based on quick access selection
                val endCal = Utilities.copyCalendar(mtgRoomStartDate)
                // Example: start 10:30 with the two-hour button gives an end of 12:30; the end
                // becomes a new Calendar rather than an edited one.
                when (button) {
                    thirtyMinButton -> endCal.add(Calendar.MINUTE, 30)
                    oneHourButton -> endCal.add(Calendar.HOUR, 1)
                    twoHourButton -> endCal.add(Calendar.HOUR, 2)
                }
                mtgRoomEndDate = endCal

                //update all date/time picker fields with same values
                startDatePicker?.timeValue = mtgRoomStartDate
                endDatePicker?.timeValue = mtgRoomEndDate
                startTimePicker?.timeValue = mtgRoomStartDate
                endTimePicker?.timeValue = mtgRoomEndDate
            }
        }

        //update text color and background highlighting
        updateSelectedQuickAccessButtonStyle(context)
    }

    /**
     * Highlight selected quick access button, reset the others
     */
    private fun updateSelectedQuickAccessButtonStyle(context: Context) {
        // All buttons are reset first, so at most one stays highlighted.
        resetQuickAccessDurationColors(context)
        var selectedButton: Button? = null

        //determine selected time interval
        val startDate = startDate
        // The getters are used so an all-day window is checked as whole days.
        val endDate = endDate
        val diffInMillis = endDate.timeInMillis - startDate.timeInMillis

        // The all-day test runs first, so an all-day window never highlights a shorter span; if no
        // test matches, selectedButton stays null and nothing is highlighted.
        if (Utilities.isAllDay(startDate, endDate))
            selectedButton = allDayButton
        else if (Utilities.isThirtyMinutes(diffInMillis))
            selectedButton = thirtyMinButton
        else if (Utilities.isOneHour(diffInMillis))
            selectedButton = oneHourButton
        else if (Utilities.isTwoHours(diffInMillis))
            selectedButton = twoHourButton

        selectedButton?.setTextColor(BrandingManager.instance.secondaryColor)
        selectedButton?.setBackgroundColor(BrandingManager.instance.primaryColor)
        // A ColorStateList with one empty state set applies its color in every state, so the tint
        // also holds while pressed.
        selectedButton?.backgroundTintList = ColorStateList(
            arrayOf(intArrayOf()), intArrayOf(BrandingManager.instance.primaryColor))
    }

    /**
     * Reset quick access buttons to default text colors and backgrounds
     */
    private fun resetQuickAccessDurationColors(context: Context) {
        // Colors are resolved through the context on every call.
        val bgColor = context.getColor(R.color.colorTextLight)
        thirtyMinButton?.setTextColor(context.getColor(R.color.colorText))
        thirtyMinButton?.background =
            ContextCompat.getDrawable(context, R.drawable.button_outlined_no_radius)
        thirtyMinButton?.backgroundTintList = ColorStateList(
            arrayOf(intArrayOf()), intArrayOf(bgColor))

        oneHourButton?.setTextColor(context.getColor(R.color.colorText))
        oneHourButton?.background =
            ContextCompat.getDrawable(context, R.drawable.button_outlined_no_radius)
        oneHourButton?.backgroundTintList = ColorStateList(
            arrayOf(intArrayOf()), intArrayOf(bgColor))

        twoHourButton?.setTextColor(context.getColor(R.color.colorText))
        twoHourButton?.background =
            ContextCompat.getDrawable(context, R.drawable.button_outlined_no_radius)
        twoHourButton?.backgroundTintList =
            ColorStateList(arrayOf(intArrayOf()), intArrayOf(bgColor))

        allDayButton?.setTextColor(context.getColor(R.color.colorText))
        allDayButton?.background =
            ContextCompat.getDrawable(context, R.drawable.button_outlined_no_radius)
        allDayButton?.backgroundTintList = ColorStateList(
            arrayOf(intArrayOf()), intArrayOf(bgColor))
    }

    /**
     * Sets/Updates the branding on frequently used views
     */
    private fun applyBranding(activity: Activity) {
        // Tints the panel's icons, pickers, labels and controls with the branding colors; it runs
        // after setUserControls so the views exist.
        val whiteThemeColor = BrandingManager.instance.onWhiteColor
        val progressBarColor = BrandingManager.getProgressBarColor(whiteThemeColor)
        val progressBarTintList = BrandingManager.getBasicColorStateList(progressBarColor)

        BrandingManager.setIconTint(sortButton, whiteThemeColor)
        BrandingManager.setIconTint(durationButton, whiteThemeColor)
        BrandingManager.setIconTint(filterButton, whiteThemeColor)
        BrandingManager.setIconTint(bldFilterChevron, whiteThemeColor)
        BrandingManager.setIconTint(floorFilterChevron, whiteThemeColor)
        BrandingManager.setIconTint(siteFilterChevron, whiteThemeColor)
        BrandingManager.setIconTint(equipmentChevron, whiteThemeColor)
        BrandingManager.setSwitchColor(allDaySwitch, whiteThemeColor, activity)
        startDatePicker?.setValueTextColor(whiteThemeColor)
        endDatePicker?.setValueTextColor(whiteThemeColor)
        startTimePicker?.setValueTextColor(whiteThemeColor)
        endTimePicker?.setValueTextColor(whiteThemeColor)
        siteFilterCount?.setTextColor(whiteThemeColor)
        floorFilterCount?.setTextColor(whiteThemeColor)
        bldFilterCount?.setTextColor(whiteThemeColor)
        equipmentFilterCount?.setTextColor(whiteThemeColor)

        // Re-highlights the quick button for the stored window, then the capacity mode button:
        // minimum first, then exact, with maximum as the fallback.
        updateSelectedQuickAccessButtonStyle(activity)

        //update capacity section controls to current selection
        if (isMinCapacitySelected) {
            doUpdateCapacitySectionColorsOnSelected(activity, minCapacitySelection,
                maxCapacitySelection, exactCapacitySelection)
        }
        else if (isExactCapacitySelected) {
            doUpdateCapacitySectionColorsOnSelected(activity, exactCapacitySelection,
                minCapacitySelection, maxCapacitySelection)
        }
        else {
            doUpdateCapacitySectionColorsOnSelected(activity, maxCapacitySelection,
                minCapacitySelection, exactCapacitySelection)
        }

        BrandingManager.setCheckboxColor(anyFloorFilterCheckBox,
            BrandingManager.instance.onWhiteColor)
        BrandingManager.setRadioButtonColor(anyBldFilterRadioButton,
            BrandingManager.instance.onWhiteColor)
        BrandingManager.setRadioButtonColor(anySiteFilterRadioButton,
            BrandingManager.instance.onWhiteColor)
        BrandingManager.setCheckboxColor(anyEquipmentCheckBox,
            BrandingManager.instance.onWhiteColor)

        capacitySeekBar?.thumbTintList =
            BrandingManager.getColorStateList(BrandingManager.instance.onWhiteColor)
        capacitySeekBar?.progressBackgroundTintList =
            BrandingManager.getColorStateList(BrandingManager.instance.onWhiteColor)
        // The filled part of the track is made transparent below, so only the thumb shows the
        // selected capacity.
        capacitySeekBar?.progressBackgroundTintMode = PorterDuff.Mode.LIGHTEN

        //invisible tint to hide progress bar on seek bar
        capacitySeekBar?.progressTintList = ColorStateList(
            arrayOf(intArrayOf()), intArrayOf(Color.TRANSPARENT))

        // The spinners share one tint list derived from the on-white color.
        meetingRoomsListProgressBar?.indeterminateTintList = progressBarTintList
        bldFiltersListProgressBar?.indeterminateTintList = progressBarTintList
        bookedMeetingRoomsProgressBar?.indeterminateTintList = progressBarTintList
        siteFilterListProgressBar?.indeterminateTintList = progressBarTintList
        equipmentProgressBar?.indeterminateTintList = progressBarTintList

        // The tab indicator and selected tab text use the on-white color, while unselected tabs
        // use the normal text color.
        meetingRoomTabLayout?.setSelectedTabIndicatorColor(whiteThemeColor)
        meetingRoomTabLayout?.setTabTextColors(
            ContextCompat.getColor(activity, R.color.colorText),
            whiteThemeColor)

        bookedMeetingRoomsDatePicker?.setValueTextColor(whiteThemeColor)
    }
}
