package com.esri.indoors.managers

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.indoors.R
import com.esri.indoors.adapter.ReservationsAdapter
import com.esri.indoors.customComponents.DateTimePicker
import com.esri.indoors.fragment.MapFragment
import com.esri.indoors.helpers.IndoorsReservationModelHelper
import com.esri.indoors.helpers.ReservationNotificationHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.IndoorsMap
import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.models.Reservation
import com.google.android.material.tabs.TabLayout
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class ListHotelManager {

    /** views related to hotel reservations section  */
    //#region Views

    //Available hotels views
    private var availableHotelsLayout: RelativeLayout? = null
    private var availableHotelsExtraLayout: RelativeLayout? = null
    private var noAssignedHotelAreasText: TextView? = null
    private var hotelsReservableLayout: RelativeLayout? = null
    var hotelReservableListSwipeRefresh: SwipeRefreshLayout? = null
        private set
    private var hotelAreaListSwipeRefresh: SwipeRefreshLayout? = null
    private var hotelSpaceListSwipeRefresh: SwipeRefreshLayout? = null
    var hotelSiteListSwipeRefresh: SwipeRefreshLayout? = null
        private set
    var hotelEquipmentSwipeRefresh: SwipeRefreshLayout? = null
        private set

    //Booked hotels views
    private var bookHotelHeaderLayout: RelativeLayout? = null
    internal var bookHotelHeaderText: TextView? = null
    private var hotelTabLayout: TabLayout? = null
    private var bookedHotelsLayout: RelativeLayout? = null
    private var bookedHotelsDatePicker: DateTimePicker? = null
    private var bookedHotelsList: RecyclerView? = null
    private var bookedHotelsProgressBar: ProgressBar? = null
    private var emptyBookedHotelsText: TextView? = null
    var bookedHotelsSwipeRefresh: SwipeRefreshLayout? = null
        private set
    private var bookedHotelsListAdapter: ReservationsAdapter? = null

    internal var pressedFromFilters = false

    private fun setupTabLayout(activity: Activity) {
        val isUsingHotelReservations = MapManager.instance.useIndoorsReservationModel()
        if (isUsingHotelReservations) {
            hotelTabLayout?.visibility = View.VISIBLE
            // Drops listeners from earlier calls so a tab change does not run twice.
            hotelTabLayout?.clearOnTabSelectedListeners()

            hotelTabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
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
            // Clearing the selection makes the selected position -1, so isBookedHotelsShown reads
            // false.
            hotelTabLayout?.selectTab(null)
            hotelTabLayout?.visibility = View.GONE
        }
    }

    internal val isBookedHotelsShown: Boolean
        get() {
            // Tab 1 is the booked list. Any other position, including none, means available
            // hotels.
            return hotelTabLayout?.selectedTabPosition == 1
        }

    internal fun showAvailableHotelsLayout(activity: Activity?) {
        bookedHotelsLayout?.visibility = View.GONE
        availableHotelsLayout?.visibility = View.VISIBLE

        // assignedHotelAreas is lateinit. Reading it before it is set throws.
        if (assignedHotelAreas.isEmpty()) {
            showNoHotelAreasMessage(activity)
        } else {
            noAssignedHotelAreasText?.visibility = View.GONE
            availableHotelsExtraLayout?.visibility = View.VISIBLE
        }

        // Check-in/out defaults and listeners need an activity, so they are skipped without one.
        activity?.let {
            setDefaultCheckInOutTimes(it)
            setCheckInCheckOutDateListener(it)
            setCheckInCheckOutTimeListener()
        }
    }

    private fun showBookedHotelsLayout() {
        availableHotelsLayout?.visibility = View.GONE
        availableHotelsExtraLayout?.visibility = View.GONE
        bookedHotelsLayout?.visibility = View.VISIBLE
        // Pins for available units would otherwise stay on the map behind the booked list.
        mapFragment.removeAvailableUnitsPins()
    }

    private fun updateBookedHotelsList(activity: Activity?) {
        bookedHotelsProgressBar?.visibility = View.VISIBLE
        //Remove any bookings currently shown in the list, but preserve the adapter object
        bookedHotelsListAdapter?.updateData(emptyList())
        emptyBookedHotelsText?.visibility = View.GONE
        // The progress bar shows loading, so the swipe spinner is stopped right away.
        bookedHotelsSwipeRefresh?.isRefreshing = false

        val indoorsMap: IndoorsMap? = MapManager.instance.indoorsMap
        val reservationsLayer: ReservationsLayer? = indoorsMap?.reservationsLayer
        // Without a reservations layer there is nothing to query, so the empty state is shown at
        // once.
        if (reservationsLayer == null) {
            showBookedHotels(emptyList(), activity)
        } else {
            val dateFilter = bookedHotelsDatePicker?.dateValue
            reservationsLayer.getUsersFutureReservationsByType(
                ReservationsLayer.ReservationType.HOTEL,
                activity as Context?,
                dateFilter
            ).successUi { bookings ->
                //In case the date picker was changed while the request was running,
                //check that the results are still relevant
                val filterDate = dateFilter?.timeInMillis
                // Drops results when the picker moved on while the request ran; two null dates
                // count as a match. A dropped result leaves the progress bar up for the newer
                // request to hide.
                if (filterDate == bookedHotelsDatePicker?.dateValue?.timeInMillis) {
                    val pair = IndoorsReservationModelHelper.instance.filterInvalidReservations(bookings)
                    val results = pair.first
                    val invalidResults = pair.second

                    //If user has invalid reservations, display messages to user
                    IndoorsReservationModelHelper.instance.showInvalidReservationsPopup(invalidResults, activity)

                    showBookedHotels(results, activity)

                    //Notify the user of upcoming bookings
                    val isToday = dateFilter == null
                    ReservationNotificationHelper.updateHotelNotifications(activity as Context?, results, isToday)
                }
            }.failUi {
                // On failure the list is emptied, and the empty message then says whether the
                // network is down.
                showBookedHotels(emptyList(), activity)
            }
        }
    }

    private fun showBookedHotels(bookings: List<Reservation>, activity: Activity?) {
        // The adapter is built once and reused. With no activity it stays null, the list gets no
        // adapter, and the next call tries again.
        if (bookedHotelsListAdapter == null) {
            if (activity != null) {
                bookedHotelsListAdapter = ReservationsAdapter(activity)
                bookedHotelsListAdapter?.setReservationType(ReservationsLayer.ReservationType.HOTEL)
                // Removing an item only rechecks the empty message. A refresh request reloads the
                // whole list.
                bookedHotelsListAdapter?.setOnItemRemovedListener { updateEmptyBookingsMessage(activity) }
                bookedHotelsListAdapter?.setRefreshNeededListener { updateBookedHotelsList(activity) }
            }
            bookedHotelsList?.adapter = bookedHotelsListAdapter
        }
        bookedHotelsProgressBar?.visibility = View.GONE
        bookedHotelsListAdapter?.updateData(bookings)
        updateEmptyBookingsMessage(activity)
    }

    private fun updateEmptyBookingsMessage(context: Context?) {
        // A missing adapter counts as empty. Without a context no message can be built, so the
        // text stays hidden.
        if (bookedHotelsListAdapter?.isEmpty != false && context != null) {
            emptyBookedHotelsText?.let {
                // Order matters: no network wins over the no-date and specific-day messages.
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


    private fun setSwipeRefreshListeners(activity: Activity) {
        //Set swipe-to-refresh listener

        //Available reservations
        hotelReservableListSwipeRefresh?.setOnRefreshListener {
            // Each spinner is cleared as soon as the pull happens, not when the reload ends.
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

    //#region Layout Fields
    internal lateinit var mapFragment: MapFragment
    internal lateinit var assignedHotelAreas: Map<String, String>


    fun showAvailableRoomsUI(activity: Activity) {
        // Opening the rooms UI here is not from the filters, so the flag is reset.
        pressedFromFilters = false
        setVisibilityForDurationSpaceAreaSiteFilter(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, activity)

        bookHotelHeaderText?.text = activity.applicationContext.getString(R.string.book_workspace)
        setLayoutInMapFragment(activity, bookHotelHeaderLayout, hotelsReservableLayout)

        getAvailableWorkspaces(activity)
    }
}
