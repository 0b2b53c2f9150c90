package com.esri.indoors.indoorsModel

import com.esri.arcgisruntime.arcgisservices.LayerTimeInfo
import com.esri.arcgisruntime.data.ArcGISFeatureTable
import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.geometry.GeometryType
import com.esri.arcgisruntime.layers.ArcGISMapImageSublayer
import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.mapping.popup.PopupDefinition
import com.esri.arcgisruntime.symbology.Renderer
import com.esri.indoors.helpers.Utilities
import java.util.Locale

class MapLayerRef {
    var fieldsMap : Map<String, Field> = emptyMap()

    private var displayFieldCache: Field? = null

    /**
     * Return a copy of this instance
     */
    fun copy(): MapLayerRef {
        val mapLayerRef = MapLayerRef()
        // Each setter below rebuilds fieldsMap, so the map ends up matching the last assignment.
        // The base table is shared with the original, not copied.
        mapLayerRef.sublayer = sublayer?.copy()
        mapLayerRef.featureLayer = featureLayer?.copy()
        mapLayerRef.baseFeatureTable = baseFeatureTable
        return mapLayerRef
    }

    /**
     * Returns reference to Sublayer (ArcGISMapImageSublayer)
     */
    var sublayer: ArcGISMapImageSublayer? = null
        set(value) {
            // Rebuild the field lookup and drop the cached display field so neither reflects the
            // previous layer.
            field = value
            populateFieldsMap()
        }

    /**
     * Returns reference to Featurelayer (ArcGIS Feature Layer)
     */
    var featureLayer: FeatureLayer? = null
        set(value) {
            field = value
            populateFieldsMap()
        }

    /**
     * Returns reference to FeatureTable
     */
    var baseFeatureTable: FeatureTable? = null
        set(value) {
            // Fields come from featureTable, which prefers the sublayer, then the feature layer,
            // so setting this changes the map only when neither layer is set.
            field = value
            populateFieldsMap()
        }

    /**
     * Returns id of either sublayer, featurelayer or base feature table
     */
    fun getId(): String {
        var id: String?
        id = if (sublayer != null) sublayer?.id.toString() else if (featureLayer != null) featureLayer?.id else baseFeatureTable?.layer?.id
        return id ?: ""
    }

    /**
     * Returns name of either sublayer, featurelayer or base feature table
     */
    val name: String get() {
        var name: String?
        name = if (sublayer != null) sublayer?.name else if (featureLayer != null) featureLayer?.name else baseFeatureTable?.displayName
        return name ?: ""
    }

    /**
     * Sets or returns a server or client-side definition expression for a layer or a sublayer.
     */
    var definitionExpression: String?
        get() = if (sublayer != null) sublayer?.definitionExpression else if (featureLayer != null) featureLayer?.definitionExpression else null
        set(value) {
            // Applied to both layers when both are set, while the getter reads only the sublayer.
            // A base feature table alone keeps no expression.
            sublayer?.definitionExpression = value
            featureLayer?.definitionExpression = value
        }

    /**
     * Returns the baseFeatureTable, ArcGISMapImageSublayer's FeatureTable, or FeatureLayer's FeatureTable
     */
    val featureTable: FeatureTable?
        get() = if (sublayer != null) sublayer!!.table else if (featureLayer != null)
            featureLayer!!.featureTable else baseFeatureTable

    /**
     * Returns the fields of the feature table, or an empty list if none are present, or unable to be retrieved
     */
    val fields: List<Field>
        get() {
            val ft = featureTable
            return ft?.fields ?: emptyList()
        }
    /**
     * Returns the load status of of either sublayer, featurelayer or base feature table
     */
    val loadStatus: LoadStatus?
        get() = if (sublayer != null) sublayer!!.loadStatus else if (featureLayer != null) featureLayer!!.loadStatus else baseFeatureTable?.loadStatus

    /**
     * Returns visibility of this layer's or sublayer's features on the Map.
     */
    var isVisible: Boolean
        get() = if (sublayer != null) sublayer!!.isVisible else featureLayer != null && featureLayer!!.isVisible
        set(value) {
            if (sublayer != null)
                sublayer!!.isVisible = value
            if (featureLayer != null)
                featureLayer!!.isVisible = value
        }

    /**
     * Returns the service layer popup definition, if it has one.
     */
    val popupDefinition: PopupDefinition? get() {
        return if (sublayer != null) sublayer?.popupDefinition
                else if (featureLayer != null) featureLayer?.popupDefinition
                else baseFeatureTable?.popupDefinition
    }

    /**
     * Returns a boolean specifying whether or not a feature can be interactively identified using primary pointing device (usually a mouse or touch).
     */
    val isPopupEnabled: Boolean get() {
        // The first source that is set decides; with none set this is false.
        return sublayer?.isPopupEnabled
                ?: featureLayer?.isPopupEnabled
                ?: baseFeatureTable?.isPopupEnabled
                ?: false
    }

    /**
     * Gets the refresh interval of the FeatureLayer.
     * May return null if there is no FeatureLayer reference.
     */
    val refreshInterval: Long?
        get() {
            return featureLayer?.refreshInterval
        }

    /**
     * Returns the maximum number of records that can be returned by this service.
     */
    val maxRecordCount: Long? get() {
        // Only service tables report a record limit; other table types give null.
        return if (sublayer != null) sublayer?.mapServiceSublayerInfo?.maxRecordCount
                else if (featureLayer != null) (featureLayer?.featureTable as? ServiceFeatureTable)?.layerInfo?.maxRecordCount
                else (baseFeatureTable as? ServiceFeatureTable)?.layerInfo?.maxRecordCount
    }

    /**
     * Returns details about the time information exposed by this layer (ArcGISFeatureLayerInfo)
     */
    val timeInfo: LayerTimeInfo?
        get() = if (sublayer != null) sublayer!!.mapServiceSublayerInfo?.timeInfo
        else if (featureLayer != null)
            (featureLayer!!.featureTable as? ArcGISFeatureTable)?.layerInfo?.timeInfo
        else (baseFeatureTable as? ArcGISFeatureTable)?.layerInfo?.timeInfo

    /**
     * Gets or sets renderer of the FeatureLayer and ArcGISMapImageSubLayer.
     */
    var renderer : Renderer?
        get() = if (sublayer != null) sublayer!!.renderer
                else if (featureLayer != null)
                    featureLayer!!.renderer
                else null
        set(value) {
            // Written to both layers, but the getter prefers the sublayer's renderer.
            sublayer?.renderer = value
            featureLayer?.renderer = value
        }

    /**
     * Returns true if geometry of feature layer's or sub-layer's feature table has Z-values.
     * Return false if unable to read feature table or geometry has no Z-Values
     */
    val hasZ: Boolean
        get() = featureTable?.hasZ() ?: false

    /**
     * Returns geometryType
     */
    val geometryType: GeometryType?
        get() = featureTable?.geometryType

    /**
     * Returns field metadata by matching the fieldName case-insensitively
     */
    fun getField(fieldName: String?) : Field? {
        if(fieldName == null) {
            return null
        }
        // Keys are stored upper-cased with Locale.US, so "objectid" and "OBJECTID" find the same
        // entry regardless of the device locale.
        return Utilities.mapGetOrDefault(fieldsMap, fieldName.uppercase(Locale.US), null)
    }


    /**
     * Returns whether or not this layer will draw at the current map scale.
     */
    fun isVisibleAtScale(scale: Double) : Boolean {
        return try {
            // False when neither layer is set; a base feature table alone never counts as visible
            // here.
            sublayer?.isVisibleAtScale(scale) ?: featureLayer?.isVisibleAtScale(scale) ?: false
        } catch (e: Exception) {
            // A failed scale check is treated as drawable rather than hidden.
            true
        }
    }

    /**
     * Returns the display field of the sublayer, feature layer or base feature table.
     */
    val displayField: Field? get() {
        // A null lookup result is not remembered, so a missing display field is looked up again on
        // every access.
        if (displayFieldCache == null) {
            val fieldName = if (sublayer != null) sublayer?.mapServiceSublayerInfo?.displayFieldName
                else if (featureLayer != null) (featureLayer?.featureTable as? ArcGISFeatureTable)?.layerInfo?.displayFieldName
                else (baseFeatureTable as? ArcGISFeatureTable)?.layerInfo?.displayFieldName
            displayFieldCache = getField(fieldName)
        }

        return displayFieldCache
    }

    /**
     * Populate a Map of field names to fields to provide a little caching
     * so that future lookups by field name are faster
     */
    private fun populateFieldsMap() {
        val map = mutableMapOf<String, Field>()

        for(field in fields) {
            // Names differing only in case collide, and the later field wins.
            map[field.name.uppercase(Locale.US)] = field
        }

        fieldsMap = map
        // The cached display field may point into the old field set, so it is cleared here.
        displayFieldCache = null
    }
}
