package com.esri.indoors.indoorsModel

import android.util.Log

import com.esri.arcgisruntime.data.CodedValue
import com.esri.arcgisruntime.data.CodedValueDomain
import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryType
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.symbology.Renderer
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.CategoriesManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.PortalManager
import com.esri.indoors.models.Building
import com.esri.indoors.models.IndoorsQueryParameters
import com.esri.indoors.models.Level
import com.esri.indoors.models.Poi
import com.esri.indoors.models.Site

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

import kotlin.jvm.internal.Ref

import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve

import org.json.JSONObject

open class IndoorsLayer(val layer: MapLayerRef,
                        var role: Role,
                        val floorAwareProperties: FloorAwareProperties.FloorAwareLayerProperties?,
                        val isTable: Boolean = false) {

    enum class Role {
        DEAD_ZONES,
        DETAILS,
        EVENTS,
        FACILITIES,
        LEVELS,
        PEOPLE,
        POINTS_OF_INTEREST,
        SECTIONS,
        SITES,
        TRACKING_ZONES,
        UNITS,
        ZONES,
        LANDMARKS,
        PATHWAYS,
        TRANSITIONS,
        CATEGORIES,
        WORKORDERS,
        AREAS,
        POLYGON_BARRIERS,
        LINE_BARRIERS,
        POINT_BARRIERS,
        RESERVATIONS,
        UNKNOWN
    }

    internal var unfilteredFeatureTable: FeatureTable? = null

    /**
     * Assigning a mapping re-runs field mapping, so category field names replace the defaults
     * straight away. Assigning null reverts to the defaults.
     */
    var fieldMapping: JSONObject? = null
        set(value) {
            field = value
            mapAllFields()
        }

    var levelIdField: Field? = null
    var levelNameField: Field? = null

    var levelNumberField: Field? = null

    var verticalOrderField: Field? = null
    var locationTypeField: Field? = null
    var facilityIdField: Field? = null
    var facilityNameField: Field? = null
    var siteIdField: Field? = null
    var siteNameField: Field? = null
    var uidField: Field? = null
    var nameField: Field? = null
    var originalDefinitionExpression: String? = null
    var scaleDefinitionExpression: String? = null
    var errorMessage: String? = null
        private set

    /* Name shown for a layer that cannot be loaded */
    var isNotLoadableName: String = ""

    val missingMappedFields = mutableMapOf<String, String>()

    /* Flag set after checking if we can open a connection to the feature layers url.  If set to false,
     * the map layer error banner is updated */
    internal var isAvailableFlag = true

    /* Set while the portal and layer are being reloaded */
    internal var isReloading = false

    /* Used to store reference to deferreds when the portal is reloading, those deferreds
     * are resolved when the portal is done reloading */
    internal val isReloadingDefds = mutableListOf<Deferred<Boolean, Exception>>()

    var isCached: Boolean = false

    var isExternalFeatureLayer: Boolean = false
    var isFloorAware: Boolean = false
        set

    var isNotLoadable = false

    val id: String
        get() = layer.getId()

    val name: String
        get() = if (isNotLoadable) isNotLoadableName else layer.name

    val loadStatus: LoadStatus
        get() = layer.loadStatus ?: LoadStatus.NOT_LOADED

    var url: String? = null

    val featureTable: FeatureTable?
        get() = layer.featureTable
    @get:JvmName("objectIdFieldValue") val objectIdField get() = getObjectIdField()
    @get:JvmName("globalIdFieldValue") val globalIdField get() = getGlobalIdField()

    /**
     * True if the layer is loaded and marked available, or if it is not an external feature layer.
     * Otherwise the service table's cache is cleared and false is returned.
     */
    val isAvailable: Boolean
        get() {

            // The condition groups as (isAvailableFlag && isLoaded) || !isExternalFeatureLayer, so
            // a layer that is not an external feature layer always counts as available, even when
            // it failed to load or was marked unavailable.
            if ((isAvailableFlag && isLoaded || !isExternalFeatureLayer)) {

                return true
            } else {

                /* Clear the cache of a loaded service feature table */
                val featureTable = featureTable

                // Reading isAvailable has a side effect: when an external layer is unavailable,
                // its loaded ServiceFeatureTable cache is cleared on every read.
                if (featureTable != null && featureTable.loadStatus == LoadStatus.LOADED) {

                    (featureTable as? ServiceFeatureTable)?.clearCache(false)
                }

                return false
            }
        }

    val isLoaded: Boolean
        get() {

            // isNotLoadable overrides the layer's own load status.
            if (isNotLoadable) {

                return false
            }

            return layer.loadStatus == LoadStatus.LOADED
        }

    init {

        // Captured before any floor or time filter is applied.
        originalDefinitionExpression = layer.definitionExpression

        // Calls the private mapper instead of the open mapAllFields, so a subclass override does
        // not run before the subclass's own properties are initialized. fieldMapping is still null
        // here, so only the fixed field names and role defaults apply.
        mapIndoorsLayerFields()
    }

    /**
     * Rebuilds the field references. In the floor-aware branch only levelIdField is assigned, and
     * in the other branch only when the layer has categories or the map is not floor aware. Fields
     * not assigned keep their previous values.
     */
    private fun mapIndoorsLayerFields() {

        missingMappedFields.clear()

        /* Get unique ID field */
        uidField = getFieldFromCategoryFieldMapping("uniqueIdFieldName")
                ?: getUidFieldByRole(role)
                        ?: getGlobalIdField()
                        ?: getObjectIdField()

        nameField = getField("NAME")

        if (floorAwareProperties != null) {

            levelIdField = getField(floorAwareProperties.levelIdFieldName)

            isFloorAware = true
        } else {

            /* Map the level and facility fields only when the layer has categories or the map
             * is not floor aware */

            if (hasCategories() || !MapManager.getInstance().isFloorAware) {

                verticalOrderField = getFieldFromCategoryFieldMapping("verticalOrderFieldName")
                        ?: getVerticalOrderFieldByRole()

                facilityIdField = getFieldFromCategoryFieldMapping("facilityIdFieldName")
                        ?: getField("FACILITY_ID")
                facilityNameField = getFieldFromCategoryFieldMapping("facilityNameFieldName")
                        ?: getField("FACILITY_NAME")

                levelIdField = getFieldFromCategoryFieldMapping("levelIdFieldName")
                        ?: getField("LEVEL_ID")

                levelNameField = getFieldFromCategoryFieldMapping("levelNameFieldName")
                        ?: getField("LEVEL_NAME")

                levelNumberField = getFieldFromCategoryFieldMapping("levelNumberFieldName")
                        ?: getField("LEVEL_NUMBER")

                locationTypeField = getField("LOCATION_TYPE")

                siteIdField = getField("SITE_ID")
                siteNameField = getField("SITE_NAME")
            }
        }
    }

    /**
     * Re-maps the layer's fields
     */
    protected open fun mapAllFields() {

        mapIndoorsLayerFields()
    }

    /**
     * Handle cases where the webmap provides a field name in the categoryFieldMapping that does not exist in
     * the layer.  In this case, log the missing field and return null.
     */
    protected fun getFieldFromCategoryFieldMapping(fieldName: String, config: JSONObject? = null): Field? {

        // An explicit config overrides fieldMapping. Null is returned when neither exists.
        val mapping = config ?: fieldMapping ?: return null

        val fieldNameFromMapping = Utilities.getJSONString(fieldName, mapping)

        if (!fieldNameFromMapping.isNullOrEmpty()) {

            val field = getField(fieldNameFromMapping)

            /* If we were able to get the field from the mapping, return it.  If we could not and we're
             * loaded, log the difference and return null as we cannot assign the field above */

            if (field != null) {

                return field
            }

            // A mismatch is recorded only once the layer is loaded. The key is the mapping key and
            // the value is the configured field name.
            if (isLoaded) {

                missingMappedFields[fieldName] = fieldNameFromMapping
            }
        }

        return null
    }

    fun getField(fieldName: String?) = layer.getField(fieldName)

    fun hasField(fieldName: String?) = (getField(fieldName) != null)

    fun getGlobalIdField() = FeatureHelper.getGlobalIdField(this)

    fun getObjectIdField() = FeatureHelper.getObjectIdField(this)

    var isVisible: Boolean
        get() = layer.isVisible
        set(isVisible) {
            layer.isVisible = isVisible
        }

    val isPopupEnabled
        get() = layer.isPopupEnabled

    val fields
        get() = layer.fields

    val popupDefinition
        get() = layer.popupDefinition

    val timeInfo
        get() = layer.timeInfo

    val refreshInterval: Long?
        get() = layer.refreshInterval

    var renderer: Renderer?
        get() = layer.renderer
        set(renderer) {
            layer.renderer = renderer
        }

    val hasZ: Boolean
        get() = layer.hasZ

    val geometryType: GeometryType?
        get() = layer.geometryType

    var definitionExpression: String?
        get() = layer.definitionExpression
        set(definitionExpression) {
            layer.definitionExpression = definitionExpression
        }

    fun getFieldsWithDomain(domainName: String?): List<Field>? {

        // A null domainName gives null, not an empty list. Names compare ignoring case, and fields
        // without a domain never match.
        return if (domainName == null) null else layer.fields.filter { it.domain?.name.equals(domainName, ignoreCase = true) }.toList()
    }

    /**
     * Only a Point gets a Z, taken from the level's zValue. For example, Point(10, 20) on a level
     * with zValue 3.5 becomes Point(10, 20, 3.5) in the same spatial reference. Other geometry, or
     * no Z, is returned unchanged.
     */
    open fun getGeometryWithZ(geometry: Geometry?, attributes: Map<String, Any?>?, featureLevel: Level? = null): Geometry? {

        var geometryWithZ : Geometry? = null

        geometry?.let {

            (it as? Point)?.let { point ->

                var zValue : Double? = null

                val featureLevel = featureLevel ?: getLevel(attributes, geometry)

                featureLevel?.let {

                    zValue = it.zValue
                }

                zValue?.let {

                    geometryWithZ = Point(point.x, point.y, it, point.spatialReference)

                } ?: run {

                    /* if no Z, then return unchanged geometry */

                    geometryWithZ = geometry
                }

            } ?: run {

                /* geometry is not a point */

                geometryWithZ = geometry
            }

        } ?: run {

            /* Geometry is null */

            geometryWithZ = geometry
        }

        return geometryWithZ
    }

    /**
     * Builds the filter for one floor. The first usable option wins: vertical order field, then
     * level ID, then level name with a facility, then level number with a facility. For example,
     * with VERTICAL_ORDER mapped and floor 2, the result is "(VERTICAL_ORDER=2)", or
     * "((VERTICAL_ORDER=2) OR <outdoor clause>)" when an integer location type field exists.
     */
    open fun getVerticalOrderDefinitionExpression(verticalOrder: Int?): String? {

        // A null argument means the floor currently displayed on the map.
        val verticalOrder = verticalOrder ?: MapManager.getInstance().displayedFloor

        var defExp: String? = null

        val verticalOrderField = verticalOrderField

        if (verticalOrderField != null) {

            defExp = "${verticalOrderField.name}=$verticalOrder"

        } else {

            val facilityIdField = facilityIdField
            val facilityNameField = facilityNameField
            val levelIdField = levelIdField
            val levelNameField = levelNameField
            val levelNumberField = levelNumberField

            if (levelIdField != null) {

                val allLevelIds = mutableListOf<String>()

                MapManager.getInstance().indoorsMap?.mapLevels?.forEach {

                    val levelId = it.levelId

                    if (it.verticalOrder == verticalOrder) {

                        if (!levelId.isNullOrBlank() && !allLevelIds.contains("\'" + levelId.replace("'", "''") + "\'")) {

                            // Single quotes are doubled to escape the SQL literal, so O'Brien
                            // becomes 'O''Brien'.
                            allLevelIds.add("\'" + levelId.replace("'", "''") + "\'")
                        }
                    }
                }

                if (allLevelIds.isNotEmpty()) {

                    defExp = "${levelIdField.name} IN (${allLevelIds.joinToString(",")})"
                }

                // addOutdoorFloorQuery never returns null, so once any level branch runs, defExp
                // is non-empty even when no map level matched the floor.
                defExp = addOutdoorFloorQuery(defExp, levelIdField.name)

            } else if (levelNameField != null && (facilityIdField != null || facilityNameField != null)) {

                val allQueries = mutableListOf<String>()

                if (facilityIdField != null) {

                    MapManager.getInstance().indoorsMap?.mapLevels?.forEach {

                        if (it.verticalOrder == verticalOrder) {

                            val levelName = it.displayName
                            val facilityId = it.facilityId

                            if (!levelName.isNullOrEmpty() && facilityId.isNotEmpty()) {

                                val query = "(${levelNameField.name} = \'${levelName.replace("'", "''")}\' AND ${facilityIdField.name} = \'${facilityId.replace("'", "''")}\')"

                                allQueries.add(query)
                            }
                        }
                    }

                } else if (facilityNameField != null) {

                    MapManager.getInstance().indoorsMap?.mapLevels?.forEach {

                        if (it.verticalOrder == verticalOrder) {

                            val levelName = it.displayName
                            val facilityName = it.facilityName

                            if (!levelName.isNullOrEmpty() && !facilityName.isNullOrEmpty()) {

                                val query = "(${levelNameField.name} = \'${levelName.replace("'", "''")}\' AND ${facilityNameField.name} = \'${facilityName.replace("'", "''")}\')"

                                allQueries.add(query)
                            }
                        }
                    }
                }

                if (allQueries.isNotEmpty()) {

                    defExp = "(${allQueries.joinToString(" OR ")})"
                }

                defExp = addOutdoorFloorQuery(defExp, levelNameField.name)

            } else if (levelNumberField != null && (facilityIdField != null || facilityNameField != null)) {

                val allQueries = mutableListOf<String>()

                if (facilityIdField != null) {

                    MapManager.getInstance().indoorsMap?.mapLevels?.forEach {

                        if (it.verticalOrder == verticalOrder) {

                            val levelNumberString = it.levelDisplay
                            val facilityId = it.facilityId

                            if (levelNumberString != null && facilityId.isNotEmpty()) {

                                // The level number is inserted unquoted, so the comparison is
                                // numeric and levelDisplay has to hold a numeric literal.
                                val query = "(${levelNumberField.name} = $levelNumberString AND ${facilityIdField.name} = \'${facilityId.replace("'", "''")}\'" + ")"

                                allQueries.add(query)
                            }
                        }
                    }

                } else if (facilityNameField != null) {

                    MapManager.getInstance().indoorsMap?.mapLevels?.forEach {

                        if (it.verticalOrder == verticalOrder) {

                            val levelNumberString = it.levelDisplay
                            val facilityName = it.facilityName

                            if (levelNumberString != null && !facilityName.isNullOrEmpty()) {

                                val query = "(${levelNumberField.name} = $levelNumberString AND ${facilityNameField.name} = \'${facilityName.replace("'", "''")}\'" + ")"

                                allQueries.add(query)
                            }
                        }
                    }
                }

                if (allQueries.isNotEmpty()) {

                    defExp = "(${allQueries.joinToString(" OR ")})"
                }

                defExp = addOutdoorFloorQuery(defExp, levelNumberField.name)
            }
        }

        // `defExp` stays null when no vertical order or level fields can be used
        if (defExp.isNullOrEmpty()) {

            return defExp
        }

        // The parentheses keep the OR terms from addOutdoorFloorQuery together when the outdoor
        // clause is ORed on.
        val origDefExp = "(${defExp.orEmpty()})"

        val otDefExp = getOutdoorsLocationTypeDefinitionExpression()

        return if (otDefExp.isNullOrBlank()) origDefExp else "($origDefExp OR $otDefExp)"
    }

    /**
     * Appends empty-level matches. With defExp "LEVEL_ID IN ('a')" the result is "LEVEL_ID IN
     * ('a') OR LEVEL_ID IS NULL OR LEVEL_ID = ''". With a null defExp, only the two empty tests
     * are returned. The result is unparenthesized, so callers must wrap it.
     */
    private fun addOutdoorFloorQuery(defExp: String?, name: String): String {

        /* Also match features without a level value */

        return "${if (!defExp.isNullOrEmpty()) "$defExp OR " else ""}$name IS NULL OR $name = \'\'"
    }

    private fun getOutdoorsLocationTypeDefinitionExpression(): String? {

        val locationTypeField = locationTypeField

        // The outdoor clause is produced only for an integer location type field. A string-typed
        // field adds nothing.
        return if (locationTypeField != null && Utilities.isIntegerField(locationTypeField)) {

            "${locationTypeField.name} = ${IndoorsSchema.LocationType.OUTDOORS.raw}"

        } else {

            null
        }
    }

    /**
     * Return the floor on which a feature is located
     */
    open fun getVerticalOrder(attributes: Map<String, Any?>?, geometry: Geometry?, featureLevel: Level? = null): Int? {

        var level: Int? = null

        try {

            // run returns Unit here, which is never null, so the fallback runs only when
            // verticalOrderField is null. A mapped field whose attribute is missing or not an Int
            // gives null with no level lookup.
            verticalOrderField?.run {

                level = getAttribute(this, attributes) as? Int

            } ?: run {

                val featureLevel = featureLevel ?: getLevel(attributes, geometry)

                level = featureLevel?.verticalOrder
            }

        } catch (e: Exception) {

            Log.e(LOG_TAG, "Unable to get floor for poi: ${e.message}")
        }

        return level
    }

    open fun getLevelName(attributes: Map<String, Any?>?, geometry: Geometry?, featureLevel: Level? = null): String? {

        var levelName: String? = null

        try {

            // As in getVerticalOrder, the level lookup runs only when levelNameField is unmapped.
            // A mapped field holding a null or non-String value gives null.
            levelNameField?.run {

                levelName = getAttribute(this, attributes) as? String

            } ?: run {

                val featureLevel = featureLevel ?: getLevel(attributes, geometry)

                levelName = featureLevel?.displayName
            }

        } catch (e: Exception) {

            Log.e(LOG_TAG, "Unable to get level name for poi: ${e.message}")
        }

        return levelName
    }

    open fun getLevelId(attributes: Map<String, Any?>?, geometry: Geometry?, featureLevel: Level? = null): String? {

        var levelId: String? = null

        try {

            // The level lookup runs only when levelIdField is unmapped. A mapped field holding a
            // non-String value (for example a numeric ID) gives null.
            levelIdField?.run {

                levelId = getAttribute(this, attributes) as? String

            } ?: run {

                val featureLevel = featureLevel ?: getLevel(attributes, geometry)

                levelId = featureLevel?.levelId
            }

        } catch (e: Exception) {

            Log.e(LOG_TAG, "Unable to get level ID for poi: ${e.message}")
        }

        return levelId
    }

    /**
     * Given a a set of attributes for a POI, return the Level in which the POI is located.
     * We attempt to access the level via level ID, level name or level number (with facility ID
     * or name), or vertical order (with facility ID or name).
     */
    open fun getLevel(attributes: Map<String, Any?>?, geometry: Geometry?): Level? {

        if (attributes == null) {
            return null
        }

        // this mapLevel will be returned
        var level: Level? = null

        try {

            val facilityIdField = facilityIdField
            val facilityNameField = facilityNameField
            val levelIdField = levelIdField
            val levelNameField = levelNameField
            val levelNumberField = levelNumberField
            val verticalOrderField = verticalOrderField

            if (levelIdField != null) {

                /* If levelIdField is populated, that is used as the primary field to get the level */

                val levelIdAtt = getAttribute(levelIdField, attributes)

                level = MapManager.getInstance().indoorsMap?.mapLevels?.find { it.levelId == levelIdAtt }

            } else if (levelNameField != null && (facilityIdField != null || facilityNameField != null)) {

                /* Given a `levelNameField` and a facility field, access the `Level`
                 * for that level name and facility */

                val levelName = getAttribute(levelNameField, attributes)

                if (facilityIdField != null) {

                    val facilityId = getAttribute(facilityIdField, attributes)

                    level = MapManager.getInstance().indoorsMap?.mapLevels?.find { it.facilityId == facilityId && it.displayName == levelName }

                } else if (facilityNameField != null) {

                    val facilityName = getAttribute(facilityNameField, attributes)

                    level = MapManager.getInstance().indoorsMap?.mapLevels?.find { it.facilityName == facilityName && it.displayName == levelName }
                }

            } else if (levelNumberField != null && (facilityIdField != null || facilityNameField != null)) {

                /* Given a `levelNumberField` and a facility field, access the level
                 * for that level number and facility */

                val levelNumber = getAttribute(levelNumberField, attributes)

                if (facilityIdField != null) {

                    val facilityId = getAttribute(facilityIdField, attributes)

                    level = MapManager.getInstance().indoorsMap?.mapLevels?.find { it.facilityId == facilityId && it.levelDisplay == levelNumber }

                } else if (facilityNameField != null) {

                    val facilityName = getAttribute(facilityNameField, attributes)

                    level = MapManager.getInstance().indoorsMap?.mapLevels?.find { it.facilityName == facilityName && it.levelDisplay == levelNumber }
                }

            } else if (verticalOrderField != null && (facilityIdField != null || facilityNameField != null)) {

                /* Given a `verticalOrder` field and a facility field, access the level
                 * for that `verticalOrder` and facility */

                val verticalOrderAtt = getAttribute(verticalOrderField, attributes)

                if (facilityIdField != null) {

                    val facilityId = getAttribute(facilityIdField, attributes)

                    level = MapManager.getInstance().indoorsMap?.mapLevels?.find { it.facilityId == facilityId && verticalOrderAtt is Int && it.verticalOrder == verticalOrderAtt }

                } else if (facilityNameField != null) {

                    /* If not facility id, use facility name to access as fallback */

                    val facilityName = getAttribute(facilityNameField, attributes)

                    level = MapManager.getInstance().indoorsMap?.mapLevels?.find { it.facilityName == facilityName && verticalOrderAtt is Int && it.verticalOrder == verticalOrderAtt }
                }
            }

            // Geometric fallback. It needs a Point geometry and an Int vertical order attribute,
            // and it looks up levels of the facility containing the point. getFacility passes a
            // null geometry, so this fallback never runs from there.
            if (level == null && verticalOrderField != null) {

                val point = geometry as? Point

                val verticalOrderAtt = getAttribute(verticalOrderField, attributes)

                level = point?.let {

                    MapManager.getInstance().getLevelsForFacilityId(MapManager.getInstance().getFacilityIdForPoint(it)).find { verticalOrderAtt is Int && it.verticalOrder == verticalOrderAtt }
                }
            }

        } catch (e: Exception) {

            Log.e(LOG_TAG, "Couldn't find level for poi feature: " + e.message)
        }

        return level
    }

    /**
     * Return the facility name for a floor plan feature.  If not available as an attribute, look
     * up the facility for the feature.
     */
    open fun getFacilityName(attributes: Map<String, Any?>?, featureFacility: Building? = null): String? {

        var fName: String? = null

        try {

            // The facility lookup runs only when facilityNameField is unmapped, not when its
            // attribute is empty.
            facilityNameField?.run {

                fName = getAttribute(this, attributes) as? String

            } ?: run {

                /* If we cannot get the facilityName field, get the facility for the feature and get the
                 * name from the facility (either the passed-in facility or a looked-up one) */

                val featureFacility = featureFacility ?: getFacility(attributes)

                fName = featureFacility?.facilityName
            }

        } catch (e: Exception) {

            Log.e(LOG_TAG, "Unable to get facility name for poi: ${e.message}")
        }

        return fName
    }

    open fun getFacilityId(attributes: Map<String, Any?>?, featureFacility: Building? = null): String? {

        var fId: String? = null

        try {

            // The facility lookup runs only when facilityIdField is unmapped, not when its
            // attribute is missing or not a String.
            facilityIdField?.run {

                fId = getAttribute(this, attributes) as? String

            } ?: run {

                /* If we cannot get the facilityId field, get the facility for the feature and get
                 * the facility ID from it */

                val featureFacility = featureFacility ?: getFacility(attributes)

                fId = featureFacility?.facilityId
            }

        } catch (e: Exception) {

            Log.e(LOG_TAG, "Unable to get facility ID for poi: ${e.message}")
        }

        return fId
    }

    /**
     * The first mapped field wins: facility ID, then facility name, then the feature's level. Null
     * attributes, or no usable field, give null.
     */
    open fun getFacility(attributes: Map<String, Any?>?, featureLevel: Level? = null): Building? {

        if (attributes == null) {
            return null
        }

        var facility: Building? = null

        try {

            val facilityIdField = facilityIdField
            val facilityNameField = facilityNameField
            val levelIdField = levelIdField

            facilityIdField?.run {

                val facilityIdAtt = getAttribute(this, attributes)

                facility = MapManager.getInstance().indoorsMap?.mapBuildings?.find { it.facilityId == facilityIdAtt }

            } ?: run {

                facilityNameField?.run {

                    // Both sides are lowercased with Locale.US, so the match ignores case and does
                    // not change with the device locale.
                    val facilityNameAtt = (getAttribute(this, attributes) as? String)?.lowercase(Locale.US)

                    facility = MapManager.getInstance().indoorsMap?.mapBuildings?.find { it.facilityName?.lowercase(Locale.US) == facilityNameAtt }

                } ?: run {

                    levelIdField?.run {

                        /* Get facility ID from the feature's level */
                        val facilityId = (featureLevel ?: getLevel(attributes, null))?.facilityId ?: return null

                        facility = MapManager.getInstance().indoorsMap?.mapBuildings?.find { it.facilityId == facilityId }

                    } ?: run {

                        /* Cannot get facility since all
                         * `facilityIdField == null, facilityNameField == null, and levelIdField == null */

                        return null
                    }
                }
            }

        } catch (e: Exception) {

            Log.e(LOG_TAG, "Couldn't find facility for poi feature: ${e.message}")
        }

        return facility
    }

    fun getSiteName(attributes: Map<String, Any?>?, featureSite: Site? = null): String? {

        var sName: String? = null

        try {

            // The site lookup runs only when siteNameField is unmapped.
            siteNameField?.run {

                sName = getAttribute(this, attributes) as? String

            } ?: run {

                // get feature site if looked up already
                val featureSite = featureSite ?: getSite(attributes)

                sName = featureSite?.siteName
            }

        } catch (e: Exception) {

            Log.e(LOG_TAG, "Unable to get site name for poi: ${e.message}")
        }

        return sName
    }

    fun getSiteId(attributes: Map<String, Any?>?, featureSite: Site? = null): String? {

        var sId: String? = null

        try {

            // The site lookup runs only when siteIdField is unmapped.
            siteIdField?.run {

                sId = getAttribute(this, attributes) as? String

            } ?: run {

                // get feature site if looked up already
                val featureSite = featureSite ?: getSite(attributes)

                sId = featureSite?.siteId
            }

        } catch (e: Exception) {

            Log.e(LOG_TAG, "Unable to get site ID for poi: ${e.message}")
        }

        return sId
    }

    /**
     * Returns null when attributes are null or the map has no sites. The site ID attribute is
     * converted with toString, so a numeric ID matches a site whose siteId is the same digits.
     */
    fun getSite(attributes: Map<String, Any?>?, featureFacility: Building? = null): Site? {

        val indoorsMap = MapManager.getInstance().indoorsMap
        val mapSites = indoorsMap?.mapSites

        if (attributes == null || mapSites.isNullOrEmpty()) {

            return null
        }

        var mapSite: Site? = null

        try {

            // If there is a site field, use that.  If not, try to get site ID through the facility

            siteIdField?.run {

                val siteId = getAttribute(this, attributes)?.toString()

                mapSite = mapSites.find { it.siteId == siteId }

            } ?: run {

                // get feature facility
                val facility = featureFacility ?: getFacility(attributes)

                // get site ID from facility
                val siteId = facility?.siteId

                mapSite = siteId?.let {

                    mapSites.find { it.siteId == siteId }
                }
            }

        } catch (e: Exception) {

            Log.e(LOG_TAG, "Couldn't find site for poi feature: ${e.message}")
        }

        return mapSite
    }

    /**
     * The result is cached until reloadIfNeeded finds the layer not loaded. It has no definition
     * expression, so queries against it see every feature.
     */
    fun getUnfilteredFeatureTable(): Promise<FeatureTable?, Exception> {

        val deferred = deferred<FeatureTable?, Exception>()

        unfilteredFeatureTable?.let {

            deferred.resolve(it)

            return deferred.promise
        }

        if (isExternalFeatureLayer) {

            /* If getting the un-filtered feature table for an external feature layer
             * (not created from a map package), create a new feature service table
             * using the layer's URL
             */

            FeatureHelper.createServiceFeatureTable(url, name).success { table ->

                if (table != null) {

                    unfilteredFeatureTable = table

                    (table as? ServiceFeatureTable)?.featureRequestMode = ServiceFeatureTable.FeatureRequestMode.ON_INTERACTION_NO_CACHE

                    deferred.resolve(table)

                } else {

                    // When no new table can be created, the layer's own, possibly filtered, table
                    // is returned and nothing is cached.
                    deferred.resolve(featureTable)
                }
            }

        } else {

            /* For other layers, make a copy of the layer with no def exp and
             * get the feature table from that */

            val copiedLayer = layer.copy()

            // An empty expression removes the filter on the copy only. The displayed layer keeps
            // its own filter.
            copiedLayer.definitionExpression = ""

            unfilteredFeatureTable = copiedLayer.featureTable

            deferred.resolve(unfilteredFeatureTable)
        }

        return deferred.promise
    }

    fun isVisibleAtScale(scale: Double) = layer.isVisibleAtScale(scale)

    fun getCodedValue(fieldName: String, code: Any?): CodedValue? {

        return getCodedValue(getField(fieldName), code)
    }

    /**
     * The code must equal the coded value in both type and value.
     */
    fun getCodedValue(field: Field?, code: Any?) = (field?.domain as? CodedValueDomain)?.codedValues?.find { it.code == code }

    fun getAttributeLabel(field: Field?, attributes: Map<String, Any?>?): Any? {

        return getAttributeLabel(field, getAttribute(field, attributes))
    }

    fun getAttributeLabel(field: Field?, value: Any?): Any? {

        val codedValue = getCodedValue(field, value)

        // A matched coded value with no name gives "", never the raw code.
        return if (codedValue != null) (codedValue.name ?: "") else value
    }

    /**
     * PATHWAYS, TRANSITIONS and LANDMARKS share UID_, and WORKORDERS reuses POINT_OF_INTEREST_ID.
     */
    private fun getUidFieldByRole(role: Role): Field? {

        return when (role) {

            Role.FACILITIES -> {

                getField("FACILITY_ID")
            }

            Role.LEVELS -> {

                getField("LEVEL_ID")
            }

            Role.UNITS -> {

                getField("UNIT_ID")
            }

            Role.DETAILS -> {

                getField("DETAIL_ID")
            }

            Role.TRACKING_ZONES -> {

                getField("TRACKING_ZONE_ID")
            }

            Role.PATHWAYS -> {

                getField("UID_")
            }

            Role.TRANSITIONS -> {

                getField("UID_")
            }

            Role.LANDMARKS -> {

                getField("UID_")
            }

            Role.POINTS_OF_INTEREST -> {

                getField("POINT_OF_INTEREST_ID")
            }

            Role.WORKORDERS -> {

                getField("POINT_OF_INTEREST_ID")
            }

            Role.EVENTS -> {

                getField("EVENT_ID")
            }

            Role.ZONES -> {

                getField("ZONE_ID")
            }

            Role.DEAD_ZONES -> {

                getField("DEAD_ZONE_ID")
            }

            Role.SECTIONS -> {

                getField("SECTION_ID")
            }

            Role.SITES -> {

                getField("SITE_ID")
            }

            Role.AREAS -> {

                getField("AREA_ID")
            }

            Role.PEOPLE -> {

                getGlobalIdField() ?: getObjectIdField()
            }

            Role.POLYGON_BARRIERS -> {

                getGlobalIdField() ?: getObjectIdField()
            }

            Role.LINE_BARRIERS -> {

                getGlobalIdField() ?: getObjectIdField()
            }

            Role.POINT_BARRIERS -> {

                getGlobalIdField() ?: getObjectIdField()
            }

            Role.RESERVATIONS -> {

                getGlobalIdField() ?: getObjectIdField()
            }


            Role.CATEGORIES -> {

                /* For generic GIS layers, we use the GlobalID or FID as the UID  field */

                getGlobalIdField() ?: getObjectIdField()
            }

            Role.UNKNOWN -> {

                getGlobalIdField() ?: getObjectIdField()
            }
        }
    }

    private fun getVerticalOrderFieldByRole(): Field? {

        return when (role) {

            Role.FACILITIES -> {
                /* Facilities do not have vertical order */
                null
            }

            Role.SITES -> {
                /* Sites do not have vertical order */
                null
            }

            Role.TRANSITIONS -> {

                null
            }

            Role.CATEGORIES -> {
                null
            }

            Role.AREAS -> {
                null
            }

            Role.POLYGON_BARRIERS -> {

                null
            }

            Role.LINE_BARRIERS -> {

                null
            }

            Role.POINT_BARRIERS -> {

                null
            }

            else -> getField("VERTICAL_ORDER")
        }
    }

    /**
     * Never rejects. For a local layer this resolves isAvailable, which is always true there. For
     * an external layer, the result of the probe updates isAvailableFlag and the error banner
     * before resolving.
     */
    fun checkIfOnline(): Promise<Boolean, Exception> {

        /* Cannot query for features on non external feature layers -- these are local sources and
         * should always be available */

        val deferred = deferred<Boolean, Exception>()

        if (!isExternalFeatureLayer) {

            deferred.resolve(isAvailable)

            return deferred.promise
        }

        /* Query for a zero resultset to ensure we can connect */

        val query = QueryParameters()

        // A where clause that is never true returns zero rows, so only the connection is tested.
        query.whereClause = "1 = 2"

        FeatureHelper.getFeatureCount(this, query)

            .success {

                isAvailableFlag = true

                MapManager.getInstance().updateMapLayerErrorBanner()

                deferred.resolve(isAvailable)

            }.fail {

                isAvailableFlag = false

                MapManager.getInstance().updateMapLayerErrorBanner()

                deferred.resolve(isAvailable)
            }

        return deferred.promise
    }

    /**
     * Resolves false when the layer is not loadable, or when it is already loaded and nothing was
     * done. Otherwise it resolves true after the reload (ReloadCompletion). LOADING counts as
     * needing a reload.
     */
    fun reloadIfNeeded(): Promise<Boolean, Exception> {

        /* If the feature layer or service table is in a failed to load, not loaded or loading
         * state, try to re-create it */

        val deferred = deferred<Boolean, Exception>()

        if (isNotLoadable) {

            deferred.resolve(false)

        } else if (layer.loadStatus == LoadStatus.FAILED_TO_LOAD ||
            layer.loadStatus == LoadStatus.NOT_LOADED || layer.loadStatus == LoadStatus.LOADING) {

            // Blow away unfiltered feature table copy and set it to null
            unfilteredFeatureTable = null

            // A reload is already running. This deferred is queued and resolved with the same
            // result when that reload finishes.
            if (isReloading) {

                isReloadingDefds.add(deferred)

            } else {

                isReloading = true

                /* Reload the portal, then reload the layer or table; a loaded layer is available again */

                PortalManager.getInstance().reloadPortalIfNeeded().always(ReloadIfNeededTask(this, deferred))
            }

        } else {

            deferred.resolve(false)
        }

        return deferred.promise
    }


    /**
     * Queries an IndoorsLayer and returns POIs as a convenience function.
     */
    fun queryForPois(whereClause: String? = null): Promise<List<Poi>, Exception> {

        val indoorsQueryParameters = if (whereClause.isNullOrBlank()) null else IndoorsQueryParameters(whereClause)

        return queryForPois(indoorsQueryParameters)
    }

    fun queryForPois(indoorsQueryParameters: IndoorsQueryParameters?, fromPoint: Point? = null, resolveOnError: Boolean = true): Promise<List<Poi>, Exception> {

        val isAlreadyRejected = Ref.BooleanRef()

        isAlreadyRejected.element = false

        // mark as rejected when the deferred is cancelled
        val deferred = deferred<List<Poi>, Exception> { isAlreadyRejected.element = true }

        // The clause is appended to the copy, not to the caller's parameters.
        val indoorsQueryParams = indoorsQueryParameters?.copy() ?: IndoorsQueryParameters()

        // include the definition expression in the query
        indoorsQueryParams.appendToWhereClause(FeatureHelper.composeLayerBaseDefinitionExpression(this))

        val queryParams = QueryParameters()

        indoorsQueryParams.addToQueryParameters(queryParams)

        // need outSR so that we can create Poi geometry in current map SR
        queryParams.outSpatialReference = MapManager.getInstance().currentMap?.spatialReference

        // An empty where clause is replaced with "1=1", which matches every feature.
        if (queryParams.whereClause.isNullOrBlank()) {

            queryParams.whereClause = "1=1"
        }

        FeatureHelper.queryAllFeaturesWithoutDefinitionExpression(this, queryParams, true, fromPoint).success { fs ->

                val pois = mutableListOf<Poi>()

                fs.forEach {

                    Poi.createFromFeature(it, this@IndoorsLayer)?.let {

                        pois.add(it)
                    }
                }

                deferred.resolve(pois)

            }.fail {

                Log.e(LOG_TAG, "IndoorsLayer $name: queryForPois: ${it.message}")

                // With resolveOnError, a failed query looks like an empty result to the caller.
                if (resolveOnError) {

                    deferred.resolve(listOf())

                } else {

                    deferred.reject(it)
                }
            }

        return deferred.promise
    }

    fun queryForPoisByCategory(whereClause: String? = null): Promise<List<Poi>, Exception> {

        val indoorsQueryParameters = if (whereClause.isNullOrBlank()) null else IndoorsQueryParameters(whereClause)

        return queryForPoisByCategory(indoorsQueryParameters)
    }

    fun queryForPoisByCategory(indoorsQueryParams: IndoorsQueryParameters?): Promise<List<Poi>, Exception> {

        val deferred = deferred<List<Poi>, Exception>()

        if (!hasCategories()) {

            /* If the layer has no categories, then return an empty list */

            deferred.resolve(listOf())

            return deferred.promise
        }

        // The query parameters are keyed by this layer's name, matching the categories fetched for
        // it.
        val catsToQuery = CategoriesManager.getAllCategoriesForLayer(name)

        CategoriesManager.queryCategories(catsToQuery, mapOf(name to indoorsQueryParams))

            .success { deferred.resolve(it) }

            .fail { deferred.reject(it) }

        return deferred.promise
    }

    fun queryForPoisAndAddCategories(indoorsQueryParameters: IndoorsQueryParameters?, fromPoint: Point? = null, resolveOnError: Boolean = true): Promise<List<Poi>, Exception> {

        val isAlreadyRejected = Ref.BooleanRef()

        isAlreadyRejected.element = false

        // mark as rejected when the deferred is cancelled
        val deferred = deferred<List<Poi>, Exception> { isAlreadyRejected.element = true }

        queryForPois(indoorsQueryParameters, fromPoint, resolveOnError).success { pois ->

            if (!isAlreadyRejected.element) {

                deferred.resolve(pois)
            }

        }.fail {

            if (resolveOnError) {

                deferred.resolve(listOf())

            } else {

                deferred.reject(it)
            }
        }

        return deferred.promise
    }

    /*
     * True if the layer has any non-group categories
     */
    fun hasCategories() = CategoriesManager.getAllNonGroupCategories(CategoriesManager.getAllCategoriesForLayer(name)).isNotEmpty()

    val displayField: Field? get() {

        return layer.displayField
    }

    /**
     * Returns the number of features matching the layer's base definition expression
     */
    fun getFeatureCount(resolveOnError: Boolean = false): Promise<Long, Exception> {

        // The count uses the layer's base definition expression. With resolveOnError, a failure
        // gives 0.
        val deferred = deferred<Long, Exception>()

        val query = QueryParameters()

        query.whereClause = FeatureHelper.composeLayerBaseDefinitionExpression(this)

        FeatureHelper.getFeatureCount(this, query).success { deferred.resolve(it) }.fail {

            if (resolveOnError) {

                deferred.resolve(0L)

            } else {

                deferred.reject(it)
            }
        }

        return deferred.promise
    }

    open fun getStartEndTimeFields(): Pair<Field?, Field?> {

        val startField = getField(timeInfo?.startTimeField)

        val endField = getField(timeInfo?.endTimeField)

        return Pair(startField, endField)
    }

    /**
     * The default date is the current time. Example with DATE fields START and END: "(START <= d
     * OR START IS NULL) AND (END >= d OR END IS NULL)". Null is returned when the date cannot be
     * formatted or no DATE start field exists.
     */
    open fun getTimeQuery(overrideDate: Calendar? = null): String? {

        var query: String? = null

        val date = overrideDate ?: Calendar.getInstance()

        // check to see if indoors layer has a start/end time.  If so, apply specific date query
        // to the layer via date conversion helpers

        val startEndTimeFields = getStartEndTimeFields()

        val startTime: Field? = startEndTimeFields.first

        val endTime: Field? = startEndTimeFields.second

        val queryDateString = Utilities.formatCalendarForWhereClause(date, true)

        if (!queryDateString.isNullOrEmpty()) {

            if (startTime != null && endTime != null && startTime.fieldType == Field.Type.DATE && endTime.fieldType == Field.Type.DATE) {

                /* If the layer has separate start time and end time fields, include features whose
                 * start time is at or before the selected time (or null) AND whose end time is at or
                 * after the selected time (or null) */

                query = "(${startTime.name} <= $queryDateString OR ${startTime.name} IS NULL) AND (${endTime.name} >= $queryDateString OR ${endTime.name} IS NULL)"

            } else if (startTime != null && startTime.fieldType == Field.Type.DATE) {

                // With only a start field, the clause is not parenthesized, so a caller that ANDs
                // it with other clauses must wrap it.
                query = "${startTime.name} <= $queryDateString OR ${startTime.name} IS NULL"
            }
        }

        return query
    }

    /**
     * Returns true if the layer is an external feature layer whose feature table is editable
     */
    val isFeatureServiceEditable: Boolean
        get() = isExternalFeatureLayer && featureTable?.isEditable == true

    /**
     * All three of create, update and delete must be supported. Tables that are not
     * ServiceFeatureTables always give false.
     */
    fun canAddUpdateDeleteFeatures(): Boolean {

        (featureTable as? ServiceFeatureTable)?.let {

            it.layerInfo?.let {

                val capabilities = it.capabilities

                if (capabilities != null) {

                    if (capabilities.isSupportsCreate && capabilities.isSupportsDelete && capabilities.isSupportsUpdate) {

                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * errorMessage is always overwritten, so passing null clears an earlier message.
     */
    fun setIsAvailable(isAvailable: Boolean, errorMessage: String? = null) {

        this.errorMessage = errorMessage

        isAvailableFlag = isAvailable
    }

    /**
     * Returns a Promise that is resolved when the layer reloads.
     */
    internal fun reloadFeatureLayer(): Promise<Unit, Exception> {

        // Always resolves, never rejects. Callers read isAvailable to learn whether the layer was
        // replaced.
        val deferred = deferred<Unit, Exception>()

        FeatureHelper.createServiceFeatureLayer(url, name)

            .success { newFeatureLayer ->

                if (newFeatureLayer != null && newFeatureLayer.loadStatus == LoadStatus.LOADED) {

                    /* new FeatureLayer is good, replace the old FL, and copy properties of the old
                     * FL to the new FL */

                    layer.featureLayer?.let { oldFeatureLayer ->

                        FeatureHelper.copyPropertiesOfExistingLayer(newFeatureLayer, oldFeatureLayer)

                        /* Replace old layer w/ new layer in the layer reference */

                        layer.featureLayer = newFeatureLayer

                        // mapAllFields runs first, so the new layer's fields are in place when the
                        // definition expression is composed from this layer.
                        mapAllFields()

                        newFeatureLayer.definitionExpression = FeatureHelper.composeLayerDefinitionExpression(this)

                        /* Replace old layer w/ new layer in the map's operational layers */

                        MapManager.getInstance().currentMap?.let {

                            val layerIndex = it.operationalLayers.indexOf(oldFeatureLayer)

                            if (layerIndex >= 0) {

                                it.operationalLayers[layerIndex] = newFeatureLayer
                            }
                        }

                        MapManager.getInstance().indoorsMap?.checkLayerForRequiredFields(this)

                        MapManager.getInstance().indoorsMap?.updateIndoorsLayer(this)
                    }
                }
                deferred.resolve()
            }.fail {

                Log.w(LOG_TAG, "reloadFeatureLayer: could not reload feature layer.  URL: ${url.orEmpty()} could not load")

                deferred.resolve()
            }
        return deferred.promise
    }

    internal fun reloadTable(): Promise<Unit, Exception> {

        val deferred = deferred<Unit, Exception>()

        FeatureHelper.createServiceFeatureTable(url, name).success { newTable ->

                if (newTable != null && newTable.loadStatus == LoadStatus.LOADED) {

                    val oldTable = layer.featureTable

                    (newTable as? ServiceFeatureTable)?.featureRequestMode = ServiceFeatureTable.FeatureRequestMode.ON_INTERACTION_NO_CACHE

                    layer.baseFeatureTable = newTable

                    mapAllFields()

                    MapManager.getInstance().indoorsMap?.checkLayerForRequiredFields(this)

                    if (oldTable != null) {

                        MapManager.getInstance().currentMap?.let {


                            /* Replace old table w/ new table in map tables */

                            val tableIndex = it.tables.indexOf(oldTable)

                            // A table no longer in the map's tables is not re-inserted.
                            if (tableIndex >= 0) {

                                it.tables[tableIndex] = newTable
                            }
                        }
                    }
                }
                deferred.resolve()

            }.fail {

                Log.w(LOG_TAG, "reloadTable: could not reload feature layer.  URL: ${url.orEmpty()} could not load")

                deferred.resolve()
            }

        return deferred.promise
    }

    /**
     * The base layer has no required fields. Subclasses override this.
     */
    open fun hasRequiredFields(): Boolean {

        return true
    }

    companion object {

        private val LOG_TAG = IndoorsLayer::class.java.simpleName

        /**
         * Attributes are looked up by the exact field name.
         */
        fun getAttribute(field: Field?, attributes: Map<String, Any?>?): Any? {

            if (field != null && attributes != null) {

                return attributes[field.name]

            }

            return null
        }

        /**
         * Only GregorianCalendar values are read. Any other type gives null.
         */
        fun getDateAttribute(field: Field?, attributes: Map<String, Any?>?): Calendar? {

            var calendar: Calendar? = null

            if (field != null && attributes != null) {

                val l = (attributes[field.name])

                val millis = (l as? GregorianCalendar)?.timeInMillis

                // MAX_VALUE and MIN_VALUE mean the date is not populated

                if (millis != null && millis != java.lang.Long.MAX_VALUE && millis != java.lang.Long.MIN_VALUE) {

                    calendar = Utilities.getCalendarAtEpoc(millis)
                }
            }

            return calendar
        }
    }
}
