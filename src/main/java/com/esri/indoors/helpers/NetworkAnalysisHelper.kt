/*
 * Runs indoor network analysis on the ArcGIS Runtime: routes between two points for every travel
 * mode the network offers, and closest-facility solves that give POIs a network distance and
 * travel time from a source point. A shared singleton holds a route task and a closest-facility
 * task, each created lazily from the current map's first transportation network, plus an optional
 * cache of point barriers. Each public call loads its task, builds default parameters, attaches
 * polygon, line and point barriers read from the indoors map's barrier layers, and then solves.
 * Runtime future callbacks are turned into Kovenant promises along the way. reset drops the tasks
 * and the cache, so the next call rebuilds them against whatever map is current.
 */
package com.esri.indoors.helpers

import android.content.Context
import android.util.Log

import com.esri.arcgisruntime.data.ArcGISFeatureTable
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.tasks.networkanalysis.ClosestFacilityParameters
import com.esri.arcgisruntime.tasks.networkanalysis.ClosestFacilityResult
import com.esri.arcgisruntime.tasks.networkanalysis.ClosestFacilityTask
import com.esri.arcgisruntime.tasks.networkanalysis.CostAttribute
import com.esri.arcgisruntime.tasks.networkanalysis.DirectionsStyle
import com.esri.arcgisruntime.tasks.networkanalysis.Facility
import com.esri.arcgisruntime.tasks.networkanalysis.Incident
import com.esri.arcgisruntime.tasks.networkanalysis.PointBarrier
import com.esri.arcgisruntime.tasks.networkanalysis.RouteParameters
import com.esri.arcgisruntime.tasks.networkanalysis.RouteResult
import com.esri.arcgisruntime.tasks.networkanalysis.RouteTask
import com.esri.arcgisruntime.tasks.networkanalysis.Stop
import com.esri.arcgisruntime.tasks.networkanalysis.TravelMode
import com.esri.indoors.R
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.indoorsModel.IndoorsTravelMode
import com.esri.indoors.indoorsModel.PointBarrierLayer
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.RouteManager
import com.esri.indoors.models.Poi

import java.util.Calendar

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.task
import nl.komponents.kovenant.then
import nl.komponents.kovenant.unwrap

/**
 * Used through the companion's instance so that loaded tasks and the barrier cache are kept
 * between calls; a directly constructed helper would not share them.
 */
class NetworkAnalysisHelper {

    /**
     * Created on first load from networks[0] and then reused; updateRouteParameters and
     * getCostAttributes also read it, so they depend on loadRouteTask having run first.
     */
    internal var routeTask: RouteTask? = null
    /**
     * Same lifecycle as routeTask; getCostAttributes falls back to this task's cost attributes
     * when the route task supplies none.
     */
    internal var closestFacilityTask: ClosestFacilityTask? = null
    /**
     * Point barriers built from the features of a layer that has a level id field; once set,
     * getPointBarriers returns this list without querying again until reset clears it.
     */
    internal var pointBarriers: MutableList<PointBarrier>? = null

    companion object {

        private val TAG = NetworkAnalysisHelper::class.java.simpleName

        /**
         * The lazy delegate reads Holder.INSTANCE on first access; lazy's default mode is
         * synchronized, so every thread gets the same instance.
         */
        val instance: NetworkAnalysisHelper by lazy { Holder.INSTANCE }

        /**
         * Returns an empty string when context is null, so callers can display the result without
         * a null check.
         */
        fun getNoRouteMessage(context: Context?): String {

            // Use a dedicated message when no barriers are available for the map.
            if (!MapManager.instance.areBarriersAvailable()) {
                return context?.resources
                        ?.getString(R.string.unable_to_generate_route_unavailable_barriers) ?: ""
            }

            return context?.resources
                    ?.getString(R.string.unable_to_generate_route) ?: ""
        }
    }

    // region Singleton Holder

    private object Holder { val INSTANCE = NetworkAnalysisHelper() }

    // endregion

    // region Clean Up

    fun reset() {
        // Clearing the tasks makes createRouteTask and createClosestFacilityTask take the current
        // map's first transportation network again on next use; without this they keep the network
        // they were built from.
        routeTask = null
        closestFacilityTask = null
        // Also drops the cached point barriers, so the next solve queries the point barrier layer
        // again.
        pointBarriers = null
    }

    // endregion

    // region Route

    fun calculateRoute(beginPoint: Point, endPoint: Point, context: Context)
            : Promise<List<Pair<RouteResult?, IndoorsTravelMode>>, Exception> {

        // Resolves with one pair per travel mode of the route task; a mode whose solve fails still
        // appears, with a null RouteResult, because solveRouteAsync never rejects. Rejects when
        // loading the task or building the parameters fails, or when the task lists no travel
        // modes.
        val deferred = deferred<List<Pair<RouteResult?, IndoorsTravelMode>>, Exception>()
        val allRoutesPromises = mutableListOf<Promise<Pair<RouteResult?,
                IndoorsTravelMode>, Exception>>()

        // Order matters: the default parameters come from the loaded task, and getRouteParameters
        // attaches barriers before any mode is solved.
        loadRouteTask(context)
                .then { getRouteParameters(context) }
                .unwrap()
                .success { routeParameters ->

                    val task: RouteTask? = routeTask
                    // Every mode writes its stops and travel mode into the same routeParameters
                    // object just before its own solve is started.
                    val travelModes = task?.routeTaskInfo?.travelModes

                    // Got available modes. Iterate and solve for each.
                    if (task != null && !travelModes.isNullOrEmpty()) {

                        travelModes.forEach { mode ->
                            val routeName = mode.name

                            // Save the default route mode.
                            if (routeName == task.routeTaskInfo?.defaultTravelModeName) {
                                // Only the mode whose name matches the task's default travel mode
                                // name is stored in RouteManager; the other modes are solved but
                                // not stored there.
                                RouteManager.instance.setDefaultTravelMode(context, mode)
                            }

                            // Update parameters.
                            updateRouteParameters(routeParameters, beginPoint, endPoint,
                                    context, mode)

                            // Solve.
                            val routePromise = solveRouteAsync(task, routeParameters,
                                    IndoorsTravelMode.createFromTravelMode(mode, context))

                            allRoutesPromises.add(routePromise)
                        }
                    }

                    if (travelModes.isNullOrEmpty()) {
                        // Checked after the loop, so a missing or empty mode list rejects instead
                        // of resolving with an empty list.
                        deferred.reject(Exception("No travel modes configured"))
                    }
                    else if (allRoutesPromises.isEmpty()) {
                        deferred.resolve(emptyList())
                    }
                    else {
                        // all() waits for every mode's solve; since each of those promises
                        // resolves even on failure, this completes once the runtime has reported
                        // on all modes.
                        allRoutesPromises.all()
                                .success { routeResults -> deferred.resolve(routeResults) }
                                .fail { error -> deferred.reject(error) }
                    }
                }
                .fail { error -> deferred.reject(error) }

        return deferred.promise
    }

    // endregion

    // region Closest Facility

    fun solveClosestFacility(centerPoint: Point, closestFacilities: List<Facility>, context: Context)
            : Promise<ClosestFacilityResult, Exception> {

        // Resolves with the runtime result for one incident at centerPoint against all facilities
        // passed in; rejects when loading the task, creating parameters or the solve itself fails.
        val deferred = deferred<ClosestFacilityResult, Exception>()

        loadClosestFacilityTask(context)
                .then { getClosestFacilityParameters(context) }
                .unwrap()
                .success { params ->

                    with(params) {
                        setFacilities(closestFacilities)
                        setIncidents(mutableListOf(Incident(centerPoint)))
                        // Targeting as many facilities as were passed makes the solver rank all of
                        // them, not just the nearest; for example, 12 facilities give up to 12
                        // ranked indexes for incident 0.
                        defaultTargetFacilityCount = closestFacilities.size
                        // Overrides the false set in getClosestFacilityParameters;
                        // calculateNetworkDistanceForPois reads totalLength and totalTime from the
                        // returned routes.
                        setReturnRoutes(true)
                    }

                    val taskFuture = closestFacilityTask?.solveClosestFacilityAsync(params)

                    taskFuture?.addDoneListener {
                        // get() rethrows a failed solve, and the catch turns that into a rejection
                        // of the promise.
                        if (taskFuture.isDone) {
                            try {
                                val result = taskFuture.get()
                                deferred.resolve(result)
                            } catch (e: Exception) {
                                deferred.reject(e)
                            }
                        }
                        else {
                            deferred.reject(Exception("Failed to solve for closest facilities."))
                        }
                    }
                }
                .fail { error -> deferred.reject(error) }

        return deferred.promise
    }

    /**
     * Method to calculate the network distances to the Pois relative to the [fromPoint] that was
     * specified. Pois whose distance calculation source is the [fromPoint] get the network
     * distance and the total travel time from the [fromPoint] set.
     */
    fun calculateNetworkDistanceForPois(fromPoint: Point?, poiList: List<Poi>, context: Context)
            : Promise<List<Poi>, Exception> {

        val deferred = deferred<List<Poi>, Exception>()

        // A null source rejects at once, before any task is loaded or any facility is built.
        if (fromPoint == null) {
            deferred.reject(Exception(TAG + ": calculateNetworkDistanceForPois: " +
                    "fromPoint must not be null."))
            return deferred.promise
        }

        // Facilities are built in a Kovenant background task; unwrap flattens the nested promise
        // returned by solveClosestFacility.
        task { makeClosestFacilityListFromPois(poiList) }
                .then { facilities -> solveClosestFacility(fromPoint, facilities, context) }
                .unwrap()
                .then { result -> task {
                    // Incident 0 is the single incident at fromPoint; the ranked indexes point
                    // into result.facilities, nearest facility first.
                    result?.getRankedFacilityIndexes(0)?.forEach { rankedIndex ->
                        val facilityIndex = result.facilities[rankedIndex].facilityId
                        val poi: Poi = poiList[facilityIndex]
                        // The route is looked up with the same ranked facility index and incident
                        // 0 that produced the ranking.
                        val route = result.getRoute(rankedIndex, 0)

                        // Only set the network distance if this network distance calculation
                        // request was initiated for the network analysis source point to
                        // the other poi points.
                        if (poi.distanceCalculationSource == fromPoint) {
                            poi.networkDistanceFromSource = route.totalLength
                            poi.totalTimeFromSource = route.totalTime
                        }
                    }
                }}
                .unwrap()
                .success { deferred.resolve(poiList) }
                .fail {
                    Log.d(TAG, "Could not calculate network distance for pois: ${it.message}")
                    deferred.reject(it)
                }

        return deferred.promise
    }

    /**
     * Builds one facility per poi whose centerWithZ passes Utilities.isValidGeometry and tags it
     * with that poi's index; a list where every geometry is invalid gives an empty facility list.
     */
    private fun makeClosestFacilityListFromPois(poiList: List<Poi>): List<Facility> {

        val points: MutableList<Facility> = mutableListOf()
        poiList.forEachIndexed { index: Int, poi: Poi ->

            val geometry = poi.centerWithZ

            if (Utilities.isValidGeometry(geometry)) {
                val facility = Facility(geometry)
                facility.facilityId = index
                points.add(facility)
            }
        }

        return points
    }

    // endregion

    // region Utilities

    internal fun solveRouteAsync(routeTask: RouteTask, routeParameters: RouteParameters, mode: IndoorsTravelMode)
            : Promise<Pair<RouteResult?, IndoorsTravelMode>, Exception> {

        // Never rejects: a thrown solve error or an unfinished future resolves as (null, mode)
        // with a warning, so one failing travel mode cannot fail the all() in calculateRoute.
        val deferred = deferred<Pair<RouteResult?, IndoorsTravelMode>, Exception>()
        val routeFuture = routeTask.solveRouteAsync(routeParameters)

        routeFuture.addDoneListener {
            if (routeFuture.isDone) {
                try {
                    val routeResult = routeFuture.get()
                    deferred.resolve(Pair(routeResult, mode))
                }
                catch (e: Exception) {
                    Log.w(TAG, "Error solving route for ${mode.name}: ${e.message}")
                    deferred.resolve(Pair(null, mode))
                }
            }
            else {
                Log.w(TAG, "Error solving route for ${mode.name}: Route task not done.")
                deferred.resolve(Pair(null, mode))
            }
        }

        return deferred.promise
    }

    /**
     * Mutates the shared parameters for one travel mode; calculateRoute calls it once per mode on
     * the same object.
     */
    internal fun updateRouteParameters(routeParameters: RouteParameters, beginPoint: Point,
                                       endPoint: Point, context: Context, travelMode: TravelMode) {

        // Clearing first keeps stops from accumulating, since the same parameters object is reused
        // for every travel mode.
        routeParameters.clearStops()
        // Read from preferences on each call, so a changed unit setting applies to this solve.
        routeParameters.directionsDistanceUnits = AppSharedPreferences.getUnitSystem(context)

        val newStartPoint: Point?

        // Project the start point if the start point and end point wkid's are different.
        if (endPoint.spatialReference?.wkid != beginPoint.spatialReference?.wkid) {
            // The start point is projected to Web Mercator, and the center of the projected
            // geometry's extent is used as the stop.
            val projectedGeometry = GeometryEngine.project(beginPoint, SpatialReferences.getWebMercator())
            newStartPoint = projectedGeometry.extent.center
        }
        else {
            newStartPoint = beginPoint
        }

        // Set the points as stops for the route task.
        routeParameters.setStops(mutableListOf(Stop(newStartPoint), Stop(endPoint)))

        // Reads the helper's own routeTask, not the task handed to solveRouteAsync; when that task
        // lists no modes, the parameters keep their default travel mode.
        val travelModes = routeTask?.routeTaskInfo?.travelModes
        if (!travelModes.isNullOrEmpty()) {
            routeParameters.travelMode = travelMode
        }
    }

    /**
     * Creates the task if needed and resolves at once when it is already loaded; otherwise it
     * starts loadAsync and settles from the done-loading listener. Rejects when no task could be
     * created because the current map has no transportation networks.
     */
    private fun loadRouteTask(context: Context): Promise<Unit, Exception> {

        val deferred = deferred<Unit, Exception>()

        if (routeTask == null) {
            createRouteTask(context)
        }

        if (routeTask?.loadStatus == LoadStatus.LOADED) {
            deferred.resolve(Unit)
            return deferred.promise
        }

        routeTask?.let {
            it.loadAsync()
            it.addDoneLoadingListener {
                val loadError = routeTask?.loadError

                // A null error and LOADED status are both required; any other outcome rejects with
                // the status and error written into the message.
                if (loadError == null && routeTask?.loadStatus == LoadStatus.LOADED) {
                    deferred.resolve(Unit)
                }
                else {
                    val message = "Route task not loaded: " +
                            "Status: ${routeTask?.loadStatus}, Error: ${routeTask?.loadError}"
                    deferred.reject(Exception(message))
                }
            }
        } ?: run {
            deferred.reject(Exception("Could not load the route task."))
        }

        return deferred.promise
    }

    /**
     * Needs a route task from loadRouteTask and rejects at once without one. The runtime's default
     * parameters are set to return routes, stops and directions, using campus-style directions in
     * the preferred units.
     */
    private fun getRouteParameters(context: Context): Promise<RouteParameters, Exception> {

        val deferred = deferred<RouteParameters, Exception>()

        val routeFuture = routeTask?.createDefaultParametersAsync()

        if (routeFuture == null) {
            deferred.reject(Exception("Cannot create route parameters. No route task."))
            return deferred.promise
        }

        routeFuture.addDoneListener {

            if (routeFuture.isDone) {
                try {
                    val routeParameters = routeFuture.get()

                    if (routeParameters != null) {

                        routeParameters.setReturnRoutes(true)
                        routeParameters.setReturnStops(true)
                        routeParameters.setReturnDirections(true)
                        routeParameters.directionsDistanceUnits = AppSharedPreferences.getUnitSystem(context)
                        routeParameters.directionsStyle = DirectionsStyle.CAMPUS

                        // Add the barriers.
                        addBarriers(routeParameters = routeParameters)
                                .success { deferred.resolve(routeParameters) }
                                .fail { deferred.reject(it) }
                    }
                    else {
                        deferred.reject(Exception("Route parameters are null."))
                    }
                }
                catch (e: Exception) {
                    deferred.reject(e)
                }
            }
            else {
                deferred.reject(Exception("Create default route parameters task is not done."))
            }
        }

        return deferred.promise
    }

    /**
     * Uses only the first transportation network of the current map; with none, routeTask stays
     * null and loadRouteTask rejects.
     */
    private fun createRouteTask(context: Context) {

        if (routeTask != null) return

        val networks = MapManager.instance.currentMap?.transportationNetworks
        if (!networks.isNullOrEmpty()) {
            routeTask = RouteTask(context, networks[0])
        }
    }

    /**
     * Same flow as loadRouteTask, applied to closestFacilityTask.
     */
    private fun loadClosestFacilityTask(context: Context): Promise<Unit, Exception> {

        val deferred = deferred<Unit, Exception>()

        if (closestFacilityTask == null) {
            createClosestFacilityTask(context)
        }

        if (closestFacilityTask?.loadStatus == LoadStatus.LOADED) {
            deferred.resolve(Unit)
            return deferred.promise
        }

        closestFacilityTask?.let {
            it.loadAsync()
            it.addDoneLoadingListener {
                val loadError = closestFacilityTask?.loadError

                if (loadError == null && closestFacilityTask?.loadStatus == LoadStatus.LOADED) {
                    deferred.resolve(Unit)
                }
                else {
                    val message = "Closest facility task not loaded: " +
                            "Status: ${closestFacilityTask?.loadStatus}, Error: ${closestFacilityTask?.loadError}"
                    deferred.reject(Exception(message))
                }
            }
        } ?: run {
            deferred.reject(Exception("Could not load the closest facility task."))
        }

        return deferred.promise
    }

    private fun getClosestFacilityParameters(context: Context)
            : Promise<ClosestFacilityParameters, Exception> {

        // The defaults turn routes and directions off; solveClosestFacility turns routes back on
        // before solving.
        val deferred = deferred<ClosestFacilityParameters, Exception>()

        val closestFacilityFuture = closestFacilityTask?.createDefaultParametersAsync()

        if (closestFacilityFuture == null) {
            deferred.reject(Exception("Cannot create closest facility parameters. No closest facility task."))
            return deferred.promise
        }

        closestFacilityFuture.addDoneListener {

            if (closestFacilityFuture.isDone) {
                try {
                    val closestFacilityParameters = closestFacilityFuture.get()

                    if (closestFacilityParameters != null) {

                        closestFacilityParameters.setReturnRoutes(false)
                        closestFacilityParameters.directionsDistanceUnits = AppSharedPreferences.getUnitSystem(context)
                        closestFacilityParameters.directionsStyle = DirectionsStyle.CAMPUS
                        closestFacilityParameters.setReturnDirections(false)

                        // Add the barriers.
                        addBarriers(closestFacilityParameters = closestFacilityParameters)
                                .always { deferred.resolve(closestFacilityParameters) }
                    }
                    else {
                        deferred.reject(Exception("Closest facility parameters are null."))
                    }
                }
                catch (e: Exception) {
                    deferred.reject(e)
                }
            }
            else {
                deferred.reject(Exception("Create default closest facility parameters task is not done."))
            }
        }

        return deferred.promise
    }

    /**
     * Mirrors createRouteTask: it uses the first transportation network, or leaves the task null
     * when the map has none.
     */
    private fun createClosestFacilityTask(context: Context) {

        if (closestFacilityTask != null) return

        val networks = MapManager.instance.currentMap?.transportationNetworks
        if (!networks.isNullOrEmpty()) {
            closestFacilityTask = ClosestFacilityTask(context, networks[0])
        }
    }

    /**
     * Accepts either or both parameter objects and applies the same barriers to each; with
     * neither, it resolves at once without reading any barrier layer.
     */
    private fun addBarriers(routeParameters: RouteParameters? = null,
                            closestFacilityParameters: ClosestFacilityParameters? = null): Promise<Unit, Exception> {

        val deferred = deferred<Unit, Exception>()

        if (routeParameters == null && closestFacilityParameters == null) {
            deferred.resolve(Unit)
            return deferred.promise
        }

        // Make sure we start with a fresh set of barriers.
        routeParameters?.clearPointBarriers()
        // Clearing happens before the asynchronous read, so a failed read leaves the parameters
        // with no barriers rather than stale ones.
        routeParameters?.clearPolylineBarriers()
        routeParameters?.clearPolygonBarriers()

        closestFacilityParameters?.clearPointBarriers()
        closestFacilityParameters?.clearPolylineBarriers()
        closestFacilityParameters?.clearPolygonBarriers()

        getBarriers()
                .success { result ->

                    // Add the barriers.
                    if (result.polygonBarrierTable != null) {
                        // Tables are passed with their query params, so the solver uses only
                        // features that match the where clause built in getBarriers.
                        routeParameters?.setPolygonBarriers(result.polygonBarrierTable, result.polygonQueryParams)
                        closestFacilityParameters?.setPolygonBarriers(result.polygonBarrierTable, result.polygonQueryParams)
                    }

                    if (result.lineBarrierTable != null) {
                        routeParameters?.setPolylineBarriers(result.lineBarrierTable, result.lineQueryParams)
                        closestFacilityParameters?.setPolylineBarriers(result.lineBarrierTable, result.lineQueryParams)
                    }

                    // An in-memory point barrier list takes precedence over the point barrier
                    // table, which is used only when no list came back. For example, a point layer
                    // with a level id field yields a list and no table, so only the first branch
                    // runs.
                    if (!result.pointBarriers.isNullOrEmpty()) {
                        routeParameters?.setPointBarriers(result.pointBarriers)
                        closestFacilityParameters?.setPointBarriers(result.pointBarriers)
                    }
                    else if (result.pointBarrierTable != null) {
                        routeParameters?.setPointBarriers(result.pointBarrierTable, result.pointQueryParams)
                        closestFacilityParameters?.setPointBarriers(result.pointBarrierTable, result.pointQueryParams)
                    }

                    deferred.resolve(Unit)
                }
                .fail { deferred.reject(it) }

        return deferred.promise
    }

    /**
     * Reads the map's polygon, line and point barrier layers in parallel. A missing or unavailable
     * layer yields null, because getBarrierTable and getPointBarriers resolve null rather than
     * reject in every branch shown.
     */
    private fun getBarriers(): Promise<BarrierResult, Exception> {

        val deferred = deferred<BarrierResult, Exception>()
        val map = MapManager.instance.indoorsMap

        val allBarrierPromises = listOf(
                getBarrierTable(map?.polygonBarrierLayer),
                getBarrierTable(map?.lineBarrierLayer),
                getPointBarriers(map?.pointBarrierLayer)
        )

        // all() returns results in input order with an erased type, so positions 0, 1 and 2 are
        // cast back to the polygon table, the line table and the point barrier pair; a null entry
        // casts to null.
        allBarrierPromises.all()
                .success { allBarriers ->
                    val polygonTable = allBarriers.getOrNull(0) as? ArcGISFeatureTable
                    val lineTable = allBarriers.getOrNull(1) as? ArcGISFeatureTable

                    val pointBarrierPair = allBarriers.getOrNull(2) as? Pair<*,*>
                    // From getPointBarriers the pair holds either a table and no list, or a list
                    // and no table.
                    val pointTable = pointBarrierPair?.first as? ArcGISFeatureTable
                    @Suppress("UNCHECKED_CAST")
                    val pointBarriers = pointBarrierPair?.second as? List<PointBarrier>

                    val result = BarrierResult(polygonTable, lineTable, pointTable, pointBarriers)

                    // Set query params.
                    if (polygonTable != null) {
                        // Query params are filled only for tables that exist; the point table's
                        // params are skipped when a list is present, because addBarriers then uses
                        // the list.
                        setBarrierQueryParams(map?.polygonBarrierLayer, result.polygonQueryParams)
                    }

                    if (lineTable != null) {
                        setBarrierQueryParams(map?.lineBarrierLayer, result.lineQueryParams)
                    }

                    if (pointTable != null && (pointBarriers == null || pointBarriers.isEmpty())) {
                        setBarrierQueryParams(map?.pointBarrierLayer, result.pointQueryParams)
                    }

                    deferred.resolve(result)
                }
                .fail { deferred.reject(it) }

        return deferred.promise
    }

    /**
     * Builds a where clause from the layer's base definition expression and its time query, wraps
     * each part in parentheses and joins them with AND; null or blank parts are dropped.
     */
    internal fun setBarrierQueryParams(layer: IndoorsLayer?, queryParameters: QueryParameters) {

        // Get expression list.
        val queryExpressionList = mutableListOf<String?>()
        queryExpressionList.add(FeatureHelper.composeLayerBaseDefinitionExpression(layer))

        // Add filter.
        val filterExpression = layer?.getTimeQuery()

        // Without a time query, add an always-true expression.
        if (filterExpression.isNullOrEmpty()) {
            // The current millisecond time compared with itself is always true. With a base
            // expression A and a time of 123, the clause becomes (A) AND (123 = 123).
            val valueDate = Calendar.getInstance().timeInMillis
            queryExpressionList.add("$valueDate = $valueDate")
        }
        else {
            queryExpressionList.add(filterExpression)
        }

        // Build query expression.
        // Add parenthesis and join with 'AND'.
        val queryExpression = queryExpressionList
                .mapNotNull {
                    when (it.isNullOrBlank()) {
                        true -> null
                        false -> "($it)"
                    }
                }
                .joinToString(" AND ")

        // 1=1 is reached only when every part is blank, which here needs a non-empty but blank
        // time query and no usable base expression.
        queryParameters.whereClause = when (queryExpression.isNullOrBlank()) {
            true -> "1=1"
            false -> queryExpression
        }
    }

    /**
     * Resolves with (null, list) for a layer that has a level id field, with (table, null)
     * otherwise, or with null when the layer is missing or reading fails; none of the branches
     * shown rejects.
     */
    private fun getPointBarriers(layer: PointBarrierLayer?)
            : Promise<Pair<ArcGISFeatureTable?, List<PointBarrier>?>?, Exception> {

        val deferred = deferred<Pair<ArcGISFeatureTable?, List<PointBarrier>?>?, Exception>()

        if (layer == null) {
            deferred.resolve(null)
        }
        else {
            // always continues whether or not the reload succeeded, using the layer's current
            // state.
            layer.reloadIfNeeded()
                    .always {
                        // See if we have point barriers instead of a point barrier table.
                        val levelIdField = layer.levelIdField
                        if (levelIdField != null) {

                            // Check to see if we have cached point barriers.
                            if (pointBarriers != null) {
                                // The cached list is returned as is; the caching rule below never
                                // stores lists from layers that have a start time field.
                                deferred.resolve(Pair(null, pointBarriers))
                            }
                            else {
                                // Need to query the point barriers.
                                val queryParams = QueryParameters()
                                setBarrierQueryParams(layer, queryParams)

                                // The where clause from setBarrierQueryParams carries the layer's
                                // base definition and its time filter for this query.
                                FeatureHelper.queryAllFeaturesWithoutDefinitionExpression(layer, queryParams)
                                        .success { features ->
                                            val barriers = mutableListOf<PointBarrier>()

                                            features?.forEach { feature ->
                                                val barrier = layer.createBarrierFromFeature(
                                                        feature.attributes, feature.geometry, getCostAttributes())

                                                barrier?.let { barriers.add(it) }
                                            }

                                            // Cache if the number of barriers is below threshold.
                                            val maxPointBarriers = 2000

                                            // The list is cached only for a non-external layer
                                            // with fewer than 2000 barriers and no start time
                                            // field; for example, 1999 barriers are cached and
                                            // 2000 are not.
                                            if (!layer.isExternalFeatureLayer
                                                    && barriers.size < maxPointBarriers
                                                    && layer.getStartEndTimeFields().first == null) {
                                                pointBarriers = barriers
                                            }

                                            deferred.resolve(Pair(null, barriers))
                                        }
                                        .fail {
                                            Log.e(TAG, "Unable to get point barriers: ${it.message}")
                                            // A failed query resolves null, so routing continues
                                            // without point barriers instead of failing.
                                            deferred.resolve(null)
                                        }
                            }
                        }
                        else {
                            // Use the feature layer feature table.
                            getBarrierTable(layer)
                                    .success { table -> deferred.resolve(Pair(table, null)) }
                                    .fail { deferred.resolve(null) }
                        }
                    }
        }

        return deferred.promise
    }

    /**
     * Checks online status first but proceeds whatever that returns; resolves null when the table
     * is missing, the layer reports unavailable, or getting the table fails.
     */
    internal fun getBarrierTable(layer: IndoorsLayer?): Promise<ArcGISFeatureTable?, Exception> {

        val deferred = deferred<ArcGISFeatureTable?, Exception>()

        if (layer == null) {
            deferred.resolve(null)
        }
        else {
            // Check online status.
            layer.checkIfOnline().always {
                layer.getUnfilteredFeatureTable()
                        .success { featureTable ->

                            if (featureTable == null || !layer.isAvailable) {
                                val message = "Unable to get barriers from ${layer.name}: " +
                                        "The layer is unavailable."
                                Log.e(TAG, message)
                                deferred.resolve(null)
                                return@success
                            }
                            else {
                                // Clear the cached features of a loaded service table.
                                if (featureTable.loadStatus == LoadStatus.LOADED
                                        && featureTable is ServiceFeatureTable) {
                                    // clearCache(false) drops the features a loaded service table
                                    // has cached, without keeping local edits, so later barrier
                                    // queries go back to the service.
                                    featureTable.clearCache(false)
                                }

                                // A table that is not an ArcGISFeatureTable resolves as null.
                                deferred.resolve(featureTable as? ArcGISFeatureTable)
                            }
                        }
                        .fail { error ->
                            Log.e(TAG, "Unable to get barriers from ${layer.name}: ${error.message}")
                            deferred.resolve(null)
                        }
            }
        }

        return deferred.promise
    }

    /**
     * The route task's cost attributes take precedence; the closest-facility task's are used only
     * when the route task or its info is missing.
     */
    internal fun getCostAttributes(): MutableMap<String, CostAttribute>? {
        return routeTask?.routeTaskInfo?.costAttributes
                ?: closestFacilityTask?.closestFacilityTaskInfo?.costAttributes
    }

    // endregion

    // region Barrier Results

    internal class BarrierResult(
            val polygonBarrierTable: ArcGISFeatureTable?,
            val lineBarrierTable: ArcGISFeatureTable?,
            val pointBarrierTable: ArcGISFeatureTable?,
            val pointBarriers: List<PointBarrier>?) {

        /**
         * Empty until getBarriers fills the params of each table that exists; addBarriers passes
         * them alongside their tables.
         */
        val polygonQueryParams = QueryParameters()
        val lineQueryParams = QueryParameters()
        val pointQueryParams = QueryParameters()
    }

    // endregion
}
