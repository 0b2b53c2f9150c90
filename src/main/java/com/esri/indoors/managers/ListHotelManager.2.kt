package com.esri.indoors.managers

import android.app.Activity
import android.content.Context
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.indoors.R
import com.esri.indoors.customComponents.DateTimePicker
import com.google.android.material.tabs.TabLayout

/**
 * Holds the views of the hotel screens: the reservable and booked lists, the filter rows with
 * their pick lists, and the check-in and check-out pickers. setUserControls fills them in from
 * their container layouts and attaches the listeners.
 */
class ListHotelManager {

    /**
     * Every view here is null until assigned. The containers (hotelHeaderLayout,
     * hotelDetailsLayout, bookHotelHeaderLayout, hotelsReservableLayout, hotelFiltersHeaderLayout,
     * hotelDurationLayout and the list view layouts) are not assigned in setUserControls. They
     * must be set before it runs, or every view looked up from them stays null.
     */
    private var hotelHeaderLayout: RelativeLayout? = null
    private var bookedHotelsLayout: RelativeLayout? = null
    private var bookHotelHeaderLayout: RelativeLayout? = null
    private var bookedHotelsDatePicker: DateTimePicker? = null
    private var hotelReservableListSwipeRefresh: SwipeRefreshLayout? = null
    private var hotelListErrorDisplay: TextView? = null
    /**
     * These fields are internal rather than private, so other classes in this module can read
     * them.
     */
    internal var bookHotelHeaderText: TextView? = null
    internal var hotelOptionsScrollView: ScrollView? = null
    internal var hotelOptionsProgressBar: ProgressBar? = null
    internal var hotelHeaderTitle: TextView? = null
    private var hotelListProgressBar: ProgressBar? = null
    private var reservableRoomsAvailableLabel: TextView? = null
    private var availableHotelsLayout: RelativeLayout? = null
    private var availableHotelsExtraLayout: RelativeLayout? = null
    private var hotelsReservableLayout: RelativeLayout? = null
    internal var hotelEquipmentList: RecyclerView? = null
    private var hotelReservableList: RecyclerView? = null
    private var hotelEquipmentListView: RelativeLayout? = null
    private var hotelEquipmentRowLayout: RelativeLayout? = null
    private var hotelEquipmentSwipeRefresh: SwipeRefreshLayout? = null
    private var hotelEquipmentProgressBar: ProgressBar? = null
    private var hotelEquipmentErrorView: TextView? = null
    private var hotelFiltersHeaderLayout: RelativeLayout? = null
    private var anyEquipmentCheckBox: CheckBox? = null
    private var doneHotelRequirementButton: Button? = null
    private var emptyHotelsListText: TextView? = null
    private var spaceTypeCount:TextView? = null
    private var areaTypeCount:TextView? = null
    private var equipmentFilterCount:TextView? = null
    private var siteFilterCount:TextView? = null
    private var filterButtonHotelsList: ImageView? = null
    private var backButtonToFilters:ImageView? = null
    private var equipmentChevron:ImageView? = null
    private var hotelDetailsLayout:RelativeLayout? = null
    private var hotelSpaceTypeRowLayout:RelativeLayout? = null
    private var hotelAreaTypeRowLayout:RelativeLayout? = null
    private var hotelSiteFilterLayout:RelativeLayout? = null
    private var anyAreaTypeCheckBox: CheckBox? = null
    private var anySpaceTypeCheckBox: CheckBox? = null
    private var allDaySwitch: SwitchCompat? = null
    private var checkInDatePicker: DateTimePicker? = null
    private var checkInTimePicker: DateTimePicker? = null
    private var checkOutDatePicker: DateTimePicker? = null
    private var checkOutTimePicker: DateTimePicker? = null
    private var hotelDurationLayout: RelativeLayout? = null
    private var hotelTabLayout: TabLayout? = null
    private var bookedHotelsSwipeRefresh: SwipeRefreshLayout? = null
    private var bookedHotelsList: RecyclerView? = null
    private var bookedHotelsProgressBar: ProgressBar? = null
    private var emptyBookedHotelsText: TextView? = null
    private var durationFilterButton: ImageView? = null
    private var areaTypeChevron: ImageView? = null
    private var spaceTypeChevron: ImageView? = null
    private var siteChevron: ImageView? = null
    internal var hotelAreaList: RecyclerView? = null
    private var hotelAreaListProgressBar: ProgressBar? = null
    private var hotelAreaListErrorView: TextView? = null
    private var hotelSitesList: RecyclerView? = null
    private var siteCountProgressBar: ProgressBar? = null
    private var spaceTypeCountProgressBar: ProgressBar? = null
    private var hotelAreaListView:RelativeLayout? = null
    private var hotelAreaListSwipeRefresh: SwipeRefreshLayout? = null
    private var hotelSiteListSwipeRefresh: SwipeRefreshLayout? = null
    internal var hotelSpaceList: RecyclerView? = null
    private var hotelSpaceListView:RelativeLayout? = null
    private var hotelSiteListView:RelativeLayout? = null
    private var hotelSpaceListProgressBar: ProgressBar? = null
    private var hotelSpaceListErrorView: TextView? = null
    private var hotelSpaceListSwipeRefresh: SwipeRefreshLayout? = null
    private var hotelSiteListProgressBar: ProgressBar? = null
    private var hotelSiteListErrorView: TextView? = null
    private var sortDistanceFilter: ImageView? = null
    private var noAssignedHotelAreasText: TextView? = null
    private var backButtonToBookHotel: ImageView? = null

    // Looks up the views of the hotel screens and wires up their listeners.
    private fun setUserControls(activity: Activity) {
        // findViewById searches only inside the view it is called on, so each id must sit inside
        // the container it is looked up from. For example, availableHotelsExtraLayout is looked up
        // in hotelHeaderLayout, not hotelDetailsLayout. A null container or a missing id leaves
        // the field null instead of throwing. availableHotelsLayout is assigned first because
        // noAssignedHotelAreasText and the filter option views further down are looked up from it.
        availableHotelsLayout = hotelDetailsLayout?.findViewById<RelativeLayout>(R.id.workspace_available_details_layout)
        availableHotelsExtraLayout = hotelHeaderLayout?.findViewById<RelativeLayout>(R.id.workspace_available_details_extra)
        // bookedHotelsLayout must be set before bookedHotelsDatePicker is looked up from it at the
        // end of the lookups.
        bookedHotelsLayout = hotelDetailsLayout?.findViewById<RelativeLayout>(R.id.workspace_booked_details_layout)
        // The space type row must be assigned before spaceTypeCountProgressBar, spaceTypeCount and
        // spaceTypeChevron, which are all looked up from it. Assigning it later would leave those
        // three null.
        hotelSpaceTypeRowLayout = hotelDetailsLayout?.findViewById<RelativeLayout>(R.id.space_type_layout)
        hotelSpaceList = hotelSpaceListView?.findViewById<RecyclerView>(R.id.space_type_list)
        // A RecyclerView lays out no items until it has a layout manager. Each list here gets its
        // own vertical LinearLayoutManager built on the application context. A single manager
        // instance cannot be shared between lists.
        hotelSpaceList?.layoutManager = LinearLayoutManager(activity.applicationContext)
        hotelSpaceListSwipeRefresh = hotelSpaceListView?.findViewById<SwipeRefreshLayout>(R.id.space_type_swipe_refresh)
        hotelSpaceListProgressBar = hotelSpaceListView?.findViewById<ProgressBar>(R.id.space_type_progress_bar)
        hotelSpaceListErrorView = hotelSpaceListView?.findViewById<TextView>(R.id.space_type_error_view)
        anySpaceTypeCheckBox = hotelSpaceListView?.findViewById<CheckBox>(R.id.checkBox_space_type_any)
        spaceTypeCountProgressBar = hotelSpaceTypeRowLayout?.findViewById<ProgressBar>(R.id.space_count_progress_bar)
        // The area type row must come before areaTypeCount and areaTypeChevron, which are looked
        // up from it.
        hotelAreaTypeRowLayout = hotelDetailsLayout?.findViewById<RelativeLayout>(R.id.area_type_layout)
        hotelAreaList = hotelAreaListView?.findViewById<RecyclerView>(R.id.area_type_list)
        hotelAreaList?.layoutManager = LinearLayoutManager(activity.applicationContext)
        hotelAreaListSwipeRefresh = hotelAreaListView?.findViewById<SwipeRefreshLayout>(R.id.area_type_swipe_refresh)
        hotelAreaListProgressBar = hotelAreaListView?.findViewById<ProgressBar>(R.id.area_type_progress_bar)
        hotelAreaListErrorView = hotelAreaListView?.findViewById<TextView>(R.id.area_type_error_view)
        anyAreaTypeCheckBox = hotelAreaListView?.findViewById<CheckBox>(R.id.checkBox_area_type_any)
        bookHotelHeaderText = bookHotelHeaderLayout?.findViewById<TextView>(R.id.book_hotel_header)
        // The site row must come before siteFilterCount, siteCountProgressBar and siteChevron,
        // which are looked up from it.
        hotelSiteFilterLayout = hotelDetailsLayout?.findViewById<RelativeLayout>(R.id.site_layout)
        hotelSitesList = hotelSiteListView?.findViewById<RecyclerView>(R.id.hotels_site_filter_list)
        hotelSitesList?.layoutManager = LinearLayoutManager(activity.applicationContext)
        hotelSiteListErrorView = hotelSiteListView?.findViewById<TextView>(R.id.hotels_site_filter_error_view)
        hotelSiteListSwipeRefresh = hotelSiteListView?.findViewById<SwipeRefreshLayout>(R.id.hotels_site_filter_swipe_refresh)
        siteFilterCount = hotelSiteFilterLayout?.findViewById<TextView>(R.id.site_count)
        siteCountProgressBar = hotelSiteFilterLayout?.findViewById<ProgressBar>(R.id.site_count_progress_bar)
        hotelSiteListProgressBar = hotelSiteListView?.findViewById<ProgressBar>(R.id.hotels_site_filter_progress_bar)
        anyEquipmentCheckBox = hotelEquipmentListView?.findViewById<CheckBox>(R.id.checkBox_hotel_equipment_any)
        // The equipment row must come before equipmentFilterCount and equipmentChevron, which are
        // looked up from it. anyEquipmentCheckBox above does not depend on this row, since it
        // comes from hotelEquipmentListView.
        hotelEquipmentRowLayout = hotelDetailsLayout?.findViewById<RelativeLayout>(R.id.hotel_equipment_layout)
        hotelEquipmentList = hotelEquipmentListView?.findViewById<RecyclerView>(R.id.hotel_equipment_list)
        hotelEquipmentList?.layoutManager = LinearLayoutManager(activity.applicationContext)
        hotelEquipmentSwipeRefresh =
            hotelEquipmentListView?.findViewById<SwipeRefreshLayout>(R.id.hotel_equipment_swipe_refresh)
        hotelEquipmentProgressBar =
            hotelEquipmentListView?.findViewById<ProgressBar>(R.id.hotel_equipment_progress_bar)
        hotelEquipmentErrorView = hotelEquipmentListView?.findViewById<TextView>(R.id.hotel_equipment_error_view)
        equipmentFilterCount = hotelEquipmentRowLayout?.findViewById<TextView>(R.id.hotel_equipment_count)
        hotelReservableListSwipeRefresh = hotelsReservableLayout?.findViewById<SwipeRefreshLayout>(R.id.workspace_list_swipe_refresh)
        hotelReservableList = hotelsReservableLayout?.findViewById<RecyclerView>(R.id.workspace_list)
        hotelReservableList?.layoutManager = LinearLayoutManager(activity.applicationContext)
        doneHotelRequirementButton = hotelHeaderLayout?.findViewById<Button>(R.id.done_workspace_req)
        filterButtonHotelsList = hotelsReservableLayout?.findViewById<ImageView>(R.id.area_space_filter)
        durationFilterButton = hotelsReservableLayout?.findViewById<ImageView>(R.id.duration_filter)
        backButtonToFilters = hotelFiltersHeaderLayout?.findViewById<ImageView>(R.id.hotel_filters_back_button)
        sortDistanceFilter = hotelsReservableLayout?.findViewById<ImageView>(R.id.sort_distance_filter)
        backButtonToBookHotel = bookHotelHeaderLayout?.findViewById<ImageView>(R.id.book_workspaces_back_button)
        hotelHeaderTitle = hotelFiltersHeaderLayout?.findViewById<TextView>(R.id.hotel_filters_header_title)
        reservableRoomsAvailableLabel = hotelsReservableLayout?.findViewById<TextView>(R.id.available_time)
        spaceTypeCount = hotelSpaceTypeRowLayout?.findViewById<TextView>(R.id.space_type_count)
        areaTypeCount = hotelAreaTypeRowLayout?.findViewById<TextView>(R.id.area_type_count)
        hotelListErrorDisplay =  hotelsReservableLayout?.findViewById<TextView>(R.id.workspace_list_error_display)
        hotelListProgressBar =  hotelsReservableLayout?.findViewById<ProgressBar>(R.id.hotel_list_progress_bar)
        emptyHotelsListText =  hotelsReservableLayout?.findViewById<TextView>(R.id.empty_workspaces_list_text)
        allDaySwitch = hotelDurationLayout?.findViewById<SwitchCompat>(R.id.all_day_switch)
        checkInDatePicker = hotelDurationLayout?.findViewById<DateTimePicker>(R.id.check_in_date_picker)
        checkInTimePicker = hotelDurationLayout?.findViewById<DateTimePicker>(R.id.check_in_time_picker)
        checkOutDatePicker = hotelDurationLayout?.findViewById<DateTimePicker>(R.id.check_out_date_picker)
        checkOutTimePicker = hotelDurationLayout?.findViewById<DateTimePicker>(R.id.check_out_time_picker)
        hotelTabLayout = hotelHeaderLayout?.findViewById<TabLayout>(R.id.hotel_tab_layout)
        bookedHotelsSwipeRefresh = hotelDetailsLayout?.findViewById<SwipeRefreshLayout>(R.id.booked_hotels_swipe_refresh)
        bookedHotelsList = hotelDetailsLayout?.findViewById<RecyclerView>(R.id.booked_hotels_list)
        bookedHotelsList?.layoutManager = LinearLayoutManager(activity.applicationContext)
        bookedHotelsProgressBar = hotelDetailsLayout?.findViewById<ProgressBar>(R.id.booked_hotels_list_progress_bar)
        emptyBookedHotelsText  = hotelDetailsLayout?.findViewById<TextView>(R.id.empty_booked_hotels_text)
        noAssignedHotelAreasText = availableHotelsLayout?.findViewById<TextView>(R.id.no_assigned_hotel_areas_text)
        hotelOptionsScrollView = availableHotelsLayout?.findViewById<ScrollView>(R.id.workspace_available_filter_options_scroll_view)
        hotelOptionsProgressBar = availableHotelsLayout?.findViewById<ProgressBar>(R.id.workspace_available_filter_options_progress_bar)
        areaTypeChevron = hotelAreaTypeRowLayout?.findViewById<ImageView>(R.id.area_chevron)
        spaceTypeChevron = hotelSpaceTypeRowLayout?.findViewById<ImageView>(R.id.space_chevron)
        siteChevron = hotelSiteFilterLayout?.findViewById<ImageView>(R.id.hotels_site_chevron)
        equipmentChevron = hotelEquipmentRowLayout?.findViewById<ImageView>(R.id.hotel_equipment_chevron)
        hotelOptionsProgressBar = availableHotelsLayout?.findViewById<ProgressBar>(R.id.workspace_available_filter_options_progress_bar)

        bookedHotelsDatePicker =
            bookedHotelsLayout?.findViewById<DateTimePicker>(R.id.booked_workspaces_date_picker)

        // Wiring runs only after every lookup above, so any of these fields a setter reads is
        // already assigned. Moving a setter above the lookups would make it find those fields
        // still null.
        setupTabLayout(activity)
        setSwipeRefreshListeners(activity)
        setCheckInCheckOutDateListener(activity)
        setCheckInCheckOutTimeListener()
        setBookedHotelsDateFilterListener(activity)
        setSpaceTypeListener(activity)
        setAreaTypeListener(activity)
        setSiteFilterListener(activity)
        setEquipmentFilterListener(activity)
        setDoneHotelRequirementsListener(activity)
        setFiltersListener(activity)
        setDurationTypeFilterListener(activity)
        setBackButtonToFiltersListener(activity)
        setBackBookHotelButtonListener(activity)
        applyBranding(activity)
    }

}
