package com.esri.indoors.managers

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.indoors.R
import com.esri.indoors.customComponents.DateTimePicker
import com.google.android.material.tabs.TabLayout

/**
 * Holds the views of the meeting room screen and wires their listeners. Every field stays null
 * until setUserControls assigns it. A field also stays null when its parent container is null or
 * the id is not found.
 */
class ListMeetingRoomsManager {

    /**
     * The container layouts are never assigned by setUserControls, which only searches inside
     * them. They must be set before it runs, or every view looked up through them stays null.
     */
    private var meetingRoomsLayout: RelativeLayout? = null
    private var availableMeetingRoomsLayout: RelativeLayout? = null
    private var bookedMeetingRoomsLayout: RelativeLayout? = null
    private var bookedMeetingRoomsProgressBar: ProgressBar? = null
    private var emptyBookedMeetingRoomsText: TextView? = null
    private var bookedMeetingRoomsSwipeRefresh: SwipeRefreshLayout? = null
    private var bookedMeetingRoomsList: RecyclerView? = null
    private var meetingRoomsHeader: RelativeLayout? = null
    private var meetingRoomTabLayout: TabLayout? = null
    private var meetingRoomsRecyclerView: RecyclerView? = null
    private var sortButton: ImageView? = null
    private var filterButton: ImageView? = null
    private var durationButton: ImageView? = null
    internal var filterButtonTitle: TextView? = null
    private var meetingRoomsDurationFilterLayout: RelativeLayout? = null
    private var meetingRoomsDurationFilterHeader: RelativeLayout? = null
    private var meetingRoomsListSwipeRefresh: SwipeRefreshLayout? = null
    private var meetingRoomsListProgressBar: ProgressBar? = null
    private var meetingRoomsListErrorDisplay: TextView? = null
    private var emptyMeetingRoomsListText: TextView? = null
    private var siteFiltersListSwipeRefresh: SwipeRefreshLayout? = null
    private var bldFiltersListSwipeRefresh: SwipeRefreshLayout? = null
    private var bldFiltersListProgressBar: ProgressBar? = null
    private var floorFiltersListSwipeRefresh: SwipeRefreshLayout? = null
    private var floorFiltersListProgressBar: ProgressBar? = null
    private var siteFilterListProgressBar: ProgressBar? = null
    private var meetingRoomsFloorFilterLayout: RelativeLayout? = null
    internal var capacitySeekBar: SeekBar? = null
    private var backButtonFloorFilter: ImageView? = null
    private var backButtonBldFilter: ImageView? = null
    private var meetingRoomsBldFilterLayout: RelativeLayout? = null
    private var meetingRoomEquipmentFilterLayout: RelativeLayout? = null
    private var meetingRoomsSiteFilterLayout: RelativeLayout? = null
    private var meetingRoomsFloorBldFilterLayout: RelativeLayout? = null
    private var meetingRoomsFloorBldFilterHeader: RelativeLayout? = null
    private var meetingRoomsFloorFilterHeader: RelativeLayout? = null
    private var bldFloorFilterBackBtn: ImageView? = null
    private var anyFloorFilterCheckBox: CheckBox? = null
    private var anyBldFilterRadioButton: RadioButton? = null
    private var anySiteFilterRadioButton: RadioButton? = null
    private var anyEquipmentCheckBox: CheckBox? = null
    private var thirtyMinButton: Button? = null
    private var oneHourButton: Button? = null
    private var twoHourButton: Button? = null
    private var allDayButton: Button? = null
    private var durationBackButton: ImageView? = null
    private var floorFilterErrorView: TextView? = null
    private var bldFilterErrorView: TextView? = null
    private var siteFilterErrorView: TextView? = null
    private var bookedMeetingRoomsDatePicker: DateTimePicker? = null
    internal var exactCapacitySelection: RadioButton? = null
    internal var maxCapacitySelection: RadioButton? = null
    internal var minCapacitySelection: RadioButton? = null
    internal var capacityNumberTextView: TextView? = null
    internal var minCapacityLabel: TextView? = null
    internal var maxCapacityLabel: TextView? = null
    private var siteFilterChevron: ImageView? = null
    private var bldFilterChevron: ImageView? = null
    private var floorFilterChevron: ImageView? = null
    private var equipmentChevron: ImageView? = null
    private var equipmentRowLayout: RelativeLayout? = null
    internal var siteFilterList: RecyclerView? = null
    private var bldFilterLayout: RelativeLayout? = null
    private var siteFilterLayout: RelativeLayout? = null
    private var floorFilterLayout: RelativeLayout? = null
    private var floorFilterCount: TextView? = null
    private var siteFilterCount: TextView? = null
    private var bldFilterCount: TextView? = null
    private var equipmentFilterCount: TextView? = null
    internal var floorFilterList: RecyclerView? = null
    private var allDaySwitch: SwitchCompat? = null
    private var startDatePicker: DateTimePicker? = null
    private var endDatePicker: DateTimePicker? = null
    private var startTimePicker: DateTimePicker? = null
    private var endTimePicker: DateTimePicker? = null
    internal var equipmentFilterList: RecyclerView? = null
    private var equipmentProgressBar: ProgressBar? = null
    private var equipmentErrorView: TextView? = null
    private var equipmentSwipeRefresh: SwipeRefreshLayout? = null
    internal var bldFilterList: RecyclerView? = null
    private var availabilityText: TextView? = null

    /**
     * Looks up the meeting room screen's views and wires their listeners.
     * The tab layout is only set up when [skipTabLayout] is false.
     */
    private fun setUserControls(activity: Activity, skipTabLayout: Boolean) {
        // Each lookup uses ?. on its parent container, so a null parent leaves the field null
        // instead of throwing. Each lookup is inferred as the declared field type. If the view
        // under an id is of another class, the assignment throws ClassCastException.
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
        // A RecyclerView lays out no rows until it has a layout manager. Every list found in this
        // method gets one right after its lookup.
        meetingRoomsRecyclerView?.layoutManager = LinearLayoutManager(activity.applicationContext)
        meetingRoomsListSwipeRefresh =
            availableMeetingRoomsLayout?.findViewById(R.id.mtg_rooms_swipe_refresh)
        meetingRoomsListProgressBar =
            availableMeetingRoomsLayout?.findViewById(R.id.mtg_rooms_list_progress_bar)
        // The duration controls come from meetingRoomsDurationFilterLayout, not from the
        // available-rooms layout. The back button comes from that layout's separate header.
        allDaySwitch =  meetingRoomsDurationFilterLayout?.findViewById(R.id.mtg_room_all_day_switch)
        startDatePicker = meetingRoomsDurationFilterLayout?.findViewById(R.id.mtg_room_start_date_picker)
        startTimePicker = meetingRoomsDurationFilterLayout?.findViewById(R.id.mtg_room_start_time_picker)
        endDatePicker = meetingRoomsDurationFilterLayout?.findViewById(R.id.mtg_room_end_date_picker)
        endTimePicker = meetingRoomsDurationFilterLayout?.findViewById(R.id.mtg_room_end_time_picker)
        durationBackButton = meetingRoomsDurationFilterHeader?.findViewById(R.id.avail_mtg_room_duration_back_button)
        availabilityText = availableMeetingRoomsLayout?.findViewById(R.id.mtg_room_available_title)
        // The row layouts looked up here are the parents of the chevron lookups further down, so
        // these assignments must stay ahead of those.
        floorFilterLayout = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.mtg_room_floor_filter_layout)
        bldFilterLayout = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.mtg_room_bld_filter_layout)
        siteFilterLayout = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.mtg_room_site_filter_layout)
        floorFilterCount = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.mtg_room_floor_filter_count)
        bldFilterCount = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.mtg_room_bld_filter_count)
        siteFilterCount = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.mtg_room_site_filter_count)
        equipmentFilterCount = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.meeting_room_equipment_count)
        equipmentRowLayout = meetingRoomsFloorBldFilterLayout?.findViewById(R.id.meeting_room_equipment_layout)
        // The back button lives in the combined filter header, not in the filter layout itself.
        bldFloorFilterBackBtn = meetingRoomsFloorBldFilterHeader?.findViewById(R.id.avail_mtg_room_lvl_bld_filter_back_button)
        meetingRoomsListErrorDisplay =
            availableMeetingRoomsLayout?.findViewById(R.id.mtg_rooms_list_error_display)
        emptyMeetingRoomsListText =
            availableMeetingRoomsLayout?.findViewById(R.id.empty_mtg_rooms_list_text)
        // The "any" choices are radio buttons for site and building. For floor and equipment they
        // are check boxes. The view in the layout must match each declared type.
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
        // filterButtonTitle is internal, like the capacity views and several filter lists. Other
        // classes in the module can read or replace them after this method runs.
        filterButtonTitle = meetingRoomsFloorFilterHeader?.findViewById(R.id.mtg_room_floor_filter_header_title)
        bldFiltersListProgressBar = meetingRoomsBldFilterLayout?.findViewById(R.id.bld_filter_progress_bar)
        bldFiltersListSwipeRefresh = meetingRoomsBldFilterLayout?.findViewById(R.id.bld_filter_swipe_refresh)
        // The capacity seek bar, its number text, the exact/max/min radio buttons and the range
        // labels all sit in the combined filter layout.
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
        // These lookups read siteFilterLayout, bldFilterLayout, floorFilterLayout and
        // equipmentRowLayout. Those are assigned earlier in this method, so the chevrons stay null
        // if this block moves above them.
        siteFilterChevron = siteFilterLayout?.findViewById(R.id.mtgs_site_chevron)
        bldFilterChevron = bldFilterLayout?.findViewById(R.id.bld_chevron)
        floorFilterChevron = floorFilterLayout?.findViewById(R.id.floor_chevron)
        equipmentChevron = equipmentRowLayout?.findViewById(R.id.meeting_room_equipment_chevron)
        // The tab layout is looked up even when setupTabLayout is skipped. The field is assigned
        // either way.
        meetingRoomTabLayout = meetingRoomsHeader?.findViewById(R.id.meeting_room_tab_layout)
        // The booked-rooms views are searched only inside bookedMeetingRoomsLayout, which was
        // assigned at the top of this method.
        bookedMeetingRoomsSwipeRefresh =
            bookedMeetingRoomsLayout?.findViewById(R.id.booked_meeting_rooms_swipe_refresh)
        bookedMeetingRoomsList = bookedMeetingRoomsLayout?.findViewById(R.id.booked_meeting_rooms_list)
        bookedMeetingRoomsList?.layoutManager = LinearLayoutManager(activity.applicationContext)
        bookedMeetingRoomsProgressBar =
            bookedMeetingRoomsLayout?.findViewById(R.id.booked_meeting_rooms_list_progress_bar)
        emptyBookedMeetingRoomsText =
            bookedMeetingRoomsLayout?.findViewById(R.id.empty_booked_meeting_rooms_text)
        bookedMeetingRoomsDatePicker = bookedMeetingRoomsLayout?.findViewById(R.id.booked_meeting_rooms_date_picker)

        // With skipTabLayout true, the tab layout is found but setupTabLayout is not called for
        // it.
        if (!skipTabLayout) {
            setupTabLayout(activity);
        }
        // These calls run only after every lookup above. Any of them that reads a view field then
        // sees it assigned.
        getAvailableMeetingRooms(activity)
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
        // This is the only setup call here that takes no activity.
        setBldFloorFilterBackButtonListener()
        // This runs after the quick-access duration listeners are set, as the last step before the
        // booked-rooms date filter listener.
        updateSelectedQuickAccessButtonStyle(activity)
        setBookedMeetingRoomsDateFilterListener(activity)
    }

}
