package com.esri.indoors.fragment

import android.content.Context
import android.graphics.PorterDuff
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.GeodeticCurveType
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.LinearUnit
import com.esri.arcgisruntime.geometry.LinearUnitId
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.indoors.IPSLocationDataSource
import com.esri.indoors.R
import com.esri.indoors.customComponents.DayAgenda
import com.esri.indoors.helpers.CanceledException
import com.esri.indoors.helpers.IndoorsReservationModelHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.locationTracking.LocationTrackingManager
import com.esri.indoors.managers.BookHotelPoiManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.CancelablePromise
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import java.util.Calendar

class MapFragment : Fragment() {

    companion object {
        internal val TAG: String = MapFragment::class.java.simpleName
    }

    private var mapView: MapView? = null
    private var locateMeBtn: ImageView? = null

    private var currentLocationBackBtn: ImageView? = null
    internal var currentLocationTitle: TextView? = null
    internal var currentLocationRouteBtn: ImageView? = null
    internal var currentLocationDistanceText: TextView? = null
    internal var currentLocationAwayFromText: TextView? = null

    private var poiScheduleBackBtn: ImageView? = null
    private var poiScheduleTitle: TextView? = null
    private var poiScheduleSubtitle: TextView? = null
    private var poiScheduleAgenda: DayAgenda? = null

    private val bookHotelPoiManager = BookHotelPoiManager()
    private var ipsLocationDataSource: IPSLocationDataSource? = null

    private var sourceGraphics: List<Graphic>? = null
    private var destinationGraphics: List<Graphic>? = null
    private var availableUnitsGraphics: List<Graphic>? = null

    /**
     * Latest identify request from showFeature, kept so a newer call can cancel it.
     */
    private var currentIdentifyPromise : CancelablePromise<Poi?, Exception>? = null

    private fun setLocationDisplayShown(showUserPosition: Boolean) {
        val locationDisplay = mapView?.locationDisplay
        // The user's position is shown only when a location source exists and its current floor
        // equals the displayed floor.
        var isUserPositionShown = if(showUserPosition) {
            val displayedFloor = MapManager.getInstance().displayedFloor
            ipsLocationDataSource != null && displayedFloor == ipsLocationDataSource!!.currentFloor
        } else {
            false
        }

        // Recorded whether or not the position is shown. It is null when there is no location
        // source.
        MapManager.getInstance().currentIPSFloor = ipsLocationDataSource?.currentFloor

        locationDisplay?.setShowLocation(isUserPositionShown)
    }

    private fun setLocationIconColor(context: Context) {
        // The button is tinted with the primary dark color only while a valid user position is
        // available.
        val locationIconColor = if(MapManager.getInstance().isValidUserPositionAvailable(context))
            R.color.colorPrimaryDark else R.color.colorText
        locateMeBtn?.setColorFilter(
            ContextCompat.getColor(context, locationIconColor),
            PorterDuff.Mode.SRC_ATOP
        )
    }

    /**
     * Show details for building feature at given point
     * @param point - the point, which floor level should be shown
     */
    fun showFeatureByPoint(point: Point?, verticalOrder: Int?) {
        mapView?.let { mapView ->
            point?.let { point ->
                try{
                    val geometry = Utilities.projectGeometry(point, mapView.map.spatialReference)

                    // A non-Point projection result fails this cast. The ClassCastException is
                    // caught and logged below, and floor changes stay allowed.
                    showFeature(mapView, geometry as Point, verticalOrder, 1.0, null, true, true)

                    // Stops the location source from changing floors, so the map stays on the
                    // shown feature's floor.
                    ipsLocationDataSource?.allowFloorChange = false
                }
                catch (e: Exception){
                    Log.e(TAG, "Error showing feature by point: ${e.message}")
                }
            }
        }
    }

    private fun showFeature(mapView: MapView?, point: Point?,
                            verticalOrder: Int?, bufferMeters: Double?,
                            mapTolerance: Double?,
                            ignoreLayerVisibility: Boolean, zoomOnNoFeature: Boolean) {
        val context = context
        if (mapView != null && point != null && context != null) {
            val utilities = Utilities

            // Only the latest identify request may finish. An unfinished earlier one is canceled
            // with CanceledException, so a slow lookup from an earlier tap cannot show its result
            // after a newer one.
            val currentPromise = currentIdentifyPromise
            if (currentPromise != null && !currentPromise.isDone()) {
                currentPromise.cancel(CanceledException())
            }

            // With bufferMeters, the search area is a geodesic circle in meters. Otherwise it is a
            // square of mapTolerance map units per side around the point, so point (100, 200) with
            // the default 1.0 gives x 99..101 and y 199..201.
            val geometry = if (bufferMeters != null) {
                GeometryEngine.bufferGeodetic(point, bufferMeters, LinearUnit(LinearUnitId.METERS), Double.NaN, GeodeticCurveType.GEODESIC)
            } else {
                (mapTolerance ?: 1.0).let { mapTolerance ->
                    Envelope(point.x - mapTolerance, point.y - mapTolerance, point.x + mapTolerance, point.y + mapTolerance, point.spatialReference)
                }
            }

            if (geometry != null) {
                val map = mapView.map
                // An explicit verticalOrder overrides the floor currently shown on the map.
                val displayedFloor = verticalOrder ?: MapManager.getInstance().displayedFloor

                currentIdentifyPromise = MapManager.getInstance().getFirstPoiFromLayersByGeometry(
                        map, geometry, point, displayedFloor,
                        ignoreLayerVisibility = ignoreLayerVisibility)
                    .successUi(ShowFeatureSuccessHandler(mapView, context))
                    .failUi(ShowFeatureFailHandler(this, zoomOnNoFeature, mapView, point)) as? CancelablePromise<Poi?, Exception>
            }
        }
    }

    /**
     * Navigate map to a give point
     * @param mapView       - the map view
     * @param point         - the location
     * @param addMarker     - do we need to add a marker on map ?
     * @param verticalOrder - vertical order
     * @param zoomFactor    - zoom factor
     */
    private fun goToLocation(
        mapView: MapView?,
        point: Point?,
        addMarker: Boolean,
        verticalOrder: Int? = null,
        zoomFactor: Double = 1.25
    ) {
        if (mapView != null && point != null) {
            val map = mapView.map
            if(map != null) {
                val mapPoint =
                    Utilities.projectGeometry(point, map.spatialReference) as? Point
                if (mapPoint != null) {
                    MapManager.getInstance().zoomToPoint(mapView, mapPoint, zoomFactor)
                    // Int.MAX_VALUE and Int.MIN_VALUE are treated like null, and the floor is left
                    // unchanged.
                    if (verticalOrder != null && verticalOrder != Int.MAX_VALUE && verticalOrder != Int.MIN_VALUE) {
                        MapManager.getInstance().setFloor(map, verticalOrder)
                    }
                    if (addMarker) {
                        showDestinationPoint(mapPoint)
                    }
                }
            }
        }
    }

    private fun clearPoiDetails() {
        // hide the panel
        hidePanel()

        // clear the location
        removeDestinationPoi()
        // References are dropped after the graphics are removed, so later removals have nothing
        // stale to act on.
        destinationGraphics = null

        // clear the source
        removeSourcePoi()
        sourceGraphics = null

        // clear available workspaces
        removeAvailableUnitsPins()
        availableUnitsGraphics = null

        // clear route
        clearRoute()
    }


    private fun clearCurrentLocationDetails() {
        hidePanel()

        // clear the destination
        removeDestinationPoi()
        destinationGraphics = null

        // clear the source
        removeSourcePoi()
        sourceGraphics = null

        // clear available workspaces
        removeAvailableUnitsPins()
        availableUnitsGraphics = null

        // clear route
        clearRoute()
    }

    private fun clearPoiSchedule() {
        hidePanel()
        poiScheduleAgenda?.visibility = View.GONE
    }

    private fun clearBookHotelPoi() {
        hidePanel()
        IndoorsReservationModelHelper.getInstance().setReservationsLayerVisibilityWhenPanelClosed()
    }

    private fun clearAvailableWorkspaces() {
        hidePanel()
        removeAvailableUnitsPins()
        IndoorsReservationModelHelper.getInstance().setReservationsLayerVisibilityWhenPanelClosed()
    }

    /**
     * Show last known location details for the given person
     * @param userId - the user ID
     */
    private fun showCurrentLocationDetails(userId : String) {
        // Does nothing while the fragment is not attached to an activity.
        val context =  activity ?: return

        // Fields are reset before the asynchronous lookup, so values from a previously shown
        // person never appear. INVISIBLE keeps the button's space in the layout.
        currentLocationRouteBtn?.visibility = View.INVISIBLE
        currentLocationDistanceText?.text = ""
        currentLocationAwayFromText?.text = ""

        val people = LocationTrackingManager.getInstance().getPeopleRegistry()
        val person = people?.findBy(userId)
        currentLocationTitle?.text = person?.getFullName() ?: ""
        // Drops any click handler left from an earlier display.
        currentLocationTitle?.setOnClickListener(null)

        setPanelLayout(true)

        currentLocationBackBtn?.setOnClickListener(CurrentLocationBackClickListener)

        LocationTrackingManager.getInstance().getLastKnownLocation(userId)
            .successUi(CurrentLocationSuccessHandler(this, CurrentLocationLookup(userId), context))
    }

    /**
     * Show POI schedule for selected POI
     * @param day - selected date
     */
    private fun showPoiSchedule(day: Calendar?) {
        val manager = NavigationManager.getInstance()
        val poi =  manager.poiForSchedule

        val title = poi?.getTitle(context) ?: ""
        val scheduleEmail = poi?.scheduleEmail

        poiScheduleTitle?.text = title

        // The reservation model shows the level, facility and site line. Otherwise the trimmed
        // schedule email is shown, and it is empty when the POI or email is missing.
        if(MapManager.getInstance().useIndoorsReservationModel()) {
            val floor = poi?.getLevelFacilitySiteString(context) ?: ""
            poiScheduleSubtitle?.text = floor
        } else {
            poiScheduleSubtitle?.text = scheduleEmail?.trim() ?: ""
        }
        poiScheduleBackBtn?.setOnClickListener(PoiScheduleBackClickListener)

        poiScheduleAgenda?.poi = poi
        poiScheduleAgenda?.visibility = View.VISIBLE
        // A null day keeps the agenda's current date.
        if(day != null) {
            poiScheduleAgenda?.setDate(day)
        }
        poiScheduleAgenda?.updateEvents()

        val scrollToTime = Utilities.getCalendarAtTime(6)

        poiScheduleAgenda?.scrollToTime(scrollToTime)
        setPanelLayout()
    }

    private fun showBookHotelPoi(poi: Poi?, startDate: Calendar?, endDate: Calendar?, context: Context?){
        setPanelLayout()
        // The confirmed layout is hidden before the new POI and dates are set, so a previous
        // confirmation does not carry over.
        bookHotelPoiManager.hideConfirmedLayout()
        bookHotelPoiManager.setPoi(poi, startDate, endDate, context)
        // Paired with setReservationsLayerVisibilityWhenPanelClosed in clearBookHotelPoi and
        // clearAvailableWorkspaces.
        IndoorsReservationModelHelper.getInstance().setReservationsLayerWhenPanelOpened()
    }
}
