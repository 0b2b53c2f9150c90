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
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.indoors.adapter.AvailableMeetingRoomsListAdapter
import com.esri.indoors.adapter.EquipmentFilterListAdapter
import com.esri.indoors.adapter.MeetingRoomsBldFilterListAdapter
import com.esri.indoors.adapter.MeetingRoomsFloorFilterListAdapter
import com.esri.indoors.adapter.MeetingsSiteFilterAdapter
import com.esri.indoors.adapter.ReservationsAdapter
import com.esri.indoors.customComponents.DateTimePicker
import com.esri.indoors.fragment.MapFragment
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Site
import com.google.android.material.tabs.TabLayout
import java.util.Calendar

class ListMeetingRoomsManager(private var mapFragment: MapFragment) {

    private val TAG = ListMeetingRoomsManager::class.java.simpleName
    private var emptyBookedMeetingRoomsText: TextView? = null
    // meeting rooms list components
    var meetingRoomTabLayout: TabLayout? = null
    var meetingRoomsList: List<IndoorsUnit>? = null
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
    private var bldFilterList: RecyclerView? = null
    private var bldFilterErrorView: TextView? = null
    private var bldFloorFilterBackBtn: ImageView? = null

    // floor filter components
    var meetingRoomsFloorBldFilterLayout: RelativeLayout? = null
    var meetingRoomsFloorBldFilterHeader: RelativeLayout? = null
    private var floorFilterLayout: RelativeLayout? = null
    private var equipmentRowLayout: RelativeLayout? = null
    private var backButtonBldFilter: ImageView? = null
    private var floorFilterChevron: ImageView? = null
    private var floorFilterList: RecyclerView? = null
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
    private var filterButtonTitle: TextView? = null
    // filter field
    private var isFilterApplied = false
    // capacity filter
    private var minCapacitySelection: RadioButton? = null
    private var maxCapacitySelection: RadioButton? = null
    private var exactCapacitySelection: RadioButton? = null
    private var minCapacityLabel: TextView? = null
    private var maxCapacityLabel: TextView? = null
    private var capacitySeekBar: SeekBar? = null
    private var capacityNumberTextView: TextView? = null

    var isMinCapacitySelected = false
    private var availabilityText: TextView? = null
    // Available meeting rooms components
    var availableMeetingRoomsLayout: RelativeLayout? = null
    private var siteFilterLayout: RelativeLayout? = null
    var meetingRoomsBldFilterLayout: RelativeLayout? = null
    var meetingRoomsSiteFilterLayout: RelativeLayout? = null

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
    var isExactCapacitySelected: Boolean = false
    var anyBldFilterRadioButton: RadioButton? = null
    var anySiteFilterRadioButton: RadioButton? = null
    var anyEquipmentCheckBox: CheckBox? = null
    var equipmentErrorView: TextView? = null

    // equipment fields
    private var equipmentFilterList: RecyclerView? = null
    private var equipmentListAdapter: EquipmentFilterListAdapter? = null
    // floor filter fields
    private var meetingRoomsFloorFilterListAdapter: MeetingRoomsFloorFilterListAdapter? = null
    // building filter fields
    var meetingRoomsListProgressBar: ProgressBar? = null
    private var meetingRoomsBldFilterListAdapter: MeetingRoomsBldFilterListAdapter? = null
    private var siteFilterList: RecyclerView? = null
    private var siteFilterAdapter: MeetingsSiteFilterAdapter? = null

    companion object {

        private var defaultSite: Site? = null
        private var isAllDayMtg = false
        /**
         * Held in the companion, so one start time is shared by every instance and is set once, on
         * first use of the companion, not per screen.
         */
        private var mtgRoomStartDate: Calendar = defaultStartTime()
        /**
         * Set once alongside the start time and shared the same way.
         */
        private var mtgRoomEndDate: Calendar = defaultEndTime()
        /**
         * Empty means no equipment is chosen yet.
         */
        private var selectedEquipment = emptySet<String>()

        /**
         * Rounds the current time to the next half-hour mark at least thirty minutes ahead. At
         * 10:17 this gives 11:00, and at 10:45 it gives 11:30. Seconds and milliseconds are left
         * as they are.
         */
        fun defaultStartTime(): Calendar {
            // The minute is read from one Calendar and applied to another, so a call made right at
            // a minute boundary can round from a minute that has since passed.
            return if (Calendar.getInstance().get(Calendar.MINUTE) < 30) {
                Calendar.getInstance().apply {
                    set(Calendar.MINUTE, 0)
                    // Adding through Calendar carries into the next day, so 23:40 becomes 00:30
                    // the following day.
                    add(Calendar.HOUR, 1)
                }
            } else {
                Calendar.getInstance().apply {
                    set(Calendar.MINUTE, 30)
                    add(Calendar.HOUR, 1)
                }
            }
        }

        /**
         * Uses the same rounding as defaultStartTime, so at 10:17 this also gives 11:00, and at
         * 10:45 it gives 11:30.
         */
        fun defaultEndTime(): Calendar {
            return if (Calendar.getInstance().get(Calendar.MINUTE) < 30) {
                Calendar.getInstance().apply {
                    set(Calendar.MINUTE, 0)
                    add(Calendar.HOUR, 1)
                }
            } else {
                Calendar.getInstance().apply {
                    set(Calendar.MINUTE, 30)
                    // Adding through Calendar carries into the next day, just as it does for the
                    // start time.
                    add(Calendar.HOUR, 1)
                }
            }
        }
    }

    /**
     * The booked rooms list is only shown and refreshed when that layout is the one on display.
     * Otherwise only the controls and branding are set up.
     */
    fun initializeAvailableMeetingRooms(activity: Activity) {
        // setup activity ui components
        setUserControls(activity, false)
        applyBranding(activity)
        // This check runs after the controls are set up, so the booked layout it reveals is
        // already set up when it is shown.
        if (isBookedMeetingRoomsShown()) {
            showBookedMeetingRoomsLayout()
            updateBookedMeetingRoomsList(activity)
        }

    }

}
