package com.esri.indoors.managers

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.indoors.adapter.AreaTypeListAdapter
import com.esri.indoors.adapter.EquipmentFilterListAdapter
import com.esri.indoors.adapter.HotelsSiteFilterAdapter
import com.esri.indoors.adapter.ReservationsAdapter
import com.esri.indoors.adapter.SpaceTypeListAdapter
import com.esri.indoors.adapter.WorkspaceListAdapter
import com.esri.indoors.customComponents.DateTimePicker
import com.esri.indoors.fragment.MapFragment
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Site
import com.google.android.material.tabs.TabLayout
import java.util.Calendar

class ListHotelManager(mapFragment: MapFragment) {
    internal var mapFragment: MapFragment = mapFragment
    var hotelsList: List<IndoorsUnit> = listOf()

    // UI references
    var hotelHeaderLayout: RelativeLayout? = null
    var hotelDetailsLayout: RelativeLayout? = null
    var hotelTabLayout: TabLayout? = null
    var hotelDurationLayout: RelativeLayout? = null
    internal var hotelHeaderTitle: TextView? = null
    private var hotelSitesList: RecyclerView? = null
    private var filterButtonHotelsList: ImageView? = null
    private var emptyHotelsListText: TextView? = null
    private var sortDistanceFilter: ImageView? = null
    private var hotelSiteFilterLayout: RelativeLayout? = null
    internal var hotelOptionsProgressBar: ProgressBar? = null
    internal var hotelOptionsScrollView: ScrollView? = null
    internal var doneBookHotelButton: Button? = null
    private var siteFilterCount: TextView? = null
    private var spaceTypeCount: TextView? = null
    private var areaTypeCount: TextView? = null
    private var reservableRoomsAvailableLabel: TextView? = null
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
    internal var pressedFromFilters = false
    internal var bookHotelHeaderText: TextView? = null
    private var bookedHotelsListAdapter: ReservationsAdapter? = null
    var bookedHotelsSwipeRefresh: SwipeRefreshLayout? = null
    private var bookedHotelsProgressBar: ProgressBar? = null

    var hotelSiteListView: RelativeLayout? = null
    var hotelSiteListSwipeRefresh: SwipeRefreshLayout? = null
    var hotelSiteListProgressBar: ProgressBar? = null
    private var hotelSiteListErrorView: TextView? = null

    var hotelReservableListSwipeRefresh: SwipeRefreshLayout? = null
    var hotelsDurationPickerView: RelativeLayout? = null
    private var checkInDatePicker: DateTimePicker? = null
    private var checkInTimePicker: DateTimePicker? = null
    private var checkOutDatePicker: DateTimePicker? = null
    private var checkOutTimePicker: DateTimePicker? = null
    private var bookedHotelsDatePicker: DateTimePicker? = null
    private var allDaySwitch: SwitchCompat? = null
    var hotelEquipmentListView: RelativeLayout? = null
    internal var assignedHotelAreas: Map<String, String> = mapOf()
    private var hotelSiteToAreaIdPairs: List<Pair<Site, String>> = listOf()
    var hotelEquipmentSwipeRefresh: SwipeRefreshLayout? = null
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

    private var microsoftAuthenticationErrorTime: Long? = null

    private var isFilterApplied: Boolean = false

    /**
     * Everything in this companion is static, so check-in and check-out times, the all-day flag,
     * the selected equipment and the default site are shared by every ListHotelManager and outlive
     * any single instance for as long as the process runs.
     */
    companion object {
        private var defaultSite : Site? = null
        private var isDefaultCheckInOutTimeSet = false
        private val TAG = ListHotelManager::class.java.simpleName
        /**
         * These run once, when the companion is first loaded, so they hold the time of first use
         * rather than the time each manager is built.
         */
        private var hotelCheckInDate: Calendar = defaultCheckInTime()
        private var hotelCheckOutDate: Calendar = defaultCheckOutTime()
        private var isAllDay: Boolean = true
        private var selectedEquipment = setOf<String>()

        // Rounds the current time up to the next half hour
        fun defaultCheckInTime(): Calendar {
            val calendar: Calendar = Calendar.getInstance()
            val currentMinute = calendar.get(Calendar.MINUTE)
            // At 10:17 this adds 13 minutes, giving 10:30, and at 10:45 it adds 15, giving 11:00.
            // At exactly 10:00 it adds a full 30 minutes, so the result is always later than now.
            // Seconds and milliseconds are left as they were.
            calendar.add(Calendar.MINUTE, (30 - (currentMinute % 30)))
            return calendar
        }

        fun defaultCheckOutTime(): Calendar {
            val calendar: Calendar = Calendar.getInstance()
            // Check-out is exactly one day after the current moment, at the same time of day. It
            // is not aligned to the half-hour rounding used for check-in. Calendar.add carries
            // over month and year ends, so 31 January becomes 1 February.
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            return calendar
        }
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
     * The user controls are always set up first. The booked-hotels layout is shown and its list
     * refreshed only when isBookedHotelsShown() returns true.
     */
    fun initializeSpaceAreaType(activity: Activity) {
        setUserControls(activity)
        if (isBookedHotelsShown()) {
            showBookedHotelsLayout()
            updateBookedHotelsList(activity)
        }
    }
}
