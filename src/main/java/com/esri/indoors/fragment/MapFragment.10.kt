package com.esri.indoors.fragment

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.indoors.R
import com.esri.indoors.helpers.IndoorsReservationModelHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.indoorsModel.IndoorsSchema
import com.esri.indoors.locationTracking.LocationTrackingManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.Poi
import com.esri.indoors.models.Reservation
import kotlin.Unit
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class MapFragment : Fragment() {

    private val TAG = MapFragment::class.java.simpleName

    private var destTitle: TextView? = null
    private var destSubtitle: TextView? = null
    private var destMultipleAssignmentsTextView: TextView? = null
    private var destAssignedToAreaTextView: TextView? = null
    private var searchBtn: ImageView? = null
    /**
     * Id of the most recently requested poi. Callbacks from earlier getRefreshedPoi calls compare
     * against it and drop their result, so a slow reply cannot overwrite a newer card.
     */
    var refreshingPoiUniqueId: String? = null


    fun showDestinationDetails(
        poiUniqueId: String,
        title: String,
        subtitle: String,
        noZoom: Boolean,
        doNotChangePanelHeight: Boolean,
        eventData: Map<String, Any?>) {

        // Hide every content and error view of all three card types first, so nothing from the
        // previously shown poi remains while the new one loads.
        destMultipleAssignmentsTextView?.visibility = View.GONE
        destinationDetailsLayoutErrorContent?.visibility = View.GONE
        destinationDetailsLayoutContent?.visibility = View.GONE
        workorderDetailsLayoutErrorContent?.visibility = View.GONE
        workorderDetailsLayoutContent?.visibility = View.GONE
        reservationDetailsLayoutErrorContent?.visibility = View.GONE
        reservationDetailsLayoutContent?.visibility = View.GONE
        destAssignedToAreaTextView?.visibility = View.GONE
        hideAllDestinationHeaderButtons()

        // The layer name is the first component of the parsed unique id.
        val layerName = Poi.parseUniqueId(poiUniqueId).first

        val layer = MapManager.instance.indoorsMap?.getLayerByName(layerName)
        // A null layer (unknown name) is neither a workorder nor a reservation, so it falls
        // through to the destination views.
        val isWorkorder = layer?.role == IndoorsLayer.Role.WORKORDERS
        val isReservation = layer?.role == IndoorsLayer.Role.RESERVATIONS

        if (!doNotChangePanelHeight) {
            setPanelLayout(isWorkorder = isWorkorder, isReservation = isReservation)
        }

        //if layer is cached, we are just loading the cached version, no need to show progress bar
        val progressBar = when {
            isWorkorder -> workorderDetailsProgressBar
            isReservation -> reservationDetailsProgressBar
            else -> destinationDetailsProgressBar
        }
        // A cached layer loads locally, so the spinner stays hidden. A null layer counts as not
        // cached and shows it.
        progressBar?.visibility = if (layer?.isCached == true) { View.GONE } else { View.VISIBLE }

        // Pull-to-refresh is disabled on all six refresh layouts and any running indicator is
        // stopped while a new poi loads.
        destinationDetailsSwipeRefresh?.isRefreshing = false
        destinationDetailsSwipeRefresh?.isEnabled = false
        destinationDetailsErrorSwipeRefresh?.isRefreshing = false
        destinationDetailsErrorSwipeRefresh?.isEnabled = false

        workorderDetailsSwipeRefresh?.isRefreshing = false
        workorderDetailsSwipeRefresh?.isEnabled = false
        workorderDetailsErrorSwipeRefresh?.isRefreshing = false
        workorderDetailsErrorSwipeRefresh?.isEnabled = false

        reservationDetailsSwipeRefresh?.isRefreshing = false
        reservationDetailsSwipeRefresh?.isEnabled = false
        reservationDetailsErrorSwipeRefresh?.isRefreshing = false
        reservationDetailsErrorSwipeRefresh?.isEnabled = false

        destTitle?.text = title
        destSubtitle?.text = subtitle

        activity?.let { activityContext ->
            refreshingPoiUniqueId = poiUniqueId
            MapManager.instance.getRefreshedPoi(layer, poiUniqueId)
                .successUi { poi ->
                    // ignore results for a poi that is no longer the one being shown
                    if (poiUniqueId == refreshingPoiUniqueId) {
                        showRefreshedPoi(poi, poiUniqueId, noZoom, title, subtitle, eventData)
                    }
                }
                .failUi { error ->
                    if (poiUniqueId == refreshingPoiUniqueId) {
                        // The warning is logged only when the network is available, so offline
                        // failures stay quiet. The card is still shown with a null poi either way.
                        if (context?.let { Utilities.isNetworkAvailable(it) } == true) {
                            Log.w(TAG, "Unable to get poi for info card: ${error.message}")
                        }
                        showRefreshedPoi(null, poiUniqueId, noZoom, title, subtitle, eventData)
                    }
                }

            if (!doNotChangePanelHeight) {
                // Anchoring runs 200 ms later on the main thread. It is skipped under the same
                // flag that skips setPanelLayout, so the panel height stays untouched.
                Handler(Looper.getMainLooper()).postDelayed({ anchorPanel() }, 200)
            }
            searchBtn?.visibility = View.VISIBLE
        }
    }

    /**
     * The returned promise rejects only when the calendar lookup fails. Without READ_CALENDAR the
     * calendar is not queried: the button shows "add to calendar" and the promise resolves.
     */
    fun checkIfReservationExistsInCalendarAndChangeActionButton(activity: Activity, reservation: Reservation): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            IndoorsReservationModelHelper.instance.checkIfReservationExistsInCalendarApp(reservation, activity)
                .successUi { calendarEvent ->
                     if (calendarEvent != null) {
                        reservationAddOrShowCalendarIcon?.setImageResource(R.drawable.ic_calendar_blank)
                        reservationAddOrShowCalendarText?.text = activity.getString(R.string.show)
                    } else {
                        reservationAddOrShowCalendarText?.text = activity.getString(R.string.add_to_calendar)
                        reservationAddOrShowCalendarIcon?.setImageResource(R.drawable.ic_calendar_add)
                    }
                    deferred.resolve()
                }
                .failUi {
                    reservationAddOrShowCalendarText?.text = activity.getString(R.string.add_to_calendar)
                    reservationAddOrShowCalendarIcon?.setImageResource(R.drawable.ic_calendar_add)
                    deferred.reject(it)
                }
        }
        else {
            reservationAddOrShowCalendarText?.text = activity.getString(R.string.add_to_calendar)
            reservationAddOrShowCalendarIcon?.setImageResource(R.drawable.ic_calendar_add)
            deferred.resolve()
        }
        return deferred.promise
    }

    /**
     * Hides all three card spinners regardless of which card type is showing.
     */
    private fun hideInfoCardProgressBar() {
        destinationDetailsProgressBar?.visibility = View.GONE
        workorderDetailsProgressBar?.visibility = View.GONE
        reservationDetailsProgressBar?.visibility = View.GONE
    }

    /**
     * Fills the header line under the title. More than one assignment shows the "see other
     * locations" link. One or none shows current-location info, plus the hotel or hot-desk area
     * label for a single assignment.
     */
    private fun setOtherLocationsOrCurrentLocationTextViewsIfAvailable(poi: Poi?, assignmentsSize: Int) {

        hideAllDestinationHeaderButtons()

        context?.let { activityContext ->

            Utilities.setUnderlinedText(activityContext.getString(R.string.see_other_locations), destMultipleAssignmentsTextView)
            if (assignmentsSize > 1) {
                // If this person/device has multiple assignments
                destMultipleAssignmentsTextView?.visibility = View.VISIBLE
            } else {
                setCurrentLocationInfo(poi, activityContext)
            }
            destMultipleAssignmentsTextView?.setOnClickListener { _ ->
                showMultipleAssignmentsForFeature()
            }

            val indoorsMap = MapManager.instance.indoorsMap
            val hotelAreas = indoorsMap?.areasTable?.getAreasFromAreaType(IndoorsSchema.AreaType.HOTEL)
            val hotDeskAreas = indoorsMap?.areasTable?.getAreasFromAreaType(IndoorsSchema.AreaType.HOT_DESK)
            // Hotel areas are checked before hot-desk areas. An area in neither gets empty text.
            destAssignedToAreaTextView?.text =
                if (hotelAreas?.containsKey(poi?.areaId) == true) {
                    getString(R.string.assign_to_area_with_title).format(getString(R.string.title_hotel), MapManager.instance.indoorsMap?.areasTable?.getAreaNameForAreaId(poi?.areaId))
                } else if (hotDeskAreas?.containsKey(poi?.areaId) == true) {
                    getString(R.string.assign_to_area_with_title).format(getString(R.string.title_hot_desk), MapManager.instance.indoorsMap?.areasTable?.getAreaNameForAreaId(poi?.areaId))
                } else {
                    ""
                }

            destAssignedToAreaTextView?.visibility =
                if (poi?.areaId != null && assignmentsSize == 1) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

            // With no geometry, no assignments and no tracked user for this poi, the
            // multiple-assignments view is reused as a plain "no space assigned" label. Its click
            // handler is removed so tapping does nothing.
            if (poi?.geometry == null && assignmentsSize == 0 && LocationTrackingManager.instance.findUserIdBy(poi) == null) {
                destMultipleAssignmentsTextView?.visibility = View.VISIBLE
                destMultipleAssignmentsTextView?.text = getString(R.string.no_space_assigned)
                destMultipleAssignmentsTextView?.setOnClickListener(null)
            }
        }
    }

    private var destinationDetailsLayoutContent: ViewGroup? = null
    private var destinationDetailsLayoutErrorContent: ViewGroup? = null

    private var workorderDetailsLayoutContent: ViewGroup? = null
    private var workorderDetailsLayoutErrorContent: ViewGroup? = null

    var reservationDetailsLayoutContent: ViewGroup? = null
    var reservationDetailsLayoutErrorContent: ViewGroup? = null

    private var destinationDetailsProgressBar: ProgressBar? = null
    private var workorderDetailsProgressBar: ProgressBar? = null
    var reservationDetailsProgressBar: ProgressBar? = null

    private var destinationDetailsSwipeRefresh: SwipeRefreshLayout? = null
    private var destinationDetailsErrorSwipeRefresh: SwipeRefreshLayout? = null

    private var workorderDetailsSwipeRefresh: SwipeRefreshLayout? = null
    private var workorderDetailsErrorSwipeRefresh: SwipeRefreshLayout? = null


    var reservationDetailsSwipeRefresh: SwipeRefreshLayout? = null
    var reservationDetailsErrorSwipeRefresh: SwipeRefreshLayout? = null

    private var reservationAddOrShowCalendarText: TextView? = null
    private var reservationAddOrShowCalendarIcon: ImageView? = null
}
