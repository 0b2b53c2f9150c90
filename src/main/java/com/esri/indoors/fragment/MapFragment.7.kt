package com.esri.indoors.fragment

import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.indoors.IPSLocationDataSource
import com.esri.indoors.adapter.DirectionsAdapter
import com.esri.indoors.customComponents.LayerErrorBanner
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.NetworkAnalysisHelper
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.CategoriesManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.managers.RouteManager
import com.esri.indoors.models.Poi
import java.util.Calendar

class MapFragment : Fragment() {

    /**
     * Initial top placeholder height in dp, restored when navigation or the route is cleared.
     */
    private var topPlaceholderViewInitialHeightDp: Int = 20
    private var topPlaceholderView: View? = null

    private var textToSpeech: TextToSpeech? = null
    private var audioBtn: ImageView? = null
    private var searchBtn: ImageView? = null
    private var routingTop: RelativeLayout? = null

    internal var calcRouteProgressBar: ProgressBar? = null
    internal var currentLocationCalcRouteProgressBar: ProgressBar? = null
    /**
     * Set to true on ROUTE_CALCULATED and to false on NO_ROUTE_AVAILABLE.
     */
    internal var routingPossible: Boolean = false

    private var mapView: MapView? = null
    private var routeCurrentGraphic: Graphic? = null
    private var directionsList: ListView? = null
    private var startNavigationButton: Button? = null

    private var mapLayerErrorBanner: LayerErrorBanner? = null

    private var categoriesManager: CategoriesManager? = null
    private var ipsLocationDataSource: IPSLocationDataSource? = null

    internal var useAnimation: Boolean = true

    /**
     * handles event bus messages related to map changes
     * @param event - UIEvent to handle
     */
    private fun handleEvent(event: UIEvent) {
        // Dispatches on the action string. Unknown actions are ignored.
        when (event.action) {
            "FLOOR_CHANGED" -> {
                // The message must hold a whole number, because toInt throws NumberFormatException
                // on any other text.
                val floor = event.message.toInt()
                performFloorChange(floor)
            }
            "FLOOR_CHANGED_MANUAL" -> {
                // A floor picked by hand turns off automatic floor switching in the location
                // source before the floor changes, so the next position update does not switch the
                // floor back.
                ipsLocationDataSource?.setAllowFloorChange(false)
                val floor = event.message.toInt()
                performFloorChange(floor)
            }
            "ZOOM_TO_USER" -> {
                val activity = activity ?: return

                if (AppSharedPreferences.getShowUserPosition(activity)) {
                    MapManager.instance.zoomToUserPosition(mapView, true)
                }
            }
            "SHOW_CATEGORIES" -> {
                showCategories()
            }
            "CLEAR_CATEGORIES" -> {
                hideCategories()
            }
            "SHOW_PLACES" -> {
                showPlaces()
            }
            "SHOW_SCHEDULES" -> {
                showSchedules()
            }
            "SHOW_WORKSPACES" -> {
                // Assigned hotel areas are refreshed unless the message is exactly
                // "doNotRefreshAssignedHotelAreas".
                showWorkspaces(event.message != "doNotRefreshAssignedHotelAreas")
            }
            "SHOW_AVAILABLE_WORKSPACES" -> {
                setPanelLayout()
            }
            "SHOW_AVAILABLE_MEETING_ROOMS" -> {
                showMeetingRooms()
            }
            "CLEAR_WORKSPACES", "CLEAR_AVAILABLE_WORKSPACES", "CLEAR_AVAILABLE_MEETING_ROOMS" -> {
                clearAvailableWorkspaces()
            }
            "SHOW_MULTIPLE_ASSIGNMENTS" -> {
                showMultipleAssignmentsForFeature()
            }
            "CATEGORY_GO_BACK" -> {
                categoriesManager?.goBack(activity)
            }
            "SHOW_SEARCH", "CLEAR_SEARCH" -> {
            }
            "SHOW_FEATURE" -> {
                // Only "true" in any letter case gives true. Any other message, including an empty
                // one, gives false.
                val showRoute = event.message.toBoolean()
                val panelNavigationPeekDataId = NavigationManager.instance.panelNavigationPeekDataId
                val panelNavigationPeekData = NavigationManager.instance.panelNavigationPeekData
                // A missing key, a null map or a value that is not a String all give an empty
                // title. The subtitle below works the same way.
                val title = panelNavigationPeekData?.getOrDefault("title", "") as? String ?: ""
                val subtitle = panelNavigationPeekData?.getOrDefault("subtitle", "") as? String ?: ""

                // Nothing is shown when the id is blank, so the old source and destination pins
                // are removed only when there is something to show.
                if (panelNavigationPeekDataId.isNotBlank()) {
                    removeSourcePoi()
                    removeDestinationPoi()
                    showDestinationDetails(panelNavigationPeekDataId, title, subtitle, showRoute,
                            attributes = panelNavigationPeekData)
                }
            }
            "CLEAR_FEATURE" -> {
                clearPoiDetails()
            }
            "SHOW_CURRENT_LOCATION" -> {
                val panelNavigationPeekDataId = NavigationManager.instance.panelNavigationPeekDataId

                if (panelNavigationPeekDataId.isNotEmpty()) {
                    MapManager.instance.destinationPoi = null
                    removeDestinationPoi()
                    removeSourcePoi()
                    showCurrentLocationDetails(panelNavigationPeekDataId)
                    // The panel is anchored 200 ms later on the main thread, after this handler
                    // has set the panel contents.
                    Handler(Looper.getMainLooper()).postDelayed({ anchorPanel() }, 200L)
                    searchBtn?.visibility = View.VISIBLE
                }
            }
            "CLEAR_CURRENT_LOCATION" -> {
                clearCurrentLocationDetails()
            }
            "SHOW_POI_SCHEDULE" -> {
                val panelNavigationPeekData = NavigationManager.instance.panelNavigationPeekData
                // A missing or non-Calendar "day" entry passes null.
                showPoiSchedule(panelNavigationPeekData?.getOrDefault("day", null) as? Calendar)
                Handler(Looper.getMainLooper()).postDelayed({ anchorPanel() }, 200L)
                searchBtn?.visibility = View.VISIBLE
            }
            "CLEAR_POI_SCHEDULE" -> {
                clearPoiSchedule()
            }
            "SHOW_BOOK_HOTEL_POI" -> {
                val panelNavigationPeekData = NavigationManager.instance.panelNavigationPeekData
                val poi = panelNavigationPeekData?.getOrDefault("poi", null) as? Poi

                if (poi != null && panelNavigationPeekData != null) {
                    // Either date is null when its entry is missing or is not a Calendar.
                    val startDate = panelNavigationPeekData.getOrDefault("startDate", null) as? Calendar
                    val endDate = panelNavigationPeekData.getOrDefault("endDate", null) as? Calendar
                    showBookHotelPoi(poi, startDate, endDate, context)
                    Handler(Looper.getMainLooper()).postDelayed({ anchorPanel() }, 200L)
                    searchBtn?.visibility = View.VISIBLE
                }
            }
            "CLEAR_BOOK_HOTEL_POI" -> {
                clearBookHotelPoi()
            }
            "CLEAR_EXPLORE" -> {
                routingTop?.visibility = View.GONE
                clearRoute()
                clearPoiDetails()
                setPanelLayout()
                MapManager.instance.clearDistanceCachePosition()
                searchBtn?.visibility = View.VISIBLE
            }
            "SHOW_ROUTE" -> {
                // Coming back from settings goes straight to route calculation instead of showing
                // the route selection panel again.
                if (event.oldMapMode != null && event.oldMapMode == NavigationManager.MapMode.SETTINGS_SHOWN) {
                    calculateRouteOrShowSelection()
                } else {
                    showRouteSelectionPanel(useAnimation)
                    showRouteButtonInPanel()
                    setPanelLayout()
                    searchBtn?.visibility = View.INVISIBLE
                    routingTop?.visibility = View.GONE
                }
            }
            "CALCULATE_ROUTE" -> {
                calculateRouteOrShowSelection()
            }
            "CLEAR_ROUTE_SEARCH" -> {
                // Stays false until CLEAR_ROUTE sets it back to true, so later
                // showRouteSelectionPanel calls from SHOW_ROUTE run without animation.
                useAnimation = false
                // Since && binds tighter than ||, this reads as: a destination exists, and either
                // a valid user position lies inside the map or a source POI is set. Otherwise the
                // destination pin is reset instead.
                if (MapManager.instance.destinationPoi != null &&
                        (MapManager.instance.isValidUserPositionAvailable(activity) && MapManager.instance.isUserPositionInsideMap ||
                                MapManager.instance.sourcePoi != null)) {
                    calculateRoute()
                } else {
                    resetDestinationPin()
                }
            }
            "ROUTE_CALCULATED" -> {
                // Both progress bars are hidden whichever one started the calculation.
                calcRouteProgressBar?.visibility = View.GONE
                currentLocationCalcRouteProgressBar?.visibility = View.GONE
                routingPossible = true
                startNavigationButton?.visibility = View.VISIBLE
                setDestinationPin()
                setSourcePin()

                val ctx = context
                if (ctx != null) {
                    setCalculatedRouteData(event.getTravelMode(ctx))
                    setPanelLayout()
                    searchBtn?.visibility = View.INVISIBLE
                    routingTop?.visibility = View.GONE

                    // The route for the current travel mode is zoomed with factor 2.0 and offset
                    // by the panels' height. Nothing is zoomed when no route exists for that mode.
                    RouteManager.instance.getRouteForCurrentTravelMode(event.getTravelMode(ctx))?.let {
                        val panelsScreenHeightOffset = getPanelsScreenHeightOffset(true)
                        MapManager.instance.zoomToEnvelopeWithOffset(mapView, it.routeGeometry.extent, 2.0,
                                panelsScreenHeightOffset) { }
                    }
                }

                showRoutingSymbol()

                val directionManeuvers = RouteManager.instance.directionManeuvers
                val activity = activity
                // Without an attached activity or maneuvers, the list keeps its previous adapter.
                if (activity != null && directionManeuvers != null) {
                    directionsList?.adapter = DirectionsAdapter(activity, directionManeuvers)
                }
                setPanelLayout()
            }
            "NO_ROUTE_AVAILABLE" -> {
                calcRouteProgressBar?.visibility = View.GONE
                currentLocationCalcRouteProgressBar?.visibility = View.GONE
                routingPossible = false
                clearRouteGraphics()
                removeSourcePoi()
                removeDestinationPoi()
                // The source POI is cleared so the next route starts from the user position again.
                MapManager.instance.sourcePoi = null

                // The user goes back to the feature panel if it is on the stack, otherwise to the
                // explore view.
                if (NavigationManager.instance.modeAvailableInPanelStack(NavigationManager.MapMode.FEATURE_SHOWN)) {
                    NavigationManager.instance.popPanelNavigationTo(NavigationManager.MapMode.FEATURE_SHOWN)
                } else {
                    NavigationManager.instance.popPanelNavigationTo(NavigationManager.MapMode.EXPLORE)
                }
                setPanelLayout()

                val activity = activity
                val noRouteMessage = NetworkAnalysisHelper.getNoRouteMessage(activity)
                MessageHelper.showMessage(activity, noRouteMessage)
            }
            "SHOW_NAVIGATION" -> {
                hideRouteSelectionPanel()
                clearDirectionView()
                showDirectionInstruction()
                updatePrevNextButtons()
                showNavigationInPanel()
                routingTop?.visibility = View.VISIBLE
                RouteManager.instance.centerToRouteStart(mapView)
                // The top placeholder grows to 70 dp during navigation. CLEAR_NAVIGATION and
                // CLEAR_ROUTE restore topPlaceholderViewInitialHeightDp.
                Utilities.setLayoutHeight(topPlaceholderView, Utilities.dpToPx(context, 70))
                setPanelLayout()
            }
            "CLEAR_NAVIGATION" -> {
                useAnimation = false
                clearRouteHighlightGraphic(routeCurrentGraphic)
                MapManager.instance.resetMapRotation(mapView)
                Utilities.setLayoutHeight(topPlaceholderView, Utilities.dpToPx(context, topPlaceholderViewInitialHeightDp))
                audioBtn?.visibility = View.GONE
                // Stops any spoken direction still playing when navigation ends.
                textToSpeech?.stop()
                routingTop?.visibility = View.GONE
            }
            "CLEAR_ROUTE" -> {
                useAnimation = true
                hidePanel()
                clearRoute()
                MapManager.instance.sourcePoi = null
                RouteManager.instance.clearRoute()
                removeDestinationPoi()
                hideRouteSelectionPanel()
                searchBtn?.visibility = View.VISIBLE
                Utilities.setLayoutHeight(topPlaceholderView, Utilities.dpToPx(context, topPlaceholderViewInitialHeightDp))
            }
            "ROUTE_RECENTER" -> {
                MapManager.instance.centerToPoint(mapView, ipsLocationDataSource?.lastKnownPoint)
            }
            "MANEUVER_NEXT" -> {
                // The maneuver index comes from the message, and toInt throws on non-numeric text.
                val maneuverIndex = event.message.toInt()
                RouteManager.instance.adjustManeuverViewpoint(mapView, maneuverIndex, true)
            }
            "MANEUVER_PREV" -> {
                val maneuverIndex = event.message.toInt()
                RouteManager.instance.adjustManeuverViewpoint(mapView, maneuverIndex, false)
            }
            "UPDATE_LOCATION_DISPLAY" -> {
                activity?.let {
                    val showUserPosition = event.message.toBoolean()
                    // The location display is shown only when both the stored preference and the
                    // event message allow it.
                    setLocationDisplayShown(AppSharedPreferences.getShowUserPosition(it) && showUserPosition)
                    setLocationIconColor(it)
                }
            }
            "UPDATE_LAYER_ERROR_BANNER" -> {
                updateMapLayerErrorBanner()
            }
            "UPDATE_DISTANCE_CACHE" -> {
                updateDistanceCache()
            }
            else -> Unit
        }
    }

    private fun updateDistanceCache() {
        categoriesManager?.updateRefreshBanner(context);
    }

    /**
     * handles layer errors by showing an error banner
     */
    private fun updateMapLayerErrorBanner() {
        mapLayerErrorBanner?.update()
    }

    companion object
}
