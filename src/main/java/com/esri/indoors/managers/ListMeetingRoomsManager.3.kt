package com.esri.indoors.managers

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.indoors.R
import com.esri.indoors.adapter.ReservationsAdapter
import com.esri.indoors.customComponents.DateTimePicker
import com.esri.indoors.fragment.MapFragment
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.IndoorsReservationModelHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Reservation
import com.google.android.material.tabs.TabLayout
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

/**
 * Drives the available and booked meeting-room views. The booked tab is offered only when the
 * indoors reservation model is in use.
 */
class ListMeetingRoomsManager(private val mapFragment: MapFragment) {
    private val TAG = javaClass.simpleName
    private var isFilterApplied: Boolean = false
    private var isMinCapacitySelected: Boolean = false
    private var isExactCapacitySelected: Boolean = false
    private var selectedCapacity: Int = 0
    lateinit var meetingRoomsList: List<IndoorsUnit>

    // views for available meeting rooms
    private var availableMeetingRoomsLayout: RelativeLayout? = null
    private var filterButton: ImageView? = null
    private var meetingRoomsListProgressBar: ProgressBar? = null
    private var emptyMeetingRoomsListText: TextView? = null
    private var meetingRoomsListErrorDisplay: TextView? = null
    private var availabilityText: TextView? = null

    // views for booked meeting rooms
    private var bookedMeetingRoomsLayout: RelativeLayout? = null
    private var bookedMeetingRoomsSwipeRefresh: SwipeRefreshLayout? = null
    private var bookedMeetingRoomsDatePicker: DateTimePicker? = null
    private var bookedMeetingRoomsList: RecyclerView? = null
    private var bookedMeetingRoomsProgressBar: ProgressBar? = null
    private var emptyBookedMeetingRoomsText: TextView? = null
    private var meetingRoomTabLayout: TabLayout? = null
    private var bookedMeetingRoomsListAdapter: ReservationsAdapter? = null

    private fun setupTabLayout(activity: Activity) {
        if (MapManager.instance.useIndoorsReservationModel()) {
            meetingRoomTabLayout?.visibility = View.VISIBLE

            // add listener
            meetingRoomTabLayout?.clearOnTabSelectedListeners()
            meetingRoomTabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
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
            // With no tab selected, the position is -1, so isBookedMeetingRoomsShown stays false.
            meetingRoomTabLayout?.selectTab(null)
            meetingRoomTabLayout?.visibility = View.GONE
        }
    }

    /**
     * Elvis binds tighter than ==, so a missing tab layout counts as position 0 and reads as the
     * available-rooms tab. Position 1 is the booked tab.
     */
    private fun isBookedMeetingRoomsShown() = meetingRoomTabLayout?.selectedTabPosition ?: 0 == 1

    private fun showAvailableMeetingRoomsLayout(activity: Activity?) {
        bookedMeetingRoomsLayout?.visibility = View.GONE
        availableMeetingRoomsLayout?.visibility = View.VISIBLE
        // Without an activity, only the layouts are swapped. Default times and user controls are
        // left as they were.
        if (activity != null) {
            setDefaultStartEndTimes()
            setUserControls(activity, true)
        }
    }

    private fun showBookedMeetingRoomsLayout() {
        availableMeetingRoomsLayout?.visibility = View.GONE
        bookedMeetingRoomsLayout?.visibility = View.VISIBLE
        // Available-unit pins belong only to the available-rooms view.
        mapFragment.removeAvailableUnitsPins()
    }

    private fun updateBookedMeetingRoomsList(activity: Activity) {
        bookedMeetingRoomsProgressBar?.visibility = View.VISIBLE
        // Stale reservations are cleared so a previous day's bookings do not show while the new
        // day loads.
        bookedMeetingRoomsListAdapter?.updateData(listOf())
        emptyBookedMeetingRoomsText?.visibility = View.GONE
        // The progress bar shows loading, so the pull-to-refresh spinner is stopped.
        bookedMeetingRoomsSwipeRefresh?.isRefreshing = false

        val indoorsMap = MapManager.instance.indoorsMap
        val reservationsLayer = indoorsMap?.reservationsLayer
        if (reservationsLayer == null)
            // With no reservations layer, the list is shown empty, which shows the empty-bookings
            // message.
            showBookedMeetingRooms(listOf(), activity)
        else {
            val selectedDate = bookedMeetingRoomsDatePicker?.dateValue
            reservationsLayer.getUsersFutureReservationsByType(ReservationsLayer.ReservationType.MEETING_ROOM, activity, selectedDate) successUi {
                // ignore results for a day that is no longer selected
                if (selectedDate?.timeInMillis == bookedMeetingRoomsDatePicker?.dateValue?.timeInMillis) {
                    val (goodReservations, badReservations) = IndoorsReservationModelHelper.instance.filterInvalidReservations(it)
                    IndoorsReservationModelHelper.instance.showInvalidReservationsPopup(badReservations, activity)
                    showBookedMeetingRooms(goodReservations, activity)
                }
            } failUi {
                // A failed request shows as an empty list, and the message then depends on network
                // availability.
                showBookedMeetingRooms(listOf(), activity)
            }
        }
    }

    private fun showBookedMeetingRooms(reservations: List<Reservation>, activity: Activity?) {
        // The adapter is created once, and only when an activity is available. Later calls only
        // replace its data.
        if (bookedMeetingRoomsListAdapter == null) {
            if (activity != null) {
                bookedMeetingRoomsListAdapter = ReservationsAdapter(activity)
                bookedMeetingRoomsListAdapter?.reservationType = ReservationsLayer.ReservationType.MEETING_ROOM
                // Removing a booking may empty the list, so the empty message is rechecked.
                bookedMeetingRoomsListAdapter?.setOnItemRemovedListener {
                    updateEmptyBookingsMessage(activity)
                }
                bookedMeetingRoomsListAdapter?.setRefreshNeededListener {
                    updateBookedMeetingRoomsList(activity)
                }
            }

            bookedMeetingRoomsList?.adapter = bookedMeetingRoomsListAdapter
        }

        bookedMeetingRoomsProgressBar?.visibility = View.GONE
        bookedMeetingRoomsListAdapter?.updateData(reservations)
        updateEmptyBookingsMessage(activity)
    }

    private fun updateEmptyBookingsMessage(context: Context?) {
        // A missing adapter counts as empty. A context is needed to load the message strings.
        if (bookedMeetingRoomsListAdapter?.isEmpty ?: true && context != null) {
            if (emptyBookedMeetingRoomsText != null) {
                val textToDisplay =
                    if (Utilities.isNetworkAvailable(context)) {
                        // No selected date means the list covers all future bookings rather than
                        // one day.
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

    private fun getAvailableMeetingRooms(activity: Activity) {
        // initialize the list as empty
        meetingRoomsList = listOf()
        setAvailableMeetingRoomsListInAdapter(meetingRoomsList, activity)

        meetingRoomsListProgressBar?.visibility = View.VISIBLE
        availabilityText?.text = getAvailabilityText(activity, startDate, endDate)

        if (MapManager.instance.useIndoorsReservationModel()) {
            useIndoorsReservationModelForListMtgRooms(activity)
        } else {
            useMicrosoft365ForListMtgRooms(activity)
        }

        AppSharedPreferences.run {
            // Any building or floor filter, or any capacity option, counts as an applied filter
            // and switches the filter icon.
            isFilterApplied = activity.getMeetingRoomBuildingFilter().isNotEmpty() || activity.getMeetingRoomFloorFilter().isNotEmpty() ||
                    (isMinCapacitySelected || isExactCapacitySelected || selectedCapacity != 0)

            filterButton?.setImageDrawable(if (isFilterApplied) ContextCompat.getDrawable(activity, R.drawable.ic_filter_applied) else ContextCompat.getDrawable(activity, R.drawable.ic_filter))
        }
    }

    private fun useIndoorsReservationModelForListMtgRooms(activity: Activity) {
        IndoorsReservationModelHelper.instance.getAvailableMeetingRooms(startDate, endDate) successUi {
            setSiteFilterVisibility(activity, it)
            setEquipmentFilterVisibility(activity)
            // Site filter visibility is decided from the unfiltered result, before capacity,
            // building, floor, site and equipment filters narrow it.
            meetingRoomsList = filterByCapacityBuildingFloorSiteEquipment(selectedCapacity, it, activity)
            emptyMeetingRoomsListText?.visibility = View.GONE
            meetingRoomsListErrorDisplay?.visibility = View.GONE
            addDistancesAndSetMtgRoomsListInAdapter(meetingRoomsList, activity)
        } failUi {
            // On failure, both the progress bar and the error view are hidden, and only the
            // empty-list text is shown.
            Log.e(TAG, "Failed to get meeting rooms from reservations model ${it.message}")
            meetingRoomsListProgressBar?.visibility = View.GONE
            meetingRoomsListErrorDisplay?.visibility = View.GONE
            showEmptyMeetingRoomsListText(activity)
            setAvailableMeetingRoomsListInAdapter(listOf(), activity)
        }
    }
}
