package com.esri.indoors.fragment

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.indoors.IPSLocationDataSource
import com.esri.indoors.R
import com.esri.indoors.adapter.PoiDetailsAdapter
import com.esri.indoors.helpers.AppLaunchActionsHelper
import com.esri.indoors.helpers.AppLaunchButton
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.MultipleAssignmentsManager
import com.esri.indoors.managers.MyPlacesManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.managers.PortalManager
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Poi
import io.realm.Realm
import java.util.Calendar
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class MapFragment : Fragment() {

    private var ipsLocationDataSource: IPSLocationDataSource? = null

    private var realm: Realm? = null

    // Main map
    private var mapView: MapView? = null

    // Swipe-Refresh Layouts
    private var destinationDetailsSwipeRefresh: SwipeRefreshLayout? = null
    private var destinationDetailsErrorSwipeRefresh: SwipeRefreshLayout? = null

    // Destination Details Fragment (what's normally shown)
    private var destinationDetailsLayoutContent: ViewGroup? = null
    private var destinationTitle: TextView? = null
    private var destSubtitle: TextView? = null
    private var destTitle: TextView? = null
    private var calcRouteBtn: RelativeLayout? = null
    private var contactBtn: RelativeLayout? = null
    private var shareBtn: RelativeLayout? = null
    private var savePlacesBtn: RelativeLayout? = null
    private var detailsList: ListView? = null

    // App launch button of the destination POI
    private var appLaunchBtn: RelativeLayout? = null
    private var appLaunchIcon: ImageView? = null
    private var appLaunchText: TextView? = null

    private var poiScheduleBtn: RelativeLayout? = null
    private var poiBookBtn: RelativeLayout? = null
    private var createMeetingBtn: RelativeLayout? = null

    // Destination Details Error Fragment (what's shown when the POI is null)
    private var destinationDetailsLayoutErrorContent: ViewGroup? = null
    private var destinationDetailsErrorTextView: TextView? = null

    private var destMultipleAssignmentsTextView: TextView? = null


    var multipleAssignmentsManager = MultipleAssignmentsManager()

    /**
     * Shows the POI details panel, or an error message if the POI is null
     */
    private fun showPoiDetails(poi: Poi?, uniqueId: String?, noZoom: Boolean, initialTitle: String?, initialSubtitle: String?, eventData: MutableMap<String, Any?>?) {

        // Return if the feature info is not displayed.
        if (!NavigationManager.getInstance().isFeatureInfoShown) {
            // Returning here leaves everything untouched, including the destination POI on
            // MapManager.
            return
        }
        
        // Set before the null check, so a null POI also clears the previous destination.
        MapManager.getInstance().destinationPoi = poi

        // Floor changes from the location source are turned off when there is no POI or it sits on
        // a different floor than the one shown, so positioning does not switch the floor away from
        // the destination.
        if (poi == null || poi.verticalOrder != MapManager.getInstance().displayedFloor) {
            this.ipsLocationDataSource?.setAllowFloorChange(false)
        }

        // Only the first category is used for the title and subtitle.
        val category = poi?.categories?.firstOrNull()
        val title: String?
        val subtitle: String?
        if (poi != null) {
            title = poi.getTitle(context, category)
            subtitle = poi.getSubtitle(context, category)
        } else {
            title = initialTitle
            subtitle = initialSubtitle
        }

        // The title and category will be displayed regardless
        this.destTitle?.text = title
        this.destSubtitle?.text = subtitle

        val refresh: SwipeRefreshLayout?

        if (poi != null) {
            refresh = this.destinationDetailsSwipeRefresh

            // No POI errors
            this.destinationDetailsLayoutErrorContent?.visibility = View.GONE
            this.destinationDetailsLayoutContent?.visibility = View.VISIBLE

            this.showDestinationPoi(poi, true)
            val offSet = this.getPanelsScreenHeightOffset()
            this.zoomToFeaturePoi(this.mapView, poi, 4.0, offSet, noZoom)

            // These returns come after the panel is shown and zoomed, so the buttons and the
            // refresh listener below are then not set for this POI.
            val activityContext = this.activity ?: return

            val realm = this.realm ?: return

            // Get the map ID
            val mapId: String = AppSharedPreferences.getMapItemId(activityContext) ?: return
            val mapItemId = mapId

            // Get the "my places" Portal ID
            val myPlacesPortalItemId = PortalManager.getInstance().getMyPlacesId(activityContext)

            val phoneNumber = poi.phoneNumber
            val extension = poi.extension
            val email = poi.email

            // Set enabled/disabled the ActionButton layouts depending on whether the POI contains a valid geometry / it has
            // a valid transportation network
            Utilities.setActionButtonEnabled(this.shareBtn, Utilities.isValidGeometry(poi.geometry))
            // Routing needs both a valid geometry and a transportation network; sharing needs only
            // the geometry.
            Utilities.setActionButtonEnabled(this.calcRouteBtn, (Utilities.isValidGeometry(poi.geometry) && MapManager.getInstance().hasTransportationNetwork))

            // 1. Print out and display the POI details
            val adapter = PoiDetailsAdapter(activityContext, poi, poi.getFeatureDetails(context))
            this.detailsList?.adapter = adapter

            // 2. Configure the Contact and Saved Places ImageButtons
            run {
                // Handling the Contact Button
                if (phoneNumber.isNullOrBlank() && email.isNullOrBlank()) {
                    Utilities.setActionButtonEnabled(this.contactBtn, false)
                    this.contactBtn?.setOnClickListener(null)
                    return@run
                }

                Utilities.setActionButtonEnabled(this.contactBtn, true)
                this.contactBtn?.setOnClickListener(ContactClickListener(email, phoneNumber, extension, activityContext))
            }

            // Handling the Saved Places ImageButton.
            this.setSaveButtonState(false)
            poi.uniqueId?.apply {
                val storedPois = MyPlacesManager.findMyPlacesForMapId(realm, myPlacesPortalItemId, mapItemId)
                val uniqueIds = storedPois.mapNotNull { it.poiUniqueId }
                // Inside apply, this is the POI unique ID, hence the qualified this@MapFragment
                // below.
                if (uniqueIds.contains(this)) {
                    this@MapFragment.setSaveButtonState()
                }
            }

            this.savePlacesBtn?.setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View?) {

                    val placeUniqueId = poi.uniqueId ?: return

                    // Stored places are looked up again on each click, so repeated taps toggle
                    // between saved and unsaved.
                    val myPlaces = MyPlacesManager.findMyPlacesForMapId(realm, PortalManager.getInstance().getMyPlacesId(activityContext), mapItemId)
                    val deletePlace = myPlaces.filter { place -> place.poiUniqueId == placeUniqueId }.firstOrNull()

                    if (deletePlace != null) {
                        this@MapFragment.setSaveButtonState(false)
                        MyPlacesManager.removeMyPlace(realm, myPlacesPortalItemId, deletePlace)
                    } else {
                        this@MapFragment.setSaveButtonState()
                        MyPlacesManager.storeMyPlaces(realm, myPlacesPortalItemId, mapItemId, placeUniqueId)
                    }
                }
            })

            // Share functionality
            this.shareBtn?.setOnClickListener(ShareClickListener(poi, activityContext))

            // Show the POI book/schedule/create meeting button depending on the destination
            this.handleBookScheduleAndCreateMeetingButtons(activityContext, poi, eventData)
            
            val appLaunchActionsHelper = AppLaunchActionsHelper()
            val appLaunchButton = AppLaunchButton(this.appLaunchBtn, this.appLaunchIcon, this.appLaunchText)
            // Throws ClassCastException if the hosting activity is not an AppCompatActivity.
            appLaunchActionsHelper.setUpAppLaunchButton(appLaunchButton, poi, activityContext as AppCompatActivity)

            this.destinationTitle?.text = poi.getTitle(context)

            // The image is requested only when the POI has none yet.
            if (poi?.image == null) {
                MapManager.getInstance().loadPoiImage(poi)
            }

            // Only check the multiple assignments for people POIs
            this.destMultipleAssignmentsTextView?.visibility = View.GONE
            if (poi.isPeoplePoi) {
                val stillShown = PanelStillOpen(poi)
                // Both callbacks act only while stillShown() returns true, so a result that
                // arrives after the panel moved on changes nothing.
                multipleAssignmentsManager.getMultipleAssignmentsWithCurrentLocationAndDistances(activityContext, poi).successUi{ assignments -> if(stillShown()) { this.setOtherLocationsOrCurrentLocationTextViewsIfAvailable(poi, assignments.size) } }.failUi { if(stillShown()) { this.destMultipleAssignmentsTextView?.visibility = View.GONE; this.setCurrentLocationInfo(poi, activityContext) } }
            }

        } else {

            // If the POI is null, only the initial title is shown in the error message
            val errorMessage: String

            refresh = this.destinationDetailsErrorSwipeRefresh
            val errorContext = this.context
            // The no-network message is used only when a context exists and the network is down;
            // otherwise the generic message is shown. With a null POI, title is initialTitle.
            errorMessage = if ((errorContext != null) && !Utilities.isNetworkAvailable(errorContext)) {
                val temp = getString(R.string.poi_not_available_no_network)
                String.format(temp, title)
            } else {
                val temp = getString(R.string.poi_not_available)
                String.format(temp, title)
            }

            this.destinationDetailsErrorTextView?.text = errorMessage

            this.destinationDetailsLayoutErrorContent?.visibility = View.VISIBLE
            this.destinationDetailsLayoutContent?.visibility = View.GONE
        }

        // Only the layout that was made visible gets the refresh listener.
        refresh?.isEnabled = true

        refresh?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {

            override fun onRefresh() {
                // The spinner is cleared at once; the reload reuses the same arguments, including
                // the same eventData map.
                refresh.isRefreshing = false
                this@MapFragment.showDestinationDetails(uniqueId, title, subtitle, noZoom, true, eventData)
            }
        })

    }

    // FUNCTION TO HIDE ALL BUTTONS
    private fun hideAllDestinationHeaderButtons() {
        this.hidePoiScheduleButton()
        this.hidePoiBookButton()
        this.hideCreateMeetingButton()
    }

    internal fun handleBookScheduleAndCreateMeetingButtons(activityContext: Activity, poi: Poi, eventData: MutableMap<String, Any?>?) {
        val indoorsUnit = poi as? IndoorsUnit

        // The dates are removed after reading, so a later call with the same map, such as a
        // refresh, finds none: a hotel then gets the schedule button instead of the book button.
        val bookStartDate = eventData?.get("bookStartDate") as? Calendar
        val bookEndDate = eventData?.get("bookEndDate") as? Calendar
        eventData?.remove("bookStartDate")
        eventData?.remove("bookEndDate")

        // Hotels and meeting rooms need both dates for the book or create meeting button; with
        // either date missing they fall back to the schedule button.
        if (indoorsUnit?.isHotel == true) {
            if (bookStartDate != null && bookEndDate != null) {
                showPoiBookButton(poi, bookStartDate, bookEndDate)
            } else {
                showPoiScheduleButton(poi)
            }
        } else if (indoorsUnit?.isMeetingRoom == true) {

            if (bookStartDate != null && bookEndDate != null) {
                showCreateMeetingButton(poi, bookStartDate, bookEndDate)
            } else {
                showPoiScheduleButton(poi)
            }
        }
        else if (MapManager.getInstance().useMicrosoftReservationModel(activityContext) && !poi.scheduleEmail.isNullOrBlank()) {
            showPoiScheduleButton(poi)
        } else {
            hideAllDestinationHeaderButtons()
        }
    }

    // FUNCTION FOR THE SCHEDULE BUTTON
    private fun showPoiScheduleButton(poi: Poi) {

        // Hide other buttons on the header
        this.hideAllDestinationHeaderButtons()

        val indoorsUnit = poi as? IndoorsUnit

        val isHotel = indoorsUnit?.isHotel ?: false
        val indoorsMap = MapManager.getInstance().indoorsMap
        val hotelAssignedToUser = indoorsMap?.peopleLayer?.isHotelAssignedToUser(poi as? IndoorsUnit) ?: false

        // Non-hotels always get the schedule button; a hotel only when it is assigned to the user,
        // otherwise all header buttons stay hidden.
        if (hotelAssignedToUser || !isHotel) {
            this.poiScheduleBtn?.visibility = View.VISIBLE
            this.poiScheduleBtn?.setOnClickListener(PoiScheduleClickListener(poi))
        }
    }

    // FUNCTION FOR THE BOOK BUTTON
    private fun showPoiBookButton(poi: Poi, startDate: Calendar, endDate: Calendar) {

        // Hide all the Header buttons
        this.hideAllDestinationHeaderButtons()

        val indoorsMap = MapManager.getInstance().indoorsMap
        val hotelAssignedToUser = indoorsMap?.peopleLayer?.isHotelAssignedToUser(poi as? IndoorsUnit) ?: false

        // Booking also requires the hotel to be assigned to the user; otherwise no header button
        // is shown.
        if (hotelAssignedToUser) {
            this.poiBookBtn?.visibility = View.VISIBLE
            this.poiBookBtn?.setOnClickListener(PoiBookClickListener(poi, startDate, endDate))
        }
    }

    // FUNCTION FOR THE CREATE MEETING BUTTON
    private fun showCreateMeetingButton(poi: Poi, startDate: Calendar, endDate: Calendar) {

        this.hideAllDestinationHeaderButtons()

        this.createMeetingBtn?.visibility = View.VISIBLE
        val createMeetingContext = this.activity

        if (createMeetingContext != null) {
            this.createMeetingBtn?.setOnClickListener(CreateMeetingClickListener(this, poi, createMeetingContext, startDate, endDate))
        }
    }

    // HELPER FUNCTION TO HIDE THE CREATE MEETING BUTTON
    private fun hideCreateMeetingButton() {
        this.createMeetingBtn?.visibility = View.GONE
        // Clearing the listener keeps a hidden button from acting on a previously shown POI.
        this.createMeetingBtn?.setOnClickListener(null)
    }


}
