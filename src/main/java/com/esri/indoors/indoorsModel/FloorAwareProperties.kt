/*
 * Extracts floor-aware settings from a parsed mapx JSON document and keeps them for later lookups.
 * populateFromMapx is the entry point: it builds a map from CIM paths to layer names, then reads
 * the map-level site, facility and level layer settings, each resolved through its layer URI. It
 * then scans every layer definition for per-layer floor field settings. The results are held in
 * the public properties and in a private list that getFloorAwarePropertiesForLayer searches by
 * name. Parse errors are logged and swallowed, so whatever was read before a failure is kept.
 */
package com.esri.indoors.indoorsModel

import android.util.Log
import com.esri.indoors.helpers.MmpkHelper
import com.esri.indoors.helpers.optStringOrNull
import java.util.Locale
import org.json.JSONObject

class FloorAwareProperties {

    // Floor-aware map properties (one per mapx)
    var siteLayerProperties: SiteLayerProperties? = null
    var facilityLayerProperties: FacilityLayerProperties? = null
    var levelLayerProperties: LevelLayerProperties? = null

    // Floor-aware properties for each layer (one per qualifying layer)
    private var floorAwareLayers: List<FloorAwareLayerProperties>? = null

    /**
     * Does nothing for a null document. A repeated call only overwrites values it finds, so
     * settings missing from a later mapx keep what an earlier call stored.
     */
    fun populateFromMapx(mapxJson: JSONObject?) {
        if (mapxJson == null) return

        // The lookup is computed once and shared by the three map-level reads. If it comes back
        // null, readFloorAwareMapProperties skips all of them, while per-layer reading still runs.
        val layerCIMPathToName = MmpkHelper.getCIMPathToLayerName(mapxJson)

        readFloorAwareMapProperties(mapxJson, layerCIMPathToName)
        readFloorAwareLayers(mapxJson)
    }

    /**
     * Returns null for a null or empty name, or when no floor-aware layers have been stored.
     */
    fun getFloorAwarePropertiesForLayer(layerName: String?): FloorAwareLayerProperties? {
        if (layerName.isNullOrEmpty()) return null
        // Both sides are uppercased with the same default locale, so "units" finds a stored
        // "Units" because each becomes "UNITS".
        val localeDefault = Locale.getDefault()
        val layerNameUpper = layerName.uppercase(localeDefault)

        // When names are duplicated, the first entry in mapx order wins.
        return floorAwareLayers?.firstOrNull {
            it.layerName.uppercase(localeDefault) == layerNameUpper
        }
    }

    /**
     * Each of the three settings is read on its own, and a missing block leaves that property
     * unchanged. An exception ends the read but keeps any properties set before it.
     */
    private fun readFloorAwareMapProperties(mapxJson: JSONObject, cimPathToLayerName: Map<String, String>?) {
        if (cimPathToLayerName == null) return

        try {
            val mapDefinition = mapxJson.optJSONObject(CIMSchema.MAP_DEFINITION)
            mapDefinition ?: return

            // Read the floor-aware map properties from the map definition
            val floorAwareMapDefinition = mapDefinition.optJSONObject(CIMSchema.FLOOR_AWARE_MAP_PROPERTIES)
            floorAwareMapDefinition ?: return

            val sitePropertiesDefinition = floorAwareMapDefinition.optJSONObject(CIMSchema.SITE_LAYER_PROPERTIES)
            if (sitePropertiesDefinition != null) {
                // The layer is identified by its URI rather than its name, so the URI must appear
                // in the path map for these settings to be kept.
                val siteLayerName = getLayerNameFromUri(sitePropertiesDefinition, cimPathToLayerName)

                // If we can't find a layer name for the site properties, it doesn't really matter what
                // the site properties are because we won't know what layer to apply them to or if the
                // layer even exists
                if (!siteLayerName.isNullOrBlank()) {
                    siteLayerProperties = SiteLayerProperties(
                        siteLayerName,
                        sitePropertiesDefinition.optStringOrNull(CIMSchema.SITE_ID_FIELD),
                        sitePropertiesDefinition.optStringOrNull(CIMSchema.NAME_FIELD)
                    )
                }
            }

            // Follows the same pattern as the site block, with an extra facility ID field.
            val facilityPropertiesDefinition = floorAwareMapDefinition.optJSONObject(CIMSchema.FACILITY_LAYER_PROPERTIES)
            if (facilityPropertiesDefinition != null) {
                val facilityLayerName = getLayerNameFromUri(facilityPropertiesDefinition, cimPathToLayerName)

                if (!facilityLayerName.isNullOrBlank()) {
                    facilityLayerProperties = FacilityLayerProperties(
                        facilityLayerName,
                        facilityPropertiesDefinition.optStringOrNull(CIMSchema.FACILITY_ID_FIELD),
                        facilityPropertiesDefinition.optStringOrNull(CIMSchema.SITE_ID_FIELD),
                        facilityPropertiesDefinition.optStringOrNull(CIMSchema.NAME_FIELD)
                    )
                }
            }

            // Level settings carry the most field names, and each of them is nullable.
            val levelPropertiesDefinition = floorAwareMapDefinition.optJSONObject(CIMSchema.LEVEL_LAYER_PROPERTIES)
            if (levelPropertiesDefinition != null) {
                val levelLayerName = getLayerNameFromUri(levelPropertiesDefinition, cimPathToLayerName)

                if (!levelLayerName.isNullOrBlank()) {
                    levelLayerProperties = LevelLayerProperties(
                        levelLayerName,
                        levelPropertiesDefinition.optStringOrNull(CIMSchema.LEVEL_ID_FIELD),
                        levelPropertiesDefinition.optStringOrNull(CIMSchema.FACILITY_ID_FIELD),
                        levelPropertiesDefinition.optStringOrNull(CIMSchema.LEVEL_NUMBER_FIELD),
                        levelPropertiesDefinition.optStringOrNull(CIMSchema.VERTICAL_ORDER_FEILD),
                        levelPropertiesDefinition.optStringOrNull(CIMSchema.SHORT_NAME_FIELD),
                        levelPropertiesDefinition.optStringOrNull(CIMSchema.LONG_NAME_FIELD)
                    )
                }
            }
        }
        catch (e: Exception) {
            Log.w(TAG, "Unable to read floor aware map properties: ${e.message}")
        }
    }

    /**
     * Builds the list of layers whose feature table carries floor-aware table properties.
     */
    private fun readFloorAwareLayers(mapxJson: JSONObject) {
        try {
            val layerDefinitions = mapxJson.optJSONArray(CIMSchema.LAYER_DEFINITIONS)
            layerDefinitions ?: return

            val floorAwareLayerList = mutableListOf<FloorAwareLayerProperties>()

            for (i in 0 until layerDefinitions.length()) {
                // The inner try lets one malformed entry be logged and skipped while the remaining
                // layers are still read.
                try {
                    val layerDefinition = layerDefinitions.optJSONObject(i)
                    val featureTableProperties = layerDefinition?.optJSONObject(CIMSchema.FEATURE_TABLE)
                    val floorAwareLayerProperties = featureTableProperties?.optJSONObject(CIMSchema.FLOOR_AWARE_TABLE_PROPERTIES)

                    // Layers without floor-aware table properties are not floor-aware and are left
                    // out.
                    if (layerDefinition == null || floorAwareLayerProperties == null)
                        continue

                    // A layer with no name is skipped because lookups match on name alone.
                    val layerName = layerDefinition.optStringOrNull(CIMSchema.LAYER_NAME)
                    layerName ?: continue

                    // The floor field name is stored as the level ID field name and is nullable.
                    floorAwareLayerList.add(
                        FloorAwareLayerProperties(
                            layerName,
                            floorAwareLayerProperties.optStringOrNull(CIMSchema.FLOOR_FIELD)
                        )
                    )
                }
                catch (e: Exception) {
                    Log.w(TAG, "Unable to get floor aware properties for layer: ${e.message}")
                }
            }

            // An empty scan leaves any earlier list in place, so floorAwareLayers stays null after
            // a first call that finds nothing.
            if (floorAwareLayerList.any())
                floorAwareLayers = floorAwareLayerList.toList()
        }
        catch (e: Exception) {
            Log.w(TAG, "Unable to read floor aware table properties: ${e.message}")
        }
    }

    /**
     * Resolves a layer name from the block's layer URI through the path map. Returns null if the
     * URI is absent, blank or not in the map, or if reading it throws.
     */
    private fun getLayerNameFromUri(jsonObject: JSONObject, cimPathToLayerName: Map<String, String>): String? {
        var layerName: String? = null

        try {
            // optString yields a blank string when the key is missing, and the check below treats
            // that as no URI.
            val layerUri = jsonObject.optString(CIMSchema.LAYER_URI)

            if (!layerUri.isBlank()) {
                layerName = cimPathToLayerName[layerUri]
            }
        }
        catch (e: Exception) {
            // Errors are ignored; no layer name is returned
        }

        return layerName
    }

    // Floor-aware properties
    data class SiteLayerProperties(val layerName: String, val siteIdFieldName: String?, val nameFieldName: String?)
    data class FacilityLayerProperties(val layerName: String, val facilityIdFieldName: String?, val siteIdFieldName: String?, val nameFieldName: String?)
    data class LevelLayerProperties(val layerName: String, val levelIdFieldName: String?, val facilityIdFieldName: String?, val levelNumberFieldName: String?,
                                    val verticalOrderFieldName: String?, val shortNameFieldName: String?, val longNameFieldName: String?)
    /**
     * Links a layer name to the name of its floor field; getFloorAwarePropertiesForLayer looks
     * these up by layer name.
     */
    data class FloorAwareLayerProperties(val layerName: String, val levelIdFieldName: String?)

    companion object {
        /**
         * The log tag is taken from the class's simple name.
         */
        private val TAG: String = FloorAwareProperties::class.java.simpleName

        /**
         * These are the JSON keys read from the mapx document; each reader above looks up its
         * values by these names.
         */
        object CIMSchema {
            // mapx root
            const val MAP_DEFINITION = "mapDefinition"
            const val LAYER_DEFINITIONS = "layerDefinitions"

            // Layer
            const val LAYER_NAME = "name"
            const val FEATURE_TABLE = "featureTable"

            // Floor Aware Table Properties
            const val FLOOR_AWARE_TABLE_PROPERTIES = "floorAwareTableProperties"
            const val FLOOR_FIELD = "floorField"

            // Floor Aware Map Properties
            const val FLOOR_AWARE_MAP_PROPERTIES = "floorAwareMapProperties"
            const val SITE_LAYER_PROPERTIES = "siteLayerProperties"
            const val FACILITY_LAYER_PROPERTIES = "facilityLayerProperties"
            const val LEVEL_LAYER_PROPERTIES = "levelLayerProperties"

            // Site/Facility/Level Layer Properties
            const val LAYER_URI = "layerURI"
            const val NAME_FIELD = "nameField"

            const val SITE_ID_FIELD = "siteIDField"
            const val FACILITY_ID_FIELD = "facilityIDField"
            const val LEVEL_ID_FIELD = "levelIDField"

            const val LEVEL_NUMBER_FIELD = "levelNumberField"
            const val VERTICAL_ORDER_FEILD = "verticalOrderField"
            const val SHORT_NAME_FIELD = "shortNameField"
            const val LONG_NAME_FIELD = "longNameField"
        }
    }
}
