/*
 * Drives the hotel booking panel of a map fragment, with an available-hotels tab and a
 * booked-hotels tab. The owner assigns the parent layout fields, then calls
 * initializeSpaceAreaType, which finds every child view through those parents and wires its
 * listeners. Available hotels come either from IndoorsReservationModelHelper or from the units
 * layer, checked against schedule emails through MicrosoftGraphHelper. The results are then
 * filtered by site, equipment, area and space type before they reach a WorkspaceListAdapter and
 * the map pins. Check-in and check-out times, the all-day flag, the equipment selection and the
 * default site live in the companion object, so all instances share them. The ...Ui promise
 * callbacks run on the main thread, where the views are touched.
 */
package com.esri.indoors.managers

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.arcgisruntime.data.Field
import com.esri.indoors.R
import com.esri.indoors.adapter.AreaTypeListAdapter
import com.esri.indoors.adapter.EquipmentFilterListAdapter
import com.esri.indoors.adapter.HotelsSiteFilterAdapter
import com.esri.indoors.adapter.ReservationsAdapter
import com.esri.indoors.adapter.SpaceTypeListAdapter
import com.esri.indoors.adapter.WorkspaceListAdapter
import com.esri.indoors.customComponents.DateTimePicker
import com.esri.indoors.fragment.MapFragment
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.IndoorsReservationModelHelper
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.MicrosoftGraphHelper
import com.esri.indoors.helpers.ReservationNotificationHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.IndoorsMap
import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Reservation
import com.esri.indoors.models.Site
import com.google.android.material.tabs.TabLayout
import java.util.Calendar
import kotlin.jvm.internal.Ref
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.then
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

/**
 * Keeps the fragment passed in so it can resize and anchor the sliding panel, swap the visible
 * header and body layouts, and add or remove the available-unit pins on the map.
 */
class ListHotelManager(mapFragment: MapFragment) {
    var mapFragment: MapFragment = mapFragment
    /**
     * The most recently filtered list of available units. Each fetch clears it first.
     * setWorkspacesListInAdapter reads this field, not its argument, to build the map graphics, so
     * it must be assigned before that call.
     */
    var hotelsList: List<IndoorsUnit>? = null

    // UI references
    var hotelHeaderLayout: RelativeLayout? = null
    /**
     * The public parent layouts must be assigned before setUserControls runs. Every child lookup
     * goes through them with ?., so a parent left null leaves its children null, and those rows
     * and buttons then do nothing.
     */
    var hotelDetailsLayout: RelativeLayout? = null
    var hotelTabLayout: TabLayout? = null
    var hotelDurationLayout: RelativeLayout? = null
    var hotelHeaderTitle: TextView? = null
    private var hotelSitesList: RecyclerView? = null
    private var filterButtonHotelsList: ImageView? = null
    private var emptyHotelsListText: TextView? = null
    private var sortDistanceFilter: ImageView? = null
    private var hotelSiteFilterLayout: RelativeLayout? = null
    /**
     * Internal so other classes in the module can show the spinner that covers the filter options
     * while assigned areas load, as refreshAssignedHotelAreas does here.
     */
    internal var hotelOptionsProgressBar: ProgressBar? = null
    internal var hotelOptionsScrollView: ScrollView? = null
    var doneBookHotelButton: Button? = null
    private var siteFilterCount: TextView? = null
    private var spaceTypeCount: TextView? = null
    private var areaTypeCount: TextView? = null
    private var reservableRoomsAvailableLabel: TextView? = null

    /** views related to hotel reservations section  */
    //#region Views

    //Available hotels views
    var availableHotelsLayout: RelativeLayout? = null
    private var equipmentFilterCount: TextView? = null
    var availableHotelsExtraLayout: RelativeLayout? = null
    var hotelsReservableLayout: RelativeLayout? = null
    private var backButtonToFilters: ImageView? = null
    private var backButtonToBookHotel: ImageView? = null
    var bookedHotelsLayout: RelativeLayout? = null

    // Booked Hotels
    private var bookedHotelsList: RecyclerView? = null
    var bookHotelHeaderLayout: RelativeLayout? = null
    var hotelFiltersHeaderLayout: RelativeLayout? = null
    private var emptyBookedHotelsText: TextView? = null
    private var doneHotelRequirementButton: Button? = null
    /**
     * True when the site list is opened from the duration screen reached through the filter
     * button. The site panel then sits under the filters header instead of the book-hotel header.
     * showAvailableRoomsUI resets it to false.
     */
    var pressedFromFilters = false

    var bookHotelHeaderText: TextView? = null
    private var bookedHotelsListAdapter: ReservationsAdapter? = null
    /**
     * Readable from outside, but only setUserControls assigns it. Its refresh listener stops the
     * spinner at once because the reload shows its own progress bar.
     */
    var bookedHotelsSwipeRefresh: SwipeRefreshLayout? = null
        private set
    private var bookedHotelsProgressBar: ProgressBar? = null

    var hotelSiteListView: RelativeLayout? = null
    var hotelSiteListSwipeRefresh: SwipeRefreshLayout? = null
        private set
    var hotelSiteListProgressBar: ProgressBar? = null
    private var hotelSiteListErrorView: TextView? = null

    var hotelReservableListSwipeRefresh: SwipeRefreshLayout? = null
        private set
    var hotelsDurationPickerView: RelativeLayout? = null
    private var checkInDatePicker: DateTimePicker? = null
    private var checkInTimePicker: DateTimePicker? = null
    private var checkOutDatePicker: DateTimePicker? = null
    private var checkOutTimePicker: DateTimePicker? = null
    private var bookedHotelsDatePicker: DateTimePicker? = null
    private var allDaySwitch: SwitchCompat? = null
    var hotelEquipmentListView: RelativeLayout? = null
    /**
     * Area id mapped to area name for the areas the people layer assigns to the signed-in user.
     * getAssignedHotelAreas replaces it. An empty map makes the available tab show the no-areas
     * message. It is also the fallback area filter when no area type is saved.
     */
    var assignedHotelAreas: Map<String, String> = mapOf()

    /**
     * Pairs of site and area id cached by initializeSiteFilter.
     * updateSiteFilterWhenGoingBackToBookHotel reuses them without a new query, so they stay stale
     * until the next initializeSiteFilter call.
     */
    private var hotelSiteToAreaIdPairs: List<Pair<Site, String?>> = listOf()
    var hotelEquipmentSwipeRefresh: SwipeRefreshLayout? = null
        private set
    internal var hotelEquipmentList: RecyclerView? = null
    var hotelEquipmentErrorView: TextView? = null
    private var hotelEquipmentProgressBar: ProgressBar? = null
    var hotelAreaListView: RelativeLayout? = null
    private var hotelAreaListSwipeRefresh: SwipeRefreshLayout? = null
    internal var hotelAreaList: RecyclerView? = null
    private var hotelAreaListProgressBar: ProgressBar? = null
    private var hotelAreaListErrorView: TextView? = null

    private var hotelListErrorDisplay: TextView? = null
    var hotelListProgressBar: ProgressBar? = null
    private var noAssignedHotelAreasText: TextView? = null
    private var hotelReservableList: RecyclerView? = null
    internal var hotelEquipmentListAdapter: EquipmentFilterListAdapter? = null
    private var equipmentChevron: ImageView? = null
    private var durationFilterButton: ImageView? = null

    /**
     * Clock time in milliseconds of the last Microsoft sign-in failure that led back to the
     * workspace panel. A Graph query started within 1000 ms of it is skipped.
     */
    private var microsoftAuthenticationErrorTime: Long? = null

    /**
     * Recomputed on every fetch. Only saved area types that are still assigned, and saved space
     * types, count here; a site or equipment selection does not change the filter icon.
     */
    private var isFilterApplied: Boolean = false

    /**
     * Shared state for every instance. Check-in and check-out are first set from the clock when
     * the class loads.
     *
     * Everything in this companion is static, so check-in and check-out times, the all-day flag,
     * the selected equipment and the default site are shared by every ListHotelManager and outlive
     * any single instance for as long as the process runs.
     *
     * These values live in the companion object, so the dates, all-day flag, default site and
     * equipment selection are shared by every instance and outlast any one manager.
     */
    companion object {
        /**
         * The site used to filter units when no site preference is saved. The site-filter setup
         * sets it to the first cached site, and it also supplies the site label.
         */
        var defaultSite: Site? = null

        /**
         * Set by setDefaultCheckInOutTimes and cleared when the user edits either time picker.
         * When the all-day switch is turned off while it is still true, the times are recomputed
         * from the clock instead of keeping old defaults.
         */
        private var isDefaultCheckInOutTimeSet = false

        /**
         * The stored check-in that the picker callbacks change in place. Readers outside the
         * listeners should use the checkInDate getter, which hands back an adjusted copy.
         */
        internal var hotelCheckInDate: Calendar = defaultCheckInTime()
        private var hotelCheckOutDate: Calendar = defaultCheckOutTime()

        /**
         * Starts as true and is replaced by the saved preference only when
         * setDefaultCheckInOutTimes runs. The all-day switch also updates it.
         */
        private var isAllDay = true
        /**
         * Equipment names chosen in the equipment filter. A unit passes only if its allEquipments
         * contains every name in the set, so an empty set lets all units through.
         */
        var selectedEquipment: Set<String> = setOf()

        /**
         * Get the Indoors hotels from the Units layer.
         */
        fun getHotelsFromUnitsLayerAndAddDistances(activity: Context): Promise<List<IndoorsUnit>, Exception> {
            // A new deferred wraps the units-layer query so that a missing units layer becomes a
            // rejected promise instead of a null dereference in the caller.
            val deferred = deferred<List<IndoorsUnit>, Exception>()
            val unitsLayer = MapManager.instance.indoorsMap?.unitsLayer

            // The indoors map or its units layer may not be loaded yet; callers then see the
            // rejection and show the empty list.
            if (unitsLayer == null) {
                deferred.reject(Exception("Unable to get hotels from units layer."))
            } else {
                // Success and failure are forwarded on the UI thread, so the callers' successUi
                // and failUi blocks can touch views directly.
                unitsLayer.getHotelsFromUnits()
                    .successUi { hotels ->
                        deferred.resolve(hotels)
                    }
                    .failUi { error ->
                        deferred.reject(error)
                    }
            }
            return deferred.promise
        }

        /**
         * Returns a copy, so callers can change it without touching the stored time. In all-day
         * mode it starts at the beginning of the day, and the stored time of day is kept for when
         * all-day is turned off.
         *
         * Companion state, so the dates are shared by all ListHotelManager instances.
         */
        val checkInDate: Calendar
            get() {
                val checkInDate = Utilities.copyCalendar(hotelCheckInDate)
                return if (isAllDay) {
                    // Only the copy is moved to the start of its day, so turning all-day off later
                    // brings back the time of day the user picked.
                    Utilities.setCalendarTimeToBeginningOfDay(checkInDate)
                    checkInDate
                } else {
                    checkInDate
                }
            }

        /**
         * Returns a copy of the stored check-out. In all-day mode it is moved to the end of its
         * day, so all-day queries cover from the start of the check-in day to the end of the
         * check-out day.
         */
        val checkOutDate: Calendar
            get() {
                val checkOutDate = Utilities.copyCalendar(hotelCheckOutDate)
                return if (isAllDay) {
                    Utilities.setCalendarTimeToEndOfDay(checkOutDate)
                    checkOutDate
                } else {
                    checkOutDate
                }
            }

        /**
         * Resets both stored times from the clock and reloads the saved all-day choice. It marks
         * the times as defaults, so a later all-day toggle off may recompute them.
         */
        fun setDefaultCheckInOutTimes(activity: Context) {
            isDefaultCheckInOutTimeSet = true
            hotelCheckInDate = defaultCheckInTime()
            hotelCheckOutDate = defaultCheckOutTime()
            isAllDay = AppSharedPreferences.getAllDayBookHotel(activity)
        }

        /**
         * Starts from the current time. When the clock reads from 23:00 to 23:30, 30 minutes are
         * added before rounding; for example 23:20 becomes 23:50, which is then passed to
         * Utilities.roundToNextHalfHour.
         */
        fun defaultCheckInTime(): Calendar {
            val checkInDate = Calendar.getInstance()
            val hour = checkInDate.get(Calendar.HOUR_OF_DAY)
            val minutes = checkInDate.get(Calendar.MINUTE)
            if (hour == 23 && minutes <= 30) {
                checkInDate.add(Calendar.MINUTE, 30)
            }
            Utilities.roundToNextHalfHour(checkInDate)
            return checkInDate
        }

        /**
         * Builds a fresh default check-in from the clock instead of reading hotelCheckInDate, so
         * the result is always one hour after the default. For example, a default check-in of
         * 10:30 gives 11:30.
         */
        fun defaultCheckOutTime(): Calendar {
            val checkOutDate = defaultCheckInTime()
            checkOutDate.add(Calendar.HOUR_OF_DAY, 1)
            return checkOutDate
        }

        fun removeSiteFilterPreferences(activity: Context) {
            AppSharedPreferences.removeHotelsSiteFilterPreferences(activity)
        }

        /**
         * Replaces the set rather than mutating it, because the companion value is shared with
         * every instance and with the filter screens.
         */
        fun clearSelectedEquipmentFilter() {
            selectedEquipment = setOf()
        }

        private val TAG = ListHotelManager::class.java.simpleName
    }

    internal var hotelSpaceList: RecyclerView? = null
    private var hotelEquipmentRowLayout: RelativeLayout? = null
    private var hotelAreaTypeRowLayout: RelativeLayout? = null
    private var hotelSpaceTypeRowLayout: RelativeLayout? = null
    private var areaTypeChevron: ImageView? = null
    private var spaceTypeChevron: ImageView? = null
    private var siteChevron: ImageView? = null
    private var hotelSiteListAdapter: HotelsSiteFilterAdapter? = null
    internal var areaTypeListAdapter: AreaTypeListAdapter? = null
    internal var spaceTypeListAdapter: SpaceTypeListAdapter? = null

    private var hotelSpaceListProgressBar: ProgressBar? = null
    private var hotelSpaceListErrorView: TextView? = null
    var hotelSpaceListView: RelativeLayout? = null
    private var hotelSpaceListSwipeRefresh: SwipeRefreshLayout? = null
    private var spaceTypeCountProgressBar: ProgressBar? = null
    private var siteCountProgressBar: ProgressBar? = null
    private var hotelReservableListAdapter: WorkspaceListAdapter? = null
    var anyEquipmentCheckBox: CheckBox? = null
    var anyAreaTypeCheckBox: CheckBox? = null
    var anySpaceTypeCheckBox: CheckBox? = null

    /**
     * Entry point after the owner has assigned the parent layouts. If the booked tab is already
     * selected when the views are wired, the booked list is shown and loaded at once, without
     * waiting for a tab event.
     */
    fun initializeSpaceAreaType(activity: Activity) {
        setUserControls(activity)
        if (isBookedHotelsShown) {
            showBookedHotelsLayout()
            updateBookedHotelsList(activity)
        }
    }

    // Looks up the views of the hotel screens and wires up their listeners.
    private fun setUserControls(activity: Activity) {
        availableHotelsLayout = hotelDetailsLayout?.findViewById<RelativeLayout>(R.id.workspace_available_details_layout)
        availableHotelsExtraLayout = hotelHeaderLayout?.findViewById<RelativeLayout>(R.id.workspace_available_details_extra)
        bookedHotelsLayout = hotelDetailsLayout?.findViewById<RelativeLayout>(R.id.workspace_booked_details_layout)
        hotelSpaceTypeRowLayout = hotelDetailsLayout?.findViewById<RelativeLayout>(R.id.space_type_layout)
        hotelSpaceList = hotelSpaceListView?.findViewById<RecyclerView>(R.id.space_type_list)
        // A RecyclerView shows nothing without a layout manager, so each list found here gets a
        // vertical LinearLayoutManager as soon as it is looked up.
        hotelSpaceList?.layoutManager = LinearLayoutManager(activity.applicationContext)
        hotelSpaceListSwipeRefresh = hotelSpaceListView?.findViewById<SwipeRefreshLayout>(R.id.space_type_swipe_refresh)
        hotelSpaceListProgressBar = hotelSpaceListView?.findViewById<ProgressBar>(R.id.space_type_progress_bar)
        hotelSpaceListErrorView = hotelSpaceListView?.findViewById<TextView>(R.id.space_type_error_view)
        anySpaceTypeCheckBox = hotelSpaceListView?.findViewById<CheckBox>(R.id.checkBox_space_type_any)
        spaceTypeCountProgressBar = hotelSpaceTypeRowLayout?.findViewById<ProgressBar>(R.id.space_count_progress_bar)
        hotelAreaTypeRowLayout = hotelDetailsLayout?.findViewById<RelativeLayout>(R.id.area_type_layout)
        hotelAreaList = hotelAreaListView?.findViewById<RecyclerView>(R.id.area_type_list)
        hotelAreaList?.layoutManager = LinearLayoutManager(activity.applicationContext)
        hotelAreaListSwipeRefresh = hotelAreaListView?.findViewById<SwipeRefreshLayout>(R.id.area_type_swipe_refresh)
        hotelAreaListProgressBar = hotelAreaListView?.findViewById<ProgressBar>(R.id.area_type_progress_bar)
        hotelAreaListErrorView = hotelAreaListView?.findViewById<TextView>(R.id.area_type_error_view)
        anyAreaTypeCheckBox = hotelAreaListView?.findViewById<CheckBox>(R.id.checkBox_area_type_any)
        bookHotelHeaderText = bookHotelHeaderLayout?.findViewById<TextView>(R.id.book_hotel_header)
        hotelSiteFilterLayout = hotelDetailsLayout?.findViewById<RelativeLayout>(R.id.site_layout)
        hotelSitesList = hotelSiteListView?.findViewById<RecyclerView>(R.id.hotels_site_filter_list)
        hotelSitesList?.layoutManager = LinearLayoutManager(activity.applicationContext)
        hotelSiteListErrorView = hotelSiteListView?.findViewById<TextView>(R.id.hotels_site_filter_error_view)
        hotelSiteListSwipeRefresh = hotelSiteListView?.findViewById<SwipeRefreshLayout>(R.id.hotels_site_filter_swipe_refresh)
        siteFilterCount = hotelSiteFilterLayout?.findViewById<TextView>(R.id.site_count)
        siteCountProgressBar = hotelSiteFilterLayout?.findViewById<ProgressBar>(R.id.site_count_progress_bar)
        hotelSiteListProgressBar = hotelSiteListView?.findViewById<ProgressBar>(R.id.hotels_site_filter_progress_bar)
        anyEquipmentCheckBox = hotelEquipmentListView?.findViewById<CheckBox>(R.id.checkBox_hotel_equipment_any)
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
        // Looked up through availableHotelsLayout, which was found near the top of this method;
        // the lookup only works because that parent is assigned first.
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

        // Listener setup comes after all lookups because each setter reads the fields found above.
        // applyBranding runs last so it tints views that now exist.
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

    /**
     * Tabs exist only with the indoors reservation model. Removing old listeners before adding one
     * keeps repeated setUserControls calls from stacking duplicate handlers on the same TabLayout.
     */
    private fun setupTabLayout(activity: Activity) {
        val isUsingHotelReservations = MapManager.instance.useIndoorsReservationModel()
        if (isUsingHotelReservations) {
            hotelTabLayout?.visibility = View.VISIBLE
            hotelTabLayout?.clearOnTabSelectedListeners()

            hotelTabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                // The tab argument is not used; the handler reads isBookedHotelsShown, so position
                // 1 loads bookings and any other position shows available hotels.
                override fun onTabSelected(tab: TabLayout.Tab) {
                    if (isBookedHotelsShown) {
                        showBookedHotelsLayout()
                        updateBookedHotelsList(activity)
                    } else {
                        showAvailableHotelsLayout(activity)
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
        } else { //Do not use tabs
            // Clearing the selection keeps selectedTabPosition away from 1, so isBookedHotelsShown
            // stays false when tabs are hidden.
            hotelTabLayout?.selectTab(null)
            hotelTabLayout?.visibility = View.GONE
        }
    }

    /**
     * True only when the tab at index 1 is selected. With no tab layout the comparison is null ==
     * 1, which is false.
     */
    internal val isBookedHotelsShown: Boolean
        get() {
            return hotelTabLayout?.selectedTabPosition == 1
        }

    /**
     * Each time the available tab shows, the times go back to clock defaults and the pickers are
     * rebound to the new calendars. With a null activity the stored times are left as they were.
     */
    internal fun showAvailableHotelsLayout(activity: Activity?) {
        bookedHotelsLayout?.visibility = View.GONE
        availableHotelsLayout?.visibility = View.VISIBLE

        // With no assigned areas there is nothing to book, so the no-areas message takes the place
        // of the filter options and extra layout.
        if (assignedHotelAreas.isEmpty()) {
            showNoHotelAreasMessage(activity)
        } else {
            noAssignedHotelAreasText?.visibility = View.GONE
            availableHotelsExtraLayout?.visibility = View.VISIBLE
        }

        // The picker listeners are set again because setDefaultCheckInOutTimes replaced the stored
        // Calendar objects the pickers were showing.
        activity?.let {
            setDefaultCheckInOutTimes(it)
            setCheckInCheckOutDateListener(it)
            setCheckInCheckOutTimeListener()
        }
    }

    /**
     * Pins for available units do not belong on the booked tab, so the fragment removes them when
     * this layout appears.
     */
    private fun showBookedHotelsLayout() {
        availableHotelsLayout?.visibility = View.GONE
        availableHotelsExtraLayout?.visibility = View.GONE
        bookedHotelsLayout?.visibility = View.VISIBLE
        mapFragment.removeAvailableUnitsPins()
    }

    /**
     * Loads the user's future hotel bookings, optionally for the day in the booked date picker,
     * and sends valid ones to the list. Invalid ones trigger a popup and are left out.
     */
    private fun updateBookedHotelsList(activity: Activity?) {
        bookedHotelsProgressBar?.visibility = View.VISIBLE
        //Remove any bookings currently shown in the list, but preserve the adapter object
        bookedHotelsListAdapter?.updateData(emptyList())
        emptyBookedHotelsText?.visibility = View.GONE
        // The swipe spinner is stopped because the list's own progress bar marks the load.
        bookedHotelsSwipeRefresh?.isRefreshing = false

        val indoorsMap: IndoorsMap? = MapManager.instance.indoorsMap
        val reservationsLayer: ReservationsLayer? = indoorsMap?.reservationsLayer
        // Without a reservations layer there is nothing to query; an empty result still runs
        // showBookedHotels so the progress bar hides and the empty message shows.
        if (reservationsLayer == null) {
            showBookedHotels(emptyList(), activity)
        } else {
            // A null date means no day is selected. The request then covers all future bookings,
            // and the notification helper is later told the list is for today.
            val dateFilter = bookedHotelsDatePicker?.dateValue
            reservationsLayer.getUsersFutureReservationsByType(
                ReservationsLayer.ReservationType.HOTEL,
                activity,
                dateFilter
            ).successUi { bookings ->
                //In case the date picker was changed while the request was running,
                //check that the results are still relevant
                val filterDate = dateFilter?.timeInMillis
                if (filterDate == bookedHotelsDatePicker?.dateValue?.timeInMillis) {
                    // filterInvalidReservations returns a pair whose first item holds the bookings
                    // to show and whose second holds the ones to report.
                    val pair = IndoorsReservationModelHelper.instance.filterInvalidReservations(bookings)
                    val results = pair.first
                    val invalidResults = pair.second

                    //If user has invalid reservations, display messages to user
                    IndoorsReservationModelHelper.instance.showInvalidReservationsPopup(invalidResults, activity)

                    showBookedHotels(results, activity)

                    //Notify the user of upcoming bookings
                    val isToday = dateFilter == null
                    // Notifications are updated only from results that passed the stale-date
                    // check, so a superseded request cannot overwrite them.
                    ReservationNotificationHelper.updateHotelNotifications(activity, results, isToday)
                }
            }.failUi {
                // On failure an empty list is shown, so updateEmptyBookingsMessage picks the
                // no-network or no-bookings text.
                showBookedHotels(emptyList(), activity)
            }
        }
    }

    /**
     * The adapter is created once and kept; later calls only replace its data. If activity is null
     * on the first call, no adapter is made, and the list stays empty apart from the hidden
     * progress bar.
     */
    private fun showBookedHotels(bookings: List<Reservation>, activity: Activity?) {
        if (bookedHotelsListAdapter == null) {
            if (activity != null) {
                bookedHotelsListAdapter = ReservationsAdapter(activity)
                bookedHotelsListAdapter?.reservationType = ReservationsLayer.ReservationType.HOTEL
                // Removing an item can empty the list, so the empty message is re-evaluated. A
                // refresh request from the adapter reloads the whole list through
                // updateBookedHotelsList.
                bookedHotelsListAdapter?.onItemRemovedListener = { updateEmptyBookingsMessage(activity) }
                bookedHotelsListAdapter?.refreshNeededListener = { updateBookedHotelsList(activity) }
            }
            bookedHotelsList?.adapter = bookedHotelsListAdapter
        }
        bookedHotelsProgressBar?.visibility = View.GONE
        bookedHotelsListAdapter?.updateData(bookings)
        updateEmptyBookingsMessage(activity)
    }

    private fun updateEmptyBookingsMessage(context: Context?) {
        // A missing adapter counts as empty because isEmpty != false is true for null. The text is
        // chosen in order: no network, then no date selected, then no bookings on the chosen day.
        if (bookedHotelsListAdapter?.isEmpty != false && context != null) {
            emptyBookedHotelsText?.let {
                it.text = if (!Utilities.isNetworkAvailable(context)) {
                    context.getString(R.string.no_bookings_no_network)
                } else if (bookedHotelsDatePicker?.dateValue == null) {
                    context.getString(R.string.no_bookings)
                } else {
                    context.getString(R.string.no_bookings_on_day)
                }
            }
            emptyBookedHotelsText?.visibility = View.VISIBLE
        } else {
            emptyBookedHotelsText?.visibility = View.GONE
        }
    }

    /**
     * Each refresh listener stops the swipe spinner at once and calls the matching loader, which
     * shows its own progress bar.
     */
    private fun setSwipeRefreshListeners(activity: Activity) {
        //Set swipe-to-refresh listener

        //Available reservations
        hotelReservableListSwipeRefresh?.setOnRefreshListener {
            hotelReservableListSwipeRefresh?.isRefreshing = false
            showAvailableRoomsUI(activity)
        }

        //Hotel area listing
        hotelAreaListSwipeRefresh?.setOnRefreshListener {
            hotelAreaListSwipeRefresh?.isRefreshing = false
            updateHotelAreaList(activity)
        }

        //Space type listing
        hotelSpaceListSwipeRefresh?.setOnRefreshListener {
            hotelSpaceListSwipeRefresh?.isRefreshing = false
            updateSpaceTypeList(activity)
        }

        //Site listing
        hotelSiteListSwipeRefresh?.setOnRefreshListener {
            hotelSiteListSwipeRefresh?.isRefreshing = false
            updateSiteFiltersList(activity)
        }

        //Equipment listing
        hotelEquipmentSwipeRefresh?.setOnRefreshListener {
            hotelEquipmentSwipeRefresh?.isRefreshing = false
            updateEquipmentsList(activity)
        }

        //Booked reservations
        bookedHotelsSwipeRefresh?.setOnRefreshListener {
            bookedHotelsSwipeRefresh?.isRefreshing = false
            updateBookedHotelsList(activity)
        }
    }

    /**
     * Shows every filter row, sets the book-workspace header, places the reservable list in the
     * panel, and then starts the fetch.
     */
    fun showAvailableRoomsUI(activity: Activity) {
        pressedFromFilters = false
        setVisibilityForDurationSpaceAreaSiteFilter(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, activity)

        bookHotelHeaderText?.text = activity.applicationContext.getString(R.string.book_workspace)
        setLayoutInMapFragment(activity, bookHotelHeaderLayout, hotelsReservableLayout)

        getAvailableWorkspaces(activity)
    }

    /**
     * Starts a fetch of available units for the current check-in and check-out, filled through
     * either the indoors reservation model or the Microsoft 365 path.
     */
    private fun getAvailableWorkspaces(activity: Activity) {
        // Reset before getting the workspaces
        hotelsList = emptyList()

        // The adapter is cleared first so the previous results are not shown while the new query
        // runs.
        setWorkspacesListInAdapter(hotelsList ?: emptyList(), activity)

        // The companion getters give copies already moved to the day bounds in all-day mode, and
        // both the label and the query use them.
        val checkInDate = ListHotelManager.checkInDate
        val checkOutDate = ListHotelManager.checkOutDate

        reservableRoomsAvailableLabel?.text = getAvailabilityText(activity, checkInDate, checkOutDate)
        hotelListProgressBar?.visibility = View.VISIBLE
        emptyHotelsListText?.visibility = View.GONE

        isFilterApplied =
            (getFilteredWorkspaceAreaTypes(activity).isNotEmpty() ||
                    AppSharedPreferences.getWorkspaceSpaceTypes(activity).isNotEmpty())

        filterButtonHotelsList?.setImageDrawable(
            if (isFilterApplied) ContextCompat.getDrawable(activity, R.drawable.ic_filter_applied) else ContextCompat.getDrawable(
                activity,
                R.drawable.ic_filter
            )
        )

        // The reservation model decides the source: with it, IndoorsReservationModelHelper returns
        // free units; without it, every hotel unit is checked through MicrosoftGraphHelper.
        if (MapManager.getInstance().useIndoorsReservationModel()) {
            useIndoorsReservationModelForListingHotels(checkInDate, checkOutDate, activity)
        } else {
            useMicrosoft365ReservationModelForListingHotels(checkInDate, checkOutDate, activity)
        }
    }

    /**
     * Asks the reservation model for units free between the two times, applies the saved space
     * types, area types, site and equipment filters, then hides the spinner and fills the adapter.
     * An empty result also shows the empty text.
     */
    private fun useIndoorsReservationModelForListingHotels(
        checkInDate: Calendar,
        checkOutDate: Calendar,
        activity: Activity
    ) {
        IndoorsReservationModelHelper.getInstance()
            .getAvailableHotelUnits(
                checkInDate,
                checkOutDate,
                activity
            )
            .successUi { units ->
                hotelsList = filterByAreaUseTypesSitesEquipment(
                    AppSharedPreferences.getWorkspaceSpaceTypes(activity),
                    getFilteredWorkspaceAreaTypes(activity),
                    AppSharedPreferences.getHotelSiteFilter(activity),
                    selectedEquipment,
                    units,
                    activity
                )

                hotelListProgressBar?.visibility = View.GONE

                if (hotelsList.isNullOrEmpty()) {
                    showEmptyWorkspacesListText(activity)
                }

                setWorkspacesListInAdapter(hotelsList ?: emptyList(), activity)
            }
            .failUi {
                hotelListProgressBar?.visibility = View.GONE
                showEmptyWorkspacesListText(activity)
                setWorkspacesListInAdapter(emptyList(), activity)
            }
    }

    /**
     * Reads all hotel units, applies the same filters, and sends the schedule emails of the
     * remaining units to Microsoft Graph. The list is filled only after availability comes back.
     */
    private fun useMicrosoft365ReservationModelForListingHotels(
        checkInDate: Calendar,
        checkOutDate: Calendar,
        activity: Activity
    ) {
        getHotelsFromUnitsLayerAndAddDistances(activity)
            .successUi { rowResults ->
                hotelsList = filterByAreaUseTypesSitesEquipment(
                    AppSharedPreferences.getWorkspaceSpaceTypes(activity),
                    getFilteredWorkspaceAreaTypes(activity),
                    AppSharedPreferences.getHotelSiteFilter(activity),
                    selectedEquipment,
                    rowResults,
                    activity
                )

                // Units without a scheduleEmail are dropped from the query. They stay in
                // hotelsList for now, but get no availability result later and are filtered out
                // then.
                val contacts = hotelsList?.mapNotNull { it.scheduleEmail }

                // With no email to ask about, the Graph call is skipped; the spinner hides and the
                // empty text shows.
                if (contacts.isNullOrEmpty()) {
                    hotelListProgressBar?.visibility = View.GONE
                    showEmptyWorkspacesListText(activity)
                    setWorkspacesListInAdapter(emptyList(), activity)

                } else {
                    queryMicrosoft365AndSetData(contacts, hotelsList, checkInDate, checkOutDate, activity)
                }
            }
            .failUi {
                Log.e(TAG, "Can't get workspaces from units layer ${it.message}")
                showEmptyWorkspacesListText(activity)
                hotelListProgressBar?.visibility = View.GONE
                setWorkspacesListInAdapter(emptyList(), activity)
            }
    }

    /**
     * Refreshes the space-type label, then sets a new click listener, which replaces any earlier
     * one on the row.
     */
    private fun setSpaceTypeListener(activity: Activity) {
        setSpaceTypeCountLabel(activity)
        hotelSpaceTypeRowLayout?.setOnClickListener(SpaceTypeClickListener(this, activity))
    }

    /**
     * Returns the saved area types limited to the areas assigned to the signed-in user. For
     * example, saved {A1: North, B2: South} with assigned {A1} gives {A1: North}. A null context
     * gives an empty map.
     */
    fun getFilteredWorkspaceAreaTypes(context: Context?): Map<String, String> {
        if (context == null) return emptyMap()

        val areaTypes = AppSharedPreferences.getWorkspaceAreaTypes(context)

        // Keep only the area types that are assigned to hotels
        val filteredSpaceTypes = mutableMapOf<String, String>()

        areaTypes.forEach {
            if (assignedHotelAreas.containsKey(it.key))
                filteredSpaceTypes[it.key] = it.value
        }

        return filteredSpaceTypes
    }

    /**
     * Refreshes the area-type label and enablement, then attaches the click listener that opens
     * the area-type list.
     */
    fun setAreaTypeListener(activity: Activity?) {
        if (activity == null) return
        setAreaTypeCountLabel(activity)
        hotelAreaTypeRowLayout?.setOnClickListener(AreaTypeClickListener(this, activity))
    }

    /**
     * Each tap builds a fresh site adapter, loads it, and shows the site list in an anchored
     * panel. The header used depends on pressedFromFilters.
     */
    private fun setSiteFilterListener(activity: Activity) {
        setSiteFilterCountLabel(activity)
        hotelSiteFilterLayout?.setOnClickListener {
            hotelSiteListAdapter = HotelsSiteFilterAdapter(activity, this)
            hotelSitesList?.adapter = hotelSiteListAdapter

            updateSiteFiltersList(activity)

            doneBookHotelButton?.visibility = View.VISIBLE

            // The weight is reset before the anchor is computed because getAnchorHeightFromDensity
            // receives panelWeight; the order of steps matches setLayoutInMapFragment.
            mapFragment.panelWeight = 1.0f
            mapFragment.slidingPanel?.anchorPoint =
                    Utilities.getAnchorHeightFromDensity(activity, 0.58f, mapFragment.panelWeight)
            mapFragment.setPanelHeight()

            bookHotelHeaderText?.text =
                activity.applicationContext.getString(R.string.site_filter_title)

            // From the normal book screen the site list sits under the book-hotel header. From the
            // duration screen it sits under the filters header, whose title is also set.
            if (!pressedFromFilters) {
                mapFragment.setVisiblePanel(bookHotelHeaderLayout, hotelSiteListView)
            } else {
                hotelHeaderTitle?.text =
                    activity.applicationContext.getString(R.string.site_filter_title)
                mapFragment.setVisiblePanel(hotelFiltersHeaderLayout, hotelSiteListView)
            }
            mapFragment.setBottomPlaceHolderViewHeight()
            mapFragment.anchorPanel()
        }
    }

    /**
     * Sets clicklistener on equipment row
     */
    private fun setEquipmentFilterListener(activity: Activity?) {
        if (activity == null) return

        // The label is set before the listener so the row shows the current selection, or hides,
        // as soon as it is wired.
        setEquipmentFilterCountLabel(activity)

        hotelEquipmentRowLayout?.setOnClickListener(EquipmentFilterClickListener(this, activity))
    }

    /**
     * Fetches the assigned areas first, which also refreshes assignedHotelAreas. AreaIdsCallback
     * then continues with the units layer and settles the deferred. Without a units layer or
     * context, the cached site pairs are cleared and the promise is rejected.
     */
    fun getSortedHotelSitesWithAreaIds(context: Context?): Promise<List<Pair<Site, String?>>,
            Exception> {

        val deferred = deferred<List<Pair<Site, String?>>, Exception>()
        val unitsLayer = MapManager.getInstance().indoorsMap?.unitsLayer

        if (unitsLayer != null && context != null) {
            val areasWithIDs = getAssignedHotelAreas(context)
            areasWithIDs.successUi(AreaIdsCallback(this, context, unitsLayer, deferred))
                .failUi(SortedHotelSitesErrorCallback(deferred))
        } else {
            hotelSiteToAreaIdPairs = emptyList()
            deferred.reject(Exception("Could not get sites. Units layer is null"))
        }

        return deferred.promise
    }

    /**
     * Pairs each site with its distance from the point MapManager gives as the source. The target
     * is the center of the site's geometry extent, which is null for a site without geometry.
     */
    fun getClosestSites(
        context: Context,
        sites: List<Site>
    ): Promise<List<Pair<Site, Double?>>, Exception> {

        val closestSitesResultDeferred = deferred<List<Pair<Site, Double?>>, Exception>()
        val sourcePoint = MapManager.getInstance().getCalculatePoiDistanceSourcePoint(context)
        val targets = sites.map { it.geometry?.extent?.center }

        // An empty site list resolves at once with an empty list, without calling the distance
        // service.
        if (sites.isEmpty()) {
            closestSitesResultDeferred.resolve(emptyList())

        } else {
            Utilities.getDistanceForPoints(sourcePoint, targets)
                .success(ClosestSitesCallback(sites, closestSitesResultDeferred))
                .fail(ClosestSitesErrorCallback(closestSitesResultDeferred))
        }
        return closestSitesResultDeferred.promise
    }

    /**
     * Acts only once a site adapter exists, which happens on the first tap of the site row.
     * Offline, the adapter data is cleared and the error view shown; online, alwaysUi hides the
     * spinner whether the load succeeds or fails.
     */
    private fun updateSiteFiltersList(activity: Activity) {
        hotelSiteListAdapter?.let { adapter ->
            if (Utilities.isNetworkAvailable(activity)) {
                hotelSiteListProgressBar?.visibility = View.VISIBLE
                hotelSiteListErrorView?.visibility = View.GONE

                adapter.updateData()
                    .alwaysUi { hotelSiteListProgressBar?.visibility = View.GONE }
                    .failUi {
                        val errorMessage =
                            activity.getString(R.string.category_item_list_service_unavailable)
                        MessageHelper.showReportableErrorMessage(
                            activity,
                            errorMessage,
                            it.message.toString()
                        )
                    }
            } else {
                adapter.clearHotelsSiteData()
                hotelSiteListErrorView?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Decides how the site row looks when the filters open. The row stays only for a floor-aware
     * map with a sites layer. Otherwise it is hidden, the saved site preference is removed, and
     * the promise resolves. The promise rejects only when the site query fails.
     */
    internal fun initializeSiteFilter(activity: Activity?): Promise<Unit, Exception> {
        val deferredObject = deferred<Unit, Exception>()

        siteFilterCount?.text = ""
        siteCountProgressBar?.visibility = View.VISIBLE

        val indoorsMap = MapManager.instance.indoorsMap

        if (indoorsMap?.sitesLayer != null && activity != null &&
            MapManager.instance.isFloorAware
        ) {
            val siteFilters = AppSharedPreferences.getHotelSiteFilter(activity)

            getSortedHotelSitesWithAreaIds(activity).successUi { hotelSiteToAreaIdPairs ->
                siteCountProgressBar?.visibility = View.GONE

                this.hotelSiteToAreaIdPairs = hotelSiteToAreaIdPairs
                val siteNames = hotelSiteToAreaIdPairs.map { it.first.siteName }
                // The count is of distinct pairs of site and area id. Zero hides the row and
                // removes the preference, one locks the row to that entry, and anything more
                // leaves it selectable.
                val distinctSiteCount = hotelSiteToAreaIdPairs.distinct().size

                when (distinctSiteCount) {
                    0 -> {
                        hotelSiteFilterLayout?.visibility = View.GONE
                        removeSiteFilterPreferences(activity)
                        deferredObject.resolve(Unit)
                    }
                    1 -> {
                        // there is only one site, disable the site selection UI,
                        // and set the default site and site filter text
                        setFiltersRowLayoutAsEnabledOrDisabled(
                            activity, false, hotelSiteFilterLayout,
                            siteFilterCount, siteChevron
                        )
                        // With one entry the default site is that entry's site, so units are
                        // filtered by it even though nothing was picked.
                        defaultSite = hotelSiteToAreaIdPairs.firstOrNull()?.first
                        setSiteFilterCountLabel(activity)
                        deferredObject.resolve(Unit)
                    }

                    else -> {
                        // A saved site is kept only if it is still among the sites. For example, a
                        // saved "East" with sites North and South is removed, and the label falls
                        // back to defaultSite.
                        if (!siteNames.contains(siteFilters.firstOrNull())) {
                            //remove the filter preference
                            removeSiteFilterPreferences(activity)
                        }

                        setFiltersRowLayoutAsEnabledOrDisabled(
                            activity, true, hotelSiteFilterLayout,
                            siteFilterCount, siteChevron
                        )

                        defaultSite = hotelSiteToAreaIdPairs.firstOrNull()?.first
                        setSiteFilterCountLabel(activity)
                        deferredObject.resolve(Unit)
                    }
                }

            }.failUi { exception ->
                siteCountProgressBar?.visibility = View.GONE
                hotelSiteFilterLayout?.visibility = View.GONE
                deferredObject.reject(exception)
            }
        } else {
            hotelSiteFilterLayout?.visibility = View.GONE
            siteCountProgressBar?.visibility = View.GONE
            if (activity != null) {
                removeSiteFilterPreferences(activity)
            }
            deferredObject.resolve(Unit)
        }

        return deferredObject.promise
    }

    /**
     * Updates the site filter row when going back to the book hotel view,
     * counting only the sites that match the selected area types.
     * With no matching sites the site filter row is hidden.
     */
    private fun updateSiteFilterWhenGoingBackToBookHotel(activity: Activity?) {
        siteFilterCount?.text = ""
        siteCountProgressBar?.visibility = View.VISIBLE

        val indoorsMap = MapManager.instance.indoorsMap

        if (indoorsMap?.sitesLayer != null && activity != null &&
            MapManager.instance.isFloorAware && hotelSiteToAreaIdPairs.isNotEmpty()
        ) {

            // With no selected assigned area type, all cached pairs are kept. Otherwise only pairs
            // whose area id is among the selected keys are kept; for example, pairs (North, A1)
            // and (South, B2) with A1 selected leave one pair, which locks the row to North.
            val assignedHotelAreaTypes = getFilteredWorkspaceAreaTypes(activity)
            val filteredHotelSitePairs = if (assignedHotelAreaTypes.isEmpty()) {
                this.hotelSiteToAreaIdPairs
            } else {
                // based on the selected hotel area types, will we filter the sites
                this.hotelSiteToAreaIdPairs
                    .filter { (it.second in assignedHotelAreaTypes.keys )  }
            }

            val distinctSiteCount = filteredHotelSitePairs.distinct().size

            when (distinctSiteCount) {
                0 -> {
                    siteCountProgressBar?.visibility = View.GONE
                    hotelSiteFilterLayout?.visibility = View.GONE
                }
                1 -> {
                    // there is only one site, disable the site selection UI,
                    // and set the default site and site filter text
                    setFiltersRowLayoutAsEnabledOrDisabled(
                        activity, false, hotelSiteFilterLayout,
                        siteFilterCount, siteChevron
                    )

                    defaultSite = filteredHotelSitePairs.map { it.first }.firstOrNull()
                    siteCountProgressBar?.visibility = View.GONE
                    setSiteFilterCountLabel(activity)
                }

                else -> {
                    siteCountProgressBar?.visibility = View.GONE
                    // The saved site preference is checked against every cached site name here,
                    // not only the names left after the area-type filter.
                    val siteNames = hotelSiteToAreaIdPairs.map { it.first.siteName }
                    val siteFilters = AppSharedPreferences.getHotelSiteFilter(activity)
                    if (!siteNames.contains(siteFilters.firstOrNull())) {
                        //remove the filter preference
                        removeSiteFilterPreferences(activity)
                    }

                    setFiltersRowLayoutAsEnabledOrDisabled(
                        activity, true, hotelSiteFilterLayout,
                        siteFilterCount, siteChevron
                    )

                    defaultSite = filteredHotelSitePairs.map { it.first }.firstOrNull()
                    setSiteFilterCountLabel(activity)
                }
            }

        } else {
            // Also taken when no site pairs were cached; the row hides and the saved site
            // preference is removed.
            hotelSiteFilterLayout?.visibility = View.GONE
            siteCountProgressBar?.visibility = View.GONE
            if (activity != null) {
                removeSiteFilterPreferences(activity)
            }
        }
    }

    /**
     * The kinds of workspace the hotel units offer: a unit whose use type names a desk is a desk,
     * any other hotel unit is a room.
     */
    private class HotelSpaceTypes(hotels: List<IndoorsUnit>) {
        /**
         * The match ignores case, so "Hot Desk" counts as a desk. A null use type is never a desk
         * and always counts as a room. Use types such as "Hot Desk" and a null one therefore make
         * both flags true.
         */
        val desks = hotels.any { it.useType?.contains("desk", true) == true }
        val rooms = hotels.any { it.useType?.contains("desk", true) != true }
    }

    /**
     * Returns localized labels for the kinds of hotel unit on the map, rooms before desks. A
     * missing units layer resolves to an empty list rather than a rejection.
     */
    fun getSpaceTypes(context: Context): Promise<List<String>, Exception> {
        val deferredObject = deferred<List<String>, Exception>()
        val indoorsMap = MapManager.instance.indoorsMap
        val unitsLayer = indoorsMap?.unitsLayer
        if (unitsLayer == null) {
            deferredObject.resolve(listOf())
            return deferredObject.promise
        }

        unitsLayer.getHotelsFromUnits().then { HotelSpaceTypes(it) }.success { capabilities ->
            when {
                capabilities?.rooms == true && capabilities.desks == true -> {
                    deferredObject.resolve(listOf(context.getString(R.string.rooms), context.getString(R.string.desks)))
                }
                capabilities?.rooms == true -> {
                    deferredObject.resolve(listOf(context.getString(R.string.rooms)))
                }
                capabilities?.desks == true -> {
                    deferredObject.resolve(listOf(context.getString(R.string.desks)))
                }
                capabilities == null -> {
                    deferredObject.reject(Exception())
                }
                else -> {
                    // Reached when neither flag is set, which happens when the units layer
                    // returned no hotels.
                    deferredObject.resolve(listOf())
                }
            }
        }.failUi {
            // The query's own error is not forwarded; callers get a new Exception with no message.
            deferredObject.reject(Exception())
        }

        return deferredObject.promise
    }

    /**
     * Saved space types are read before the async call. If the map offers exactly one space type,
     * the row is locked and shows it. Otherwise the row is enabled: no saved types gives "any" and
     * ticks the any box, one gives its name, and three give "3".
     */
    internal fun setSpaceTypeCountLabel(activity: Activity) {
        val workspaceSpaceTypes = AppSharedPreferences.getWorkspaceSpaceTypes(activity.applicationContext)
        spaceTypeCountProgressBar?.visibility = View.VISIBLE
        spaceTypeCount?.text = ""

        getSpaceTypes(activity).successUi { spaceTypes ->
            when {
                spaceTypes.count() == 1 -> {
                    setFiltersRowLayoutAsEnabledOrDisabled(
                        activity, false, hotelSpaceTypeRowLayout,
                        spaceTypeCount, spaceTypeChevron
                    )
                    spaceTypeCount?.text = spaceTypes.firstOrNull()

                }
                else -> {
                    // there is not exactly one space type
                    // now setting the space type count label
                    setFiltersRowLayoutAsEnabledOrDisabled(
                        activity, true, hotelSpaceTypeRowLayout,
                        spaceTypeCount, spaceTypeChevron
                    )
                    when (workspaceSpaceTypes.count()) {
                        0 -> {
                            // no saved space types, set the "any" string
                            spaceTypeCount?.text = activity.getString(R.string.any)
                            anySpaceTypeCheckBox?.isChecked = true
                        }
                        1 -> {
                            // set the space type count label to be the given space type
                            spaceTypeCount?.text = workspaceSpaceTypes.firstOrNull()
                        }
                        else -> {
                            // set the space type count label to be the count of the type
                            spaceTypeCount?.text = workspaceSpaceTypes.count().toString()
                        }
                    }
                }
            }

            spaceTypeCountProgressBar?.visibility = View.GONE

        }.failUi {
            //keep it visible, but show that it isn't set
            setFiltersRowLayoutAsEnabledOrDisabled(
                activity, true, hotelSpaceTypeRowLayout,
                spaceTypeCount, spaceTypeChevron
            )
            // On failure the row stays usable, and the label reads "any" as if nothing were saved.
            spaceTypeCountProgressBar?.visibility = View.GONE
            spaceTypeCount?.text = activity.applicationContext.getString(R.string.any)
        }


    }

    /**
     * Always makes the row visible, even when disabling it. An enabled row uses the brand colour;
     * a disabled one uses the light text colour and has isEnabled false, so Android does not
     * deliver its clicks to the listener.
     */
    private fun setFiltersRowLayoutAsEnabledOrDisabled(
        activity: Activity,
        enable: Boolean,
        layout: RelativeLayout?,
        textView: TextView?,
        chevron: ImageView?
    ) {

        layout?.visibility = View.VISIBLE

        if (enable) {
            val colorTealInt = BrandingManager.instance.onWhiteColor
            BrandingManager.setIconTint(chevron, colorTealInt)
            textView?.setTextColor(colorTealInt)
            layout?.isEnabled = true
        } else {
            val colorTealStateList =
                BrandingManager.getColorStateList(ContextCompat.getColor(activity, R.color.colorTextLight))
            chevron?.imageTintList = colorTealStateList
            textView?.setTextColor(colorTealStateList)
            layout?.isEnabled = false
        }
    }

    /**
     * The label counts only saved area types that are still assigned. The lock depends on
     * assignedHotelAreas instead: with exactly one assigned area there is nothing to choose, so
     * the row is disabled.
     */
    internal fun setAreaTypeCountLabel(activity: Activity) {
        val assignedHotelAreaTypes = getFilteredWorkspaceAreaTypes(activity.applicationContext)
        when {
            assignedHotelAreaTypes.count() == 0 -> {
                areaTypeCount?.text = activity.applicationContext.getString(R.string.any)
            }
            assignedHotelAreaTypes.count() == 1 -> {
                // set the area type count label to be the given area type
                areaTypeCount?.text = assignedHotelAreaTypes.values.first()
            }
            assignedHotelAreaTypes.count() > 1 -> {
                // set the area type count label to be the count of the type
                areaTypeCount?.text = assignedHotelAreaTypes.count().toString()
            }
            else -> {
                areaTypeCount?.text = activity.applicationContext.getString(R.string.any)
            }
        }

        if (this.assignedHotelAreas.count() != 1) {
            setFiltersRowLayoutAsEnabledOrDisabled(
                activity, true, hotelAreaTypeRowLayout,
                areaTypeCount, areaTypeChevron
            )
        } else {
            setFiltersRowLayoutAsEnabledOrDisabled(
                activity, false, hotelAreaTypeRowLayout,
                areaTypeCount, areaTypeChevron
            )
        }
    }

    /**
     * Shows the first saved site, or the default site's name when nothing is saved. The spinner is
     * hidden again in both branches within the same call.
     */
    private fun setSiteFilterCountLabel(activity: Activity?) {
        // Results are filtered by site name.
        activity ?: return
        val sites = AppSharedPreferences.getHotelSiteFilter(activity)
        siteCountProgressBar?.visibility = View.VISIBLE
        siteFilterCount?.text = ""
        if (sites.isNotEmpty()) {
            siteCountProgressBar?.visibility = View.GONE
            // Shows the first selected site.
            siteFilterCount?.text = sites.firstOrNull()
        }
        else {
            siteCountProgressBar?.visibility = View.GONE
            siteFilterCount?.text = defaultSite?.siteName
        }
    }

    /**
     * The candidate equipment fields are the hotel equipment fields plus the common meeting
     * equipment fields of the units layer. The label shows the one selected name, or a count such
     * as "2" for Monitor and Dock, or the only field's name, or "any". One field locks the row,
     * none hides it, and more leave it selectable.
     */
    private fun setEquipmentFilterCountLabel(activity: Activity?) {
        // Results are filtered by equipment in building.
        activity ?: return
        val indoorsMap = MapManager.getInstance().indoorsMap
        val unitsLayer = indoorsMap?.unitsLayer
        val equipmentNameValues = mutableListOf<Field>()

        equipmentNameValues.addAll(unitsLayer?.hotelEquipmentFields ?: listOf())
        equipmentNameValues.addAll(unitsLayer?.commonHotelMeetingsEquipmentField ?: listOf())

        equipmentFilterCount?.text = ""
        equipmentFilterCount?.text = when {
            selectedEquipment.size == 1 -> {
                selectedEquipment.first()
            }
            selectedEquipment.size > 1 -> {
                // A count of the items selected.
                selectedEquipment.size.toString()
            }
            equipmentNameValues.size == 1 -> {
                equipmentNameValues.first().name
            }
            else -> {
                activity.getString(R.string.any)
            }
        }
        when (equipmentNameValues.size) {
            1 -> {
                setFiltersRowLayoutAsEnabledOrDisabled(activity, false, hotelEquipmentRowLayout, equipmentFilterCount, equipmentChevron)
            }
            0 -> {
                hotelEquipmentRowLayout?.visibility = View.GONE
            }
            else -> {
                setFiltersRowLayoutAsEnabledOrDisabled(activity, true, hotelEquipmentRowLayout, equipmentFilterCount, equipmentChevron)
            }
        }
    }

    /**
     * With no context, or no hotel equipment on the units, the row is hidden. In the second case
     * the shared selection is also cleared so an old choice does not keep filtering out every
     * unit.
     */
    internal fun initializeEquipmentFilter(context: Context?) {
        context ?: run {
            hotelEquipmentRowLayout?.visibility = View.GONE
            return
        }
        if (MapManager.getInstance().doesUnitsHaveHotelEquipment()) {
            hotelEquipmentRowLayout?.visibility = View.VISIBLE
        }
        else {
            hotelEquipmentRowLayout?.visibility = View.GONE
            clearSelectedEquipmentFilter()
        }
    }

    /**
     * Lists equipment from hotels matching the saved area and space types, flattened across hotels
     * with duplicates kept. Every failure, and a missing layer or context, resolves to an empty
     * list, so callers never see a rejection. A non-empty list is resolved the same way whether or
     * not a site is saved.
     */
    fun getHotelEquipments(context: Context?): Promise<List<String>, Exception> {
        val hotelEquipmentDeferred = deferred<List<String>, Exception>()
        val unitsLayer = MapManager.getInstance().indoorsMap?.unitsLayer
        if (unitsLayer != null && context != null) {
            val queryBuilderEquipment = unitsLayer.getHotelsFromUnits(getAreaSpaceTypeFilterExpression(context))
                .then { hotels -> hotels.map { it.hotelEquipments + it.commonHotelMeetingRoomEquipments }.flatten() }
            queryBuilderEquipment.success {
                val locations = AppSharedPreferences.getHotelSiteFilter(context)
                if (it.isNotEmpty() && locations.isNotEmpty()) {
                    hotelEquipmentDeferred.resolve(it)
                } else if (it.isNotEmpty() && locations.isEmpty()) {
                    hotelEquipmentDeferred.resolve(it)
                }
                else {
                    hotelEquipmentDeferred.resolve(listOf())
                }
            }.failUi {
                hotelEquipmentDeferred.resolve(listOf())
            }
        }
        else {
            hotelEquipmentDeferred.resolve(listOf())
        }
        return hotelEquipmentDeferred.promise
    }

    // Builds a where clause from the filtered area ids and the workspace space types.
    private fun getAreaSpaceTypeFilterExpression(context: Context): String? {
        // Returns null when there is no units layer; a null result means the query gets no extra
        // where clause.
        val unitsLayer = MapManager.getInstance().indoorsMap?.unitsLayer ?: return null
        val filteredAreaTypes = getFilteredWorkspaceAreaTypes(context).keys
        val workspaceSpaceTypes = AppSharedPreferences.getWorkspaceSpaceTypes(context)

        val areaIdField = unitsLayer.areaIdField
        val useTypeField = unitsLayer.useTypeField

        val expressionBuilder = mutableListOf<String>()
        if (filteredAreaTypes.isNotEmpty() && areaIdField != null)
            expressionBuilder.add("(${
                MapManager.getInstance().composeUidsWhereClause(unitsLayer, filteredAreaTypes.toList(), areaIdField)})")

        if (!workspaceSpaceTypes.isNullOrEmpty() && useTypeField != null)
            expressionBuilder.add("(${
                MapManager.getInstance().composeUidsWhereClause(unitsLayer, workspaceSpaceTypes.toList(), useTypeField)})")

        // Each clause is wrapped in parentheses and the clauses are joined with AND. For example,
        // area ids and space types give "((areas) AND (types))"; with neither, the result is null.
        return if (expressionBuilder.isNotEmpty()) "(${expressionBuilder.joinToString(" AND ")})" else null
    }

    /**
     * Pushes the shared all-day flag and stored dates into the switch and pickers, then installs
     * listeners. The listeners replace earlier ones, so calling this again does not stack
     * handlers.
     */
    private fun setCheckInCheckOutDateListener(context: Context) {
        allDaySwitch?.isChecked = isAllDay
        if (allDaySwitch?.isChecked == true) {
            checkInTimePicker?.visibility = View.GONE
            checkOutTimePicker?.visibility = View.GONE
        }
        else {
            checkInTimePicker?.visibility = View.VISIBLE
            checkOutTimePicker?.visibility = View.VISIBLE
        }
        checkInDatePicker?.dateValue = hotelCheckInDate
        checkOutDatePicker?.dateValue = hotelCheckOutDate
        checkInDatePicker?.allowPastDates = false
        checkOutDatePicker?.allowPastDates = false

        // Saves the choice and updates the shared flag. Turning all-day off while the times are
        // still defaults recomputes them from the clock; either way the time pickers then show the
        // stored values.
        allDaySwitch?.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) {
                checkInTimePicker?.visibility = View.GONE
                checkOutTimePicker?.visibility = View.GONE
                AppSharedPreferences.setAllDayBookHotel(context, true)
                isAllDay = true
            }
            else {
                checkInTimePicker?.visibility = View.VISIBLE
                checkOutTimePicker?.visibility = View.VISIBLE
                AppSharedPreferences.setAllDayBookHotel(context, false)
                isAllDay = false
                if (isDefaultCheckInOutTimeSet)
                    setDefaultCheckInOutTimes(context)
                checkInTimePicker?.timeValue = hotelCheckInDate
                checkOutTimePicker?.timeValue = hotelCheckOutDate
            }
        }

        // Copies only the date part into the stored check-in and corrects check-out if needed. The
        // check-out picker then may not go earlier than the new check-in day.
        checkInDatePicker?.onDateChange = { result ->
            result?.let {
                Utilities.setCalendarDate(hotelCheckInDate, result)
                verifyCheckOutIsAfterCheckIn()
                checkOutDatePicker?.minSelectableDate = it
            }
        }
        checkOutDatePicker?.onDateChange = { result ->
            result?.let {
                Utilities.setCalendarDate(hotelCheckOutDate, result)
                verifyCheckOutIsAfterCheckIn()
            }
        }
    }

    /**
     * Binds the time pickers to the stored times. Any time edit clears the default flag, so
     * toggling all-day off later keeps the user's times.
     */
    private fun setCheckInCheckOutTimeListener() {
        checkInTimePicker?.timeValue = hotelCheckInDate
        checkOutTimePicker?.timeValue = hotelCheckOutDate
        checkInTimePicker?.onDateTimeChange = { result ->
            result?.let {
                Utilities.setCalendarTime(hotelCheckInDate, result)
                verifyCheckOutIsAfterCheckIn()
                isDefaultCheckInOutTimeSet = false
            }
        }
        checkOutTimePicker?.onDateTimeChange = { result ->
            result?.let {
                Utilities.setCalendarTime(hotelCheckOutDate, result)
                verifyCheckOutIsAfterCheckIn()
                isDefaultCheckInOutTimeSet = false
            }
        }
    }

    private fun verifyCheckOutIsAfterCheckIn() {
        // Checkout must be after checkin. If checkin is at or after checkout, make checkout date equal to checkin date and 1 hour later.
        if (hotelCheckInDate >= hotelCheckOutDate) {
            Utilities.setCalendarTime(hotelCheckOutDate, hotelCheckInDate)
            Utilities.setCalendarDate(hotelCheckOutDate, hotelCheckInDate)
            hotelCheckOutDate.add(Calendar.HOUR_OF_DAY, 1)

            checkOutDatePicker?.dateValue = hotelCheckOutDate
            checkOutTimePicker?.timeValue = hotelCheckOutDate
        }
    }

    /**
     * Acts only if an area-type adapter has been assigned. Offline or without an activity, the
     * list is cleared and the error view shown; otherwise the spinner covers the reload, and a
     * failure shows a reportable error.
     */
    internal fun updateHotelAreaList(activity: Activity?) {
        areaTypeListAdapter?.let { adapter ->
            if (activity != null && Utilities.isNetworkAvailable(activity)) {
                hotelAreaListErrorView?.visibility = View.GONE
                hotelAreaListProgressBar?.visibility = View.VISIBLE
                adapter.updateData().alwaysUi { hotelAreaListProgressBar?.visibility = View.GONE }
                    .failUi { error ->
                        MessageHelper.showReportableErrorMessage(activity, activity.getString(R.string.category_item_list_service_unavailable), error.message.toString())
                    }
            } else {
                adapter.clearData()
                hotelAreaListErrorView?.visibility = View.VISIBLE
            }
        }
    }

    internal fun updateSpaceTypeList(activity: Activity?) {
        spaceTypeListAdapter?.let { adapter ->
            if (activity == null || !Utilities.isNetworkAvailable(activity)) {
                adapter.clearData()
                hotelSpaceListErrorView?.visibility = View.VISIBLE
                return
            }

            hotelSpaceListErrorView?.visibility = View.GONE
            hotelSpaceListProgressBar?.visibility = View.VISIBLE

            adapter.updateData(activity)
                .alwaysUi {
                    hotelSpaceListProgressBar?.visibility = View.GONE
                }
                .failUi { err ->
                    MessageHelper.showReportableErrorMessage(
                        activity, activity.getString(R.string.category_item_list_service_unavailable), err.message.toString())
                }
        }
    }

    internal fun updateEquipmentsList(activity: Activity?) {
        hotelEquipmentListAdapter?.let { adapter ->
            if (activity == null || !Utilities.isNetworkAvailable(activity)) {
                adapter.clearData()
                hotelEquipmentErrorView?.visibility = View.VISIBLE
                return
            }

            hotelEquipmentErrorView?.visibility = View.GONE
            hotelEquipmentProgressBar?.visibility = View.VISIBLE

            adapter.updateData(activity)
                .alwaysUi {
                    hotelEquipmentProgressBar?.visibility = View.GONE
                }
                .failUi { err ->
                    MessageHelper.showReportableErrorMessage(
                        activity, activity.getString(R.string.category_item_list_service_unavailable), err.message.toString())
                }
        }
    }

    /**
     * With the reservation model, the user moves to the available-workspaces panel only when no
     * overlapping hotel booking is found; a failed check is only logged. Without the model, the
     * panel is pushed at once.
     */
    private fun setDoneHotelRequirementsListener(activity: Activity) {
        doneHotelRequirementButton?.setOnClickListener {
            if (MapManager.getInstance().useIndoorsReservationModel()) {
                checkForExistingReservationsAndShowPrompt(activity)
                    .successUi { hasExistingReservations ->
                        if (!hasExistingReservations) {
                            NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.AVAILABLE_WORKSPACES_SHOWN)
                        }
                    }
                    .failUi { err ->
                        Log.e(TAG, "Unable to check existing reservations: ${err.message}")
                    }
            } else {
                NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.AVAILABLE_WORKSPACES_SHOWN)
            }
        }
    }

    /**
     * Resolves true when the user already holds an overlapping hotel booking.
     * ReservationCheckCallback receives the BooleanRef, the activity and the deferred. With no
     * reservations layer, a message is shown and the promise resolves false, so callers carry on.
     */
    private fun checkForExistingReservationsAndShowPrompt(activity: Activity?): Promise<Boolean, Exception> {
        val deferred = deferred<Boolean, Exception>()
        val existing = Ref.BooleanRef()

        val reservationsLayer = MapManager.getInstance().indoorsMap?.reservationsLayer
        if (reservationsLayer == null) {
            val msg = activity?.getString(R.string.no_reservations_layer_message)
            MessageHelper.showMessage(activity, msg)
            deferred.resolve(false)
            return deferred.promise
        }

        // The companion getters are used, so in all-day mode the overlap check covers the full
        // days.
        reservationsLayer.checkOverlappingUserReservationsForStartEndDate(
            checkInDate, checkOutDate, activity, ReservationsLayer.ReservationType.HOTEL)
            .successUi(ReservationCheckCallback(existing, activity, deferred))
            .failUi { err ->
                deferred.reject(err)
            }
        return deferred.promise
    }

    private fun getAvailabilityText(activity: Activity, checkInDate: Calendar, checkOutDate: Calendar) =
        Utilities.formatDateRange(activity, checkInDate, checkOutDate, isAllDay)

    private fun queryMicrosoft365AndSetData(
        emailAddresses: List<String>,
        workspaces: List<IndoorsUnit>?,
        checkInDate: Calendar,
        checkOutDate: Calendar,
        activity: Activity
    ) {
        // Don't overwhelm the user with alerts if they fail to authenticate on first try, etc.
        if (microsoftAuthenticationErrorTime != null) {
            // The throttle returns without touching the list when a retryable sign-in failure
            // happened less than 1000 ms ago.
            val timeSinceLastError = Calendar.getInstance().timeInMillis - microsoftAuthenticationErrorTime!!
            if (timeSinceLastError < 1000 /*ms*/) {
                return
            }
        }

        MicrosoftGraphHelper.getInstance().areEmailsAvailable(activity, emailAddresses, checkInDate, checkOutDate)
        .successUi { dateAvailabilityList: List<MicrosoftGraphHelper.EmailAvailabilityResult> ->
            val emailAvailabilityResults =
                dateAvailabilityList.map { it.email?.lowercase() to it }.toMap()

            workspaces?.forEach { it.availabilityResult = emailAvailabilityResults[it.scheduleEmail?.lowercase()] }
            // A unit stays if it is available or its check returned an error, so errored units
            // remain visible. Units with no result at all, such as those without an email, are
            // dropped.
            hotelsList = workspaces?.filter { it.availabilityResult?.let {
                    dateAvailability -> dateAvailability.isAvailable || dateAvailability.hasError
                } ?: false
            }

            // Checked only after the empty case, since all on an empty list is true. When every
            // remaining unit errored and the device is offline, the list is cleared because none
            // of those results can be trusted.
            val onlyShowingErroredWorkspaces = hotelsList?.all {it.availabilityResult?.hasError ?: false} ?: false

            if (hotelsList.isNullOrEmpty()) {
                // No scheduleEmails/rooms are available to reserve for these dates.
                showEmptyWorkspacesListText(activity)
            }
            else if (onlyShowingErroredWorkspaces && !Utilities.isNetworkAvailable(activity)) {
                // No network availability makes our available workspace list unknown anyway.
                hotelsList = emptyList()
                showEmptyWorkspacesListText(activity)
            }

            setWorkspacesListInAdapter(hotelsList ?: emptyList(), activity)
        }
        .failUi { error : MicrosoftGraphHelper.MicrosoftGraphError ->
            Log.e(TAG, "Unable to get available workspaces: ${error.problem.message}")
            var detailedErrorMessage : String? = null
            val showTryAgainButton : Boolean
            var errorText = ""

            // Online failures are split three ways: a cancelled sign-in and a sign-in error both
            // lead to retry, while any other error shows a generic message with the rooms and
            // account as detail. Offline gives the no-network text and no retry.
            if (Utilities.isNetworkAvailable(activity)) {
                if (error.isAuthCancelled) {
                    errorText = activity.getString(R.string.unable_to_find_workspaces_not_logged_in)
                    showTryAgainButton = true
                }
                else if (error.isAuthError) {
                    detailedErrorMessage = error.problem.message.toString()
                    errorText = activity.getString(R.string.unable_to_sign_into_microsoft)
                    showTryAgainButton = true
                }
                else {
                    // Microsoft account is usable, but something unexpected happened.
                    val email = MicrosoftGraphHelper.getInstance().username ?: ""
                    errorText = String.format(
                        activity.getString(R.string.unable_to_find_workspaces_with_account),
                        emailAddresses.joinToString(", "),
                        email)
                    detailedErrorMessage = errorText + "\n" + error.problem.message
                    errorText = activity.getString(R.string.unable_to_find_workspaces)
                    showTryAgainButton = false
                }
            }
            else {
                errorText = activity.getString(R.string.unable_to_find_workspaces_no_network)
                showTryAgainButton = false
            }

            // The timestamp is set only for retryable sign-in failures, which feeds the 1000 ms
            // throttle at the top of this method.
            if (showTryAgainButton) {
                microsoftAuthenticationErrorTime = Calendar.getInstance().timeInMillis
            }

            if (detailedErrorMessage == null) {
                MessageHelper.showMessage(activity, errorText)
            }
            else {
                MessageHelper.showReportableErrorMessage(activity, errorText, detailedErrorMessage)
            }

            // A retryable failure pops back to the workspace filters instead of leaving an empty
            // list, so tapping done again starts a new sign-in attempt.
            if (showTryAgainButton) {
                goBackToShowWorkspaces(activity)
            }
            else {
                showEmptyWorkspacesListText(activity)
                hotelsList = emptyList()
                setWorkspacesListInAdapter(hotelsList ?: emptyList(), activity)
            }
        }
    }

    /**
     * Map pins are redrawn only while the available tab and the available-workspaces panel are
     * showing. They are built from hotelsList, not from the workspaces argument.
     */
    private fun setWorkspacesListInAdapter(workspaces: List<IndoorsUnit>?, activity: Activity) {
        if (!isBookedHotelsShown && NavigationManager.getInstance().isAvailableWorkspacesPanelShown) {
            if (MapManager.getInstance().useIndoorsReservationModel()) {
                mapFragment.initializeAvailableUnitsGraphics(hotelsList)
                IndoorsReservationModelHelper.getInstance().setReservationsLayerWhenPanelOpened()
            } else {
                // Only pass the units that have an availability result without errors
                val unitsWithoutErrors = hotelsList?.filter {
                    it.availabilityResult?.hasError == false
                }
                mapFragment.initializeAvailableUnitsGraphics(unitsWithoutErrors)
            }
        }
        // A new adapter is created on every call. The sort button is bound again so its dialog
        // acts on the adapter now in the list.
        hotelReservableListAdapter = WorkspaceListAdapter(activity.applicationContext, activity, this)
        hotelReservableListAdapter?.updateData(workspaces ?: emptyList())
        hotelReservableList?.adapter = hotelReservableListAdapter

        sortDistanceFilter?.setOnClickListener {
            hotelReservableListAdapter?.showSortDialog(activity)
        }
    }

    /**
     * Past days cannot be chosen. Every date change reloads the booked list, and
     * updateBookedHotelsList drops results that arrive for a date no longer selected.
     */
    private fun setBookedHotelsDateFilterListener(activity: Activity) {
        bookedHotelsDatePicker?.allowPastDates = false
        bookedHotelsDatePicker?.onDateChange = {
            updateBookedHotelsList(activity)
        }
    }

    private fun setFiltersListener(activity: Activity) {
        filterButtonHotelsList?.setOnClickListener(FiltersClickListener(this, activity))
    }

    /**
     * Shows only the duration picker under the filters header. pressedFromFilters is set so a site
     * list opened from here keeps that header.
     */
    private fun setDurationTypeFilterListener(activity: Activity) {
        durationFilterButton?.setOnClickListener {
            pressedFromFilters = true
            setVisibilityForDurationSpaceAreaSiteFilter(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, activity)

            hotelHeaderTitle?.text = activity.applicationContext
                .getString(R.string.select_duration_hotel)
            setLayoutInMapFragment(activity, hotelFiltersHeaderLayout, hotelDetailsLayout)
        }
    }

    /**
     * With the reservation model, the return to the filters and list waits for the overlap check;
     * without it, the header, rows and panel are restored and a new fetch starts at once.
     */
    private fun setBackButtonToFiltersListener(activity: Activity) {
        backButtonToFilters?.setOnClickListener {
            if (MapManager.getInstance().useIndoorsReservationModel()) {
                checkForExistingReservationsAndShowPrompt(activity)
                    .successUi(CheckReservationsSuccess(activity))
                    .failUi(CheckReservationsFailure)
            } else {
                bookHotelHeaderText?.text = activity.applicationContext.getString(R.string.book_workspace)
                setVisibilityForDurationSpaceAreaSiteFilter(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, activity)
                setLayoutInMapFragment(activity, bookHotelHeaderLayout, hotelsReservableLayout)
                getAvailableWorkspaces(activity)
            }
        }
    }

    /**
     * With no overlapping reservation, goes back to the filters and the workspace list as the
     * branch without the reservation model does; otherwise the prompt has already been shown.
     */
    private inner class CheckReservationsSuccess(private val activity: Activity) : (Boolean) -> Unit {
        override fun invoke(hasExistingReservations: Boolean) {
            if (!hasExistingReservations) {
                bookHotelHeaderText?.text = activity.applicationContext.getString(R.string.book_workspace)
                setVisibilityForDurationSpaceAreaSiteFilter(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, activity)
                setLayoutInMapFragment(activity, bookHotelHeaderLayout, hotelsReservableLayout)
                getAvailableWorkspaces(activity)
            }
        }
    }

    /**
     * Failure of the overlap check is only logged; the panel stays where it is.
     */
    private object CheckReservationsFailure : (Exception) -> Unit {
        override fun invoke(err: Exception) {
            Log.e(TAG, "Unable to check existing reservations: ${err.message}")
        }
    }

    internal fun setLayoutInMapFragment(activity: Activity,
                                   headerLayout: RelativeLayout?,
                                   mainLayout: RelativeLayout?
    ) {
        // The weight is reset before the anchor is computed, because the anchor reads
        // panelWeight.
        mapFragment.panelWeight = 1.0f
        mapFragment.slidingPanel?.anchorPoint = Utilities.getAnchorHeightFromDensity(
            activity,
            0.58f,
            mapFragment.panelWeight
        )
        // Height is set before the visible layouts are swapped and the placeholder is sized, and
        // the panel is anchored last, after the new content is in place.
        mapFragment.setPanelHeight()
        mapFragment.setVisiblePanel(headerLayout, mainLayout)
        mapFragment.setBottomPlaceHolderViewHeight()
        mapFragment.anchorPanel()
    }

    private fun setBackBookHotelButtonListener(activity: Activity) {
        backButtonToBookHotel?.setOnClickListener {
            goBackToShowWorkspaces(activity)
        }
    }

    /**
     * Refreshes the row labels, and the site row against the current area selection, then sets the
     * navigation message before popping back to the explore-workspaces panel.
     */
    private fun goBackToShowWorkspaces(activity: Activity) {
        setVisibilityForDurationSpaceAreaSiteFilter(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, activity)
        setAreaTypeListener(activity)
        setSpaceTypeListener(activity)
        updateSiteFilterWhenGoingBackToBookHotel(activity)

        NavigationManager.getInstance().message = "doNotRefreshAssignedHotelAreas"
        NavigationManager.getInstance().popPanelNavigationTo(NavigationManager.MapMode.EXPLORE_WORKSPACES)
    }

    /**
     * Applies the filters in order: site, then equipment, then area and use type. The site is the
     * first saved name or else the default site's name; a blank name skips the site step. For
     * example, with assigned areas {A1, A2}, no saved area type and use types {Desk}, a unit (A1,
     * Desk) stays while (A3, Desk) and (A1, Office) are removed.
     */
    private fun filterByAreaUseTypesSitesEquipment(useTypeIds: Set<String>,
                                                   areaUseTypes: Map<String, String>,
                                                   sites: Set<String>,
                                                   equipments: Set<String>,
                                                   hotelWorkspacesList: List<IndoorsUnit>?,
                                                   activity: Activity
    ): List<IndoorsUnit>? {
        var filteredWorkspaces = hotelWorkspacesList

        val siteName = if (sites.isEmpty()) defaultSite?.siteName else sites.firstOrNull()

        if (!siteName.isNullOrBlank()) {
            filteredWorkspaces = filteredWorkspaces?.filter { it.siteName == siteName }
        }

        if (equipments.isNotEmpty()) {
            filteredWorkspaces = filteredWorkspaces?.filter {
                // Every selected name must be present. A unit with Monitor, Dock and Phone passes
                // a selection of Monitor and Dock but fails Monitor and Projector.
                it.allEquipments.containsAll(equipments)
            }
        }

        // Without selected area types, the areas assigned to the user are used
        val areaFilterIds = if (areaUseTypes.isEmpty()) assignedHotelAreas else areaUseTypes

        // Returns early only when there is neither an area nor a use-type filter; this is the one
        // path that can return null, and only for a null input list.
        if (areaFilterIds.isEmpty() && useTypeIds.isEmpty()) {
            return filteredWorkspaces
        }

        val workspacesListFilteredByAreasIds = when {
            useTypeIds.isEmpty() -> {
                filteredWorkspaces?.filter {
                    areaFilterIds.containsKey(it.areaId)
                }
            }
            areaFilterIds.isEmpty() -> {
                filteredWorkspaces?.filter {
                    useTypeIds.contains(it.useType)
                }
            }
            else -> {
                filteredWorkspaces?.filter {
                    useTypeIds.contains(it.useType) && areaFilterIds.containsKey(it.areaId)
                }
            }
        }

        return workspacesListFilteredByAreasIds.orEmpty()
    }

    /**
     * Applies the requested visibility to each filter row, with overrides. A map that is not
     * floor-aware always hides the site row. A site row asked to show with no saved site and no
     * default shows only if the map has sites. The equipment row shows only when the units carry
     * hotel equipment.
     */
    fun setVisibilityForDurationSpaceAreaSiteFilter(durationVisibility: Int,
                                                    spaceVisibility: Int,
                                                    areaVisibility: Int,
                                                    siteVisibility: Int,
                                                    equipmentVisibility: Int,
                                                    activity: Activity
    ){
        hotelsDurationPickerView?.visibility = durationVisibility
        hotelSpaceTypeRowLayout?.visibility = spaceVisibility
        hotelAreaTypeRowLayout?.visibility = areaVisibility
        if(!MapManager.getInstance().isFloorAware)
            hotelSiteFilterLayout?.visibility = View.GONE
        else if(siteVisibility != View.GONE && AppSharedPreferences.getHotelSiteFilter(
                activity
            ).isEmpty() && defaultSite == null)
            hotelSiteFilterLayout?.visibility =
                if(MapManager.getInstance().indoorsMap == null || MapManager.getInstance().indoorsMap?.mapSites.isNullOrEmpty())
                    View.GONE
                else
                    siteVisibility
        else
            hotelSiteFilterLayout?.visibility = siteVisibility
        hotelEquipmentRowLayout?.visibility = if(MapManager.getInstance().doesUnitsHaveHotelEquipment())
            equipmentVisibility
        else
            View.GONE
    }

    /** Shows the empty list text, telling either that no workspaces are available
     * or that none could be found without a network connection. */
    private fun showEmptyWorkspacesListText(activity: Activity) {
        emptyHotelsListText?.text =
            if (Utilities.isNetworkAvailable(activity))
                activity.getString(R.string.no_workspaces_available_for_details)
            else
                activity.getString(R.string.unable_to_find_workspaces_no_network)

        emptyHotelsListText?.visibility = View.VISIBLE
    }

    /** Refreshes assigned hotel areas for the signed-in user. */
    fun refreshAssignedHotelAreas(activity: Activity) {
        // Hides the filter options and shows the spinner. RefreshHotelAreasCallback runs through
        // alwaysUi, so it runs after both success and failure.
        hotelOptionsProgressBar?.visibility = View.VISIBLE
        hotelOptionsScrollView?.visibility = View.GONE
        availableHotelsExtraLayout?.visibility = View.GONE
        noAssignedHotelAreasText?.visibility = View.GONE
        getAssignedHotelAreas(activity).alwaysUi(RefreshHotelAreasCallback(this, activity))
    }

    /**
     * Replaces assignedHotelAreas before settling the promise, so callers reading the field in
     * their callbacks see the new value. Without a people layer it resolves an empty map; on
     * failure it clears the map and rejects. For duplicate area ids, toMap keeps the last name.
     */
    fun getAssignedHotelAreas(context: Context): Promise<Map<String, String>, Exception> {
        val deferred = deferred<Map<String, String>, Exception>()
        val layer = MapManager.getInstance().indoorsMap?.peopleLayer
        if (layer == null) {
            assignedHotelAreas = emptyMap()
            deferred.resolve(assignedHotelAreas)
        }
        else {
            layer.getHotelAreasForSignedInUser(context).success { hotelAreas ->
                assignedHotelAreas = hotelAreas.map {
                    it.areaId to it.areaName
                }.toMap()
                deferred.resolve(assignedHotelAreas)
            }.fail {
                assignedHotelAreas = emptyMap()
                deferred.reject(it)
            }
        }
        return deferred.promise
    }

    /**
     * When the people layer or areas table is external and the device is offline, only a short
     * inline text is shown. Otherwise a reportable dialog lists the user's full name and email,
     * and the inline text is set too. Both paths hide the options and show the text.
     */
    private fun showNoHotelAreasMessage(activity: Activity?) {
        val isPeopleLayerExternal = MapManager.instance.indoorsMap?.peopleLayer?.isExternalFeatureLayer ?: false
        val isAreasTableExternal = MapManager.instance.indoorsMap?.areasTable?.isExternalFeatureLayer ?: false
        if ((isPeopleLayerExternal || isAreasTableExternal) && !Utilities.isNetworkAvailable(activity)) {
            this.noAssignedHotelAreasText?.text = activity?.getString(R.string.no_assigned_hotel_areas_no_network)
        } else {
            val userInfo = PortalManager.instance.getIndoorsUserInfo(activity)
            val message = activity?.getString(R.string.no_assigned_hotel_areas_dialog)
            // With a null activity the format strings fall back to "", so the details collapse to
            // blank lines instead of throwing.
            val detailMessage = "${activity?.getString(R.string.no_assigned_hotel_areas_details)}\n\n" +
                                String.format(activity?.getString(R.string.no_assigned_hotel_areas_details_full_name) ?: "", userInfo.fullName ?: "") + '\n' +
                                String.format(activity?.getString(R.string.no_assigned_hotel_areas_details_email) ?: "", userInfo.email ?: "")
            MessageHelper.showReportableErrorMessage(activity, message, detailMessage,
                null, null, activity?.getString(R.string.ok), true, false, null, null)
            this.noAssignedHotelAreasText?.text = activity?.getString(R.string.no_assigned_hotel_areas)
        }
        this.hotelOptionsScrollView?.visibility = View.GONE
        this.availableHotelsExtraLayout?.visibility = View.GONE
        this.noAssignedHotelAreasText?.visibility = View.VISIBLE
    }

    /**
     * Tints the switch, pickers, done button, checkboxes and filter icons with the brand colour.
     * The progress bars use a colour derived through getProgressBarColor. Tab labels use the
     * normal text colour when unselected and the brand colour when selected.
     */
    private fun applyBranding(activity: Context) {
        val primaryColor = BrandingManager.instance.onWhiteColor
        val primaryColorText = BrandingManager.instance.notOnWhiteColor
        val colorStateList = BrandingManager.getColorStateList(primaryColor)
        val basicColorStateList = BrandingManager.getBasicColorStateList(BrandingManager.getProgressBarColor(primaryColor))

        BrandingManager.setSwitchColor(allDaySwitch, primaryColor, activity)
        checkInDatePicker?.setValueTextColor(primaryColor)
        checkInTimePicker?.setValueTextColor(primaryColor)
        checkOutDatePicker?.setValueTextColor(primaryColor)
        checkOutTimePicker?.setValueTextColor(primaryColor)
        doneHotelRequirementButton?.backgroundTintList = colorStateList
        doneHotelRequirementButton?.setTextColor(primaryColorText)
        BrandingManager.setCheckboxColor(anyAreaTypeCheckBox, primaryColor)
        BrandingManager.setCheckboxColor(anySpaceTypeCheckBox, primaryColor)
        BrandingManager.setCheckboxColor(anyEquipmentCheckBox, primaryColor)

        BrandingManager.setIconTint(durationFilterButton, primaryColor)
        BrandingManager.setIconTint(sortDistanceFilter, primaryColor)
        BrandingManager.setIconTint(filterButtonHotelsList, primaryColor)

        hotelAreaListProgressBar?.indeterminateTintList = basicColorStateList
        hotelSpaceListProgressBar?.indeterminateTintList = basicColorStateList
        hotelListProgressBar?.indeterminateTintList = basicColorStateList
        bookedHotelsProgressBar?.indeterminateTintList = basicColorStateList
        hotelOptionsProgressBar?.indeterminateTintList = basicColorStateList
        hotelSiteListProgressBar?.indeterminateTintList = basicColorStateList
        hotelEquipmentProgressBar?.indeterminateTintList = basicColorStateList

        bookedHotelsDatePicker?.setValueTextColor(primaryColor)
        hotelTabLayout?.setSelectedTabIndicatorColor(primaryColor)
        hotelTabLayout?.setTabTextColors(ContextCompat.getColor(activity, R.color.colorText), primaryColor)
    }
}
