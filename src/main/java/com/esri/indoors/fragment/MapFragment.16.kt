package com.esri.indoors.fragment

import android.app.Activity
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.arcgisruntime.symbology.SimpleLineSymbol
import com.esri.indoors.R
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.managers.RouteManager
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import java.util.Calendar

class MapFragment : Fragment() {

    private var currentMapViewEnvelope: Envelope? = null

    var mapView: MapView? = null
        private set

    private var destinationTitle: TextView? = null

    private var routingPossible: Boolean = false
    private var routeGraphics = mutableListOf<Graphic>()
    private var routeSolidSymbol: SimpleLineSymbol? = null
    private var routeDashedSymbol: SimpleLineSymbol? = null
    private var sourceSymbol: PictureMarkerSymbol? = null
    private var availableUnitsSymbol: PictureMarkerSymbol? = null
    private var poiLocationChangeTitle: TextView? = null

    private var graphicsOverlay: GraphicsOverlay? = null

    private var homeOfficeSymbol: PictureMarkerSymbol? = null

    private fun showRoutingSymbol() {
        if (graphicsOverlay == null) {
            return
        }
        // Old graphics must be removed from the overlay before routeGraphics is replaced.
        // Otherwise they would stay on the map with no reference left to remove them.
        clearRouteGraphics()

        setupSolidRouteSymbol()
        setupDashedRouteSymbol()

        // Graphics are drawn from direction maneuvers when they exist, and from the plain routing
        // graphs otherwise.
        var directionManeuvers = RouteManager.getInstance().directionManeuvers
        if (directionManeuvers != null) {
            routeGraphics = RouteManager.getInstance().renderRouteGraphic(directionManeuvers, routeSolidSymbol, routeDashedSymbol)
        } else {
            routeGraphics = RouteManager.getInstance().getRoutingGraphs(routeSolidSymbol, routeDashedSymbol)
        }
        for (routeGraphic in routeGraphics) {
            addGraphicToGraphicsOverlay(routeGraphic)
        }
    }

    /**
     * Clears both the drawn graphics and the route held by RouteManager.
     */
    internal fun clearRoute() {
        clearRouteGraphics()
        RouteManager.getInstance().clearRoute()
    }

    /**
     * Each graphic is removed from the overlay first, then the list is emptied, so the list and
     * the overlay stay in step.
     */
    private fun clearRouteGraphics() {
        for (g in routeGraphics) {
            Utilities.clearGraphicFromOverlay(graphicsOverlay, g)
        }
        routeGraphics.clear()
    }

    internal fun calculateRouteOrShowSelection(setProgressBarVisibility: Boolean = false) {
        poiLocationChangeTitle?.visibility = View.GONE
        // Without a valid user position inside the map, no route is computed. The destination is
        // only refreshed and shown on its own.
        if (!MapManager.getInstance().isValidUserPositionAvailable(activity) || !MapManager.getInstance().isUserPositionInsideMap()) {
            routingPossible = false
            context?.let {
                val oldDestinationPoi = MapManager.getInstance().destinationPoi
                MapManager.getInstance().getRefreshedPoi(oldDestinationPoi).successUi { poi ->
                    MapManager.getInstance().destinationPoi = poi
                    setDestinationPin()
                    if (poi != null) {
                        destinationTitle?.text = poi.getTitle(context)
                        // A layer with no refresh interval counts as 0, so the "location changed"
                        // notice is shown only for layers that refresh.
                        val refreshInterval = poi.layer?.refreshInterval ?: 0L
                        if (refreshInterval > 0) {
                            val time = Utilities.formatTime(Calendar.getInstance())
                            poiLocationChangeTitle?.apply {
                                text = String.format(
                                        getString(R.string.poi_location_changed),
                                        "\u26A0",
                                        time
                                )
                            }
                            poiLocationChangeTitle?.visibility = View.VISIBLE
                        }

                        val currentMapViewEnvelope = this.currentMapViewEnvelope
                        // The envelope is copied into a local val so the null check inside takeIf
                        // covers the value passed on. A var property cannot be smart-cast, and
                        // with no saved envelope the viewpoint is left unchanged.
                        mapView?.takeIf { currentMapViewEnvelope != null }?.setViewpointGeometryAsync(currentMapViewEnvelope)
                        NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.ROUTE_SHOWN)
                    } else {
                        val currentMapViewEnvelope = this.currentMapViewEnvelope
                        mapView?.takeIf { currentMapViewEnvelope != null }?.setViewpointGeometryAsync(currentMapViewEnvelope)
                        NavigationManager.getInstance()
                                .popPanelNavigationTo(NavigationManager.MapMode.EXPLORE)

                        MessageHelper.showMessage(activity, String.format(
                                getString(R.string.poi_not_available),
                                oldDestinationPoi?.getTitle(context)))
                    }
                }.failUi {
                }

            }
        } else {
            // A fresh Poi is built on each call from the current valid user position. It carries
            // ipsLocationPoiUniqueId so the same-poi check can recognise it.
            MapManager.getInstance().sourcePoi = Poi()
            MapManager.getInstance().sourcePoi?.name = this.resources.getString(R.string.my_location)
            MapManager.getInstance().sourcePoi?.geometry = MapManager.getInstance().getValidUserPositionInMap(activity) as Geometry?
            MapManager.getInstance().sourcePoi?.uniqueId = MapManager.getInstance().ipsLocationPoiUniqueId
            if (setProgressBarVisibility) calcRouteProgressBar?.takeIf { true }?.apply { visibility = View.VISIBLE }
            if (setProgressBarVisibility) currentLocationCalcRouteProgressBar?.takeIf { true }?.apply { visibility = View.VISIBLE }
            calculateRoute()
        }
    }

    private fun calculateRoute() {
        clearRoute()
        poiLocationChangeTitle?.visibility = View.GONE
        activity?.let { activity ->
            var sourcePoi = MapManager.getInstance().sourcePoi
            var destinationPoi = MapManager.getInstance().destinationPoi
            // Source and destination are the same when their uniqueId values match, which includes
            // the user-location poi built in calculateRouteOrShowSelection. Both pins are still
            // drawn and the route panel is still shown, but no route is requested.
            if (sourcePoi != null && destinationPoi != null && sourcePoi.uniqueId == destinationPoi.uniqueId) {
                MessageHelper.showMessage(activity, getString(R.string.same_poi))
                routingPossible = false
                clearRoute()
                setDestinationPin()
                setSourcePin()
                NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.ROUTE_SHOWN)
                return
            }

            showRouteProgress()
            // The destination is refreshed before routing. A null result means it is no longer
            // available, so the panel falls back to EXPLORE instead of routing.
            MapManager.getInstance().getRefreshedPoi(destinationPoi).successUi { poi ->
                if (poi != null) {
                    destinationTitle?.text = poi.getTitle(context)
                    val refreshInterval = poi.layer?.refreshInterval ?: 0L

                    if (refreshInterval > 0) {
                        val time = Utilities.formatTime(Calendar.getInstance())
                        poiLocationChangeTitle?.apply {
                            text = String.format(
                                    getString(R.string.poi_location_changed),
                                    "\u26A0",
                                    time
                            )
                        }
                        poiLocationChangeTitle?.visibility = View.VISIBLE
                    }

                    doCalculateRoute(activity)
                } else {
                    hideRouteProgress()
                    MessageHelper.showMessage(activity, String.format(
                            getString(R.string.poi_not_available), destinationPoi?.getTitle(context)))
                    NavigationManager.getInstance()
                            .popPanelNavigationTo(NavigationManager.MapMode.EXPLORE)
                }
            }.failUi {
                // On a failed refresh, the spinner is hidden and any partial route is cleared.
                hideRouteProgress()
                clearRoute()
            }

        }
    }

    private fun doCalculateRoute(activityContext: Context) {
        // routingPossible stays false until the route callback has run.
        routingPossible = false
        clearRoute()
        NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.ROUTE_SHOWN)
        showRouteProgress()
        // alwaysUi runs on both success and failure, so the progress bar is hidden whichever way
        // the calculation ends.
        RouteManager.getInstance().calculateRoute(activityContext, mapView).alwaysUi {
            hideRouteProgress()
            // The viewpoint moves to the route envelope only when the map's spatial reference is
            // WGS84. Otherwise the current view is kept.
            mapView?.takeIf { mapView?.spatialReference?.isWGS84 ?: false }?.setViewpointGeometryAsync(RouteManager.getInstance().currentRoutingEnvelope)
            routingPossible = true
            showRoutingSymbol()
            NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.ROUTE_SHOWN)
            // Navigation mode is pushed on top of ROUTE_SHOWN, so popping it returns to the route
            // panel.
            if (RouteManager.getInstance().isNavigationMode) {
                NavigationManager.getInstance()
                        .pushPanelNavigation(NavigationManager.MapMode.NAVIGATION_MODE)
            }
        }
    }

    private fun showRouteProgress() {
        routeSelectionLayout?.findViewById<ProgressBar>(R.id.route_selection_progress)?.visibility = View.VISIBLE
    }

    /**
     * INVISIBLE keeps the spinner's space in the layout, so the row does not shift when it
     * toggles.
     */
    internal fun hideRouteProgress() {
        routeSelectionLayout?.findViewById<ProgressBar>(R.id.route_selection_progress)?.visibility = View.INVISIBLE
    }

    private fun setupSymbols() {
        setupHomeOfficeSymbol()
        setupSourceSymbol()
        setupDestinationSymbol()
        setupSolidRouteSymbol()
        setupDashedRouteSymbol()
        setUpAvailableUnitsSymbol()
    }

    private fun setupHomeOfficeSymbol() {
        val activity = (activity as Activity?)
        // Symbols are created once and reused. When the fragment has no activity, creation is
        // skipped and the symbol stays null.
        if (activity != null && homeOfficeSymbol == null) {
            // The cast throws if the drawable resource is not a BitmapDrawable.
            var bitmap = ContextCompat.getDrawable(activity, R.drawable.ic_home_36) as BitmapDrawable
            homeOfficeSymbol = Utilities.createPictureMarkerSymbol(bitmap)
            homeOfficeSymbol?.apply {
                offsetY = 18f
            }
        }
    }

    private fun setupSourceSymbol() {
        val activity = (activity as Activity?)

        if (activity != null && sourceSymbol == null) {
            var bitmap = ContextCompat.getDrawable(activity, R.drawable.pin_black_32) as BitmapDrawable
            // A tinted copy replaces the original bitmap before the symbol is created.
            val tintedBitmap = Utilities.tintImage(bitmap.bitmap, ContextCompat.getColor(activity, R.color.colorIconGreen))
            bitmap = BitmapDrawable(activity.resources, tintedBitmap)
            sourceSymbol = Utilities.createPictureMarkerSymbol(bitmap)
            sourceSymbol?.apply {
                offsetY = 16f
            }
        }
    }

    fun setUpAvailableUnitsSymbol() {
        val activity = (activity as Activity?)
        if (activity != null && availableUnitsSymbol == null) {
            var bitmap = ContextCompat.getDrawable(activity, R.drawable.available_unit_pin) as BitmapDrawable
            availableUnitsSymbol = Utilities.createPictureMarkerSymbol(bitmap)
            availableUnitsSymbol?.apply {
                width = 24f
                height = 24f
                // Shifting by half of the 24 height places the pin's bottom edge, not its centre,
                // on the point.
                offsetY = 12f
            }
        }
    }

    private var calcRouteProgressBar: android.widget.ProgressBar? = null
    private var currentLocationCalcRouteProgressBar: android.widget.ProgressBar? = null
    private var routeSelectionLayout: RelativeLayout? = null

    companion object

}
