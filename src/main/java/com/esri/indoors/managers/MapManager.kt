/*
 * Keeps the state of the loaded indoor map in one lazily created singleton: the current
 * IndoorsMap, the displayed floor, the user position, the current extent and scale, and concurrent
 * caches of point features keyed by unique id. Floor changes go from setFloor to filterFloor and
 * then into layer definition expressions. Those expressions use the display-scale and LOD tables
 * that readDisplayScales and readDisplayLODs fill. Distance work picks a source point from the
 * user position or the displayed map centre, resets each poi, and then runs network and
 * straight-line estimates side by side. Lookups for pois, attachments, related items and calendar
 * locations return Kovenant promises backed by deferreds, and several of them fall back to the
 * in-memory caches.
 */
package com.esri.indoors.managers

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.data.ArcGISFeature
import com.esri.arcgisruntime.data.Attachment
import com.esri.arcgisruntime.data.FeatureQueryResult
import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.GeometryType
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.Polyline
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Basemap
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.tasks.networkanalysis.DirectionManeuverType
import com.esri.indoors.R
import com.esri.indoors.fragment.FloorsFragment
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.helpers.MicrosoftGraphHelper
import com.esri.indoors.helpers.NetworkAnalysisHelper
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.indoorsModel.IndoorsMap
import com.esri.indoors.models.BaseCategory
import com.esri.indoors.models.CalendarEvent
import com.esri.indoors.models.IndoorsPoint
import com.esri.indoors.models.IndoorsQueryParameters
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Level
import com.esri.indoors.models.Poi
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.task
import nl.komponents.kovenant.then
import nl.komponents.kovenant.unwrap
import org.greenrobot.eventbus.EventBus

/**
 * Manages the loaded web map and all map related features.
 * This includes layers, categories and current displayed floor.
 */

class MapManager private constructor() {

    @Suppress("MemberVisibilityCanBePrivate")
    companion object {
        internal val TAG = MapManager::class.java.simpleName

        private const val RELATED_ITEMS_FEATURE_BUFFER = 5.0        // in meters
        /**
         * Penalty for each floor of difference in the straight-line estimate, so a source two
         * floors away from its destination gains 50 meters.
         */
        const val DISTANCE_BETWEEN_FLOORS = 25.0                    // in meters
        /**
         * Penalty that calculateDistance adds when the source and destination lie in different
         * facilities: 25 × 3 = 75 meters.
         */
        const val DISTANCE_BETWEEN_BUILDINGS = DISTANCE_BETWEEN_FLOORS * 3    // in meters
        private const val DISTANCE_CACHE_RELEVANT_DISTANCE = 30.0   // minimum distance for hasPointRelevantDistance
        const val FLOOR_DEVICE_OFFSET = 0.5     // height offset added in getFloorForMapPoint
        const val SEARCH_HISTORY_MAX = 50
        const val NULL_VALUE = "<Null>"

        /**
         * Backed by Holder.instance, so every caller shares the one MapManager that the private
         * constructor allows. The JvmName on getInstance keeps its JVM name from clashing with the
         * getter of this property.
         */
        val instance: MapManager by lazy { Holder.instance }
        @JvmName("sharedInstance") fun getInstance() = instance
    }

    /**
     * Public and writable. It is null until a map is assigned and again after clearAllCaches, and
     * every derived getter below returns null, false or 0.0 while it is null.
     */
    var indoorsMap: IndoorsMap? = null
    /**
     * The JvmName is needed because a plain getIndoorsMap function would have the same JVM
     * signature as the getter that Kotlin generates for indoorsMap.
     */
    @JvmName("indoorsMapOf") fun getIndoorsMap() = indoorsMap

    val indoorsConfig get() = indoorsMap?.indoorsConfig
    val mapCategoryGroup get() = indoorsMap?.mapCategoryGroup
    val currentMap: ArcGISMap? get() = indoorsMap?.map

    /**
     * False when no map is loaded, so routing checks need no null handling.
     */
    val hasTransportationNetwork get() = indoorsMap?.hasTransportationNetwork ?: false

    var updateForCurrentMapPackageAvailable = false

    val locationTransmissionFrequency get() = indoorsConfig?.locationTransmissionFrequency
    val locationTransmissionRetryFrequency get() = indoorsConfig?.locationTransmissionRetryFrequency
    val locationStoreAndForwardFrequency get() = indoorsConfig?.locationStoreAndForwardFrequency
    val locationTransmitIfStationary get() = indoorsConfig?.locationTransmitIfStationary
    val locationMaxStorePoints get() = indoorsConfig?.locationStoreAndForwardMaxPoints

    /**
     * Falls back to 0.0 with no map. resetMapRotation and zoomToUserPosition use it when rotation
     * is requested.
     */
    private val initialMapRotation get() = indoorsMap?.initialMapRotation ?: 0.0

    /**
     * Returns every piece of per-map state to its initial value: display scale and LOD tables,
     * both feature caches, user and route endpoints, extent, scale and floor. In the same call it
     * resets the route, network analysis, navigation and calendar managers. indoorsMap.clear()
     * runs before the reference is dropped, so the map object can release its own data.
     */
    fun clearAllCaches() {
        mapDisplayScales.clear()
        mapDisplayLODs.clear()
        categoryFeatures.clear()
        peopleFeatures.clear()
        indoorsMap?.clear()
        indoorsMap = null
        nanUserPositionReported = false
        userPosition = null
        sourcePoi = null
        destinationPoi = null
        displayedFloor = FloorsFragment.NO_FLOOR_SET
        updateForCurrentMapPackageAvailable = false
        currentExtentGeometry = null
        currentMapScale = null
        currentMapCenter = null
        lastUserPositionForDistanceCache = null
        meetingRoomsContainsScheduleEmails = false
        hotelsContainsScheduleEmails = false
        reservationsLayerInitialVisibility = null
        RouteManager.instance.clearRouteAndSavedMode()
        NetworkAnalysisHelper.instance.reset()
        NavigationManager.instance.displayedCategory = null
        CalendarManager.instance.clearCachedData(true)

        Log.d(TAG, "All caches cleared.")
    }

    /**
     * The indoors reservation model applies whenever the loaded map has a reservations layer, and
     * applies to no other map.
     */
    fun useIndoorsReservationModel(): Boolean {
        return indoorsMap?.reservationsLayer != null
    }

    /**
     * The Microsoft model is only a fallback. It is chosen when the map has no reservations layer
     * and the Graph helper reports itself enabled for this activity.
     */
    fun useMicrosoftReservationModel(activityContext: Activity): Boolean {
        return !useIndoorsReservationModel() &&
                MicrosoftGraphHelper.instance.isEnabled(activityContext)
    }

    /**
     * True as soon as either the hotel equipment fields or the shared hotel/meeting equipment
     * field is non-empty. With no map or no units layer both checks see null, so the result is
     * false.
     */
    fun doesUnitsHaveHotelEquipment(): Boolean {
        if (indoorsMap?.unitsLayer?.hotelEquipmentFields.isNullOrEmpty()
            && indoorsMap?.unitsLayer?.commonHotelMeetingsEquipmentField.isNullOrEmpty()) {
            return false
        }
        return true
    }

    /**
     * Same rule as the hotel check, but with the meeting room equipment fields in place of the
     * hotel fields.
     */
    fun doesUnitsHaveMeetingEquipment(): Boolean {
        if (indoorsMap?.unitsLayer?.meetingRoomEquipmentFields.isNullOrEmpty()
            && indoorsMap?.unitsLayer?.commonHotelMeetingsEquipmentField.isNullOrEmpty()) {
            return false
        }
        return true
    }

    /**
     * Filters the layers for floorLevel on every call, even when the floor is unchanged. A sticky
     * FLOOR_CHANGED event is posted only when the level differs from displayedFloor, and it
     * carries the level as its message, so subscribers that register later still receive the last
     * change. This method does not assign displayedFloor.
     */
    fun setFloor(arcGISMap: ArcGISMap?, floorLevel: Int) {
        arcGISMap?.let {
            filterFloor(it, floorLevel)
            if (displayedFloor != floorLevel) {
                val event = UIEvent("FLOOR_CHANGED")
                event.message = floorLevel.toString()
                EventBus.getDefault().postSticky(event)
            }
        }
    }

    fun clearDistanceCachePosition() {
        lastUserPositionForDistanceCache = null
    }

    /**
     * Both config values are Base64-decoded to UTF-8 strings and handed to Utilities.crypto. The
     * result is null when either value is missing. Any decoding or crypto exception is logged and
     * returns an empty string, not null.
     */
    fun elssApiKeyFromConfig(): String? {
        return try {
            val elssApiKey = indoorsConfig?.elssApiKey
            val elssEncryptionKey = indoorsConfig?.elssEncryptionKey

            if (elssApiKey == null) {
                null
            } else {
                val b64elssApiKey = String(Base64.decode(elssApiKey, Base64.DEFAULT), Charsets.UTF_8)
                if (elssEncryptionKey == null) {
                    null
                } else {
                    val b64elssEncryptionKey = String(Base64.decode(elssEncryptionKey, Base64.DEFAULT), Charsets.UTF_8)
                    Utilities.crypto(b64elssApiKey, b64elssEncryptionKey)
                }
            }
        }
        catch (ex: Exception) {
            Log.e(TAG, "elssApiKeyFromConfig: ${ex.localizedMessage}")
            ""
        }
    }

    fun elssBuildingId() = indoorsConfig?.elssBuildingId

    /**
     * A location tracking URL from the portal takes precedence. The configured
     * deviceMonitorEndpointFeatureService is used only when the portal returns null.
     */
    fun getDeviceMonitorEndpointFeatureService(context: Context): String? {
        val deviceTrackingServiceUrl = PortalManager.instance.getLocationTrackingServiceUrl(context)
        return deviceTrackingServiceUrl ?: indoorsConfig?.deviceMonitorEndpointFeatureService
    }

    /**
     * A null URL is never a match. Otherwise the strings must be exactly equal to the portal's
     * tracking URL.
     */
    fun isLocationTrackingServiceUrl(url: String?, context: Context): Boolean {
        return url != null && (url == PortalManager.instance.getLocationTrackingServiceUrl(context))
    }

    /**
     * Maps a point's z to a floor in the facility that contains it. Each level covers [its zValue,
     * next level's zValue). Example: levels at z 0, 4 and 8 with vertical orders 0, 1 and 2. z = 5
     * falls in [4, 8) and gives 1. z = −2 is below the lowest level and gives 0. z = 9 matches no
     * range, so relevantLevelIndex ends at 2 and the result is 2. With addOffset, z = 3.6 becomes
     * 4.1 and gives 1. With no levels the result is 0.
     */
    fun getFloorForMapPoint(point: Point, addOffset: Boolean = false): Int {
        val levels = getLevelsForFacilityId(getFacilityIdForPoint(point))
        var foundLevel: Int? = null
        var relevantLevelIndex = 0
        for (levelIndex in 0 until levels.size) {
            // The top level has no upper limit, so it is never tested directly; it is reached only
            // through relevantLevelIndex after the loop.
            if (levelIndex < levels.size - 1) {
                val lowerLimit = levels[levelIndex].zValue
                val upperLimit = levels[levelIndex + 1].zValue
                val pointHeight = point.z + if (addOffset) FLOOR_DEVICE_OFFSET else 0.0
                // Heights below the lowest level are assigned to that level rather than left
                // unmatched.
                if ((pointHeight >= lowerLimit && pointHeight < upperLimit) || (levelIndex == 0 && pointHeight < lowerLimit)) {
                    foundLevel = levelIndex
                    break
                }
            }
            relevantLevelIndex = levelIndex
        }
        if (levels.isNotEmpty()) {
            // Without a matching level the last level is used
            return levels[foundLevel ?: relevantLevelIndex].verticalOrder
        }
        return 0
    }

    /**
     * Returns the zValue of the level whose verticalOrder equals internalFloor in the facility
     * under the point. A null point gives 0.0, and a point with no matching level gives 0.5.
     */
    fun getHeightWithOffsetForPoint(point: Point?, internalFloor: Int, findFacilityInExtent: Envelope? = null): Double {
        if (point == null) return 0.0
        val levels = getLevelsForFacilityId(getFacilityIdForPoint(point)).toMutableList()
        // When the point lies in no facility envelope, the levels of every facility intersecting
        // the given extent are used instead, so a map centre between buildings can still get a
        // height.
        if (levels.isEmpty() && Utilities.isValidGeometry(findFacilityInExtent)) {
            val local_levels = getLevelsForVisibleFacilities(findFacilityInExtent)
            levels.clear()
            levels.addAll(local_levels)
        }
        return levels.firstOrNull{ it.verticalOrder == internalFloor }?.zValue ?: 0.5
    }

    /**
     * Sorted ascending by zValue. getFloorForMapPoint depends on this order, because it pairs each
     * level with the next one as a height range.
     */
    fun getLevelsForFacilityId(facilityId: String): List<Level> {
        return indoorsMap?.mapLevels?.filter {
            it.facilityId == facilityId
        }?.sortedBy { it.zValue } ?: listOf()
    }

    /**
     * Takes the facility of the first level whose facility envelope contains the point, in
     * mapLevels order. Both no containing level and a geometry exception produce an empty string.
     */
    fun getFacilityIdForPoint(point: Point): String {
        return try {
            indoorsMap?.mapLevels?.firstOrNull {
                GeometryEngine.contains(it.facilityEnvelope, point)
            }?.facilityId ?: ""
        }
        catch(ex: Exception) {
            Log.e(TAG, "Error getFacilityIdForPoint: ${ex.message}")
            return ""
        }
    }

    /**
     * Unlike getFacilityIdForPoint this returns the level object itself. It is the first level in
     * mapLevels order whose facility envelope contains the point, whatever that level's height.
     */
    private fun getLevelForPoint(point: Point): Level? {
        return try {
            indoorsMap?.mapLevels?.firstOrNull {
                GeometryEngine.contains(it.facilityEnvelope, point)
            }
        }
        catch(ex: Exception) {
            Log.e(TAG, "Error getLevelForPoint: ${ex.message}")
            null
        }
    }

    /**
     * Levels of every facility whose envelope intersects the extent, sorted by zValue. A null
     * extent makes checkEnvelopeIntersection return true, so every level of the map is returned.
     */
    fun getLevelsForVisibleFacilities(mapExtent: Geometry? = null): List<Level> {
        return indoorsMap?.mapLevels
            ?.filter { level ->
                checkEnvelopeIntersection(level.facilityEnvelope, mapExtent?.extent)
            }?.sortedWith { level1, level2 -> level1.zValue.compareTo(level2.zValue) }?.toList() ?: listOf()
    }

    /**
     * A null first envelope never intersects. A null second envelope returns
     * keepEnvelope2WhenNull, which defaults to true. A geometry engine exception counts as no
     * intersection.
     */
    private fun checkEnvelopeIntersection(envelope1: Envelope?, envelope2: Envelope?, keepEnvelope2WhenNull: Boolean = true): Boolean {

        return when {
            envelope1 == null -> false
            envelope2 == null -> keepEnvelope2WhenNull
            else -> try {
                    GeometryEngine.intersects(envelope1, envelope2)
                }
                catch (ex: Exception) {
                    false
                }
        }
    }

    /**
     * Fills mapDisplayScales from every row, mapping SCALE_NAME to the inclusive LOD range
     * (SCALE_MIN, SCALE_MAX). Rows with a missing value, or with a value that is not of the cast
     * type (String or Int), are skipped with a warning and do not fail the promise. A null table
     * or a failed query rejects.
     */
    fun readDisplayScales(displayScalesTable: FeatureTable?): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        displayScalesTable?.let {
            val queryParams = QueryParameters()
            queryParams.whereClause = "1=1"         // Query all records.
            FeatureHelper.queryAllFeatures(it, queryParams, true)
                .then { features ->
                    for (feature in features) {
                        val key = feature.attributes["SCALE_NAME"] as? String
                        val minVal = feature.attributes["SCALE_MIN"] as? Int
                        val maxVal = feature.attributes["SCALE_MAX"] as? Int

                        if (key != null && minVal != null && maxVal != null) {
                            mapDisplayScales[key] = Pair(minVal, maxVal)
                        } else {
                            Log.w(TAG, "readDisplayScales: Could not retrieve key ($key) - min ($minVal) - max ($maxVal)")
                        }
                    }
                    // Resolves only after the whole result is processed, so getValidDisplayScales
                    // sees the complete table once the promise succeeds.
                    deferred.resolve()
                }
                .fail { ex -> deferred.reject(ex) }
        } ?: deferred.reject(Exception ("Display scales feature table is null"))

        return deferred.promise
    }

    /**
     * Fills mapDisplayLODs from every row, mapping LOD (Int) to MAP_SCALE (Double). Incomplete
     * rows are skipped with a warning, and a null table or a failed query rejects, as in
     * readDisplayScales.
     */
    fun readDisplayLODs(configTable: FeatureTable?): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        configTable?.let {
            val queryParams = QueryParameters()
            queryParams.whereClause = "1=1"         // Query all records.
            FeatureHelper.queryAllFeatures(it, queryParams, true)
                .then { features ->
                    for (feature in features) {
                        val key = feature.attributes["LOD"] as? Int
                        val value = feature.attributes["MAP_SCALE"] as? Double

                        if (key != null && value != null) {
                            mapDisplayLODs[key] = value
                        } else {
                            Log.w(TAG, "readDisplayLODs: Could not retrieve lod ($key) - scale ($value)")
                        }
                    }
                    deferred.resolve()
                }
                .fail { ex -> deferred.reject(ex) }
        } ?: deferred.reject(Exception ("Display LODs feature table is null"))

        return deferred.promise
    }

    /**
     * A null name gives null without searching the category group.
     */
    fun getCategory(categoryName: String?): BaseCategory? {
        return categoryName?.let { mapCategoryGroup?.findCategory(it) }
    }

    /**
     * Loads every poi of the layers chosen by getLayersToCache into the caches through
     * queryAllPoiFeatures. With cancelOthersOnError = false, one failing layer rejects the result
     * but does not cancel the other queries, so their caching still finishes.
     */
    fun cacheAllFeatures(): Promise<Boolean, Exception> {
        val deferred = deferred<Boolean, Exception>()
        getLayersToCache()
            .success { layers ->
                all(layers.map { layer -> queryAllPoiFeatures(layer) }, cancelOthersOnError = false)
                    .success { deferred.resolve(true) }
                    .fail { ex -> deferred.reject(ex) }
            }
            .fail { ex -> deferred.reject(ex) }
        return deferred.promise
    }

    /**
     * Pairs each layer with its feature count and sorts ascending, treating a null count as 0. An
     * empty list resolves at once without calling all.
     */
    private fun getSortedLayersFeatureCounts(layers: MutableList<IndoorsLayer>):
            Promise<List<Pair<IndoorsLayer, Long?>>, Exception> {
        val deferred = deferred<List<Pair<IndoorsLayer, Long?>>, Exception>()
        if (layers.isEmpty()) {
            deferred.resolve(listOf())
            return deferred.promise
        }

        all(layers.map { indoorsLayer ->
            indoorsLayer.getFeatureCount(true) }
        )
            .success { featureCounts ->
                deferred.resolve(layers.zip(featureCounts).sortedBy { it.second ?: 0L })
            }
            .fail { ex -> deferred.reject(ex) }

        return deferred.promise
    }

    /**
     * Candidate layers are point layers that are neither external feature layers nor work-order
     * layers. Layers are added from fewest features upward until the running total would pass
     * 30000.
     */
    private fun getLayersToCache(): Promise<MutableList<IndoorsLayer>, Exception> {
        val deferred = deferred<MutableList<IndoorsLayer>, Exception>()
        val layersToCache = mapCategoryGroup?.layers?.filter { indoorsLayer ->
            !indoorsLayer.isExternalFeatureLayer &&
                    indoorsLayer.role != IndoorsLayer.Role.WORKORDERS &&
                    indoorsLayer.geometryType == GeometryType.POINT
        }

        layersToCache.let { layersToCacheOutput ->
            if (layersToCacheOutput.isNullOrEmpty()) {
                deferred.resolve(mutableListOf())
            }
            else {
                val maxFeaturesToCache = 30000
                getSortedLayersFeatureCounts(layersToCacheOutput.toMutableList()).apply {
                    success { layerFeatureCounts ->
                        // Take the layers with fewest features until the limit is reached
                        val selectedLayers = mutableListOf<IndoorsLayer>()
                        var featureCountSum = 0L
                        // Example: counts 100, 5000 and 28000 give running totals of 100, 5100 and
                        // 33100. The third total passes the cap, so only the first two layers are
                        // cached. The layer that crosses the cap is excluded, along with every
                        // layer after it.
                        for ((layer, featureCount) in layerFeatureCounts) {
                            featureCountSum += featureCount ?: 0L
                            if (featureCountSum > maxFeaturesToCache) break
                            selectedLayers += layer
                        }
                        deferred.resolve(selectedLayers)
                    }
                        .fail { ex -> deferred.reject(ex) }
                }
            }
        }

        return deferred.promise
    }

    /**
     * Cached categories are read from memory, and non-cached ones are asked for their nearest pois
     * around the source point. The combined list then goes through updatePoisDistance. A null
     * category list resolves with an empty list and no source.
     */
    fun getPoisWithDistanceForCategories(context: Context, categories: List<BaseCategory>?, mapView: MapView? = null,
                                         panelOffsetHeight: Double = 0.0):
            Promise<Pair<List<Poi>?, IndoorsPoint?>, Exception> {
        val deferred = deferred<Pair<List<Poi>?, IndoorsPoint?>, Exception>()

        categories?.let { it ->
            val allCategoriesFound = CategoriesManager.getAllNonGroupCategories(it)
            // Group categories are expanded into their member categories before the split, so only
            // leaf categories are queried.
            val (cachedCategories, nonCachedCategories) = allCategoriesFound.partition { category -> category.isCached() }
            // The source point is computed once here for the nearest-poi query. updatePoisDistance
            // works out its own source again because it is not passed this one.
            val sourcePoint = getCalculatePoiDistanceSourcePoint(context, mapView, panelOffsetHeight)
            all(listOf(
                CategoriesManager.getPoisForCategoriesFromCacheAsync(cachedCategories),
                CategoriesManager.getClosestPoisForCategories(context, nonCachedCategories, sourcePoint = sourcePoint)))
                .success { results ->
                    updatePoisDistance(context, results.flatten(), mapView, panelOffsetHeight)
                        .success { result -> deferred.resolve(result) }
                        .fail { ex -> deferred.reject(ex) }
                }
                .fail { ex -> deferred.reject(ex) }
        } ?: deferred.resolve(Pair(listOf(), null))

        return deferred.promise
    }

    /**
     * Lists no longer than limit go straight to the full distance update. Longer lists are first
     * ranked by straight-line distance in a background task, and only the closest limit entries
     * get the full update, which also includes network distance. An empty or null list goes
     * through the lower branch and resolves unchanged with no source.
     */
    fun updateLimitedPoisDistance(context: Context?, pois: List<Poi>?, limit: Int, mapView: MapView? = null,
                                  panelOffsetHeight: Double = 0.0, useUserPositionOutsideMapExtent: Boolean = false):
            Promise<Pair<List<Poi>?, IndoorsPoint?>, Exception> {
        if (!pois.isNullOrEmpty() && (pois.size <= limit)) {
            return updatePoisDistance(context, pois, mapView, panelOffsetHeight, useUserPositionOutsideMapExtent = useUserPositionOutsideMapExtent)
        }

        val deferred = deferred<Pair<List<Poi>?, IndoorsPoint?>, Exception>()

        currentMap?.let {
            if (context != null && !pois.isNullOrEmpty()) {
                val sourcePoint = getCalculatePoiDistanceSourcePoint(context, mapView, panelOffsetHeight, useUserPositionOutsideMapExtent)
                // The floor is captured before the background task starts, so both passes use the
                // floor that was displayed when the call began.
                val sourceFloor = displayedFloor
                task {
                    resetPoiDistanceCalculations(pois, sourcePoint)
                    calculateStraightLineDistanceForPois(pois, sourcePoint, sourceFloor)

                    // Choose only the closest PoIs up to limit
                    pois.toMutableList().sortedWith(Poi.distanceComparator).take(limit)
                }.success { closestPois ->
                    updatePoisDistance(context, closestPois, mapView, panelOffsetHeight, sourcePoint, sourceFloor, useUserPositionOutsideMapExtent)
                        .success { result -> deferred.resolve(result) }
                        .fail { ex -> deferred.reject(ex) }
                }
                    .fail { deferred.resolve(Pair(pois, null)) }
            } else deferred.resolve(Pair(pois ?: listOf(), null))
        } ?: deferred.resolve(Pair(pois ?: listOf(), null))

        return deferred.promise
    }

    /**
     * Without a context the pois are returned untouched. With no map or an empty list the result
     * is an empty list and no source. Otherwise it resolves with the same poi objects, now updated
     * in place, and the source point and floor used.
     */
    fun updatePoisDistance(context: Context?, pois: List<Poi>?, mapView: MapView? = null, panelOffsetHeight: Double = 0.0,
                           fromPoint: Point? = null, fromFloor: Int? = null, useUserPositionOutsideMapExtent: Boolean = false):
            Promise<Pair<List<Poi>?, IndoorsPoint?>, Exception> {

        val deferred = deferred<Pair<List<Poi>?, IndoorsPoint?>, Exception>()

        if (context == null) {
            deferred.resolve(Pair(pois ?: listOf(), null))
            return deferred.promise
        }

        currentMap?.let {
            if (!pois.isNullOrEmpty()) {
                // Explicit fromPoint and fromFloor win. Otherwise the source is the user position
                // or the displayed map centre, and the displayed floor.
                val finalSourcePoint = fromPoint ?: getCalculatePoiDistanceSourcePoint(context, mapView, panelOffsetHeight, useUserPositionOutsideMapExtent)
                val finalSourceFloor = fromFloor ?: displayedFloor

                // The reset comes before either calculation. It clears stale values and stamps
                // each poi with the new source, which calculateStraightLineDistanceForPois checks
                // before writing a result.
                resetPoiDistanceCalculations(pois, finalSourcePoint)

                // The network distance and the straight-line distance are computed concurrently.
                // They write different fields on the same pois.
                val promises = listOf(
                    NetworkAnalysisHelper.instance.calculateNetworkDistanceForPois(finalSourcePoint, pois, context),
                    task { calculateStraightLineDistanceForPois(pois, finalSourcePoint, finalSourceFloor) }
                )

                // always means a failure in either calculation still resolves the promise; the
                // affected distances just stay null.
                all(promises, cancelOthersOnError = false)
                    .always { deferred.resolve(Pair(pois, IndoorsPoint(finalSourcePoint, finalSourceFloor))) }
            } else deferred.resolve(Pair(listOf(), null))
        } ?: deferred.resolve(Pair(listOf(), null))

        return deferred.promise
    }

    /**
     * Clears the network distance, straight-line distance and travel time, and records newSource.
     * A poi whose source later changes no longer accepts results from an older calculation.
     */
    private fun resetPoiDistanceCalculations(pois: List<Poi>, newSource: Point?) {
        pois.forEach { poi ->
            poi.networkDistanceFromSource = null
            poi.distanceFromSource = null
            poi.totalTimeFromSource = null
            poi.distanceCalculationSource = newSource
        }
    }

    /**
     * The first choice is the user position. With useUserPositionOutsideMapExtent it only has to
     * lie within the map package extent, and it is projected to Web Mercator here. Otherwise it
     * must be on the displayed floor and inside the current extent. If neither gives a point, the
     * displayed map centre is used, shifted by panelOffsetHeight.
     */
    fun getCalculatePoiDistanceSourcePoint(context: Context?, mapView: MapView? = null, panelOffsetHeight: Double = 0.0,
                                           useUserPositionOutsideMapExtent: Boolean = false): Point? {

        val validStartingPoint = if (useUserPositionOutsideMapExtent) {
            convertWgs84PointToWebMercator(getValidUserPositionInMap(context))
        } else {
            getValidUserPositionInCurrentExtent(context)
        }

        // Without a valid user position the displayed map center is used
        return validStartingPoint ?: getCurrentDisplayedMapCenter(mapView, panelOffsetHeight)
    }

    /**
     * Layers with categories are queried per category, and other layers for all their pois.
     * Results are put into the caches before the promise resolves, so later readers find them
     * cached.
     */
    internal fun queryAllPoiFeatures(layer: IndoorsLayer): Promise<List<Poi>, Exception> {
        val deferred = deferred<List<Poi>, Exception>()
        (if (layer.hasCategories()) {
            layer.queryForPoisByCategory()
        } else {
            layer.queryForPois()
        })
            .success { pois ->
                cacheFeature(pois, layer)
                deferred.resolve(pois)
            }
            .fail { ex -> deferred.reject(ex) }
        return deferred.promise
    }

    /**
     * Prepares card bitmaps keyed by uppercase name: three fixed group names, plus the people,
     * events and every work-order layer name when those layers exist. Keys use Locale.US
     * uppercase, so lookups must uppercase the same way.
     */
    fun initCategories(context: Context) {
        val peopleLayerName = indoorsMap?.getLayerForRole(IndoorsLayer.Role.PEOPLE)?.name?.uppercase(Locale.US)
        val eventsLayerName = indoorsMap?.getLayerForRole(IndoorsLayer.Role.EVENTS)?.name?.uppercase(Locale.US)
        val workOrdersLayerName = indoorsMap?.getLayersForRole(IndoorsLayer.Role.WORKORDERS)
            ?.map { it.name!!.uppercase(Locale.US) }

        // Prepare card images
        categoryImages["PLACES + THINGS"] =
            Utilities.getBitmapFromVectorDrawable(
                context,
                R.drawable.ic_places_and_things_67
            )
        categoryImages["SAFETY + SECURITY"] =
            Utilities.getBitmapFromVectorDrawable(
                context,
                R.drawable.ic_safety_and_security_67
            )
        categoryImages["RETAIL + SERVICES"] =
            Utilities.getBitmapFromVectorDrawable(
                context,
                R.drawable.ic_retail_and_services_67
            )

        peopleLayerName?.let { layerName ->
            categoryImages[layerName] =
                Utilities.getBitmapFromVectorDrawable(context, R.drawable.ic_people_67)
        }

        eventsLayerName?.let { layerName ->
            categoryImages[layerName] =
                Utilities.getBitmapFromVectorDrawable(context, R.drawable.ic_events_67)
        }

        workOrdersLayerName?.let { layerNames ->
            for (layerName in layerNames) {
                categoryImages[layerName] =
                    Utilities.getBitmapFromVectorDrawable(context, R.drawable.ic_workorders_67)
            }
        }
    }

    /**
     * Picks a coloured circle by layer name, compared in Locale.US uppercase: fixed colours for
     * the three group names, blue for people, violet for events and work orders. Any other name
     * gets the primary circle with branding tint and text colour. Text and tint are reset first,
     * so a reused view never keeps the previous item's styling.
     */
    fun setDefaultPoiIconColor(layerName: String?, imageView: ImageView?, textView: TextView?) {

        val peopleLayerName = indoorsMap?.getLayerForRole(IndoorsLayer.Role.PEOPLE)?.name?.uppercase(Locale.US) ?: ""
        val eventsLayerName = indoorsMap?.getLayerForRole(IndoorsLayer.Role.EVENTS)?.name?.uppercase(Locale.US) ?: ""
        val workOrdersLayerName = indoorsMap?.getLayersForRole(IndoorsLayer.Role.WORKORDERS)
            ?.map { it.name!!.uppercase(Locale.US) }

        textView?.setTextColor(Color.WHITE)
        imageView?.imageTintList = null

        when (layerName?.uppercase(Locale.US)) {
            "PLACES + THINGS" -> {
                imageView?.setImageResource(R.drawable.circle_solid_green)
            }
            "SAFETY + SECURITY" -> {
                imageView?.setImageResource(R.drawable.circle_solid_red)
            }
            "RETAIL + SERVICES" -> {
                imageView?.setImageResource(R.drawable.circle_solid_orange)
            }
            peopleLayerName -> {
                imageView?.setImageResource(R.drawable.circle_solid_blue)
            }
            eventsLayerName -> {
                imageView?.setImageResource(R.drawable.circle_solid_violet)
            }
            else -> {
                // Work-order layers can be several, so they are tested by list membership in the
                // else branch rather than as a when case.
                if (workOrdersLayerName != null && layerName?.uppercase(Locale.US) in workOrdersLayerName) {
                    imageView?.setImageResource(R.drawable.circle_solid_violet)
                }
                else {
                    imageView?.setImageResource(R.drawable.circle_solid_primary)
                    BrandingManager.setIconTint(imageView, BrandingManager.instance.getOnWhiteColor())
                    textView?.setTextColor(BrandingManager.instance.getNotOnWhiteColor())
                }
            }
        }
    }

    /**
     * Resolves with the first attachment whose name contains categoryName, ignoring case. Rejects
     * for a null feature, when nothing matches, or when the fetch throws.
     */
    fun getAttachment(feature: ArcGISFeature?, categoryName: String): Promise<Attachment, Exception> {
        val deferred = deferred<Attachment, Exception>()
        feature?.let{
            it.fetchAttachmentsAsync().let{futureAttach ->
                futureAttach.addDoneListener {
                    try {
                        // future.get() is called inside the done listener, where the fetch has
                        // already finished, so it returns the result or throws the fetch error.
                        val attachment = futureAttach.get().firstOrNull { attachment ->
                            attachment.name?.contains(categoryName, ignoreCase = true) == true
                        }
                        if (attachment != null) {
                            deferred.resolve(attachment)
                        } else {
                            deferred.reject(Exception("No attachment found for $categoryName."))
                        }
                    } catch (ex: Exception) {
                        deferred.reject(ex)
                    }
                }
            }
        } ?: deferred.reject(Exception ("Feature is null."))
        return deferred.promise
    }

    /**
     * Decodes the attachment data into a bitmap. use closes the stream whether or not decoding
     * succeeds, and a null from BitmapFactory becomes a rejection.
     */
    fun loadIconFromAttachment(attachment: Attachment): Promise<Bitmap, Exception> {
        val deferred = deferred<Bitmap, Exception>()

        val future: ListenableFuture<InputStream> = attachment.fetchDataAsync()
        future.addDoneListener {
            try {
                val bitmap = future.get().use { stream -> BitmapFactory.decodeStream(stream) }
                if (bitmap != null) {
                    deferred.resolve(bitmap)
                } else {
                    deferred.reject(Exception("Attachment could not be decoded."))
                }
            } catch (ex: Exception) {
                deferred.reject(ex)
            }
        }
        return deferred.promise
    }

    /**
     * Only a null list returns false. An empty list still marks the layer cached, so
     * getRefreshedPoi will look in the caches for that layer first.
     */
    internal fun cacheFeature(pois: List<Poi>?, layer: IndoorsLayer): Boolean {
        if (pois == null) return false
        when (layer.role) {
            IndoorsLayer.Role.PEOPLE -> cachePeopleFeature(pois, layer)
            else -> cacheCategoryFeature(pois, layer)
        }

        layer.isCached = true
        return true
    }

    /**
     * Pois without a uniqueId are skipped. A repeated id overwrites the earlier entry, so the
     * added count can exceed the growth of the cache.
     */
    private fun cachePeopleFeature(pois: List<Poi>, layer: IndoorsLayer) {
        var addedFeatures = 0
        pois.forEach { poi ->
            poi.uniqueId?.let { poiUniqueId ->
                peopleFeatures[poiUniqueId] = poi
                addedFeatures++
            }
        }
        Log.d(TAG, "Feature-Cache: added $addedFeatures new features from " +
                "'${layer.name}' to people cache. People cache size is ${peopleFeatures.size}")
    }

    /**
     * Same rules as the people cache, but entries go into categoryFeatures.
     */
    private fun cacheCategoryFeature(pois: List<Poi>, layer: IndoorsLayer) {
        var addedFeatures = 0
        pois.forEach { poi ->
            poi.uniqueId?.let { poiUniqueId ->
                categoryFeatures[poiUniqueId] = poi
                addedFeatures++
            }
        }
        Log.d(TAG, "Feature-Cache: added $addedFeatures new features " +
                "from '${layer.name}' to cache. Poi cache size is ${categoryFeatures.size}")
    }

    /**
     * Computes straight-line estimates for every poi, with the source facility resolved once. A
     * result is stored only if the poi's distanceCalculationSource still equals sourcePoint, so a
     * calculation started from an older source cannot overwrite a newer one.
     */
    private fun calculateStraightLineDistanceForPois(poiList: List<Poi>, sourcePoint: Point?,
                                                     sourceFloor: Int?) {

        val sourcePointFacilityId = getFacilityIdForCenterPoint(sourcePoint)

        for (i in 0 until poiList.size) {
            val poi: Poi = poiList[i]

            val result = calculateDistance(poi, sourcePoint, sourceFloor, sourcePointFacilityId)

            // Only stored while the poi still refers to the same source
            if (poi.distanceCalculationSource == sourcePoint) {
                poi.distanceFromSource = result
            }
        }
    }

    private var lastUserPositionForDistanceCache: Point? = null

    /**
     * A missing point counts as relevant, as if a recalculation were needed. Otherwise two points
     * must be at least 30 meters apart.
     */
    fun hasPointRelevantDistance(from: Point?, to: Point?): Boolean {
        if (from == null || to == null) return true

        val distance = GeometryEngine.distanceBetween(from, to)
        return distance >= DISTANCE_CACHE_RELEVANT_DISTANCE
    }

    /**
     * The estimate is planar distance, plus 25 m per floor of difference, plus 75 m when the
     * facilities differ. Example: 40 m apart, floors 1 and 3, different facilities gives 40 + 50 +
     * 75 = 165. It returns null when either point is missing or invalid, and also when the
     * geometry engine throws.
     */
    private fun calculateDistance(destinationPoi: Poi?, sourcePoint: Point?, sourceFloor: Int?,
                                  sourceFacility: String?): Double? {
        val destPoint = destinationPoi?.centerWithZ
        try {
            if (sourcePoint != null && destinationPoi != null &&
                destPoint != null && Utilities.isValidGeometry(destPoint)) {
                val distance = GeometryEngine.distanceBetween(sourcePoint, destPoint)
                // With a known source floor the floors are compared by number. Otherwise both
                // floors are derived from z, and only the destination gets the device offset.
                var totalDistance = distance + (sourceFloor?.let { floorSource ->
                        getDiffLevels(floorSource, destinationPoi.verticalOrder) }
                    ?: getFloorDiff(sourcePoint, destPoint))

                val destinationFacility = destinationPoi.facilityId
                // Facility ids are compared directly when both are known. Otherwise the facilities
                // are found from the level envelopes that contain each point.
                totalDistance += if (sourceFacility != null && destinationFacility != null)
                    getDiffFacility(sourceFacility, destinationFacility)
                else
                    getFacilityDiff(sourcePoint, destPoint)
                return totalDistance
            }
        }
        catch (ex: Exception) {
            Log.e(TAG, "Error calculateDistance: ${ex.message} - src $sourcePoint - dest $destPoint")
        }
        return null
    }

    /**
     * 75 m when both ids are present and differ, and 0 when they match or either is null.
     */
    private fun getDiffFacility(facility1: String?, facility2: String?): Double {
        return facility1?.let { facilityVal1 -> facility2?.let { facilityVal2 ->
            if (facilityVal1 != facilityVal2) (DISTANCE_BETWEEN_BUILDINGS * 1) else 0.0
            } ?: 0.0 } ?: 0.0
    }

    /**
     * Example: floors 0 and 3 give |0 − 3| × 25 = 75 m.
     */
    private fun getDiffLevels(floor1: Int, floor2: Int): Double {
        return if (floor1 != floor2)
            ((Math.abs(floor1 - floor2) * DISTANCE_BETWEEN_FLOORS))
        else
            0.0
    }

    /**
     * Returns 0 when either point lies in no facility envelope, so an unlocated point never adds
     * the building penalty.
     */
    private fun getFacilityDiff(point1: Point, point2: Point): Double {
        val level1Feature = getLevelForPoint(point1)
        val level2Feature = getLevelForPoint(point2)
        return level1Feature?.let { level1 -> level2Feature?.let { level2 ->
            val facility1Id = level1.facilityId
            val facility2Id = level2.facilityId
            if (facility1Id != facility2Id) DISTANCE_BETWEEN_BUILDINGS * 1 else 0.0
        } ?: 0.0 } ?: 0.0
    }

    /**
     * Only the second point gets FLOOR_DEVICE_OFFSET, matching destinationOnFloor's treatment of
     * destinations.
     */
    private fun getFloorDiff(point1: Point, point2: Point): Double {
        val floor1 = getFloorForMapPoint(point1)
        val floor2 = getFloorForMapPoint(point2, true)
        return if (floor1 != floor2)
            ((Math.abs(floor1 - floor2) * DISTANCE_BETWEEN_FLOORS))
        else
            0.0
    }

    private fun getFacilityIdForCenterPoint(point: Point?): String? {
        return point?.let { getFacilityIdForPoint(it) }
    }

    /**
     * Uses the map view's current bounding viewpoint, or currentExtentGeometry when no view or
     * viewpoint is available. Its z is the height of the displayed floor at the extent centre, and
     * x/y are shifted by the panel offset. It returns null when there is no extent or the shifted
     * point cannot be resolved.
     */
    private fun getCurrentDisplayedMapCenter(mapView: MapView?, panelOffsetHeight: Double): Point? {
        val extent = mapView?.let {
            try {
                val vp = it.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY)
                vp?.targetGeometry?.extent
            } catch (ex: Exception) { null }
        } ?: currentExtentGeometry?.extent

        var resultPoint: Point? = null
        extent?.let { currentExtent ->
            val heightWithOffset = getHeightWithOffsetForPoint(currentExtent.center, displayedFloor, currentExtent)
            val pointWithOffset = makePointWithOffset(mapView, currentExtent.center, panelOffsetHeight)
            resultPoint = pointWithOffset?.run {
                Point(pointWithOffset.x, pointWithOffset.y, heightWithOffset, SpatialReferences.getWebMercator())
            }
        }

        return resultPoint
    }

    /**
     * The centre is moved up the screen by the full panelOffsetHeight in pixels. Example: a panel
     * of 200 px turns screen y 800 into 600. Without a view or with a zero offset the centre comes
     * back unchanged, and an empty centre gives null.
     */
    private fun makePointWithOffset(mapView: MapView?, currentCenter: Point, panelOffsetHeight: Double): Point? =
        if (mapView != null && panelOffsetHeight != 0.0) {

            val screenPoint = if (!currentCenter.isEmpty) {
                mapView.locationToScreen(currentCenter)
            } else null

            screenPoint?.let {
                val screenPoint2 = android.graphics.Point(screenPoint.x, Math.round(screenPoint.y - panelOffsetHeight).toInt())
                mapView.screenToLocation(screenPoint2)
            }
        } else currentCenter

    /**
     * Projects to Web Mercator and takes the centre of the result's extent, which for a point is
     * the point itself. Projection errors are logged and give null.
     */
    fun convertWgs84PointToWebMercator(point: Point?): Point? {
        return if (point == null) null else {
            try {
                GeometryEngine.project(point, SpatialReferences.getWebMercator())?.extent?.center
            } catch (ex: Exception) {
                Log.e(TAG, "convertWgs84PointToWebMercator: ${ex.message} for point $point")
                null
            }
        }
    }

    /**
     * Zooms synchronously to a 25 m square around the projected user position, rotating to the
     * initial map rotation only when withRotate is set. It changes the floor only when the user's
     * floor differs from displayedFloor. A missing or unprojectable position does nothing.
     */
    fun zoomToUserPosition(mapView: MapView?, withRotate: Boolean = false) {
        val userPositionWebMercator = convertWgs84PointToWebMercator(userPosition)
        userPositionWebMercator?.let {

            val userPositionFloor = getFloorForMapPoint(userPositionWebMercator)

            // Zoom to user position & setFloor
            zoomToPoint(mapView, userPositionWebMercator, 1.25, false, if (withRotate) initialMapRotation else null)
            if (userPositionFloor != displayedFloor) {
                setFloor(mapView?.map, userPositionFloor)
            }
        }
    }

    /**
     * Uses the same device offset as getFloorDiff, so a destination counts as on a floor exactly
     * when distance estimates treat it as that floor.
     */
    fun destinationOnFloor(destPoi: Point, floor: Int): Boolean {
        return floor == getFloorForMapPoint(destPoi, true)
    }

    /**
     * Zooms to the poi's extent and then switches to the poi's floor through the callback. It
     * returns null without zooming when the view, the poi or its geometry is missing or invalid.
     */
    fun zoomToFeaturePoi(mapView: MapView?, poi: Poi?, zoomFactor: Double, panelOffsetHeight: Double,
                         noZoom: Boolean = false, mapScale: Double? = null): Envelope? {

        val poiGeometry = poi?.geometry

        return if (mapView == null || poi == null || !Utilities.isValidGeometry(poiGeometry)) null
            else poi.geometry?.extent?.let { poiExtent ->
                zoomToEnvelopeWithOffset(mapView, poiExtent, zoomFactor, panelOffsetHeight, noZoom, mapScale) { // Callback
                    setFloor(mapView.map, poi.verticalOrder)
                }
            }
    }

    /**
     * Centres the map so that the envelope ends up offset from the view centre by half the panel
     * height. The view is jumped to the target zoom to measure that offset in pixels and then
     * restored before the real zoom is issued. The result is the envelope that was actually
     * requested, or null when the view, the envelope or its centre is missing.
     */
    fun zoomToEnvelopeWithOffset(mapView: MapView?, envelope: Envelope?, zoomFactor: Double, panelOffsetHeight: Double,
                                 noZoom: Boolean = false, mapScale: Double? = null, callback: () -> Unit): Envelope? {

        var resultEnvelope: Envelope? = null
        if (mapView == null || envelope == null) return null

        val geometryCenter = envelope.center
        if (geometryCenter == null || geometryCenter.isEmpty) return null

        // A zero width or height becomes 5 map units, so point features still get an area.
        // Example: a point with zoomFactor 2 gives a 10 × 10 envelope.
        val width = if (envelope.width == 0.0) 5.0 else envelope.width
        val height = if (envelope.height == 0.0) 5.0 else envelope.height
        val zoomedEnvelope = Envelope(geometryCenter, width * zoomFactor, height * zoomFactor)

        var interestPointMercator: Point? = null
        var savedViewPoint: Viewpoint? = null

        // Find and save current viewpoint
        try {
            // If the current viewpoint cannot be read, the measuring step is skipped and the map
            // centres on the geometry itself.
            savedViewPoint = mapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY)
        } catch (ex: Exception) {
        }

        // setViewpoint is synchronous, so locationToScreen below measures against the target zoom
        // rather than the current one.
        if (savedViewPoint != null) {
            try {
                // Set map to zoomed envelope (all calculations are based on it)
                if (mapScale != null) {
                    mapView.setViewpoint(Viewpoint(geometryCenter, mapScale))
                }
                else {
                    mapView.setViewpoint(Viewpoint(zoomedEnvelope))
                }

                // Calculate item position in map based on new zoom
                var screenPoint = mapView.locationToScreen(geometryCenter)
                // Moves the centring point down by half the panel height. Example: a 300 px panel
                // adds 150 px, so the feature is displayed 150 px above the view centre.
                screenPoint.y += (offsetHalf(panelOffsetHeight)).roundToInt()
                interestPointMercator = mapView.screenToLocation(screenPoint)

                // Restore viewpoint
                mapView.setViewpoint(savedViewPoint)
            } catch (ex: Exception) {
                interestPointMercator = null
            }
        }

        // Center the map to the desired position
        if (interestPointMercator == null || interestPointMercator.isEmpty) {
            interestPointMercator = geometryCenter
        }

        // Keeps the zoomed size but moves the envelope onto the shifted centre.
        resultEnvelope = Envelope(interestPointMercator, zoomedEnvelope.width, zoomedEnvelope.height)

        if (resultEnvelope.isEmpty) return resultEnvelope

        // noZoom jumps without animation, an explicit mapScale animates to that scale around the
        // shifted centre, and otherwise the shifted envelope is animated to.
        when {
            noZoom -> mapView.setViewpoint(Viewpoint(resultEnvelope))
            mapScale != null -> mapView.setViewpointCenterAsync(interestPointMercator, mapScale)
            else -> mapView.setViewpointAsync(Viewpoint(resultEnvelope))
        }

        // Runs right after the viewpoint request, without waiting for the animation to finish.
        callback() // Execute callback

        return resultEnvelope
    }

    private fun offsetHalf(panelOffsetHeight: Double): Double = panelOffsetHeight / 2.0

    /**
     * Builds a 20 × 20 envelope around the point, so zoomFactor 1.25 gives a 25 × 25 view.
     */
    fun zoomToPoint(mapView: MapView?, point: Point, zoomFactor: Double, async: Boolean = true, rotation: Double? = null) {
        zoomToExtent(mapView, Envelope(point, 20.0, 20.0), zoomFactor, async, rotation)
    }

    /**
     * Scales the envelope by bufferFactor about its centre. The async path finishes the rotation
     * before starting the animated zoom. The sync path jumps at once and applies the rotation 100
     * ms later on the main thread. Exceptions are logged as warnings.
     */
    fun zoomToExtent(mapView: MapView?, envelope: Envelope, bufferFactor: Double, async: Boolean = true, rotation: Double? = null) {
        try {
            if (mapView != null) {
                val zoomedEnvelope = Envelope(envelope.center, envelope.width * bufferFactor, envelope.height * bufferFactor)

                if (!zoomedEnvelope.isEmpty) {
                    val viewPoint = Viewpoint(zoomedEnvelope)
                    if (async) {
                        setMapRotation(mapView, rotation) {
                            mapView.setViewpointAsync(viewPoint)
                        }
                    } else {
                        mapView.setViewpoint(viewPoint)
                        Handler(Looper.getMainLooper()).postDelayed({
                            setMapRotation(mapView, rotation)
                        }, 100L)
                    }
                }
            }
        }
        catch (ex: Exception) {
            Log.w(TAG, "Unable to zoom to extent: ${ex.message}")
        }
    }

    /**
     * Projects to Web Mercator, switches to the floor derived from the point's z, and then zooms
     * asynchronously to a 25 m square.
     */
    fun centerToPoint(mapView: MapView?, point: Point?) {
        if (point == null) return
        val projectedGeometry = GeometryEngine.project(point, SpatialReferences.getWebMercator())
        val geometryCenter = projectedGeometry.extent.center

        setFloor(mapView?.map, getFloorForMapPoint(geometryCenter))
        zoomToPoint(mapView, geometryCenter, 1.25)
    }

    /**
     * A polyline gives the first and last vertex across all its parts, and a point gives itself
     * twice. Any other geometry type gives null.
     */
    fun getFirstLastPointsFromGeometry(geometry: Geometry): Pair<Point, Point>? {
        return when (geometry.geometryType) {
            GeometryType.POLYLINE -> {
                val polyLine = geometry as Polyline
                val pathPoints: Iterable<Point> = polyLine.parts.partsAsPoints
                Pair(pathPoints.first(), pathPoints.last())
            }
            GeometryType.POINT -> {
                val point = geometry as Point
                Pair(point, point)
            }
            else -> null
        }
    }

    /**
     * Reads the user's show-position preference. A null context counts as not showing.
     */
    fun isShowingUserPosition(context: Context?) =
        context?.let { AppSharedPreferences.getShowUserPosition(it) } ?: false

    /**
     * Requires both a known position and the preference to show it.
     */
    fun isValidUserPositionAvailable(context: Context?) =
        userPosition != null && isShowingUserPosition(context)

    /**
     * Tests the user position against the map package extent with factor 1.5, through
     * isWithinMmpkExtent. No position gives false.
     */
    fun isUserPositionInsideMap(): Boolean {
        val factor = 1.5
        return userPosition?.run {
            indoorsMap?.isWithinMmpkExtent(this, factor)
        } ?: false
    }

    /**
     * Returns the position only if it is known, shown by preference and inside the map package
     * extent. Otherwise it returns null.
     */
    fun getValidUserPositionInMap(context: Context?) =
            if (!isValidUserPositionAvailable(context) || !isUserPositionInsideMap()) null
            else userPosition

    /**
     * Returns the user position in Web Mercator only when the positioning floor equals the
     * displayed floor and the position lies inside the current extent. With no stored extent, the
     * projected position is returned without the extent check.
     */
    fun getValidUserPositionInCurrentExtent(context: Context?): Point? {
        // Both fields start at FloorsFragment.NO_FLOOR_SET, so this check passes until one of them
        // changes.
        val onFloor = currentIPSFloor != null && currentIPSFloor == displayedFloor
        if (!onFloor) return null

        val userPositionInMap = getValidUserPositionInMap(context)
        val userPositionWebMercator = convertWgs84PointToWebMercator(userPositionInMap)
        val extentGeometry = currentExtentGeometry

        return if (userPositionWebMercator == null || extentGeometry == null) userPositionWebMercator
            else {
                val userPositionOnScreen = GeometryEngine.contains(extentGeometry, userPositionWebMercator)
                if (!userPositionOnScreen) {
                    return null
                }
                userPositionWebMercator
            }
    }

    /**
     * Looks up the poi's own feature by uid, taking the candidate nearest the poi centre. It then
     * takes the first attachment whose name contains "PoiImage" and stores the decoded bitmap on
     * poi.image. A poi without a layer or uid, or with a blank where clause, is ignored. Failures
     * are only logged.
     */
    fun loadPoiImage(poi: Poi) {
        poi.layer?.let { layer ->
            poi.uid?.let { uid ->
                val queryParams = QueryParameters()
                queryParams.whereClause = composeUidsWhereClause(layer, listOf(uid))
                if (queryParams.whereClause.isNullOrBlank()) return

                val geometry = poi.geometry
                val extent = geometry?.extent
                val center = extent?.center

                // Each then returns a promise, and unwrap flattens it, so the steps run one after
                // another and any rejection skips straight to fail.
                queryFeature(layer, queryParams, center)
                    .then { pair ->
                        getAttachment(pair.second, "PoiImage")
                    }
                    .unwrap()
                    .then { attachment -> loadIconFromAttachment(attachment)
                    }
                    .unwrap()
                    .then { bitmap -> poi.image = bitmap
                    }
                    .fail { ex -> Log.w(TAG, "loadPoiImage: ${ex.message}") }
            }
        }
    }

    /**
     * Queries every eligible layer for features whose envelope intersects geometry on
     * currentFloor. Of all hits it returns the one getClosestResult prefers for the tapped point.
     * It rejects when no layer is eligible or nothing is found.
     */
    fun getFirstPoiFromLayersByGeometry(
        arcGISMap: ArcGISMap, geometry: Geometry, point: Point, currentFloor: Int, ignoreVisibility: Boolean
    ): Promise<Poi?, Exception> {
        // Contains layers of excluded roles, and when visibility matters, layers hidden at the
        // current scale.
        val excludedLayers = createExcludedLayer(ignoreVisibility)
        val identifyLayerDeferList = mutableListOf<Promise<List<Poi>, Exception>>()
        val queryParams = IndoorsQueryParameters()

        // Hidden layers are still queried when ignoreVisibility is set, but only if they have
        // categories. The list is reversed, so later layers' results come first in the flattened
        // list that getClosestResult reads.
        indoorsMap?.layers?.filter {
            !excludedLayers.contains(it) && (it.isVisible || ignoreVisibility && it.hasCategories())
        }?.reversed()?.forEach { layer ->
            queryParams.spatialRelationship = QueryParameters.SpatialRelationship.ENVELOPE_INTERSECTS
            queryParams.geometry = geometry
            queryParams.whereClause = FeatureHelper.composeWhereClauseForFeatureIdentify(layer, currentFloor, ignoreVisibility)
            identifyLayerDeferList += layer.queryForPois(queryParams)
        }

        // Cancelling the returned promise cancels every pending layer query with the same error.
        val deferred = deferred<Poi?, Exception> { error ->
            identifyLayerDeferList.forEach { Kovenant.cancel(it, error) }
        }

        if (identifyLayerDeferList.isEmpty()) {
            deferred.reject(Exception("No layers to identify on."))
            return deferred.promise
        }

        // all without cancelOthersOnError, so the first failed layer query rejects the whole
        // identify.
        all(identifyLayerDeferList).success { results ->
            val bestResult = getClosestResult(results, arcGISMap, point)
            if (bestResult == null) {
                deferred.reject(Exception("No feature found."))
            }
            else{
                deferred.resolve(bestResult)
            }
        }.fail { ex -> deferred.reject(ex) }

        return deferred.promise
    }

    /**
     * Preference order: a point feature beats a polygon only if it lies within 0.5 map units of
     * the tap. Among points the nearest wins. A polygon result is then narrowed to the first
     * polygon that contains the tap and does not come from a structural role.
     */
    private fun getClosestResult(results: List<List<Poi>>, arcGISMap: ArcGISMap?, point: Point):Poi? {
        var featureFound: Poi? = null

        // Save first polygon feature
        val features = results.flatten()
        // The first non-point result is the starting candidate, and this includes results with no
        // geometry.
        for (feature in features) {
            if (feature.geometry?.geometryType != GeometryType.POINT) {
                featureFound = feature
                break
            }
        }
        // Update if there is a nearest point feature
        for (feature in features) {
            // With no candidate yet, the first point found is taken outright.
            if (feature.geometry?.geometryType == GeometryType.POINT) {
                val currentFound = featureFound
                if (currentFound != null) {
                    if (currentFound.geometry?.geometryType == GeometryType.POINT) {
                        try {
                            val distanceFromFound = GeometryEngine.distanceBetween(currentFound.geometry, point)
                            // A point replaces the current point only if it is strictly closer to
                            // the tap; a distance error keeps the current one.
                            if (!(GeometryEngine.distanceBetween(feature.geometry, point) < distanceFromFound)) continue
                        } catch (e: Exception) {
                            continue
                        }
                    } else {
                        if (currentFound.geometry == null) continue
                        try {
                            // geometryInsideEnvelope builds a 1 × 1 box around the tap, so only
                            // points very near it can displace a polygon.
                            if (!geometryInsideEnvelope(arcGISMap, feature.geometry, point, 0.5)) continue
                        }
                        catch(e: Exception) {
                            continue
                        }
                    }
                }
                featureFound = feature
            }
        }

        // Polygons from the listed roles are skipped, so a unit or category polygon containing the
        // tap wins over the facility or level around it. If none qualifies, the first-found
        // polygon is kept.
        if (featureFound?.geometry?.geometryType == GeometryType.POLYGON) {
            // Save first smaller polygon feature (outside excluded layer list) where click is contained
            var smallerFeatureFound = featureFound
            val excludedLayers = listOf(
                IndoorsLayer.Role.FACILITIES,
                IndoorsLayer.Role.SITES,
                IndoorsLayer.Role.AREAS,
                IndoorsLayer.Role.LEVELS,
                IndoorsLayer.Role.SECTIONS,
                IndoorsLayer.Role.TRACKING_ZONES,
                IndoorsLayer.Role.TRANSITIONS,
                IndoorsLayer.Role.ZONES,
                IndoorsLayer.Role.DEAD_ZONES,
                IndoorsLayer.Role.PATHWAYS
            )
            for (feature in features) {
                if (feature.geometry?.geometryType == GeometryType.POLYGON) {
                    if (feature.layer?.role !in excludedLayers) {
                        try {
                            if (GeometryEngine.contains(feature.geometry, point)) {
                                smallerFeatureFound = feature
                                break
                            }
                        }
                        catch(e: Exception) {
                            // When containment throws, a generalized copy with 0.1 tolerance is
                            // tried. If that fails too, the feature counts only if it is the one
                            // already found.
                            try {
                                val generalizedGeometry = GeometryEngine.generalize(feature.geometry, 0.1, true)
                                if (GeometryEngine.contains(generalizedGeometry, point)) {
                                    smallerFeatureFound = feature
                                    break
                                }
                            }
                            catch(ex: Exception) {
                                if (featureFound == feature) {
                                    smallerFeatureFound = feature
                                    break
                                }
                            }
                        }
                    }
                }
            }
            featureFound = smallerFeatureFound
        }
        return featureFound
    }

    /**
     * Roles that are never identified are always excluded, and events are excluded while no event
     * categories exist. When visibility matters and the scale is known, layers without
     * DISPLAY_SCALE_ID that are not visible at that scale are excluded too. Layers with that field
     * are left in, because their scale filtering is done by definition expression.
     */
    private fun createExcludedLayer(ignoreVisibility: Boolean): List<IndoorsLayer?> {
        val excludedRoles = mutableListOf(
            IndoorsLayer.Role.LEVELS,
            IndoorsLayer.Role.DETAILS,
            IndoorsLayer.Role.TRACKING_ZONES,
            IndoorsLayer.Role.PATHWAYS,
            IndoorsLayer.Role.TRANSITIONS,
            IndoorsLayer.Role.ZONES,
            IndoorsLayer.Role.DEAD_ZONES,
            IndoorsLayer.Role.RESERVATIONS
        )
        if (CategoriesManager.eventCategories.size == 0) {
            excludedRoles.add(IndoorsLayer.Role.EVENTS)
        }

        return indoorsMap?.layers?.filter {
            if (it.role in excludedRoles ) {
                true
            }
            else if (!ignoreVisibility) {
                currentMapScale?.let { scale ->
                    !layerHasDisplayScaleField(it) && !it.isVisibleAtScale(scale)
                } ?: false
            } else false
        } ?: listOf()
    }

    /**
     * Ignores the layer's definition expression and keeps only ArcGISFeature results. With a point
     * it picks the feature nearest that point, treating features with no geometry as infinitely
     * far away. Without a point it picks the first feature. An empty result rejects.
     */
    private fun queryFeature(layer: IndoorsLayer, queryParams: QueryParameters, point: Point?):
            Promise<Pair<IndoorsLayer, ArcGISFeature>, Exception> {
        val deferred = deferred<Pair<IndoorsLayer, ArcGISFeature>, Exception>()
        FeatureHelper.queryAllFeaturesWithoutDefinitionExpression(layer, queryParams, true)
            .success { features ->
                val arcGISFeatures = features.filterIsInstance<ArcGISFeature>()
                // Prefer the feature closest to the given point
                val feature = point?.let { sourcePoint ->
                    arcGISFeatures.minByOrNull { arcGISFeature ->
                        arcGISFeature.geometry?.let { GeometryEngine.distanceBetween(it, sourcePoint) } ?: Double.MAX_VALUE
                    }
                } ?: arcGISFeatures.firstOrNull()
                if (feature != null) {
                    deferred.resolve(Pair(layer, feature))
                } else {
                    deferred.reject(Exception("No feature found in layer ${layer.name}."))
                }
            }
            .fail { ex ->
                Log.w(TAG, "queryFeature: ${layer.name} ${ex.message}")
                deferred.reject(ex)
            }
        return deferred.promise
    }

    /**
     * Builds one condition per uid, typed to the chosen field (queryByField or the layer's uid
     * field), and joins them with OR. Uids that cannot be parsed as the numeric type are dropped,
     * so a list with no valid ids returns an empty string, which callers treat as nothing to
     * query.
     */
    fun composeUidsWhereClause(layer: IndoorsLayer, uids: List<String>, queryByField: Field? = null): String {
        val whereClause: MutableList<String> = mutableListOf()

        val selectedField = queryByField ?: layer.uidField
        val uidField = selectedField?.name ?: ""

        uids.forEach{ uid ->
            when(selectedField?.fieldType) {
                // GUID values are compared uppercase, both bare and wrapped in braces. Example:
                // uid abc on field GID gives (UPPER(GID) = 'ABC' OR UPPER(GID) = '{ABC}').
                Field.Type.GLOBALID, Field.Type.GUID -> {
                    val uidUpper = Utilities.escapeSql(uid.uppercase(Locale.getDefault()))
                    whereClause += "(UPPER($uidField) = '$uidUpper' OR UPPER($uidField) = '{$uidUpper}')"
                }
                // Example: uids 7 and x on a SHORT field ID give just ID = 7, because x fails
                // toIntOrNull and is skipped.
                Field.Type.INTEGER, Field.Type.SHORT -> {
                    val keyInt = uid.toIntOrNull()
                    if (keyInt != null) {
                        whereClause += "$uidField = $keyInt"
                    }
                }
                Field.Type.OID -> {
                    val keyLong = uid.toLongOrNull()
                    if (keyLong != null) {
                        whereClause += "$uidField = $keyLong"
                    }
                }
                Field.Type.DOUBLE -> {
                    val keyDouble = uid.toDoubleOrNull()
                    // NaN and infinite values are rejected even though they parse, because they
                    // would print as non-numeric text in the clause.
                    if (keyDouble != null && !keyDouble.isNaN() && !keyDouble.isInfinite()) {
                        whereClause += "$uidField = $keyDouble"
                    }
                }
                Field.Type.FLOAT -> {
                    val keyFloat = uid.toFloatOrNull()
                    if (keyFloat != null && !keyFloat.isNaN() && !keyFloat.isInfinite()) {
                        whereClause += "$uidField = $keyFloat"
                    }
                }
                // Field.Type.TEXT, null
                else -> {
                    // Text and untyped fields get a quoted, escaped literal, for example NAME =
                    // 'B1'.
                    val keyString = Utilities.escapeSql(uid)
                    whereClause += "$uidField = '$keyString'"
                }
            }
        }
        return whereClause.joinToString(" OR ")
    }

    /**
     * The positioning and tracked-location pois are not features of any layer, so they are
     * returned as they are instead of being re-queried.
     */
    fun getRefreshedPoi(poi: Poi?): Promise<Poi?, Exception> {
        when (poi?.uniqueId) {
            ipsLocationPoiUniqueId, currentTrackLocationPoiUniqueId -> {
                val deferred = deferred<Poi?, Exception>()
                deferred.resolve(poi)
                return deferred.promise
            }
        }
        return getRefreshedPoi(poi?.layer, poi?.uniqueId)
    }

    /**
     * For a layer marked cached, the caches are checked first. If the id is missing from the
     * caches, the query skips the category path. Null or empty input resolves with null rather
     * than rejecting.
     */
    fun getRefreshedPoi(layer: IndoorsLayer?, uniqueId: String?): Promise<Poi?, Exception> {
        val deferred = deferred<Poi?, Exception>()
        if (layer == null || uniqueId.isNullOrEmpty()) {
            deferred.resolve(null)
        }
        else {
            val isCached = layer.isCached

            if (isCached) {
                val cachedPoi = categoryFeatures[uniqueId] ?: peopleFeatures[uniqueId]
                if (cachedPoi != null) {
                    deferred.resolve(cachedPoi)
                    return deferred.promise
                }
            }

            // Only the uid part returned by Poi.parseUniqueId is used in the query.
            getPoiFromLayerAndUID(layer, listOf(Poi.parseUniqueId(uniqueId).second as String), forceNotByCategory = isCached)
                .success { pois -> deferred.resolve(pois.firstOrNull()) }
                .fail { ex -> deferred.reject(ex) }
        }
        return deferred.promise
    }

    fun getPoiFromLayerAndUID(layerName: String, uids: List<String>, resolveOnError: Boolean = false,
                              forceNotByCategory: Boolean = false, queryByField: Field? = null,
                              onlyQueryByCategory: Boolean = false, extraWhereClause: String? = null):
            Promise<List<Poi>, Exception> {
        return getPoiFromLayerAndUID(indoorsMap?.getLayerByName(layerName), uids, resolveOnError, forceNotByCategory,
            queryByField, onlyQueryByCategory, extraWhereClause)

    }

    /**
     * Queries the layer for the given uids, first through its categories when it has them. If the
     * category query finds nothing, it repeats once against the features directly. resolveOnError
     * turns a null layer or a failed query into an empty result instead of a rejection.
     */
    fun getPoiFromLayerAndUID(layer: IndoorsLayer?, uids: List<String>, resolveOnError: Boolean = false,
                              forceNotByCategory: Boolean = false, queryByField: Field? = null,
                              onlyQueryByCategory: Boolean = false, extraWhereClause: String? = null):
            Promise<List<Poi>, Exception> {
        val deferred = deferred<List<Poi>, Exception>()

        if (layer == null) {
            if (resolveOnError) {
                deferred.resolve(listOf())
            }
            else {
                deferred.reject(Exception("getPoiFromLayerAndUID: FeatureLayer must not be null."))
            }
        }
        else if (uids.isEmpty()) {
            deferred.resolve(listOf())
        }
        else if (onlyQueryByCategory && (forceNotByCategory || !layer.hasCategories())) {
            // A query limited to categories resolves empty when the category path is disabled or
            // the layer has no categories.
            deferred.resolve(listOf())
        }
        else {
            val whereClause = composeUidsWhereClause(layer, uids, queryByField)
            if (whereClause.isBlank()) {
                deferred.resolve(listOf())
            }
            else {
                // Example: uid clause ID = 7 with extra clause FLOOR = 2 becomes (ID = 7) AND
                // (FLOOR = 2).
                val finalWhereClause =
                    if (extraWhereClause.isNullOrBlank()) whereClause else "($whereClause) AND ($extraWhereClause)"

                var queriedByCategory = false
                (if (layer.hasCategories() && !forceNotByCategory) {
                    queriedByCategory = true
                    layer.queryForPoisByCategory(finalWhereClause)
                } else {
                    layer.queryForPois(finalWhereClause)
                }).success { pois ->
                    // Nothing found by category: query the layer features directly
                    if (pois.isEmpty() && queriedByCategory) {
                        // The repeat passes forceNotByCategory = true, so it queries features
                        // directly and cannot recurse again. onlyQueryByCategory is not passed
                        // along.
                        getPoiFromLayerAndUID(layer, uids, resolveOnError, true, queryByField,
                            extraWhereClause = extraWhereClause)
                            .success { result -> deferred.resolve(result) }
                            .fail { ex -> deferred.reject(ex) }
                    } else {
                        deferred.resolve(pois)
                    }
                }.fail { ex ->
                    if (resolveOnError) {
                        deferred.resolve(listOf())
                    } else {
                        deferred.reject(ex)
                    }
                }
            }
        }
        return deferred.promise
    }

    /**
     * Returns true when the geometry lies entirely inside a square with half-width tolerance
     * around the point, in the map's spatial reference. Any null input gives false.
     */
    private fun geometryInsideEnvelope(arcGISMap: ArcGISMap?, geometry: Geometry?, point: Point?, tolerance: Double): Boolean {
        return if(arcGISMap != null && geometry != null && point != null) {
            val envelope = Envelope(point.x - tolerance, point.y - tolerance,
                point.x + tolerance, point.y + tolerance, arcGISMap.spatialReference)
            GeometryEngine.contains(envelope, geometry)
        }
        else false
    }

    /**
     * Does nothing until currentMapScale is known or when no display scale covers the current LOD.
     * Otherwise it updates the scale filter and then resets the floor expression and visibility of
     * each layer whose role is not in the listed set. Events layers keep their own visibility.
     */
    fun setFeatureLayerDisplayScale(arcGISMap: ArcGISMap?, verticalOrder: Int? = null) {
        currentMapScale?.let { mapScale ->
            if (arcGISMap == null) return
            // A scale finer than every LOD entry gives null, which is treated as LOD 0.
            val currentLOD = getCurrentLOD(mapScale)
            val displayScalesForLOD = getValidDisplayScales(currentLOD ?: 0)

            if (displayScalesForLOD.isEmpty())
                return

            setNewDisplayScaleDefinitionExpression(displayScalesForLOD)

            val layersWithMapDefinition = listOf(
                IndoorsLayer.Role.DETAILS,
                IndoorsLayer.Role.TRANSITIONS,
                IndoorsLayer.Role.PATHWAYS,
                IndoorsLayer.Role.TRACKING_ZONES,
                IndoorsLayer.Role.ZONES,
                IndoorsLayer.Role.DEAD_ZONES
            )
            indoorsMap?.layers?.filter { it.role !in layersWithMapDefinition }?.forEach { layer ->
                if (layer.role != IndoorsLayer.Role.EVENTS) {
                    layer.isVisible = true
                }
                layer.definitionExpression = FeatureHelper.composeLayerDefinitionExpression(layer, verticalOrder)
                // Resets per-feature visibility so that features hidden earlier become visible
                // under the new expressions.
                layer.layer.featureLayer?.resetFeaturesVisible()
            }
        }
    }

    /**
     * Layers with a DISPLAY_SCALE_ID field get the same OR filter, and every other layer has its
     * scale filter cleared. Example: A and B give " (  DISPLAY_SCALE_ID = 'A'  OR
     * DISPLAY_SCALE_ID = 'B' ) ".
     */
    private fun setNewDisplayScaleDefinitionExpression(displayScales: List<String>) {
        var newDefinitionExpression = " ( "
        displayScales.forEachIndexed { index, value ->
            newDefinitionExpression += " ${if (index > 0) " OR " else ""} DISPLAY_SCALE_ID = '$value'"
        }
        newDefinitionExpression += " ) "

        indoorsMap?.layers?.forEach { layer ->
            if (layer.hasField("DISPLAY_SCALE_ID")) {
                layer.scaleDefinitionExpression = newDefinitionExpression
            }
            else {
                layer.scaleDefinitionExpression = null
            }
        }
    }

    /**
     * Used when the scale tables are missing. It only recomposes the floor expression of each
     * layer outside the listed roles, and touches neither visibility nor scale filters.
     */
    fun setLayersMapDefinitionExpression(verticalOrder: Int? = null) {
        val layersWithMapDefinition = listOf(
            IndoorsLayer.Role.DETAILS,
            IndoorsLayer.Role.TRANSITIONS,
            IndoorsLayer.Role.PATHWAYS,
            IndoorsLayer.Role.TRACKING_ZONES,
            IndoorsLayer.Role.ZONES,
            IndoorsLayer.Role.DEAD_ZONES
        )

        indoorsMap?.layers?.filter {
            it.role !in layersWithMapDefinition
        }?.forEach { layer ->
            layer.definitionExpression = FeatureHelper.composeLayerDefinitionExpression(layer, verticalOrder)
        }
    }

    /**
     * Returns every scale name whose inclusive LOD range contains currentLOD. Example: A = (0, 15)
     * and B = (16, 20) at LOD 15 give only A.
     */
    private fun getValidDisplayScales(currentLOD: Int): List<String> {
        val validDisplayScales = mutableMapOf<String, Pair<Int, Int>>()

        mapDisplayScales.entries.forEach { entry ->
            if (currentLOD >= entry.value.first && currentLOD <= entry.value.second) {
                validDisplayScales[entry.key] = entry.value
            }
        }

        return validDisplayScales.keys.toList()
    }

    /**
     * Takes the smallest LOD whose scale value is at most mapScale. Example: LODs 10 → 5000, 12 →
     * 1000 and 14 → 200 with mapScale 1500 leave 10 and 12 as candidates, so the result is 10. It
     * returns null when mapScale is below every value.
     */
    private fun getCurrentLOD(mapScale: Double): Int? {
        val relevantDisplayLODs = mutableMapOf<Int, Double>()

        mapDisplayLODs.entries.forEach { entry ->
            if (mapScale >= entry.value) {
                relevantDisplayLODs[entry.key] =  entry.value
            }
        }

        return relevantDisplayLODs.keys.minOrNull()
    }

    private fun layerHasDisplayScaleField(layer: IndoorsLayer): Boolean {
        return layer.hasField("DISPLAY_SCALE_ID")
    }

    /**
     * Units and details always get the vertical order filter, and an empty expression when the
     * layer returns null. The other layers are then updated through the display-scale path, or
     * through the plain definition path when the scale and LOD tables are missing.
     */
    fun filterFloor(arcGISMap: ArcGISMap?, verticalOrder: Int? = null) {

        indoorsMap?.unitsLayer?.definitionExpression = indoorsMap?.unitsLayer?.
        getVerticalOrderDefinitionExpression(verticalOrder) ?: ""

        indoorsMap?.detailsLayer?.definitionExpression = indoorsMap?.detailsLayer?.
        getVerticalOrderDefinitionExpression(verticalOrder) ?: ""

        // The display-scale path can return before changing any layer, when the scale is unknown
        // or no scale fits the current LOD.
        if (!missingDisplayScalesAndLODTables)
            setFeatureLayerDisplayScale(arcGISMap, verticalOrder)
        else
            setLayersMapDefinitionExpression(verticalOrder)
    }

    /**
     * Maps each route maneuver to its 32 px icon. Maneuvers that are not listed get the
     * unknown-maneuver icon.
     */
    fun getDrawableForDirection(maneuverType: DirectionManeuverType): Int {
        var iconId = R.drawable.ic_unknown_manuver32

        when (maneuverType) {
            DirectionManeuverType.STOP -> {iconId = R.drawable.ic_route_to_32}
            DirectionManeuverType.STRAIGHT -> {iconId = R.drawable.ic_straight32}
            DirectionManeuverType.BEAR_LEFT -> {iconId = R.drawable.ic_bear_left32}
            DirectionManeuverType.BEAR_RIGHT -> {iconId = R.drawable.ic_bear_right32}
            DirectionManeuverType.TURN_LEFT -> {iconId = R.drawable.ic_left32}
            DirectionManeuverType.TURN_RIGHT -> {iconId = R.drawable.ic_right32}
            DirectionManeuverType.SHARP_LEFT -> {iconId = R.drawable.ic_sharp_left32}
            DirectionManeuverType.SHARP_RIGHT -> {iconId = R.drawable.ic_sharp_right32}
            DirectionManeuverType.U_TURN -> {iconId = R.drawable.ic_u_turn32}
            DirectionManeuverType.FERRY -> {iconId = R.drawable.ic_embark32}
            DirectionManeuverType.ROUNDABOUT -> {iconId = R.drawable.ic_round_about32}
            DirectionManeuverType.HIGHWAY_MERGE -> {iconId = R.drawable.ic_merge_on_highway32}
            DirectionManeuverType.HIGHWAY_EXIT -> {iconId = R.drawable.ic_exit_highway32}
            DirectionManeuverType.HIGHWAY_CHANGE -> {iconId = R.drawable.ic_highway_change32}
            DirectionManeuverType.FORK_CENTER -> {iconId = R.drawable.ic_fork_middle32}
            DirectionManeuverType.FORK_LEFT -> {iconId = R.drawable.ic_fork_left32}
            DirectionManeuverType.FORK_RIGHT -> {iconId = R.drawable.ic_fork_right32}
            DirectionManeuverType.DEPART -> {iconId = R.drawable.ic_route_from_32}
            DirectionManeuverType.END_OF_FERRY -> {iconId = R.drawable.ic_disembark32}
            DirectionManeuverType.RAMP_RIGHT -> {iconId = R.drawable.ic_ramp_right32}
            DirectionManeuverType.RAMP_LEFT -> {iconId = R.drawable.ic_ramp_left32}
            DirectionManeuverType.TURN_LEFT_RIGHT -> {iconId = R.drawable.ic_left_right32}
            DirectionManeuverType.TURN_RIGHT_LEFT -> {iconId = R.drawable.ic_right_left32}
            DirectionManeuverType.TURN_RIGHT_RIGHT -> {iconId = R.drawable.ic_right_right32}
            DirectionManeuverType.TURN_LEFT_LEFT -> {iconId = R.drawable.ic_left_left32}
            DirectionManeuverType.PEDESTRIAN_RAMP -> {iconId = R.drawable.ic_take_pedestrian_ramp32}
            DirectionManeuverType.ELEVATOR -> {iconId = R.drawable.ic_elevator32}
            DirectionManeuverType.ESCALATOR -> {iconId = R.drawable.ic_escalator32}
            DirectionManeuverType.STAIRS -> {iconId = R.drawable.ic_stairs32}
            DirectionManeuverType.DOOR_PASSAGE -> {iconId = R.drawable.ic_walk_through_door32}
            else -> {iconId = R.drawable.ic_unknown_manuver32}
        }
        return iconId
    }

    /**
     * Looks each id up in both caches. The result is a set, so a poi found in both appears once.
     */
    fun getCachedPoisForUniqueIds(uniqueIds: List<String>): Set<Poi> {
        return uniqueIds.mapNotNull {
            categoryFeatures[it]
        }.union(uniqueIds.mapNotNull {
            peopleFeatures[it]
        })
    }

    /**
     * Queries every tracking zone, filtered by the layer's base definition expression or by 1=1
     * when that is empty. It rejects when the map has no tracking-zones layer.
     */
    fun getTrackingZones(): Promise<FeatureQueryResult, Exception> {
        val deferred = deferred<FeatureQueryResult, Exception>()
        // Uses plain let rather than ?.let, so the null case still runs the block and rejects
        // there.
        indoorsMap?.getLayerForRole(IndoorsLayer.Role.TRACKING_ZONES).let { trackingZoneLayer ->

            if (trackingZoneLayer == null) {
                deferred.reject(Exception("getTrackingZones: agsOpLayer must not be null."))
            }
            else {

                val queryParams = QueryParameters()
                val baseWhereClause = FeatureHelper.composeLayerBaseDefinitionExpression(trackingZoneLayer)
                queryParams.whereClause = if(baseWhereClause.isEmpty()) "1=1" else baseWhereClause

                FeatureHelper.queryAllFeatures(trackingZoneLayer, queryParams)
                    .then { result -> deferred.resolve(result) }
                    .fail { ex -> deferred.reject(ex) }
            }
        }
        return deferred.promise
    }

    /**
     * Never rejects. When the query finds nothing or fails, event.mappedPoi is taken from the local
     * caches, and it may be null.
     */
    fun getPoiForEventLocation(event: CalendarEvent): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        val eventLocation = event.eventLocation
        if (eventLocation.isNullOrBlank()) {
            deferred.resolve()
        }
        else {
            // A null result from the query also falls back to the caches. The promise never
            // rejects, as described above.
            queryForUnitNameForCalendarEvent(eventLocation)
                .success { poi ->
                    event.mappedPoi = poi ?: filterAllCachesForUnitName(eventLocation)
                    deferred.resolve()
                }
                .fail {
                    event.mappedPoi = filterAllCachesForUnitName(eventLocation)
                    deferred.resolve()
                }
        }
        return deferred.promise
    }

    /**
     * Matches unitName case-insensitively as a substring of NAME or NAME_LONG, whichever of those
     * fields exists, through LIKE '%name%'. The hits are then narrowed with filterCacheForUnitName
     * so that an exact match wins. It resolves with null without querying when the name is blank,
     * the units layer is absent or neither field exists.
     */
    private fun queryForUnitNameForCalendarEvent(unitName: String?): Promise<Poi?, Exception> {
        val deferred = deferred<Poi?, Exception>()
        val unitsLayer = indoorsMap?.unitsLayer

        if (unitName.isNullOrBlank() || unitsLayer == null) {
            deferred.resolve(null)
        }
        else {
            val nameField = unitsLayer.getField("NAME")
            val nameLongField = unitsLayer.getField("NAME_LONG")
            val whereClauseCriteria: MutableList<String> = mutableListOf()

            // The name is escaped after lowercasing, so the literal inside LIKE matches what
            // LOWER() produces on the field side.
            val unitNameLower = unitName.lowercase(Locale.getDefault())
            unitNameLower.let {
                val unitNameSql = Utilities.escapeSql(unitNameLower)
                nameField?.let {
                    whereClauseCriteria += "(LOWER(${nameField.name}) LIKE '%$unitNameSql%')"
                }
                nameLongField?.let {
                    whereClauseCriteria += "(LOWER(${nameLongField.name}) LIKE '%$unitNameSql%')"
                }
            }

            if (whereClauseCriteria.isEmpty()) {
                deferred.resolve(null)
            }
            else {
                val whereClause = whereClauseCriteria.joinToString(" OR ")
                Log.d(TAG, "Query for unit to match calendar event: $whereClause")
                unitsLayer.queryForPois(whereClause)
                    .success { pois ->
                        val unitPois = ConcurrentHashMap<String, Poi>()
                        // Results are keyed by uniqueId, so filterCacheForUnitName can be reused
                        // on them; pois without an id are dropped.
                        pois.forEach { poi -> poi.uniqueId?.let { unitPois[it] = poi } }
                        deferred.resolve(filterCacheForUnitName(unitPois, unitName))
                    }
                    .fail { ex -> deferred.reject(ex) }
            }
        }

        return deferred.promise
    }

    /**
     * Category features are searched before people, so a unit name found in both returns the
     * category poi.
     */
    internal fun filterAllCachesForUnitName(unitName: String): Poi? {
        return filterCacheForUnitName(categoryFeatures, unitName)
            ?: filterCacheForUnitName(peopleFeatures, unitName)
    }

    /**
     * Keeps pois whose name, long name or unit name contains unitName, ignoring case, and prefers
     * one where a field equals it exactly. Example: Room 101 and 101 with unitName 101 give 101.
     * Among several equal matches, the one returned follows the map's iteration order.
     */
    internal fun filterCacheForUnitName(cachedFeatures: ConcurrentHashMap<String, Poi>,
                                        unitName: String): Poi? {
        fun containsUnit(unitAttribute: String?) =
            unitAttribute?.lowercase(Locale.US)?.contains(unitName.lowercase(Locale.US)) == true

        fun equalsUnit(unitAttribute: String?) =
            unitAttribute?.lowercase(Locale.US) == unitName.lowercase(Locale.US)

        val filteredCaches = cachedFeatures.filterValues { poi ->
            containsUnit(poi.name) ||
                    containsUnit(poi.longName) ||
                    containsUnit(poi.unitName)
        }.values.toList()

        return if (filteredCaches.isEmpty()) null else {
            val filteredCachesExactMatch = filteredCaches.filter { poi ->
                equalsUnit(poi.name) ||
                        equalsUnit(poi.longName) ||
                        equalsUnit(poi.unitName)
            }
            if (filteredCachesExactMatch.isNotEmpty()) filteredCachesExactMatch.first() else filteredCaches.first()
        }
    }

    /**
     * Queries each relevant layer for features intersecting the poi geometry buffered by 5 meters,
     * then filters the combined hits in createResultRelatedPoiList. It resolves empty when no
     * layer is relevant.
     */
    fun getAllRelatedItems(poi: Poi): Promise<List<Poi>, Exception> {
        val deferred = deferred<List<Poi>, Exception>()
        val promises = getAllRelatedItemsRelevantLayers(poi).map { layer ->
            // Features intersecting the buffered poi geometry
            val queryParams = IndoorsQueryParameters()
            queryParams.spatialRelationship = QueryParameters.SpatialRelationship.INTERSECTS
            // A poi without geometry yields a null query geometry.
            queryParams.geometry = poi.geometry?.let { GeometryEngine.buffer(it, RELATED_ITEMS_FEATURE_BUFFER) }
            // Each result is paired with its layer, so the filtering step can tell which role
            // produced each list.
            layer.queryForPois(queryParams).then { pois -> Pair(layer, pois) }
        }
        if (promises.isEmpty()) {
            deferred.resolve(listOf())
        }
        else {
            all(promises).success { results ->
                val relatedPois = createResultRelatedPoiList(results, poi.layer, poi.uid)
                deferred.resolve(relatedPois)
            }.fail { ex -> deferred.reject(ex) }
        }

        return deferred.promise
    }

    /**
     * Fills in the distances on the given rooms in place and resolves with the same list. A null
     * or empty list resolves empty at once.
     */
    fun getMeetingRoomsWithDistances(meetingRooms: List<IndoorsUnit>?, context: Context?):
            Promise<List<IndoorsUnit>, Exception> {
        val deferred = deferred<List<IndoorsUnit>, Exception>()
        if (meetingRooms.isNullOrEmpty()) {
            deferred.resolve(listOf())
        }
        else {
            updatePoisDistance(context, meetingRooms)
                .success { deferred.resolve(meetingRooms) }
                .fail { ex -> deferred.reject(ex) }
        }

        return deferred.promise
    }

    /**
     * Same as getMeetingRoomsWithDistances, applied to workspaces.
     */
    fun getHotelsWithDistances(workspaces: List<IndoorsUnit>?, context: Context?):
            Promise<List<IndoorsUnit>, Exception> {
        val deferred = deferred<List<IndoorsUnit>, Exception>()
        if (workspaces.isNullOrEmpty()) {
            deferred.resolve(listOf())
        }
        else {
            updatePoisDistance(context, workspaces)
                .success { deferred.resolve(workspaces) }
                .fail { ex -> deferred.reject(ex) }

        }
        return deferred.promise
    }

    /**
     * Builds the related-items list from the per-layer hits. People pois are always kept. Other
     * hits are dropped when they are the searched item itself, come from the searched item's
     * layer, or, in non-units category layers, share a uid with a unit found in the same search.
     */
    private fun createResultRelatedPoiList(resultList: List<Pair<IndoorsLayer, List<Poi>?>>,
                                   searchLayer: IndoorsLayer?, searchUid: String?): List<Poi> {

        val relatedPoiList: MutableList<Poi> = mutableListOf()
        // Only true when a search layer exists and the poi belongs to it.
        val poiFilter = { poi: Poi -> searchLayer != null && poi.layer == searchLayer }

        for ((layer, pois) in resultList) {
            if (pois.isNullOrEmpty()) continue
            val poisToAdd = when {
                // Case for units searches: category layers drop the searched uid and anything from
                // the units layer.
                searchLayer?.role == IndoorsLayer.Role.UNITS &&
                        indoorsMap?.mapCategoryGroup?.layers?.contains(layer) == true -> {
                    pois.filter { poiToAddCriteria ->
                        !(poiToAddCriteria.layer?.role != IndoorsLayer.Role.PEOPLE &&
                        (poiToAddCriteria.uid == searchUid || poiFilter(poiToAddCriteria)))
                    }
                }
                // Case for other searches: category layers that are not the units layer drop hits
                // sharing a uid with any unit returned by the same search.
                layer.role != IndoorsLayer.Role.UNITS &&
                        indoorsMap?.mapCategoryGroup?.layers?.contains(layer) == true -> {
                val unitPoiUids = resultList.filter {
                    it.first.role == IndoorsLayer.Role.UNITS }
                    .mapNotNull { it.second }.flatMap { units -> units.mapNotNull { it.uid } }
                pois.filter { poiToAddCriteria ->
                        !(poiToAddCriteria.layer?.role != IndoorsLayer.Role.PEOPLE &&
                        (poiToAddCriteria.uid?.let { unitPoiUids.contains(it) } == true
                                || poiFilter(poiToAddCriteria))) }
                }
                else -> pois
            }

            relatedPoiList += poisToAdd

            // Don't add the selected item when querying for LEVELS or FACILITIES
            if (searchLayer?.role == IndoorsLayer.Role.LEVELS || searchLayer?.role == IndoorsLayer.Role.FACILITIES) {
                // The check runs once per result layer, so the selected level or facility is
                // removed even if it was added by a later layer.
                val selectedPoi = relatedPoiList.find {
                    it.uid == searchUid && (it.layer?.role == IndoorsLayer.Role.LEVELS
                            || it.layer?.role == IndoorsLayer.Role.FACILITIES) }
                if (selectedPoi != null) {
                    relatedPoiList.remove(selectedPoi)
                }
            }
        }
        Log.d(TAG, "Related Items: Found ${relatedPoiList.size} related items.")

        return relatedPoiList
    }

    /**
     * Names that resolve to no layer are dropped.
     */
    private fun getAllRelatedItemsRelevantLayers(poi: Poi): List<IndoorsLayer> {
        val relatedLayersNames = getAllRelatedItemsRelevantLayersNames(poi).filterNotNull()
        return relatedLayersNames.mapNotNull {
            val layer = indoorsMap?.getLayerByName(it)
            layer
        }
    }

    /**
     * Collects the names of categorized layers that are not of an excluded role, plus the units,
     * levels and facilities layers and a categorized sites layer. The searched item's own layer is
     * then removed, for category pois and for units. Missing layers contribute an empty name.
     */
    private fun getAllRelatedItemsRelevantLayersNames(poi: Poi): MutableSet<String?> {
        val relevantLayers = mutableSetOf<String?>()
        // Category and people pois are tagged POI, so the else branch only ever compares real
        // layer names.
        val poiLayerName = if (isCategoryFeature(poi)) "POI" else poi.layer?.name

        indoorsMap?.layers?.filter {
            it.hasCategories() && it.role != IndoorsLayer.Role.EVENTS
                    && it.role != IndoorsLayer.Role.RESERVATIONS
                    && it.role != IndoorsLayer.Role.UNITS
                    && it.role != IndoorsLayer.Role.FACILITIES
                    && it.role != IndoorsLayer.Role.LEVELS
                    && it.role != IndoorsLayer.Role.SITES }
                ?.map { it.name }?.let { layers ->
                relevantLayers.addAll(layers)
            }

        val unitsLayerName = indoorsMap?.unitsLayer?.name ?: ""
        val levelsLayerName = indoorsMap?.levelsLayer?.name ?: ""
        val facilitiesLayerName = indoorsMap?.facilitiesLayer?.name ?: ""
        val sitesLayerName = indoorsMap?.sitesLayer?.let { if (it.hasCategories()) it.name else "" } ?: ""

        relevantLayers.addAll(listOf(unitsLayerName, levelsLayerName, facilitiesLayerName, sitesLayerName))

        // The searched item layer name is removed
        if (poiLayerName == "POI") { // Category search
            relevantLayers.remove(poi.layer?.name)
        }
        else when (poiLayerName) {
            unitsLayerName -> {
                relevantLayers.remove(unitsLayerName)
            }
            else -> {}
        }

        Log.d(TAG, "Related Items: Relevant layer names: $relevantLayers")

        return relevantLayers
    }

    /**
     * People pois count as category features even when they have no categories.
     */
    private fun isCategoryFeature(poi: Poi): Boolean {
        return poi.categories.isNotEmpty() || poi.peoplePoi
    }

    /**
     * True only when the map has a layer with the PATHWAYS role.
     */
    fun hasPathwaysLayer(): Boolean {
        return null != indoorsMap?.getLayerForRole(IndoorsLayer.Role.PATHWAYS)
    }

    /**
     * Not sticky, so only subscribers registered at the time of posting receive it.
     */
    fun updateMapLayerErrorBanner() {
        EventBus.getDefault().post(UIEvent("UPDATE_LAYER_ERROR_BANNER"))
    }

    /**
     * Requires a context, configured device tracking and a user who is not a visitor.
     */
    fun showDeviceTrackingSettings(context: Context?): Boolean {
        return if (context == null) false
        else {
            val hasDeviceTracking: Boolean = TrackingManager.instance.isDeviceTrackingConfigured(context)
            val isNotVisitorUser: Boolean = !PortalManager.instance.isVisitorUser(context)

            hasDeviceTracking && isNotVisitorUser
        }
    }

    /**
     * Runs only with a network connection. Every map layer that failed or never loaded is
     * reloaded, and the error banner is refreshed once all reloads settle, whatever their outcome.
     * The areas table is checked whether or not anything was reloaded. Failed basemap and
     * reference layers are also retried.
     */
    fun checkIfLayersNeedToBeLoaded(context: Context?) {

        if (context != null && Utilities.isNetworkAvailable(context)) {
            val layersToLoadPromises = mutableListOf<Promise<Boolean, Exception>>()

            indoorsMap?.layers?.forEach {
                if (it.loadStatus == LoadStatus.FAILED_TO_LOAD || it.loadStatus == LoadStatus.NOT_LOADED)
                    // Each reload returns a promise, so the banner update can wait for all of them
                    // together.
                    layersToLoadPromises += it.reloadIfNeeded()
            }
            if (layersToLoadPromises.isNotEmpty()) {
                // always runs on success or failure, so the banner reflects the latest load state
                // either way.
                all(layersToLoadPromises).always {
                    updateMapLayerErrorBanner()
                    indoorsMap?.makeSureAreasTableIsLoaded(false)
                }
            }
            else {
                indoorsMap?.makeSureAreasTableIsLoaded(false)
            }
            // Retry loading basemap layers (if any)
            var refreshMap = false
            val basemap = currentMap?.basemap
            basemap?.baseLayers?.forEach { tiledLayer ->
                if (tiledLayer?.loadStatus == LoadStatus.FAILED_TO_LOAD ||
                    tiledLayer?.loadStatus == LoadStatus.NOT_LOADED) {
                    // The retry is only started here, and its completion is not awaited.
                    tiledLayer.retryLoadAsync()
                    refreshMap = true
                }
            }
            basemap?.referenceLayers?.forEach { tiledLayer ->
                if (tiledLayer?.loadStatus == LoadStatus.FAILED_TO_LOAD ||
                    tiledLayer?.loadStatus == LoadStatus.NOT_LOADED) {
                    tiledLayer.retryLoadAsync()
                    refreshMap = true
                }
            }

            // Reassign the basemap so the map is redrawn
            if (refreshMap) {
                currentMap?.basemap = Basemap()
                currentMap?.basemap = basemap
            }
        }
    }

    /**
     * False when no map is loaded.
     */
    fun areCategoriesFromCIM(): Boolean {
        return indoorsMap?.areCategoriesFromCIM ?: false
    }

    /**
     * Barriers count as available only when the point, line and polygon barrier layers all exist
     * and are loaded.
     */
    fun areBarriersAvailable(): Boolean {
        val isBarrierLayerAvailable = { layer: IndoorsLayer? ->
            layer != null && layer.loadStatus == LoadStatus.LOADED
        }
        return isBarrierLayerAvailable(indoorsMap?.pointBarrierLayer)
                && isBarrierLayerAvailable(indoorsMap?.lineBarrierLayer)
                && isBarrierLayerAvailable(indoorsMap?.polygonBarrierLayer)
    }

    /**
     * False when no map is loaded.
     */
    val isFloorAware: Boolean get() {
        return indoorsMap?.isFloorAware ?: false
    }

    /**
     * Rotates back to the map's configured initial rotation, or 0.0 without a map.
     */
    fun resetMapRotation(mapView: MapView?) {
        setMapRotation(mapView, initialMapRotation)
    }

    /**
     * Rotates asynchronously and calls the callback once the rotation finishes. A null view or a
     * null, NaN or infinite angle skips the rotation, but the callback still runs at once.
     */
    fun setMapRotation(mapView: MapView?, angleDegrees: Double?, callback: (() -> Unit)? = null) {
        if (mapView != null && angleDegrees != null && !angleDegrees.isNaN() && !angleDegrees.isInfinite())  {
            mapView.setViewpointRotationAsync(angleDegrees).addDoneListener { callback?.invoke() }
        } else callback?.invoke()
    }

    /**
     * Read by createExcludedLayer and setFeatureLayerDisplayScale; while null, scale-based
     * filtering and exclusion are skipped.
     */
    var currentMapScale: Double? = null
    /**
     * Fallback extent for getCurrentDisplayedMapCenter and the bounds used by
     * getValidUserPositionInCurrentExtent.
     */
    var currentExtentGeometry: Geometry? = null
    var currentMapCenter: Point? = null
    /**
     * Floor whose layers are shown. setFloor compares against it but does not assign it.
     */
    var displayedFloor = FloorsFragment.NO_FLOOR_SET
    var indoorsLocationDataSourceGlobalId: String? = null
    var indoorsLocationDataSourceComment: String? = null
    /**
     * Floor reported by indoor positioning. The user position is treated as in view only while
     * this equals displayedFloor.
     */
    var currentIPSFloor: Int? = FloorsFragment.NO_FLOOR_SET
    /**
     * Kept in the position's own spatial reference and projected to Web Mercator before every map
     * use.
     */
    var userPosition: Point? = null
    var nanUserPositionReported = false
    var sourcePoi: Poi? = null
    var destinationPoi: Poi? = null
    var meetingRoomsContainsScheduleEmails = false
    var hotelsContainsScheduleEmails = false
    var reservationsLayerInitialVisibility: Boolean? = null

    /**
     * Scale name mapped to an inclusive LOD range (min, max), filled by readDisplayScales.
     */
    private var mapDisplayScales = ConcurrentHashMap<String, Pair<Int, Int>>()
    /**
     * LOD mapped to map scale, filled by readDisplayLODs and searched by getCurrentLOD.
     */
    private var mapDisplayLODs = ConcurrentHashMap<Int, Double>()

    /**
     * Filled by initCategories with uppercase keys.
     */
    private var categoryImages = ConcurrentHashMap<String, Bitmap?>()     // Key = Category-Name

    /**
     * Filled by cacheCategoryFeature and read by getRefreshedPoi, getCachedPoisForUniqueIds and
     * the unit-name search. Concurrent, because caching runs from promise callbacks.
     */
    val categoryFeatures = ConcurrentHashMap<String, Poi>()       // Key = UniqueId, Value = Poi
    /**
     * Same role as categoryFeatures, but only for pois from the people layer.
     */
    val peopleFeatures = ConcurrentHashMap<String, Poi>()         // Key = UniqueId, Value = Poi

    // Unique id of the indoor positioning location poi
    val ipsLocationPoiUniqueId = "//__indoors__current__location__//"

    // Unique id of the current tracked location poi
    val currentTrackLocationPoiUniqueId = "//__current__location__poi__//"

    // Application info
    var versionIPS = ""
    var versionApp = ""
    var versionAgsRuntime = ""
    var versionAgsPro = ""
    var appVersion: String? = null
    var agsRuntimeVersion: String? = null
    var agsProVersion: String? = null

    // Set when the display scale and LOD tables are missing
    var missingDisplayScalesAndLODTables = false


    /**
     * Created the first time instance is read, through the companion's lazy delegate.
     */
    internal object Holder {
        val instance = MapManager()
    }
}
