package com.esri.indoors.fragment

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.indoors.R
import com.esri.indoors.adapter.CalendarEventsListAdapter
import com.esri.indoors.adapter.SpaceTypeListAdapter
import com.esri.indoors.helpers.OverrideMessageException
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.CalendarManager
import com.esri.indoors.managers.ListHotelManager
import com.esri.indoors.managers.ListMeetingRoomsManager
import com.esri.indoors.managers.MyPlacesManager
import com.esri.indoors.models.CalendarEvent
import com.google.android.material.tabs.TabLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import io.realm.Realm
import java.util.Calendar
import nl.komponents.kovenant.then
import nl.komponents.kovenant.unwrap
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class MapFragment : Fragment() {

    internal val TAG = MapFragment::class.java.simpleName
    /**
     * Fraction used in anchor and height calculations. The booking views raise it to 1 before
     * anchoring.
     */
    private var panelWeight = 0.4f
    private var realm: Realm? = null
    /**
     * Id of the latest schedule request. Every callback compares its own id with this and ignores
     * itself on mismatch.
     */
    private var schedulesRequestId = 0

    private var slidingPanel: SlidingUpPanelLayout? = null

    // Show map calendar events
    private var calendarEventsListAdapter: CalendarEventsListAdapter? = null

    // Book Places & calendar events
    private var spaceTypeLayout: RelativeLayout? = null
    private var areaTypeLayout: RelativeLayout? = null
    private var hotelSiteFilterLayout: RelativeLayout? = null
    private var hotelEquipmentFilterLayout: RelativeLayout? = null

    // Show schedule events list layout
    private var schedulesCalendarEventsListView: RecyclerView? = null
    private var schedulesDetailsLayout: RelativeLayout? = null
    private var schedulesNoDataText: TextView? = null
    private var schedulesTabLayout: TabLayout? = null

    // Book Hotels UI
    private var hotelDurationLayout: RelativeLayout? = null
    private var hotelFiltersHeader: RelativeLayout? = null

    // Book Places filters
    private var bookWorkspacesHeaderLayout: RelativeLayout? = null
    private var workspacesHeaderLayout: RelativeLayout? = null
    private var workspacesDetailsLayout: RelativeLayout? = null
    private var bookWorkspacesLayout: RelativeLayout? = null
    private var spaceTypeListAdapter: SpaceTypeListAdapter? = null
    private var spaceTypeCount: TextView? = null

    // Book Meeting Rooms UI
    private var meetingRoomsHeaderLayout: RelativeLayout? = null
    private var meetingRoomsDurationFilterHeader: RelativeLayout? = null
    private var meetingRoomFloorBldFilterHeader: RelativeLayout? = null
    private var meetingRoomsFloorBldFilterLayout: RelativeLayout? = null
    private var meetingRoomsLayout: RelativeLayout? = null
    private var meetingRoomsDurationFilterLayout: RelativeLayout? = null
    private var meetingRoomsFloorFilterHeader: RelativeLayout? = null
    private var meetingRoomsFloorFilterLayout: RelativeLayout? = null
    private var meetingRoomsBldFilterHeader: RelativeLayout? = null
    private var meetingRoomsBldFilterLayout: RelativeLayout? = null

    private var meetingRoomsEquipmentFilterLayout: RelativeLayout? = null
    private var meetingRoomsSiteFilterLayout: RelativeLayout? = null

    /**
     * Starts true until the first calendar load decides whether calendars are enabled and
     * permitted.
     */
    private var showCalendarNotSetUpHint:    Boolean = true

    private var myPlacesManager: MyPlacesManager? = null
    internal var listHotelManager = ListHotelManager(this)
    private val meetingRoomsManager = ListMeetingRoomsManager(this)

    private var swipeRefreshLayout: SwipeRefreshLayout? = null


    private fun updateCalendarEvents(context: Context, day: Calendar) {
        swipeRefreshLayout?.let { it.isRefreshing = true }


        val calendars = CalendarManager.instance.getAllSyncedCalendars(realm)
                .filter { it.useCalendar }
                .mapNotNull { it.calendarId }


        // True when no synced calendar is enabled or READ_CALENDAR is denied. It is passed on
        // inverted as calendarAccessGranted, so the calendar tab then shows an empty message.
        showCalendarNotSetUpHint = calendars.isEmpty() || !isCalendarReadPermissionGranted()

        // Taking a fresh id here makes any request still in flight stale, whichever of the two
        // loaders started it.
        val requestId = CalendarManager.instance.nextRequestId
        schedulesRequestId = requestId

        CalendarManager.instance
                .getAllAvailableEvents(context, day = day, calendarIds = calendars, requestId = requestId)
                .then {
                    // This returns a nested promise. unwrap flattens it so successUi receives the
                    // inner result, not a promise.
                    updateCalendarEvents(context, requestId)
                }
                .unwrap()
                .successUi {
                    // Only the newest request may touch the list: an older, slower response is
                    // dropped so it cannot overwrite results for the day picked later.
                    if (schedulesRequestId == requestId) {
                        updateCalendarEventsList(context, it)
                        if (it.isNotEmpty()) {
                            schedulesNoDataText?.let {
                                it.visibility = View.GONE
                            }
                        } else {
                            setNoEventsDataTextVisible(!showCalendarNotSetUpHint)
                        }
                    }
                }
                .alwaysUi {
                    // The spinner is cleared only by the latest request; a stale one finishing
                    // must not stop the refresh of a newer one.
                    if (schedulesRequestId == requestId) {
                        swipeRefreshLayout?.let { it.isRefreshing = false }
                    }
                }
                .failUi {
                    if (schedulesRequestId == requestId) {
                        Log.e(TAG, "Error getAllAvailableEvents (" + it.message + ")")

                        updateCalendarEventsList(context, emptyList())
                        setNoEventsDataTextVisible(!showCalendarNotSetUpHint)
                    }
                }
    }

    private fun updateMapEvents(context: Context) {
        swipeRefreshLayout?.let { it.isRefreshing = true }

        val requestId = CalendarManager.instance.nextRequestId
        schedulesRequestId = requestId

        CalendarManager.instance
                .getAllFeatureEvents(requestId, context)
                .successUi {
                    // Map results are also dropped once the calendar tab is selected, so they
                    // never replace calendar events shown there.
                    if (schedulesRequestId == requestId && !isCalendarTabSelected()) {
                        updateCalendarEventsList(context, it)
                        if (it.isNotEmpty()) {
                            schedulesNoDataText?.let { it.visibility = View.GONE }
                        } else {
                            setNoEventsDataTextVisible()
                        }
                    }
                }
                .alwaysUi {
                    if (schedulesRequestId == requestId && !isCalendarTabSelected()) {
                        swipeRefreshLayout?.let { it.isRefreshing = false }
                    }
                }
                .failUi {
                    if (schedulesRequestId == requestId && !isCalendarTabSelected()) {
                        Log.e(TAG, "Error getAllFeatureEvents (" + it.message + ")")
                        updateCalendarEventsList(context, emptyList())
                        // Only an OverrideMessageException supplies its own text. Any other
                        // failure falls back to the default hint.
                        setNoEventsDataTextVisible(message = (it as? OverrideMessageException)?.message)
                    }
                }
    }


    /**
     * An explicit message wins. Otherwise the calendar tab shows nothing without access, and the
     * map tab shows a hint. Each uses "today" wording only when the chosen day is the current
     * date.
     */
    private fun setNoEventsDataTextVisible(calendarAccessGranted: Boolean = true, message: String? = null) {
        context?.let { context ->
            val msg = message?.let { return@let it  } ?: if (isCalendarTabSelected()) {
                if (calendarAccessGranted) {
                    if (Utilities.isSameDay(CalendarManager.instance.calendar, Calendar.getInstance())) {
                        context.getString(R.string.no_calendar_events_today)
                    } else {
                        context.getString(R.string.no_calendar_events_selected)
                    }
                } else {
                    ""
                }
            } else {
                if (Utilities.isSameDay(CalendarManager.instance.calendar, Calendar.getInstance())) {
                    context.getString(R.string.no_events_hint_today)
                } else {
                    context.getString(R.string.no_events_hint)
                }
            }

            schedulesNoDataText?.let { it.text = "" }
            schedulesNoDataText?.let { it.visibility = View.VISIBLE }
            schedulesNoDataText?.let { it.text = msg }
        }
    }

    private fun isCalendarTabSelected(): Boolean {
        // Tab 0 is the calendar. With no tab layout, the calendar is assumed.
        return schedulesTabLayout?.let { it.selectedTabPosition == 0 } ?: run { true }
    }

    private fun isCalendarReadPermissionGranted(): Boolean {
        // Reports false while the fragment is detached from its activity.
        return activity?.applicationContext?.let {
            ContextCompat.checkSelfPermission(it, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
        } ?: false
    }


    private fun updateCalendarEventsList(context: Context, events: List<CalendarEvent>) {
        // The adapter is created on the first call and reused after that. Only reuse resizes the
        // panel, because a changed row count changes its height.
        if (calendarEventsListAdapter == null) {
            calendarEventsListAdapter = CalendarEventsListAdapter(context)
            calendarEventsListAdapter?.updateData(events)
            schedulesCalendarEventsListView?.adapter = calendarEventsListAdapter
        } else {
            calendarEventsListAdapter?.updateData(events)
            setPanelHeight()

            schedulesDetailsLayout?.requestLayout()
        }

        updateMapEventsFilterIcon()
    }

    private fun showPlaces() {
        setPanelLayout()

        adjustPanelListView()

        myPlacesManager?.updatePlaces(context)
    }

    fun showWorkspaces(checkAssignedHotelAreas: Boolean) {
        spaceTypeCount?.let {
            // Shows "any" when no space types are selected or the set is absent; otherwise shows
            // the count.
            if ((spaceTypeListAdapter?.spaceTypeSet?.size == null) || (spaceTypeListAdapter?.spaceTypeSet?.size == 0))
                it.text = context?.getString(com.esri.indoors.R.string.any)
            else
                it.text = spaceTypeListAdapter?.spaceTypeSet?.size.toString()
        }

        // Nothing happens while detached from an activity, because the manager and anchor
        // calculation need it.
        activity?.let {
            // The views are handed to the manager before initializeSpaceAreaType runs, so
            // initialization finds them in place.
            listHotelManager.setHotelDurationLayout(hotelDurationLayout)
            listHotelManager.setHotelHeaderLayout(workspacesHeaderLayout)
            listHotelManager.setHotelDetailsLayout(workspacesDetailsLayout)
            listHotelManager.setBookHotelHeaderLayout(bookWorkspacesHeaderLayout)
            listHotelManager.setHotelSpaceListView(spaceTypeLayout)

            listHotelManager.setHotelAreaListView(areaTypeLayout)
            listHotelManager.setHotelSiteListView(hotelSiteFilterLayout)
            listHotelManager.setHotelEquipmentListView(hotelEquipmentFilterLayout)
            listHotelManager.setHotelsReservableLayout(bookWorkspacesLayout)
            listHotelManager.setHotelFiltersHeaderLayout(hotelFiltersHeader)
            listHotelManager.setHotelsDurationPickerView(hotelDurationLayout)
            listHotelManager.initializeSpaceAreaType(it)

            // Load assigned areas
            if(checkAssignedHotelAreas)
                listHotelManager.refreshAssignedHotelAreas(it)

            // The weight must be set first: the anchor below is computed from panelWeight, and
            // setPanelHeight runs after both.
            setPanelWeight(1f)
            slidingPanel?.anchorPoint = Utilities.getAnchorHeightFromDensity(it, 0.58f, panelWeight)
            setPanelHeight()
            setVisiblePanel(workspacesHeaderLayout, workspacesDetailsLayout)
            setBottomPlaceHolderViewHeight()
            anchorPanel()
            adjustPanelListView()
        }
    }

    fun showMeetingRooms() {
        activity?.let {
            // Headers
            meetingRoomsManager.setMeetingRoomsHeader(meetingRoomsHeaderLayout)
            meetingRoomsManager.setMeetingRoomsDurationFilterHeader(meetingRoomsDurationFilterHeader)
            meetingRoomsManager.setMeetingRoomsFloorBldFilterHeader(meetingRoomFloorBldFilterHeader)
            // Layouts
            meetingRoomsManager.setMeetingRoomsFloorBldFilterLayout(meetingRoomsFloorBldFilterLayout)
            meetingRoomsManager.setMeetingRoomsLayout(meetingRoomsLayout)
            meetingRoomsManager.setMeetingRoomsDurationFilterLayout(meetingRoomsDurationFilterLayout)
            meetingRoomsManager.setMeetingRoomsFloorFilterHeader(meetingRoomsFloorFilterHeader)
            meetingRoomsManager.setMeetingRoomsFloorFilterLayout(meetingRoomsFloorFilterLayout)
            meetingRoomsManager.setMeetingRoomsBldFilterHeader(meetingRoomsBldFilterHeader)
            meetingRoomsManager.setMeetingRoomsBldFilterLayout(meetingRoomsBldFilterLayout)
            meetingRoomsManager.setMeetingRoomsSiteFilterLayout(meetingRoomsSiteFilterLayout)
            meetingRoomsManager.setMeetingRoomEquipmentFilterLayout(meetingRoomsEquipmentFilterLayout)

            // Runs after all views are registered with the manager.
            meetingRoomsManager.initializeAvailableMeetingRooms(it)

            meetingRoomsManager.setBuildingFloorSiteCountLabel(it)

            // Show panel
            setPanelWeight(1f)
            slidingPanel?.anchorPoint = Utilities.getAnchorHeightFromDensity(it, 0.58f, panelWeight)
            setPanelHeight()
            setVisiblePanel(meetingRoomsHeaderLayout, meetingRoomsLayout)
            setBottomPlaceHolderViewHeight()
            anchorPanel()
            adjustPanelListView()
        }
    }
}
