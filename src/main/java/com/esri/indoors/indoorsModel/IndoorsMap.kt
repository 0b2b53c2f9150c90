/*
 * Wraps an ArcGISMap, and optionally the mobile map package it came from, and sorts the map's
 * operational layers and tables into typed IndoorsLayer wrappers, role fields and single-slot
 * tables. load() runs first: it clears all state, reads the package's mapx JSON into
 * floorAwareProperties, loads every layer and table, converts each one by a role taken from its
 * name, and rejects when the configuration table or the facilities, levels or units layer is
 * missing. initializeIndoors() depends on what load() found: it reads config, levels, buildings,
 * sites and, unless tracking only, categories, launch actions and display scales in parallel, then
 * hands off to InitializeIndoorsCallback. The layers list and the role fields are kept in step by
 * populateIndoorsLayer. Failed external layers and layers that are not feature services are
 * collected in two lists that feed the error messages.
 */
package com.esri.indoors.indoorsModel

import android.app.Activity
import android.content.Context
import android.util.Log

import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.layers.ArcGISMapImageLayer
import com.esri.arcgisruntime.layers.ArcGISMapImageSublayer
import com.esri.arcgisruntime.layers.ArcGISVectorTiledLayer
import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.layers.GroupLayer
import com.esri.arcgisruntime.layers.Layer
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Basemap
import com.esri.arcgisruntime.mapping.MobileMapPackage
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.util.ListenableList
import com.esri.indoors.R
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.helpers.MmpkHelper
import com.esri.indoors.helpers.OverrideMessageException
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.Building
import com.esri.indoors.models.CategoryGroup
import com.esri.indoors.models.Level
import com.esri.indoors.models.Site

import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.then
import nl.komponents.kovenant.unwrap
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

import org.json.JSONObject

/**
 * map is changed in place: layers can be removed from, replaced in or appended to its operational
 * layers. When mmpk is null, setBasemap returns early and isWithinMmpkExtent always returns false.
 */
class IndoorsMap(val itemId: String, val itemName: String?, val map: ArcGISMap, val mmpk: MobileMapPackage?, val mmpkFileName: String?) {
    /**
     * Ordered wrappers for the map's layers. Positions matter, because upgradeIndoorsLayerType,
     * updateIndoorsLayer and the replaceIndex path of populateIndoorsLayer write a new wrapper
     * back at the old wrapper's index.
     */
    val layers = mutableListOf<IndoorsLayer>()

    /**
     * Each table slot is filled by populateAIIMTable, where the first matching table wins, and is
     * emptied by clear().
     */
    var categoriesTable: CategoriesTable? = null
    var configTable: FeatureTable? = null
    var ipsPositioningTable: FeatureTable? = null
    var displayScaleTable: FeatureTable? = null
    var displayLodTable: FeatureTable? = null
    var areasTable: AreasTable? = null

    /**
     * Created fresh by readConfig; setBasemap reads basemapUrl from it, so setBasemap is only
     * useful after initializeIndoors has read the config.
     */
    var indoorsConfig: IndoorsConfig? = null
    var hasTransportationNetwork = false

    /**
     * Each role field holds the most recently populated layer of that role, so a later layer with
     * the same role replaces the earlier one here while both stay in layers.
     */
    var pointBarrierLayer: PointBarrierLayer? = null
    var lineBarrierLayer: IndoorsLayer? = null
    var polygonBarrierLayer: IndoorsLayer? = null
    var reservationsLayer: ReservationsLayer? = null
    var facilitiesLayer: FacilitiesLayer? = null
    var levelsLayer: LevelsLayer? = null
    var sitesLayer: SitesLayer? = null
    var detailsLayer: IndoorsLayer? = null
    var unitsLayer: UnitsLayer? = null
    var peopleLayer: PeopleLayer? = null

    var appLaunchActions: MutableList<AppLaunchAction> = mutableListOf()

    /**
     * Filled from the mapx JSON in load() before any layer is converted; createIndoorsLayer and
     * role detection read it, so layers converted before it is populated can get different roles
     * and properties.
     */
    val floorAwareProperties = FloorAwareProperties()
    /**
     * Root category group; clear() empties its categories but keeps the group object.
     */
    val mapCategoryGroup = CategoryGroup("__top_level_category_group__", "__top_level_category_group__")

    /**
     * External layers whose service could not be loaded; any entry here makes
     * getInvalidLayersErrorMessage return loadMap = false.
     */
    private val externalErrorLayers: MutableList<IndoorsLayer> = mutableListOf()
    /**
     * Filled both by removeNonFeatureServiceLayers during loading and by addExternalFeatureLayer
     * when a URL fails the feature service check.
     */
    private val notAFeatureServiceLayers: MutableList<NotAFeatureServiceLayer> = mutableListOf()

    /**
     * Set by load() and passed to the category and launch action loaders; reset to null when
     * initializeIndoors fails.
     */
    internal var mapxJson: JSONObject? = null

    /**
     * Read by setScaleBasedLayerVisibility, which forces layers visible only when this is false.
     */
    var areCategoriesFromCIM = false

    var initialMapRotation = 0.0

    /**
     * Returns the levels layer's own queue, so changes to it are shared; with no levels layer, a
     * new empty queue is returned each time and anything added to it is lost.
     */
    val mapLevels: ConcurrentLinkedQueue<Level>
        get() {
            var levels: ConcurrentLinkedQueue<Level>? = null

            if (levelsLayer != null) {
                levels = levelsLayer!!.levels
            }

            return levels ?: ConcurrentLinkedQueue()
        }

    val mapBuildings: ConcurrentLinkedQueue<Building>
        get() {
            var buildings: ConcurrentLinkedQueue<Building>? = null

            if (facilitiesLayer != null) {
                buildings = facilitiesLayer!!.buildings
            }

            return buildings ?: ConcurrentLinkedQueue()
        }

    val mapSites: ConcurrentLinkedQueue<Site>
        get() {
            var sites: ConcurrentLinkedQueue<Site>? = null

            if (sitesLayer != null) {
                sites = sitesLayer!!.sites
            }

            return sites ?: ConcurrentLinkedQueue()
        }

    /**
     * Returns the first layer with the role, in list order, or null when there is none.
     */
    fun getLayerForRole(role: IndoorsLayer.Role): IndoorsLayer? {
        return layers.firstOrNull { it.role == role }
    }

    fun getLayersForRole(role: IndoorsLayer.Role): List<IndoorsLayer> {
        return layers.filter { it.role == role }
    }

    /**
     * Result follows the order of roles; a role listed twice contributes its layers twice.
     */
    fun getLayersForRoles(roles: List<IndoorsLayer.Role>): List<IndoorsLayer> {
        return roles.flatMap { getLayersForRole(it) }
    }

    /**
     * Compares names in upper case using the default locale, so "Units" matches "UNITS"; a null
     * name returns null without searching.
     */
    fun getLayerByName(layerName: String?): IndoorsLayer? {
        if (layerName == null) {
            return null
        }

        return layers.firstOrNull { it.name.uppercase() == layerName.uppercase() }
    }

    /**
     * The map counts as floor aware only when the mapx data gave level layer properties.
     */
    val isFloorAware: Boolean get() {
        return floorAwareProperties.levelLayerProperties != null
    }

    /**
     * Does nothing unless layer is already in layers. The role fields are not updated here, so a
     * field that pointed at the old wrapper keeps pointing at it.
     */
    fun upgradeIndoorsLayerType(layer: IndoorsLayer?, newLayer: IndoorsLayer?, keepProperties: Boolean) {
        if (layer == null || newLayer == null) {
            return
        }

        val index = layers.indexOf(layer)

        if (index != -1) {
            if (keepProperties) {
                newLayer.fieldMapping = layer.fieldMapping
                newLayer.originalDefinitionExpression = layer.originalDefinitionExpression
                newLayer.isExternalFeatureLayer = layer.isExternalFeatureLayer
                newLayer.url = layer.url
                newLayer.isNotLoadable = layer.isNotLoadable
                newLayer.isNotLoadableName = layer.isNotLoadableName
            }
            layers[index] = newLayer
        }
    }

    /**
     * A new IndoorsConfig replaces any earlier one before reading, so a failed read leaves a
     * fresh, partly filled config.
     */
    private fun readConfig(context: Context, activity: Activity?): Promise<Unit, Exception> {
        indoorsConfig = IndoorsConfig()
        return indoorsConfig!!.readConfig(this, context, activity)
    }

    /**
     * With no levels layer, an already resolved promise is returned so that the all() in
     * initializeIndoors is not held up; readBuildings and readSites do the same.
     */
    private fun readLevels(context: Context): Promise<Unit, Exception> {
        val deferred = Kovenant.deferred<Unit, Exception>()

        val levelPromise = levelsLayer?.readLevels(context)

        if (levelPromise == null) {
            deferred.resolve()
        }
        else {
            return levelPromise
        }

        return deferred.promise
    }

    private fun readBuildings(context: Context): Promise<Unit, Exception> {
        val deferred = Kovenant.deferred<Unit, Exception>()

        val buildingPromise = facilitiesLayer?.readBuildings(context)

        if (buildingPromise == null) {
            deferred.resolve()
        }
        else {
            return buildingPromise
        }

        return deferred.promise
    }

    private fun readSites(): Promise<Unit, Exception> {
        val deferred = Kovenant.deferred<Unit, Exception>()

        val sitePromise = sitesLayer?.readSites()

        if (sitePromise == null) {
            deferred.resolve()
        }
        else {
            return sitePromise
        }

        return deferred.promise
    }

    /**
     * Needs levels and buildings already read. For each level the first building with the same
     * facilityId supplies envelope and name; let runs on null as well, so a level with no matching
     * building gets null for both.
     */
    internal fun mapFacilityEnvelopeToLevels() {
        for (level in mapLevels) {
            mapBuildings.firstOrNull { it.facilityId == level.facilityId }.let {
                level.facilityEnvelope = it?.envelope
                level.facilityName = it?.facilityName
            }
        }
    }

    fun setLayerVisibility(indoorsLayer: IndoorsLayer?, layerVisibility: Boolean) {
        indoorsLayer?.isVisible = layerVisibility
    }

    /**
     * Stores null in MapManager when there is no reservations layer.
     */
    internal fun saveInitialReservationsLayerVisibility() {
        MapManager.getInstance().reservationsLayerInitialVisibility = reservationsLayer?.isVisible
    }

    /**
     * Works in two phases: it starts loading every layer and table, then, once every load promise
     * has resolved, converts the layers and classifies the tables. Layers that are not feature
     * services are detached from the map first, so they are neither loaded nor converted.
     */
    private fun loadLayersAndTables(map: ArcGISMap, context: Context): Promise<Unit, Exception> {
        val deferred = Kovenant.deferred<Unit, Exception>()

        removeNonFeatureServiceLayers()

        val promises = mutableListOf<Promise<Unit, Exception>>()

        map.operationalLayers?.let {
            for (agsOpLayer in it) {
                loadAgsLayer(agsOpLayer, promises)
            }
        }

        map.tables?.let {
            for (table in it) {
                val tableDeferred = Kovenant.deferred<Unit, Exception>()
                // Only the success path resolves this table's deferred.
                val tablePromise = FeatureHelper.loadFeatureTable(table)
                tablePromise.success { tableDeferred.resolve() }
                promises.add(tableDeferred.promise)
            }
        }

        // Keeps the promise list non-empty with an already resolved promise, so a map with no
        // loadable layers or tables still resolves through the same all() path.
        if (promises.size < 1) {
            val dummyDeferred = Kovenant.deferred<Unit, Exception>()
            promises.add(dummyDeferred.promise)
            dummyDeferred.resolve()
        }

        // Conversion waits until every load has finished so that names, sublayers, tables and
        // fields are read from loaded layers. Tables inside map image layers are classified during
        // layer conversion, before the map's own tables, so they win any slot both could fill.
        all(promises).success {
            map.operationalLayers?.let {
                for (agsOpLayer in it) {
                    convertLoadedAgsLayerToIndoorsLayer(agsOpLayer)
                }
            }

            map.tables?.let {
                for (table in it) {
                    populateAIIMTable(table)
                }
            }

            deferred.resolve()
        }.fail {
            deferred.reject(it)
        }

        return deferred.promise
    }


    /**
     * Adds one promise for each map image layer or feature layer, recursing into group layers,
     * which add no promise of their own. Layers of any other type are neither loaded nor waited
     * for.
     */
    private fun loadAgsLayer(agsOpLayer: Layer, promises: MutableList<Promise<Unit, Exception>>) {
        if (agsOpLayer is ArcGISMapImageLayer) {
            val mapImageLayerDeferred = Kovenant.deferred<Unit, Exception>()
            // The done listener fires whether loading succeeded or failed, so this promise
            // resolves in both cases.
            agsOpLayer.loadTablesAndLayersAsync().addDoneListener { mapImageLayerDeferred.resolve() }
            promises.add(mapImageLayerDeferred.promise)
        }
        else if (agsOpLayer is FeatureLayer) {
            val featureLayerDeferred = Kovenant.deferred<Unit, Exception>()
            FeatureHelper.loadFeatureLayer(agsOpLayer).success { featureLayerDeferred.resolve() }
            promises.add(featureLayerDeferred.promise)
        }
        else if (agsOpLayer is GroupLayer) {
            agsOpLayer.layers?.let {
                for (groupSubLayer in it) {
                    loadAgsLayer(groupSubLayer, promises)
                }
            }
        }
    }


    /**
     * Follows the same recursion as loadAgsLayer. A map image layer gives its tables to
     * populateAIIMTable and turns each of its sublayers into an IndoorsLayer, while a feature
     * layer is wrapped directly; layers of other types get no IndoorsLayer.
     */
    private fun convertLoadedAgsLayerToIndoorsLayer(agsOpLayer: Layer) {
        if (agsOpLayer is ArcGISMapImageLayer) {
            for (table in agsOpLayer.tables) {
                populateAIIMTable(table)
            }

            for (subLayer in agsOpLayer.sublayers) {
                if (subLayer is ArcGISMapImageSublayer) {
                    populateIndoorsLayer(subLayer)
                }
            }
        }
        else if (agsOpLayer is FeatureLayer) {
            populateIndoorsLayer(agsOpLayer)
        }
        else if (agsOpLayer is GroupLayer) {
            agsOpLayer.layers?.let {
                for (groupSubLayer in it) {
                    convertLoadedAgsLayerToIndoorsLayer(groupSubLayer)
                }
            }
        }
    }

    /**
     * The returned promise resolves on every path, including failures. A failure is recorded
     * instead, in externalErrorLayers when the service cannot be loaded or in
     * notAFeatureServiceLayers when the URL is not a feature service, and it surfaces later
     * through getInvalidLayersErrorMessage.
     */
    fun addExternalFeatureLayer(url: String?, layerName: String, context: Context, doFeatureServiceCheck: Boolean = true, isShowOnMapView: Boolean = true): Promise<Unit, Exception> {
        val result = Kovenant.deferred<Unit, Exception>()

        val (featureServiceUrl, whereClause) = FeatureHelper.getFeatureServiceBaseUrlAndWhereClause(url, context)

        if (featureServiceUrl.isNullOrBlank()) {
            //no feature service url found so just return successful
            result.resolve()
            return result.promise
        }

        // With doFeatureServiceCheck set to false, the URL check is skipped and the layer creation
        // is attempted anyway.
        if (doFeatureServiceCheck && !Utilities.isFeatureServiceURL(featureServiceUrl)) {
            //the layer url is not a feature service so just return successful
            val notALinkLayer = handleNotLoadableService(url, layerName)
            // handleNotLoadableService has already put a placeholder wrapper into layers, so such
            // a URL ends up both in layers and in the not-a-feature-service list; a null URL is
            // stored as an empty string.
            val notAFeatureServiceLayer = NotAFeatureServiceLayer(notALinkLayer.name, notALinkLayer.url ?: "")
            notAFeatureServiceLayers.add(notAFeatureServiceLayer)
            result.resolve()
            return result.promise
        }

        // An absent where clause is passed as an empty string.
        FeatureHelper.createServiceFeatureLayer(featureServiceUrl, layerName, whereClause ?: "").success {
            if (it != null) {
                addExternalFeatureLayer(it, isShowOnMapView)
            }
            else {
                Log.e(TAG, "Unable to load external feature layer: $layerName")

                val externalLayer = handleNotLoadableService(url, layerName)
                externalErrorLayers.add(externalLayer)
            }

            result.resolve()
        }.fail {
            Log.e(TAG, "Unable to load external feature layer $layerName: ${it.message}")

            val externalLayer = handleNotLoadableService(url, layerName)
            externalErrorLayers.add(externalLayer)

            result.resolve()
        }

        return result.promise
    }

    /**
     * Builds a placeholder wrapper from an empty MapLayerRef and flags it as external and not
     * loadable. It takes the place of an existing wrapper with the same name, at that wrapper's
     * index, or is appended when there is none.
     */
    private fun handleNotLoadableService(url: String?, layerName: String): IndoorsLayer {
        val newLayer = createIndoorsLayer(MapLayerRef(), layerName)
        newLayer.isExternalFeatureLayer = true
        newLayer.url = url
        newLayer.isNotLoadable = true
        newLayer.isNotLoadableName = layerName
        val currentLayer = getLayerByName(layerName)
        val index = if (currentLayer != null) layers.indexOf(currentLayer) else -1
        populateIndoorsLayer(newLayer, index)
        return newLayer
    }

    /**
     * An existing layer with the same name is replaced at its position in the operational layers,
     * after its properties are copied over. This keeps its drawing order, and the IndoorsLayer is
     * replaced at the same index. One that is not a top-level operational layer (e.g. it sits in a
     * group layer) stays, and the new layer is added at the end.
     */
    private fun addExternalFeatureLayer(newLayer: FeatureLayer, isShowOnMapView: Boolean = true) {
        val existingLayer = getLayerByName(newLayer.name)
        val existingFeatureLayer = existingLayer?.layer?.featureLayer

        if (existingFeatureLayer != null) {
            FeatureHelper.copyPropertiesOfExistingLayer(newLayer, existingFeatureLayer)
            val existingLayerIndex = map.operationalLayers.indexOf(existingFeatureLayer)
            if (existingLayerIndex > -1) {
                map.operationalLayers[existingLayerIndex] = newLayer
            }
            else {
                map.operationalLayers.add(newLayer)
            }
        }
        else {
            map.operationalLayers.add(newLayer)
        }
        // The layer is hidden only after it has been inserted into the operational layers.
        if (!isShowOnMapView) newLayer.isVisible = false

        // The wrapper takes the old wrapper's index even when the map layer itself had to be
        // appended, so the order of layers and the drawing order can differ.
        val newMapLayerRef = MapLayerRef()
        newMapLayerRef.featureLayer = newLayer

        val index = if (existingLayer != null) layers.indexOf(existingLayer) else -1
        populateIndoorsLayer(newMapLayerRef, index)

    }

    /**
     * Scales the package item's extent around its center by factor (factor 2 turns a 10 × 6 extent
     * into 20 × 12), projects it and the point to Web Mercator, and tests whether the point lies
     * within. Returns false for a null point, when there is no package extent, when a projection
     * returns null, or on any exception.
     */
    fun isWithinMmpkExtent(point: Point?, factor: Double = 1.0): Boolean {
        if (point == null) {
            return false
        }

        try {
            var result = false

            val mapPackageExtent = mmpk?.item?.extent

            if (mapPackageExtent != null) {
                val geoEnv = Envelope(mapPackageExtent.center, mapPackageExtent.width * factor,
                        mapPackageExtent.height * factor)

                val projectedGeoEnv = GeometryEngine.project(geoEnv, SpatialReferences.getWebMercator())
                val pointMercator = GeometryEngine.project(point, SpatialReferences.getWebMercator())

                if ((projectedGeoEnv != null) && (pointMercator != null)) {
                    result = GeometryEngine.within(pointMercator, projectedGeoEnv)
                }
            }

            return result
        }
        catch (e: Exception) {
            return false
        }
    }

    /**
     * A null sublayer produces no wrapper.
     */
    private fun populateIndoorsLayer(layer: ArcGISMapImageSublayer?): IndoorsLayer? {
        if (layer != null) {
            val layerRef = MapLayerRef()
            layerRef.sublayer = layer
            return populateIndoorsLayer(layerRef)
        }

        return null
    }

    private fun populateIndoorsLayer(layer: FeatureLayer?): IndoorsLayer? {
        if (layer != null) {
            val layerRef = MapLayerRef()
            layerRef.featureLayer = layer

            return populateIndoorsLayer(layerRef)
        }

        return null
    }

    /**
     * Only UNKNOWN layers are classified again. Role detection reads floorAwareProperties and the
     * existing layers, so an UNKNOWN layer can get a role on a later call. A new role puts the new
     * wrapper at the old index, or appends it if the old wrapper is not in layers, and sets the
     * role field. Otherwise the original wrapper is returned.
     */
    fun updateIndoorsLayer(layer: IndoorsLayer): IndoorsLayer {
        if (layer.role == IndoorsLayer.Role.UNKNOWN) {
            val newIndoorsLayer = createIndoorsLayer(layer.layer)

            if (newIndoorsLayer.role != layer.role) {
                val index = layers.indexOf(layer)
                return populateIndoorsLayer(newIndoorsLayer, index)
            }
        }

        return layer
    }

    private fun populateIndoorsLayer(layer: MapLayerRef?, replaceIndex: Int = -1): IndoorsLayer? {
        if (layer != null) {
            val indoorsLayer = createIndoorsLayer(layer)
            return populateIndoorsLayer(indoorsLayer, replaceIndex)
        }

        return null
    }

    /**
     * Sets the role field that matches the wrapper's role; roles such as EVENTS or ZONES have no
     * field. replaceIndex must be -1, which appends, or a valid index into layers, since any other
     * index throws.
     */
    private fun populateIndoorsLayer(indoorsLayer: IndoorsLayer, replaceIndex: Int = -1): IndoorsLayer {
        when (indoorsLayer.role) {
            IndoorsLayer.Role.FACILITIES -> {
                facilitiesLayer = indoorsLayer as? FacilitiesLayer
            }

            IndoorsLayer.Role.LEVELS -> {
                levelsLayer = indoorsLayer as? LevelsLayer
            }

            IndoorsLayer.Role.DETAILS -> {
                detailsLayer = indoorsLayer
            }

            IndoorsLayer.Role.UNITS -> {
                unitsLayer = indoorsLayer as? UnitsLayer
            }

            IndoorsLayer.Role.POLYGON_BARRIERS -> {
                polygonBarrierLayer = indoorsLayer
            }

            IndoorsLayer.Role.LINE_BARRIERS -> {
                lineBarrierLayer = indoorsLayer
            }

            IndoorsLayer.Role.POINT_BARRIERS -> {
                pointBarrierLayer = indoorsLayer as? PointBarrierLayer
            }

            IndoorsLayer.Role.RESERVATIONS -> {
                reservationsLayer = indoorsLayer as? ReservationsLayer
            }

            IndoorsLayer.Role.SITES -> {
                sitesLayer = indoorsLayer as? SitesLayer
            }

            IndoorsLayer.Role.PEOPLE -> {
                peopleLayer = indoorsLayer as? PeopleLayer
            }

            else -> {
            }
        }

        if (replaceIndex > -1) {
            layers[replaceIndex] = indoorsLayer
        }
        else {
            layers.add(indoorsLayer)
        }

        return indoorsLayer
    }

    /**
     * layerName defaults to the referenced layer's own name and is used only to look up
     * floor-aware properties; the role always comes from the MapLayerRef. The local
     * floorAwareProperties hides the class field, which is why the class field is reached through
     * this.
     */
    private fun createIndoorsLayer(layer: MapLayerRef, layerName: String? = layer.name): IndoorsLayer {
        val role = getRoleForLayer(layer)

        val floorAwareProperties = floorAwareProperties.getFloorAwarePropertiesForLayer(layerName)

        val returnLayer: IndoorsLayer = when (role) {
            IndoorsLayer.Role.FACILITIES -> {
                // Facilities, levels and sites wrappers also get the role-specific properties from
                // the mapx data, which are null when the map is not floor aware.
                FacilitiesLayer(layer, floorAwareProperties, this.floorAwareProperties.facilityLayerProperties)
            }

            IndoorsLayer.Role.LEVELS -> {
                LevelsLayer(layer, floorAwareProperties, this.floorAwareProperties.levelLayerProperties)
            }

            IndoorsLayer.Role.SITES -> {
                SitesLayer(layer, floorAwareProperties, this.floorAwareProperties.siteLayerProperties)
            }

            IndoorsLayer.Role.EVENTS -> {
                EventsLayer(layer, floorAwareProperties)
            }

            IndoorsLayer.Role.UNITS -> {
                UnitsLayer(layer, floorAwareProperties)
            }

            IndoorsLayer.Role.PEOPLE -> {
                PeopleLayer(layer, floorAwareProperties)
            }

            IndoorsLayer.Role.POINT_BARRIERS -> {
                PointBarrierLayer(layer, floorAwareProperties)
            }

            IndoorsLayer.Role.RESERVATIONS -> {
                ReservationsLayer(layer, floorAwareProperties)
            }

            else -> {
                IndoorsLayer(layer, role, floorAwareProperties)
            }
        }

        // Any service-backed layer, including one that is part of the map, is marked external and
        // records its service URI. Its request mode is switched to fetch on interaction without a
        // cache.
        if (returnLayer.layer.featureTable is ServiceFeatureTable) {
            val serviceFeatureTable = returnLayer.layer.featureTable as ServiceFeatureTable
            returnLayer.isExternalFeatureLayer = true
            returnLayer.url = serviceFeatureTable.uri
            serviceFeatureTable.featureRequestMode = ServiceFeatureTable.FeatureRequestMode.ON_INTERACTION_NO_CACHE
        }

        return returnLayer
    }

    /**
     * Each table fills at most one slot, checked in a fixed order, and only while that slot is
     * still empty. A table whose slot is already taken falls through to the later checks, and a
     * table that matches nothing is ignored.
     */
    private fun populateAIIMTable(table: FeatureTable?) {
        if (table == null) {
            return
        }

        if ((categoriesTable == null) && isCategoriesTable(table)) {
            val mapLayerRef = MapLayerRef()
            mapLayerRef.baseFeatureTable = table
            categoriesTable = CategoriesTable(mapLayerRef)
        }
        else if ((configTable == null) && isConfigTable(table)) {
            configTable = table
        }
        else if ((displayScaleTable == null) && isDisplayScaleTable(table)) {
            displayScaleTable = table
        }
        else if ((displayLodTable == null) && isDisplayLodTable(table)) {
            displayLodTable = table
        }
        else if ((areasTable == null) && isAreasTable(table)) {
            val mapLayerRef = MapLayerRef()
            mapLayerRef.baseFeatureTable = table
            areasTable = AreasTable(mapLayerRef)
        }
        else if ((ipsPositioningTable == null) && isIPSPositioningTable(table)) {
            ipsPositioningTable = table
        }
    }

    /**
     * Compares the display name, upper-cased in the US locale, against a list of accepted names;
     * isAreasTable instead needs equality with a single name.
     */
    private fun isCategoriesTable(table: FeatureTable): Boolean {
        return IndoorsSchema.TableNames.CATEGORIES.contains(table.displayName.uppercase(Locale.US))
    }

    private fun isConfigTable(table: FeatureTable): Boolean {
        return IndoorsSchema.TableNames.CONFIG.contains(table.displayName.uppercase(Locale.US))
    }

    private fun isIPSPositioningTable(table: FeatureTable): Boolean {
        return IndoorsSchema.TableNames.IPS_POSITIONING.contains(table.displayName.uppercase(Locale.US))
    }

    private fun isAreasTable(table: FeatureTable): Boolean {
        return table.displayName.uppercase(Locale.US) == IndoorsSchema.TableNames.AREAS
    }

    private fun isDisplayScaleTable(table: FeatureTable): Boolean {
        return IndoorsSchema.TableNames.DISPLAY_SCALE.contains(table.displayName.uppercase(Locale.US))
    }

    private fun isDisplayLodTable(table: FeatureTable): Boolean {
        return IndoorsSchema.TableNames.DISPLAY_LOD.contains(table.displayName.uppercase(Locale.US))
    }

    /**
     * Removes each table field name, upper-cased, from fields, and returns true when nothing is
     * left. Example: required [STATUS, START], table fields status and other leave [START], so the
     * result is false. The list passed in is emptied in place, and the required names must already
     * be upper case to match.
     */
    private fun hasFields(table: FeatureTable, fields: MutableList<String>): Boolean {
        for (field in table.fields) {
            fields.remove(field.name.uppercase(Locale.US))
        }

        return fields.isEmpty()
    }

    /**
     * A field counts only when its type equals the type mapped to its upper-cased name. Example: a
     * START field typed TEXT while the map expects DATE stays in fields, so the result is false.
     * The list passed in is changed in place.
     */
    fun hasDataTypesForFields(table: FeatureTable, fields: MutableList<String>, fieldDataTypeMap: Map<String, Field.Type>): Boolean {
        for (field in table.fields) {
            if (fieldDataTypeMap[field.name.uppercase(Locale.US)] == field.fieldType) {
                fields.remove(field.name.uppercase(Locale.US))
            }
        }

        return fields.isEmpty()
    }

    internal fun checkForRequiredFields() {
        for (indoorsLayer in layers) {
            checkLayerForRequiredFields(indoorsLayer)
        }
    }

    /**
     * Resolves even when the version cannot be read: the failure is only logged, and the value
     * read is not kept here.
     */
    private fun getAgsProVersionFromMmpk(fileName: String?, context: Context): Promise<Unit, Exception> {
        val deferred = Kovenant.deferred<Unit, Exception>()

        MmpkHelper.getAgsProVersion(context, fileName).success {
            deferred.resolve()
        }.fail {
            Log.e(TAG, "Unable to get the ArcGIS Pro version from $fileName: ${it.message}")
            deferred.resolve()
        }

        return deferred.promise
    }

    /**
     * A wrapper that fails the check stays in layers but is flagged not loadable under its own
     * name. Only its feature layer, if it has one, is removed from the top-level operational
     * layers.
     */
    fun checkLayerForRequiredFields(indoorsLayer: IndoorsLayer) {
        if (!indoorsLayer.hasRequiredFields()) {
            Log.e(TAG, "${indoorsLayer.name} is missing required fields.")
            indoorsLayer.isNotLoadableName = indoorsLayer.name
            indoorsLayer.isNotLoadable = true

            if (indoorsLayer.layer.featureLayer != null) {
                map.operationalLayers.remove(indoorsLayer.layer.featureLayer)
            }
        }
    }

    /**
     * Joins the two general messages with blank lines, and gives one detail line per failing
     * layer, holding its name and URL. loadMap is false only when external layers failed; layers
     * that are not feature services alone still allow the map to load.
     */
    internal fun getInvalidLayersErrorMessage(context: Context): InvalidLayersMessageResult {
        val externalLayersErrorMessage = getExternalLayersErrorMessage(context)
        val notAFeatureServiceErrorMessage = getNotAFeatureServiceErrorMessage(context)
        val generalErrorMessages = mutableListOf<String>()
        val errorDetails = mutableListOf<String>()

        if (!externalLayersErrorMessage.isNullOrEmpty()) {
            generalErrorMessages.add(externalLayersErrorMessage)
            for (layer in externalErrorLayers) {
                errorDetails.add(String.format(context.getString(R.string.cannot_load_external_feature_layers_detail), layer.name, layer.url))
            }
        }

        if (!notAFeatureServiceErrorMessage.isNullOrEmpty()) {
            generalErrorMessages.add(notAFeatureServiceErrorMessage)
            for (layer in notAFeatureServiceLayers) {
                errorDetails.add(String.format(context.getString(R.string.cannot_load_external_feature_layers_detail), layer.name, layer.url))
            }
        }

        var generalMessage: String? = null
        var details: String? = null

        if (generalErrorMessages.isNotEmpty()) {
            generalMessage = generalErrorMessages.joinToString("\n\n\n")
        }

        if (errorDetails.isNotEmpty()) {
            details = errorDetails.joinToString("\n\n")
        }

        return IndoorsMap.InvalidLayersMessageResult(generalMessage, details).apply {
            loadMap = externalLayersErrorMessage.isNullOrEmpty()
        }
    }

    private fun getExternalLayersErrorMessage(context: Context): String? {
        val externalLayerNames = externalErrorLayers.map { it.name }
        // The names follow two line breaks and are separated by commas.
        val errorMessageLayerNames = "\n\n" + externalLayerNames.joinToString(", ")

        return when {
            externalLayerNames.isEmpty() -> {
                null
            }

            // The wording depends on whether a network is available when the message is built.
            Utilities.isNetworkAvailable(context) -> {
                context.getString(R.string.cannot_load_external_feature_layers) + errorMessageLayerNames
            }

            else -> {
                context.getString(R.string.cannot_load_external_feature_layers_no_network) + errorMessageLayerNames
            }
        }
    }

    private fun getNotAFeatureServiceErrorMessage(context: Context): String? {
        if (notAFeatureServiceLayers.isEmpty()) {
            return null
        }

        val notAFeatureServiceLayerNames = notAFeatureServiceLayers.map { it.name }
        val notAFeatureServiceLayerMessage = "\n\n" + notAFeatureServiceLayerNames.joinToString(", ")

        return context.getString(R.string.cannot_load_non_feature_service_layers) + notAFeatureServiceLayerMessage
    }


    /**
     * Returns null when the configuration table and the facilities, levels and units layers all
     * exist. Example: with levels and units missing, the result is the general text, two line
     * breaks, and the missing-layers text formatted with "Levels, Units"; no tables line is added.
     */
    private fun getMinimumLayersError(context: Context): String? {
        var result: String? = null

        val missingTables = mutableListOf<String>()
        val missingLayers = mutableListOf<String>()

        if (configTable == null) {
            missingTables.add("Indoors Configuration")
        }

        if (facilitiesLayer == null) {
            missingLayers.add("Facilities")
        }

        if (levelsLayer == null) {
            missingLayers.add("Levels")
        }

        if (unitsLayer == null) {
            missingLayers.add("Units")
        }

        if (missingTables.isNotEmpty() || missingLayers.isNotEmpty()) {
            result = context.getString(R.string.missing_layers_tables)

            if (missingLayers.isNotEmpty()) {
                result += "\n\n" + String.format(context.getString(R.string.missing_layers), missingLayers.joinToString(", "))
            }

            if (missingTables.isNotEmpty()) {
                result += "\n\n" + String.format(context.getString(R.string.missing_tables), missingTables.joinToString(", "))
            }
        }

        return result
    }

    /**
     * Only acts for maps from a package. A basemap that already has base or reference layers is
     * kept, and a basemap_url from the config is then ignored. Otherwise the config URL, when
     * present, supplies a vector tiled basemap, and the topographic vector basemap is used when it
     * is absent.
     */
    internal fun setBasemap(arcGISMap: ArcGISMap?) {
        if (arcGISMap == null) {
            return
        }

        if (mmpk == null) {
            return
        }

        val basemapUrl = indoorsConfig?.basemapUrl
        var basemapLayersCount = 0

        basemapLayersCount += arcGISMap.basemap?.baseLayers?.size ?: 0
        basemapLayersCount += arcGISMap.basemap?.referenceLayers?.size ?: 0

        if (basemapLayersCount == 0) {
            if (basemapUrl.isNullOrBlank()) {
                arcGISMap.basemap = Basemap.createTopographicVector()
            }

            else {
                // The basemap is assigned later, when the layer promise resolves; if creation
                // fails, the map keeps its empty basemap.
                val layer = createVectorTiledLayer(basemapUrl)
                layer.success {
                    arcGISMap.basemap = Basemap(it)
                }.fail {
                    Log.e(TAG, "Unable to load the basemap: ${it.message}")
                }
            }
        }
        else {
            if (!basemapUrl.isNullOrBlank()) {
                Log.d(TAG, "The basemap_url set in the config is being ignored. The mmpk's basemap will be used instead.")
            }
        }
    }

    /**
     * Rejects only when the constructor throws. Otherwise it resolves right after starting the
     * load, without waiting for it to finish, and the load status is only logged.
     */
    private fun createVectorTiledLayer(url: String?): Promise<ArcGISVectorTiledLayer, Exception> {
        val deferred = Kovenant.deferred<ArcGISVectorTiledLayer, Exception>()

        var layer: ArcGISVectorTiledLayer? = null

        try {
            layer = ArcGISVectorTiledLayer(url)
        }
        catch (e: Exception) {
            Log.e(TAG, "createVectorTiledLayer: ${e.localizedMessage}")
            deferred.reject(e)
        }

        layer?.let {
            it.loadAsync()
            it.addDoneLoadingListener {
                Log.d(TAG, "createVectorTiledLayer: ${it.loadStatus}")
            }
            deferred.resolve(it)
        }


        return deferred.promise
    }

    /**
     * Resolves with null when the JSON cannot be read, so load() continues without mapx data.
     */
    private fun getMapxJsonFromMmpk(context: Context): Promise<JSONObject?, Exception> {
        val deferred = Kovenant.deferred<JSONObject?, Exception>()

        MmpkHelper.getMapxJsonObj(context, mmpkFileName)
                .success {
                    deferred.resolve(it)
                }
                .fail {
                    Log.e(TAG, "Unable to get mapx json from $mmpkFileName: ${it.message}")
                    deferred.resolve(null)
                }

        return deferred.promise
    }

    /**
     * Clears all state, stores the mapx JSON and fills the floor-aware properties, then loads
     * layers and tables; unwrap flattens the promise that then returns. A minimum-layers error
     * rejects with that text alone, or, when invalid-layer messages also exist, with both joined
     * by separator lines and with the details attached.
     */
    fun load(context: Context): Promise<IndoorsMap, Exception> {
        clear()

        val returnDeferred = Kovenant.deferred<IndoorsMap, Exception>()

        getMapxJsonFromMmpk(context).then {
            mapxJson = it
            floorAwareProperties.populateFromMapx(it)

            loadLayersAndTables(map, context)
        }.unwrap().success {
            val requiredFieldsError = getMinimumLayersError(context)

            if (requiredFieldsError != null) {
                val invalidLayersMessages = getInvalidLayersErrorMessage(context)

                if (invalidLayersMessages.message.isNullOrEmpty()) {
                    returnDeferred.reject(OverrideMessageException(requiredFieldsError))
                }

                else {
                    val errorMessage = "${invalidLayersMessages.message}" + "\n\n────\n\n" + "$requiredFieldsError" + "\n\n────"
                    returnDeferred.reject(OverrideMessageException(errorMessage, invalidLayersMessages.details))
                }
            }

            else {
                returnDeferred.resolve(this)
            }

        }.fail {
            returnDeferred.reject(it)
        }

        return returnDeferred.promise
    }

    /**
     * Uses the tables and layers found by load(). onlyForTracking skips categories, launch actions
     * and display scales and marks those tables as missing. All reads start at once, so levels,
     * buildings and sites are read while the config is still loading; resolving the result is left
     * to InitializeIndoorsCallback.
     */
    fun initializeIndoors(context: Context, activity: Activity?, onlyForTracking: Boolean = false): Promise<Pair<ArcGISMap, OverrideMessageException?>, Exception> {
        val finalDeferred = Kovenant.deferred<Pair<ArcGISMap, OverrideMessageException?>, Exception>()

        // Set from the map's own transportation networks, whatever load() found.
        hasTransportationNetwork = map.transportationNetworks.isNotEmpty()

        val playPromises = mutableListOf<Promise<Unit, Exception>>()

        playPromises.add(getAgsProVersionFromMmpk(mmpkFileName, context))

        playPromises.add(readConfig(context, activity))

        if (!onlyForTracking) {
            playPromises.add(CategoriesLoader.loadCategories(this, mapxJson, context))
            playPromises.add(AppLaunchActionsLoader.loadLaunchActions(this, mapxJson, context))
        }

        playPromises.add(readLevels(context))
        playPromises.add(readBuildings(context))
        playPromises.add(readSites())


        if (onlyForTracking) {
            MapManager.getInstance().missingDisplayScalesAndLODTables = true
        }

        else {
            // Display scale rules need both tables; having only one of them counts as missing.
            if ((displayScaleTable != null) && (displayLodTable != null)) {
                playPromises.add(MapManager.getInstance().readDisplayScales(displayScaleTable!!))
                playPromises.add(MapManager.getInstance().readDisplayLODs(displayLodTable!!))
                MapManager.getInstance().missingDisplayScalesAndLODTables = false
            }
            else {
                MapManager.getInstance().missingDisplayScalesAndLODTables = true
            }
        }

        // Reads the MapManager flag that was just set above. With display scale data present, the
        // three named layers are hidden so that the rules can show them; names are compared
        // upper-cased in the US locale.
        if (!MapManager.getInstance().missingDisplayScalesAndLODTables) {
            //Hide layers that are managed by display scale rules
            map.operationalLayers?.let {
                for (layer in it) {
                    val layerName = layer.name.uppercase(Locale.US)
                    if (layerName == "PLACES + THINGS" || layerName == "SAFETY + SECURITY" || layerName == "RETAIL + SERVICES") {
                        layer.isVisible = false
                    }
                }
            }
        }

        val allFinished = all(playPromises)

        // Levels, buildings and sites read: the callback checks the map and loads the areas
        // table and the user's hotel areas before it resolves.
        allFinished.success(InitializeIndoorsCallback(this, onlyForTracking, context, finalDeferred))
        .fail {
            // Dropping the mapx JSON here means a later initializeIndoors call, without a new
            // load(), passes null to the loaders.
            mapxJson = null
            Log.e(TAG, "One of the initialize indoors promises failed: ${it.message}")
            finalDeferred.reject(it)
        }

        return finalDeferred.promise
    }

    /**
     * When the areas slot is empty and tracking is off, a table is fetched through the people
     * layer and classified by populateAIIMTable, so it fills whichever empty slot it matches.
     * AreasTableLoadStep then receives the outer deferred, whether or not the fetch succeeded.
     */
    fun makeSureAreasTableIsLoaded(onlyForTracking: Boolean = false): Promise<Unit, Exception> {
        val deferred = Kovenant.deferred<Unit, Exception>()

        val populateAreasTableDeferred = Kovenant.deferred<Unit, Exception>()

        if ((areasTable == null) && !onlyForTracking) {
            val peopleLayer = getLayerForRole(IndoorsLayer.Role.PEOPLE)
            AreasTable.getFeatureTableFromPeopleService(peopleLayer as? PeopleLayer).success {
                populateAIIMTable(it)
            }.always {
                populateAreasTableDeferred.resolve()
            }
        }
        else {
            populateAreasTableDeferred.resolve()
        }

        populateAreasTableDeferred.promise.always(AreasTableLoadStep(this, deferred))

        return deferred.promise
    }

    /**
     * Resolves immediately unless there is an areas table, a people layer and tracking is off.
     * Otherwise the outcome of the hotel area lookup is passed on through UI-thread callbacks.
     */
    internal fun makeSureAssignedHotelAreasForUserAreLoaded(context: Context, onlyForTracking: Boolean = false): Promise<Unit, Exception> {
        val deferred = Kovenant.deferred<Unit, Exception>()

        val peopleLayer = getLayerForRole(IndoorsLayer.Role.PEOPLE) as? PeopleLayer
        if (areasTable != null && peopleLayer != null && !onlyForTracking) {
            peopleLayer.getHotelAreasForSignedInUser(context).successUi {
                deferred.resolve()
            }.failUi {
                deferred.reject(it)
            }
        } else {
            deferred.resolve()
        }

        return deferred.promise
    }

    /**
     * Applies only when there are no display scale tables and the categories did not come from
     * CIM. Every layer whose role is outside the excluded list is then made visible; for example a
     * UNITS layer is shown, while a ZONES layer keeps its visibility.
     */
    internal fun setScaleBasedLayerVisibility() {
        if (MapManager.getInstance().missingDisplayScalesAndLODTables && !areCategoriesFromCIM) {
            Log.d(TAG, "Categories are not from CIM and there are no display scale tables so set layers to visible")
            //The map doesn't have any display scale tables so make layers
            //visible that would otherwise be managed by display scale rules
            val rolesToExclude = listOf(
                IndoorsLayer.Role.DETAILS, IndoorsLayer.Role.TRANSITIONS, IndoorsLayer.Role.PATHWAYS,
                IndoorsLayer.Role.TRACKING_ZONES,
                IndoorsLayer.Role.ZONES,
                IndoorsLayer.Role.DEAD_ZONES,
                IndoorsLayer.Role.EVENTS
            )

            for (mapLayer in layers.filter { !rolesToExclude.contains(it.role) }) {
                mapLayer.isVisible = true
            }
        }
    }

    /**
     * Collects first and removes afterwards, because removing inside the loop would change the
     * list being iterated. Map image layers are always collected. Feature layers are collected
     * only when they have a service URL that is not a feature service. Group layers are searched
     * recursively, with their own list recorded as the parent.
     */
    private fun removeNonFeatureServiceLayers() {
        //collects map image layers and feature layers that aren't backed by a feature service, then removes them from their parent lists
        fun visit(layer: Layer, parentList: ListenableList<Layer>?) {
            if (layer is ArcGISMapImageLayer) {
                val mapImageLayer = layer
                val name = mapImageLayer.name
                val url = mapImageLayer.uri
                notAFeatureServiceLayers.add(NotAFeatureServiceLayer(name, url, mapImageLayer, parentList))
                return
            }

            if (layer is FeatureLayer) {
                var url: String? = null
                val table = layer.featureTable
                if (table is ServiceFeatureTable) {
                    url = table.uri
                }

                if (!url.isNullOrEmpty() && !Utilities.isFeatureServiceURL(url)) {
                    notAFeatureServiceLayers.add(NotAFeatureServiceLayer(layer.name, url, layer, parentList))
                }

                return
            }

            if (layer is GroupLayer) {
                layer.layers?.let {
                    for (subLayer in it) {
                        visit(subLayer, layer.layers)
                    }
                }
            }
        }

        map.operationalLayers?.let {
            for (layer in it) {
                visit(layer, map.operationalLayers)
            }
        }

        // Each layer is removed from the list that held it, so nested layers leave their group
        // layer rather than the top level.
        for (layer in notAFeatureServiceLayers) {
            layer.layerList?.remove(layer.layer)
        }
    }

    fun getNotAFeatureServiceLayerNames(): List<String> {
        return notAFeatureServiceLayers.map { it.name }
    }

    /**
     * The level, building and site queues are emptied in place before the role fields are nulled,
     * since after that they can no longer be reached from here. floorAwareProperties, mapxJson,
     * areCategoriesFromCIM and initialMapRotation are not reset.
     */
    fun clear() {
        layers.clear()
        externalErrorLayers.clear()
        notAFeatureServiceLayers.clear()

        mapCategoryGroup.categories.clear()

        levelsLayer?.levels?.clear()
        facilitiesLayer?.buildings?.clear()
        sitesLayer?.sites?.clear()

        appLaunchActions.clear()

        categoriesTable = null
        configTable = null
        ipsPositioningTable = null
        displayScaleTable = null
        displayLodTable = null
        indoorsConfig = null
        areasTable = null
        hasTransportationNetwork = false
        pointBarrierLayer  = null
        lineBarrierLayer = null
        polygonBarrierLayer = null
        reservationsLayer = null
        facilitiesLayer = null
        levelsLayer = null
        sitesLayer = null
        detailsLayer = null
        unitsLayer = null
        peopleLayer = null
    }

    private fun getRoleForLayer(mapLayerRef: MapLayerRef): IndoorsLayer.Role {
        // Fixed layer names are matched first; both "PEOPLE" and "OCCUPANTS" give PEOPLE.
        var returnRole = when (mapLayerRef.name.uppercase(Locale.US)) {
            "PEOPLE",
            "OCCUPANTS" -> IndoorsLayer.Role.PEOPLE

            "DEAD ZONES" -> IndoorsLayer.Role.DEAD_ZONES
            "LINE BARRIERS" -> IndoorsLayer.Role.LINE_BARRIERS
            "DETAILS" -> IndoorsLayer.Role.DETAILS
            "TRACKING ZONES" -> IndoorsLayer.Role.TRACKING_ZONES
            "LANDMARKS" -> IndoorsLayer.Role.LANDMARKS
            "POLYGON BARRIERS" -> IndoorsLayer.Role.POLYGON_BARRIERS
            "UNITS" -> IndoorsLayer.Role.UNITS
            "ZONES" -> IndoorsLayer.Role.ZONES
            "TRANSITIONS" -> IndoorsLayer.Role.TRANSITIONS
            "POINT BARRIERS" -> IndoorsLayer.Role.POINT_BARRIERS
            "SECTIONS" -> IndoorsLayer.Role.SECTIONS
            "PATHWAYS" -> IndoorsLayer.Role.PATHWAYS
            "EVENTS" -> IndoorsLayer.Role.EVENTS

            else -> IndoorsLayer.Role.UNKNOWN
        }

        // Other names are tried in turn as facilities, sites and levels. Failing those, a layer is
        // treated as reservations only if no reservations wrapper exists yet and its table has
        // every reservation field. Since layers are converted one at a time, the first such layer
        // is the one that gets the role.
        if (returnRole == IndoorsLayer.Role.UNKNOWN) {
            returnRole = checkFloorAwareCIMAndIndoorsSchemaForRole(IndoorsLayer.Role.FACILITIES, mapLayerRef.name)

            if (returnRole == IndoorsLayer.Role.UNKNOWN) {
                returnRole = checkFloorAwareCIMAndIndoorsSchemaForRole(IndoorsLayer.Role.SITES, mapLayerRef.name)
            }

            if (returnRole == IndoorsLayer.Role.UNKNOWN) {
                returnRole = checkFloorAwareCIMAndIndoorsSchemaForRole(IndoorsLayer.Role.LEVELS, mapLayerRef.name)
            }

            if (returnRole == IndoorsLayer.Role.UNKNOWN) {
                if (layers.firstOrNull { it.role == IndoorsLayer.Role.RESERVATIONS } == null) {
                    val table = mapLayerRef.featureTable
                    if (table != null && hasFields(table, ReservationsLayer.reservationsFieldsDataTypeMap.keys.toMutableList())) {
                        returnRole = IndoorsLayer.Role.RESERVATIONS
                    }
                }
            }
        }

        return returnRole
    }

    /**
     * Without a configured layer name on a map that is not floor aware, the name must equal the
     * schema name in the US locale. Otherwise it must equal the configured name in the default
     * locale. Example: on a floor-aware map whose facility layer is configured as "Buildings", a
     * layer named "buildings" gets FACILITIES and one named "Facilities" stays UNKNOWN. When no
     * facility name is configured at all, nothing can match.
     */
    private fun checkFloorAwareCIMAndIndoorsSchemaForRole(checkForRole: IndoorsLayer.Role, layerName: String): IndoorsLayer.Role {
        val (sourceLayerName, schemaLayerName) = when (checkForRole) {
            IndoorsLayer.Role.FACILITIES -> Pair(this.floorAwareProperties.facilityLayerProperties?.layerName?.uppercase(Locale.getDefault()), "FACILITIES")
            IndoorsLayer.Role.SITES -> Pair(this.floorAwareProperties.siteLayerProperties?.layerName?.uppercase(Locale.getDefault()), "SITES")
            IndoorsLayer.Role.LEVELS -> Pair(this.floorAwareProperties.levelLayerProperties?.layerName?.uppercase(Locale.getDefault()), "LEVELS")
            else -> Pair(null, null)
        }

        if (schemaLayerName != null) {
            return if (sourceLayerName.isNullOrBlank() && !isFloorAware) {
                if (layerName.uppercase(Locale.US) == schemaLayerName) {
                    checkForRole
                }
                else {
                    IndoorsLayer.Role.UNKNOWN
                }
            }
            else {
                if (layerName.uppercase(Locale.getDefault()) == sourceLayerName) {
                    checkForRole
                }
                else {
                    IndoorsLayer.Role.UNKNOWN
                }
            }
        }
        else {
            return IndoorsLayer.Role.UNKNOWN
        }
    }

    /**
     * Returns null unless the map is floor aware and at least one units, details, people or
     * reservations layer is not floor aware. The details name the map item and list those layers.
     */
    internal fun getNonFloorAwareLayersForFloorAwareMapError(context: Context): InvalidLayersMessageResult? {
        var returnResults: InvalidLayersMessageResult? = null

        val validRolesForFloorAwareLayers = listOf(IndoorsLayer.Role.UNITS, IndoorsLayer.Role.DETAILS, IndoorsLayer.Role.PEOPLE, IndoorsLayer.Role.RESERVATIONS)

        if (isFloorAware) {
            val invalidLayersForFloorAware = layers.filter { !it.isFloorAware && validRolesForFloorAwareLayers.contains(it.role) }
            val layerNames = invalidLayersForFloorAware.map { it.name }
            if (layerNames.isNotEmpty()) {
                val errorMessage = context.getString(R.string.floor_aware_layer_error_message)
                var details = String.format(context.getString(R.string.floor_aware_layer_error_details), "$itemName")
                details += "\n\n" + String.format(context.getString(R.string.floor_aware_layer_error_records), layerNames.joinToString(", "))
                returnResults = InvalidLayersMessageResult(errorMessage, details)
            }
        }


        return returnResults
    }

    /**
     * Takes the rotation from the map view's current viewpoint, then from the map's initial
     * viewpoint, then 0.0. An exception also gives 0.0, and the value is passed through
     * Utilities.checkNullInfiniteAndNan before it is logged.
     */
    fun setInitialMapRotation(mapView: MapView? = null) {
        try {
            initialMapRotation = mapView?.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY)?.rotation ?: map.initialViewpoint?.rotation ?: 0.0
        }
        catch (e: Exception) {
            Log.e(TAG, "Unable to set initial map rotation: ${e.message}")
            initialMapRotation = 0.0
        }

        initialMapRotation = Utilities.checkNullInfiniteAndNan(initialMapRotation)

        Log.d(TAG, "Initial map rotation: $initialMapRotation")
    }

    companion object {
        /**
         * Log tag for this class, "IndoorsMap"; it is a var, so other code can change it.
         */
        var TAG = IndoorsMap::class.java.simpleName
    }

    /**
     * loadMap defaults to true; only getInvalidLayersErrorMessage sets it from the external layer
     * failures.
     */
    data class InvalidLayersMessageResult(var message: String? = null, var details: String? = null, var loadMap: Boolean = true)
    /**
     * layer and layerList are set only by removeNonFeatureServiceLayers, so that the layer can be
     * detached from its parent. Entries created by addExternalFeatureLayer carry only a name and a
     * URL for messages.
     */
    private data class NotAFeatureServiceLayer(val name: String, val url: String, val layer: Layer? = null, val layerList: ListenableList<Layer>? = null)
}
