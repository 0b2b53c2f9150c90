/*
 * Keeps the routing state for a trip between the source and destination held by MapManager.
 * calculateRoute asks NetworkAnalysisHelper for one result per travel mode and stores each mode's
 * first route and ETA text in maps keyed by mode name. It also records the list of modes that came
 * back. getTravelModeToShow and tryToShowTravelMode then pick which stored route becomes current
 * and announce it on the EventBus, and the rendering and viewpoint methods draw or frame that
 * current route. currentRoute and directionManeuvers are overwritten by every saved route, so
 * after calculateRoute they hold whichever pair was saved last until a mode is shown explicitly.
 */
package com.esri.indoors.managers

import android.content.Context
import android.util.Log

import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.GeometryType
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.PointCollection
import com.esri.arcgisruntime.geometry.Polyline
import com.esri.arcgisruntime.geometry.PolylineBuilder
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.symbology.SimpleLineSymbol
import com.esri.arcgisruntime.tasks.networkanalysis.DirectionManeuver
import com.esri.arcgisruntime.tasks.networkanalysis.Route
import com.esri.arcgisruntime.tasks.networkanalysis.RouteResult
import com.esri.arcgisruntime.tasks.networkanalysis.TravelMode
import com.esri.indoors.R
import com.esri.indoors.helpers.NetworkAnalysisHelper
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.IndoorsTravelMode
import com.esri.indoors.models.Poi

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve

import org.greenrobot.eventbus.EventBus

class RouteManager {

    /**
     * The route being drawn and framed, set by saveRoute and tryToShowTravelMode and cleared by
     * clearRoute.
     */
    private var currentRoute: Route? = null
        private set
    var directionManeuvers: List<DirectionManeuver>? = null
    /**
     * Null whenever there is no current route or it has no geometry.
     */
    val currentRoutingEnvelope: Envelope? get() = currentRoute?.routeGeometry?.extent
    val isNavigationMode: Boolean get() = NavigationManager.instance.isNavigationPanelShown
    internal var defaultTravelMode: IndoorsTravelMode? = null
    internal var selectedTravelMode: IndoorsTravelMode? = null
    /**
     * Only reset here, by clearRouteAndSavedMode; nothing in this class reads it.
     */
    var currentTravelModePositionInList: Int = 0
    /**
     * Kept in the order of the last route result list, which is the order the getDefaultTravelMode
     * fallback depends on.
     */
    var availableTravelModes: MutableList<IndoorsTravelMode> = ArrayList()
        private set
    /**
     * A null value means the mode was tried and returned no route, which differs from a missing
     * key only in iteration. LinkedHashMap keeps insertion order, so the getTravelModeToShow
     * fallback picks the earliest saved mode that has a route.
     */
    private val modesToRoutesMap: MutableMap<String?, Route?> = LinkedHashMap()
    /**
     * Holds "---" for modes whose result was null.
     */
    private val modesToEtaTextMap: MutableMap<String?, String> = LinkedHashMap()

    private fun saveAvailableModes(listOfPairs: List<Pair<RouteResult?, IndoorsTravelMode>>) {
        val availableTravelModes = listOfPairs.mapTo(ArrayList()) { it.second }
        this.availableTravelModes = availableTravelModes
    }

    /**
     * Resolves only after every pair has been saved, and rejects on a missing map, missing start
     * or end point, or helper failure. The map view is only checked for null.
     */
    fun calculateRoute(context: Context, mapView: MapView?): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        if (mapView == null) {
            deferred.reject(Exception("No map data."))
            return deferred.promise
        }

        val (startPoint, endPoint) = getRouteStartStopPoints(context)

        if (startPoint != null && endPoint != null) {
            val getRouteDeferred = NetworkAnalysisHelper.instance.calculateRoute(startPoint, endPoint, context)
            // The maps are not cleared here, so entries for mode names absent from the new result
            // survive unless clearRoute ran first.
            getRouteDeferred.success { listOfPairs ->
                saveAvailableModes(listOfPairs)
                listOfPairs.forEach {
                    saveRoute(it.first, it.second, context)
                }
                deferred.resolve()
            } fail {
                deferred.reject(it)
            }
        } else {
            deferred.reject(Exception("No source or destination point for route task"))
        }

        return deferred.promise
    }

    fun clearRoute() {
        modesToEtaTextMap.clear()
        modesToRoutesMap.clear()
        currentRoute = null
        availableTravelModes.clear()
        directionManeuvers = null
    }

    fun clearRouteAndSavedMode() {
        clearRoute()
        selectedTravelMode = null
        currentTravelModePositionInList = 0
    }

    /**
     * Get '''IndoorsTravelMode''' to check for a route
     * Consists of two levels:
     * 1. selectedTravelMode - is used locally, e.g. while tracing route take it as a priority source of truth.
     * 2. defaultTravelMode - take it only if there is no route for selectedTravelMode
     *
     * @return
     * First try from selected mode.
     * Then from default mode.
     * Or just return whichever mode is available.
     */
    fun getTravelModeToShow(): IndoorsTravelMode? {
        // For example, with selected mode Walk lacking a route and default Wheelchair having one,
        // the second branch returns Wheelchair. The first branch keeps the selected mode
        // unchanged.
        var respectiveTravelMode = selectedTravelMode
        val defaultTravelMode = getDefaultTravelMode()

        when {
            doesRouteExist(respectiveTravelMode) -> respectiveTravelMode
            doesRouteExist(defaultTravelMode) -> respectiveTravelMode = defaultTravelMode
            else -> {
                // If no mode has a route, modeName is null and the lookup only matches a mode
                // whose name is null.
                val modeName = modesToRoutesMap.keys.firstOrNull { modesToRoutesMap[it] != null }
                respectiveTravelMode = findTravelModeByName(modeName)
            }
        }

        return respectiveTravelMode
    }

    fun doesRouteExist(indoorsTravelMode: IndoorsTravelMode?): Boolean {
        if (indoorsTravelMode == null)
            return false

        // False both when the name was never saved and when it was saved with a null route.
        return modesToRoutesMap[indoorsTravelMode.name] != null
    }

    /**
     * When the mode has no stored route, the current route, selection and maneuvers stay as they
     * were. NO_ROUTE_AVAILABLE is then posted unless displayError is false.
     */
    fun tryToShowTravelMode(indoorsTravelMode: IndoorsTravelMode?, displayError: Boolean = true): Boolean {
        indoorsTravelMode?.let {
            // This is overwritten only when the mode has a route, so currentRoute stays in step
            // with selectedTravelMode and directionManeuvers.
            modesToRoutesMap[it.name]?.let { route ->
                currentRoute = route
                selectedTravelMode = it
                directionManeuvers = route.directionManeuvers

                val uiEvent = UIEvent("ROUTE_CALCULATED").apply {
                    setTravelMode(it)
                }
                EventBus.getDefault().post(uiEvent)
                return true
            }
        }

        if(displayError){
            val uiEvent = UIEvent("NO_ROUTE_AVAILABLE")
            EventBus.getDefault().post(uiEvent)
        }

        return false
    }

    fun getRouteForCurrentTravelMode(indoorsTravelMode: IndoorsTravelMode): Route? {
        return modesToRoutesMap[indoorsTravelMode.name]
    }

    fun getSelectedTravelMode(): IndoorsTravelMode? {
        return selectedTravelMode
    }

    fun findTravelModeByName(travelModeName: String?): IndoorsTravelMode? {
        return availableTravelModes.firstOrNull { travelModeName == it.name }
    }

    fun setDefaultTravelMode(context: Context, defaultMode: TravelMode) {
        defaultTravelMode = IndoorsTravelMode.createFromTravelMode(defaultMode, context)
    }

    /**
     * Returns the mode set via setDefaultTravelMode, or else the first available mode.
     */
    fun getDefaultTravelMode(): IndoorsTravelMode? {
        return if (defaultTravelMode != null) defaultTravelMode else availableTravelModes.firstOrNull()
    }

    /**
     * Matches by name only, and returns null for a null list or when no pair carries the default
     * mode's name.
     */
    fun findDefaultTravelModeResult(routeResults: List<Pair<RouteResult?, IndoorsTravelMode>>?): Pair<RouteResult?, IndoorsTravelMode>? {
        val defaultTravelMode = getDefaultTravelMode()
        return routeResults?.firstOrNull { r -> r.second.name == defaultTravelMode?.name }
    }

    fun setTravelModeAsSelected(travelMode: IndoorsTravelMode) {
        selectedTravelMode = travelMode
    }

    fun getEtaTimeText(indoorsTravelMode: IndoorsTravelMode): String {
        // Modes never saved, or saved without a route, show "---".
        return modesToEtaTextMap[indoorsTravelMode.name] ?: "---"
    }

    /**
     * Sums length and duration over the current maneuvers and adds the time to now. For example,
     * durations 2.0 and 3.5 give 5.5 × 60000 = 330000 ms ahead. Returns an empty string without a
     * context or maneuvers.
     */
    fun getArrivalTimeAndDistanceText(context: Context?): String {
        val directions = this.directionManeuvers

        return if (context != null && directions != null) {
            var totalDistance = 0.0
            var totalTime = 0.0
            directions.forEach {
                totalDistance += it.length
                totalTime += it.duration
            }
            // Durations are treated as minutes here, so this converts minutes to milliseconds.
            val minuteMillis = 60 * 1000
            val arrivalTime = Utilities.formatEventTime(context, (System.currentTimeMillis() + (minuteMillis * totalTime)).toLong())
            val distanceText = Utilities.formatRouteLength(totalDistance, context)
            "$distanceText ${context.getString(R.string.special_dot_sign)} $arrivalTime"
        } else {
            ""
        }
    }

    fun getCurrentRouteStartPointText(context: Context, showMyLocationForNoPoi: Boolean = true): String {
        // The source POI wins, and a POI without a title yields an empty string. Otherwise the
        // caller may allow "my location" when the user position is valid and inside the map.
        return when {
            MapManager.instance.sourcePoi != null -> MapManager.instance.sourcePoi?.getTitle(context) ?: ""
            showMyLocationForNoPoi && MapManager.instance.isValidUserPositionAvailable(context) && MapManager.instance.isUserPositionInsideMap() -> {
                context.getString(R.string.my_location)
            }
            else -> ""
        }
    }

    fun getCurrentRouteEndPointText(context: Context?): String {
        return MapManager.instance.destinationPoi?.getTitle(context) ?: ""
    }


    /**
     * Only the first route of a result is kept. A non-null result with no routes changes nothing,
     * so that mode gets no map entry at all.
     */
    private fun saveRoute(routeResult: RouteResult?, indoorsTravelMode: IndoorsTravelMode, context: Context) {
        if (routeResult != null) {
            if (routeResult.routes != null && routeResult.routes?.isNotEmpty() == true) {
                val route = routeResult.routes?.get(0) as Route
                currentRoute = route
                directionManeuvers = route.directionManeuvers
                modesToRoutesMap[indoorsTravelMode.name] = route
                // Must follow the assignment to directionManeuvers above, because getTotalEtaTime
                // reads that field.
                modesToEtaTextMap[indoorsTravelMode.name] = getTotalEtaTime(context)
            }
        } else {
            currentRoute = null
            directionManeuvers = null
            modesToRoutesMap[indoorsTravelMode.name] = null
            modesToEtaTextMap[indoorsTravelMode.name] = "---"
        }
    }

    /**
     * Adds up the durations of the current maneuvers and returns zero for a null list before
     * formatting.
     */
    private fun getTotalEtaTime(context: Context): String {
        var total = 0.0
        directionManeuvers?.forEach {
            total += it.duration
        }
        return Utilities.formatRouteDuration(total, context, true)
    }

    private fun getRouteStartStopPoints(context: Context): Pair<Point?, Point?> {
        val endPoint = MapManager.instance.destinationPoi?.labelPointWithZ
        val startPoint = MapManager.instance.sourcePoi?.labelPointWithZ
        val userPosition = MapManager.instance.userPosition

        return when {
            // && binds tighter than ||, so this fails when the destination is missing, or when
            // there is neither a source POI nor a valid user position.
            startPoint == null && !MapManager.instance.isValidUserPositionAvailable(context) || endPoint == null -> {
                Log.e(TAG, "getRouteStartStopPoints: Source or destination point is null")
                Pair(null, null)
            }
            // Without a source POI the route starts at the user's position
            else -> Pair(startPoint ?: userPosition, endPoint)
        }
    }

    fun adjustManeuverViewpoint(mapView: MapView?, index: Int, forward: Boolean) {
        val directionManeuvers = this.directionManeuvers
        // An index at or beyond the list size leaves the viewpoint unchanged.
        if (mapView == null || directionManeuvers == null || directionManeuvers.size <= index)
            return

        // We need to make sure the displayed floor is correct during when showing the directions
        val targetManeuver = directionManeuvers[index]
        if (targetManeuver.geometry.isEmpty)
            return

        // Find the start/end point of the line segment to zoom to
        val firstLastPoints = MapManager.instance.getFirstLastPointsFromGeometry(targetManeuver.geometry)

        firstLastPoints?.let {
            val firstPoint = it.first
            val lastPoint = it.second

            val firstFloor = MapManager.instance.getFloorForMapPoint(firstPoint)
            val lastFloor = MapManager.instance.getFloorForMapPoint(lastPoint)
            // The floor only switches when the maneuver spans floors. Moving forward shows the end
            // floor and moving back shows the start floor.
            if (firstFloor != lastFloor) {
                val targetFloor = if (forward) lastFloor else firstFloor
                MapManager.instance.setFloor(mapView.map, targetFloor)
            }
            if (firstPoint == lastPoint) {
                // Both points are the same, so there is nothing to zoom to
                val targetPoint = if (index == 0) firstPoint else lastPoint

                // Center to the new point, note that we're not changing the rotation or zoom level
                MapManager.instance.centerToPoint(mapView, targetPoint)
            } else {
                var rotation = getRotationBetweenPoints(firstPoint, lastPoint)
                // Zooms to the maneuver's extent with factor 1.5 and turns the map so the segment
                // points up.
                MapManager.instance.zoomToExtent(mapView, targetManeuver.geometry.extent, 1.5, true, rotation)
            }
        }
    }

    /**
     * Gives a bearing clockwise from the positive y axis, because atan2 takes dx first. For
     * example, (0,0) to (1,1) gives atan2(1,1) = 45°. Axis-aligned pairs return 0, 90, 180 or -90
     * directly.
     */
    private fun getRotationBetweenPoints(point1: Point, point2: Point): Double {
        return when {
            point1.y == point2.y -> {
                if (point2.x < point1.x) -90.0 else 90.0
            }
            point1.x == point2.x -> {
                if (point2.y < point1.y) 180.0 else 0.0
            }
            else -> {
                val angle = Math.atan2(point2.x - point1.x, point2.y - point1.y)
                Math.toDegrees(angle)
            }
        }
    }

    fun getRoutingGraphs(solidLine: SimpleLineSymbol?, dashedLine: SimpleLineSymbol?): List<Graphic> {
        val graphics = mutableListOf<Graphic>()

        // Without a current route an empty list is returned.
        currentRoute ?: return graphics

        val routeGeometry = currentRoute!!.routeGeometry

        // Segments on the displayed floor get the solid line, all others the dashed line

        // store the route points in a list grouped by floor
        val segmentsGroupedByFloor = routeGeometry.parts.flatMap { it.points }.groupBy {
            MapManager.instance.getFloorForMapPoint(it)
        }
        // Listing floors per point and then taking distinct() yields each floor once, in the order
        // it first appears along the route.
        val floorLevels = routeGeometry.parts.partsAsPoints.map {
            MapManager.instance.getFloorForMapPoint(it)
        }

        // and display them with the correct floor line symbol
        floorLevels.distinct().forEach {
            val floorPolyLinePoints = segmentsGroupedByFloor.getValue(it)
            val symbol = if (it == MapManager.instance.displayedFloor) solidLine else dashedLine

            val polylineBuilder = PolylineBuilder.create(Polyline(PointCollection(floorPolyLinePoints)))
            // A null symbol drops that floor's graphic instead of adding an unstyled one.
            if (symbol != null)
                graphics.add(Graphic(polylineBuilder.toGeometry(), symbol))
        }

        return graphics
    }

    fun renderRouteGraphic(directionManeuvers: List<DirectionManeuver>, solidLine: SimpleLineSymbol?, dashedLine: SimpleLineSymbol?): List<Graphic> {
        val lines = mutableListOf<Graphic>()

        directionManeuvers.forEach {
            // Chooses solid or dashed by the maneuver's destination level. Unlike
            // getRoutingGraphs, a null symbol is passed into the graphic.
            val symbol = if (it.toLevel == MapManager.instance.displayedFloor) solidLine else dashedLine
            // Maneuvers with point or other non-polyline geometry are skipped.
            if (it.geometry.geometryType == GeometryType.POLYLINE)
                lines.add(Graphic(it.geometry, symbol))
        }

        return lines
    }

    fun centerToRouteStart(mapView: MapView?) {
        // Uses the centre of the first stop's extent, so nothing happens without a current route
        // or stops.
        val startPoint = currentRoute?.stops?.firstOrNull()?.geometry?.extent?.center

        if (startPoint != null)
            MapManager.instance.centerToPoint(mapView, startPoint)
    }

    /**
     * Holder.INSTANCE is created on first access, and getInstance is exposed to Java as
     * sharedInstance.
     */
    private object Holder {
        val INSTANCE = RouteManager()
    }

    companion object {
        private val TAG = RouteManager::class.java.simpleName
        val instance: RouteManager by lazy { Holder.INSTANCE }
        @JvmName("sharedInstance") fun getInstance() = instance
    }

}
