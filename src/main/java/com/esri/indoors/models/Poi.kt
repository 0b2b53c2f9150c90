/*
 * Models a point of interest built from a feature's attributes and geometry on an IndoorsLayer,
 * and turns it into display text such as titles, subtitles, suggestion strings and detail rows.
 * The companion factories pick a model type by layer role. populatePoiProperties then fills
 * identity, the level, facility and site hierarchy, and contact values from the layer's fields.
 * Popup-based text goes through getPopup, which wraps the attributes and geometry in a Graphic and
 * retries with blob values nulled if the Graphic constructor rejects them. Center and label points
 * with Z are computed on first read and cached until geometry is reassigned. getFeature queries
 * the layer again by uid and resolves only when exactly one feature matches.
 */
package com.esri.indoors.models

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.esri.arcgisruntime.data.ArcGISFeature
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.GeometryType
import com.esri.arcgisruntime.geometry.Part
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.Polygon
import com.esri.arcgisruntime.geometry.Polyline
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.mapping.popup.Popup
import com.esri.arcgisruntime.mapping.popup.PopupExpression
import com.esri.arcgisruntime.mapping.popup.PopupField
import com.esri.arcgisruntime.mapping.popup.PopupFieldFormat
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.indoors.R
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.indoorsModel.UnitsLayer
import com.esri.indoors.indoorsModel.WorkorderLayer
import com.esri.indoors.locationTracking.TrackLocation
import com.esri.indoors.managers.MapManager
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.UUID
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

/**
 * Has no constructor arguments. Factories either create an instance or fill one passed in, so each
 * property keeps its default until populated.
 */
open class Poi {
    var uid: String? = null
    /**
     * Built as uid + "@" + layer name in populatePoiProperties. parseUniqueId splits it back
     * apart, and areItemsTheSame compares on it.
     */
    var uniqueId: String? = null
    var name: String? = null
    var layer: IndoorsLayer? = null
    /**
     * Raw feature attributes. Labels, popups, detail rows and objectId all read from this map.
     */
    var attributes: Map<String, Any>? = null
    /**
     * Falls back to 0 when the layer or track location supplies no value.
     */
    var verticalOrder: Int = 0
    var levelId: String? = null
    var levelName: String? = null
    var facilityId: String? = null
    var facilityName: String? = null
    var siteId: String? = null
    var siteName: String? = null
    var sectionName: String? = null
    var unitId: String? = null
    var unitName: String? = null
    var areaId: String? = null
    var longName: String? = null
    var poiType: String? = null
    /**
     * Set to true only by createFromTrackLocation.
     */
    var currentLocationPoi = false
    var trackLocation: TrackLocation? = null
    var phoneNumber: String? = null
    var extension: String? = null
    var email: String? = null
    var scheduleEmail: String? = null
    /**
     * Defaults to 1. The value 0 marks an outdoor location, which getSubtitle labels as such. It
     * is read from LOCATION_TYPE only for non-people POIs.
     */
    var locationType: Int = 1
    var distanceCalculationSource: Point? = null
    /**
     * A distance of exactly 0.0 is stored as null, so distanceCompare falls back to
     * distanceFromSource. For example, assigning 0.0 while distanceFromSource is 12.5 makes this
     * POI sort by 12.5.
     */
    var networkDistanceFromSource: Double? = null
        set(value) {
            field = if (value == 0.0) null else value
        }
    var totalTimeFromSource: Double? = null
    var distanceFromSource: Double? = null
    var peoplePoi = false

    /**
     * createPoiFromAttributes resets this to false, while the people factory leaves it unchanged.
     */
    var hasMultipleAssignments = false
    /**
     * Title, subtitle and suggestion methods use the first element as the default category, which
     * with mutableSetOf is the first one inserted.
     */
    var categories: MutableSet<Category> = mutableSetOf()

    var geometry: Geometry? = null
        set(value) {
            // Clearing the cached center and label point forces the next read to recompute from
            // the new geometry.
            field = value
            centerWithZ = null
            labelPointWithZ = null
        }

    var image: Bitmap? = null
    /**
     * Stays NaN unless copied from a track location.
     */
    var horizontalAccuracy = Double.NaN
    /**
     * A POI with no layer, such as one from a track location, counts as cached.
     */
    val isCached: Boolean
        get() = layer?.isCached ?: true
    /**
     * True when any category name equals "office" ignoring case, or when poiType is one of the
     * three listed office types.
     */
    val isOffice: Boolean
        get() {
            return categories.any { it.name?.lowercase(Locale.US) == "office" } ||
                    poiType in listOf("Office-Single", "Office-Manager", "Office-Executive")
        }

    /**
     * When usePopupTitle is true, getTitle shows the popup's title instead of the field's value.
     */
    protected data class TitleField(var field: Field?, val usePopupTitle: Boolean)

    /**
     * With no category given, uses the first category. It returns null when there are no
     * categories.
     */
    protected open fun getSubtitleField(category: Category? = null): Field? {
        val poiCategory = category ?: categories.firstOrNull()
        return poiCategory?.subtitleField
    }

    /**
     * Picks the text shown for search suggestions. A blank template yields name. For CIM
     * categories, each {FIELD} token is replaced by that field's label. Otherwise the category's
     * template field labels are joined with " - ".
     */
    fun getSuggestionTemplateString(category: Category? = null): String? {
        val poiCategory = category ?: categories.firstOrNull()
        val suggestionTemplate = poiCategory?.suggestionTemplate
        val isFromCim = MapManager.getInstance().areCategoriesFromCIM()
        return when {
            suggestionTemplate.isNullOrBlank() -> name
            // The lazy .*? makes "{A}{B}" two matches rather than one spanning both tokens.
            isFromCim -> Regex("\\{.*?\\}").replace(suggestionTemplate) { match ->
                try {
                    // Strips the braces, so "{NAME}" looks up field NAME. A token naming no layer
                    // field is left in the text unchanged.
                    val field = layer?.getField(match.value.substring(1, match.value.length - 1))
                    if (field == null) {
                        match.value
                    } else {
                        layer?.getAttributeLabel(field, attributes) as? String ?: ""
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Problem parsing ${layer?.name} suggestion template $suggestionTemplate: ${e.message}")
                    ""
                }
            }
            poiCategory?.suggestionTemplateFields.isNullOrEmpty() -> name
            else -> {
                val attributeValues = attributes ?: emptyMap()
                // For example, labels "101", "" and "North" become "101 - North". If every label
                // is blank the result is "", and it falls back to name only when the field list
                // itself is null.
                val suggestionValues = poiCategory?.suggestionTemplateFields?.map { field ->
                    layer?.getAttributeLabel(field, attributeValues) as? String ?: ""
                }
                suggestionValues?.filterNot(String::isBlank)?.joinToString(separator = " - ") ?: name
            }
        }

    }

    /**
     * Produces one row per popup field, in popup definition order. Fields that exist on the layer
     * are formatted from the attributes. Any other field is looked up as a popup expression.
     */
    open fun getFeatureDetails(context: Context? = null): List<PoiDetail> {
        val result = mutableListOf<PoiDetail>()

        val thisLayer = layer
        val thisAttributes = attributes

        if (thisLayer != null && thisAttributes != null) {
            val popup = getPopup()
            val popupDef = popup?.popupDefinition
            // A popup without a definition yields no rows and no log; only a missing popup is
            // logged.
            if (popup != null && popupDef != null) {
                popupDef.fields?.forEach { popupField ->
                    val poiDetail = if (thisLayer.hasField(popupField?.fieldName)) {
                        getPoiDetail(
                            thisLayer,
                            thisAttributes,
                            popupField.fieldName,
                            popupField.label,
                            popupField.format
                        )
                    } else {
                        getPoiDetailFromPopup(popup, popupField)
                    }
                    // Rows for unmatched expressions come back null and are dropped.
                    poiDetail?.let(result::add)
                }
            } else if (popup == null) {
                Log.e("getFeatureDetails", "${thisLayer.name} has no popup definition!")
            }
        }

        return result
    }

    /**
     * Uses the Field's name and alias with default number and date formatting.
     */
    protected fun getPoiDetail(layer: IndoorsLayer, attributes: Map<String, Any>, detailField: Field?): PoiDetail? {
        return when {
            detailField != null -> getPoiDetail(layer, attributes, detailField.name, detailField.alias, null)
            else -> null
        }
    }

    /**
     * Always returns a row. Empty values and any exception yield the label with an empty value.
     */
    private fun getPoiDetail(
        thisLayer: IndoorsLayer,
        thisAttributes: Map<String, Any>,
        fieldName: String,
        fieldLabel: String,
        format: PopupFieldFormat?
    ): PoiDetail {
        try {
            val attribute = thisAttributes[fieldName]
            // The coded-value check comes before the type checks, so a domain code shows its name
            // rather than its raw value.
            val codedValue = thisLayer.getCodedValue(fieldName, attribute)
            val attributeValue: String = when {
                attribute == null -> ""
                codedValue != null -> codedValue.name ?: ""
                attribute is String -> attribute
                attribute is UUID -> attribute.toString()
                // Int is handled before the general Number branch. Long, Short and other numbers
                // fall through to toString below.
                attribute is Int -> attribute.toString()
                attribute is Double || attribute is Float -> {
                    // Decimal places come from the popup format, defaulting to 2, so 3.14159
                    // without a format becomes "3.14". String.format uses the default locale, so
                    // the decimal separator follows the device.
                    val fmt = format?.decimalPlaces ?: 2
                    val fmtStr = "%." + fmt + "f"
                    String.format(fmtStr, attribute)
                }
                attribute is Number -> attribute.toString()
                // A popup date formatter takes priority. Otherwise the Date is converted to a
                // Calendar for Utilities.formatDateTime.
                attribute is Date && format?.dateFormat?.formatter != null -> format.dateFormat.formatter.format(attribute)
                attribute is Date -> {
                    val calendarFromDate = Calendar.getInstance()
                    calendarFromDate.timeInMillis = attribute.time
                    Utilities.formatDateTime(calendarFromDate)
                }
                attribute is GregorianCalendar -> Utilities.formatDateTime(attribute)
                else -> ""
            }

            if (attributeValue.isNotEmpty()) {
                return PoiDetail(fieldLabel, attributeValue)
            }
        } catch (e: Exception) {
        }

        return PoiDetail(fieldLabel, "")
    }

    /**
     * Matches the field name against "expression/<expression name>" ignoring case, so field
     * "expression/expr0" matches an expression named "Expr0". Returns null when no expression
     * matches. The label is the expression's title.
     */
    private fun getPoiDetailFromPopup(popup: Popup?, popupField: PopupField?): PoiDetail? {
        if (popup == null || popupField == null) {
            return null
        }

        val fieldNameLowerCase = popupField.fieldName?.lowercase(Locale.getDefault())

        val popupExpression: PopupExpression? = popup.popupDefinition?.expressions?.find { expression ->
            "expression/${expression?.name?.lowercase(Locale.getDefault())}" == fieldNameLowerCase
        } ?: return null

        val label = popupExpression?.title ?: ""

        var value = ""
        try {
            // A formatting failure is logged and the row keeps an empty value.
            value = popup.getFormattedValue(popupField) ?: ""
        } catch (e: Exception) {
            Log.w(TAG, "Unable to process popup field ${popupField.fieldName} for $name: ")
        }

        return PoiDetail(label, value)
    }

    /**
     * For CIM categories, getTitleField picks either the popup title or a field's label, with name
     * and then layer name as fallbacks when no field is set. Otherwise the suggestion string is
     * used, then name, then "".
     */
    open fun getTitle(context: Context?, category: Category? = null): String {
        val poiCategory = category ?: categories.firstOrNull()
        return if (MapManager.getInstance().areCategoriesFromCIM()) {
            val titleField = getTitleField(poiCategory)
            if (titleField.usePopupTitle) {
                var popupTitle: String? = null
                try {
                    val popup = getPopup()
                    popupTitle = popup?.title
                } catch (e: Exception) {
                    Log.w(TAG, "Unable to get popup title for $name: ${e.message}")
                }
                popupTitle ?: ""
            } else {
                if (titleField.field == null) {
                    name ?: layer?.name ?: ""
                } else {
                    val titleFieldValue = layer?.getAttributeLabel(
                        titleField.field,
                        this.attributes
                    ) ?: return ""
                    titleFieldValue.toString()
                }
            }
        } else {
            getSuggestionTemplateString(poiCategory) ?: name ?: ""
        }
    }

    /**
     * Order of precedence: first the category's display field, then the layer's display field.
     * usePopupTitle is set only when the layer popup definition has a non-empty title. For
     * example, no category display field plus a popup title "{NAME}" gives
     * TitleField(layer.displayField, true).
     */
    protected open fun getTitleField(category: Category? = null): TitleField {
        val poiCategory = category ?: categories.firstOrNull()
        val categoryDisplayField = poiCategory?.displayField
        if (categoryDisplayField != null) {
            return TitleField(categoryDisplayField, false)
        }

        val layerPopupDefinition = layer?.popupDefinition ?: return TitleField(layer?.displayField, false)
        val layerTitle = layerPopupDefinition.title
        return when (layerTitle.isNullOrEmpty()) {
            true -> TitleField(layer?.displayField, false)
            else -> TitleField(layer?.displayField, true)
        }
    }

    /**
     * CIM categories use the subtitle field's label. A Workorder shows its trimmed workorderId.
     * Other POIs build text from the unit name for people, or from facility and level otherwise.
     * Any null result becomes "".
     */
    open fun getSubtitle(context: Context?, category: Category? = null): String {
        val isFromCim = MapManager.getInstance().areCategoriesFromCIM()
        return (if (isFromCim) {
            val subtitleField = getSubtitleField(category ?: categories.firstOrNull())
            layer?.getAttributeLabel(subtitleField, this.attributes)?.toString()
        } else if (this is Workorder) {
            this.workorderId?.trim()
        } else {
            val subtitleText = when (this.peoplePoi) {
                true -> Utilities.makeSubTitleText(null, this.unitName)
                else -> Utilities.makeSubTitleText(this.facilityName, this.levelName)
            }

            // Location type 0 is an outdoor location
            val subtitleTextWithOutdoor = when (this.locationType == 0) {
                true -> {
                    // An outdoor location with empty subtitle text, or with a missing or empty
                    // resource string, yields the outdoor string alone, which may be null.
                    val outdoorString = context?.resources?.getString(R.string.outdoor_location_text)
                    when {
                        !subtitleText.isEmpty() && outdoorString != null && outdoorString != "" -> subtitleText + ", " + outdoorString
                        else -> outdoorString
                    }
                }
                else -> subtitleText
            }

            when {
                // Blank text falls back to the area name looked up by areaId.
                subtitleTextWithOutdoor.isNullOrBlank() -> MapManager.getInstance().indoorsMap?.areasTable?.getAreaNameForAreaId(this.areaId)
                else -> subtitleTextWithOutdoor
            }
        }) ?: ""
    }

    /**
     * False when either list is empty.
     */
    fun isInCategories(checkCategories: List<Category>): Boolean {
        return this.categories.any { it in checkCategories }
    }

    /**
     * Without a level name or a context, returns the site name or "". With both facility and site,
     * it formats all three. With facility only, it formats level and facility. Otherwise it
     * returns the level name alone, and the site name is dropped.
     */
    fun getLevelFacilitySiteString(context: Context?): String {
        val levelNameStr = levelName
        val facilityNameStr = facilityName
        val siteNameStr = siteName

        if (levelNameStr.isNullOrEmpty() || context == null) {
            return if (siteNameStr.isNullOrEmpty()) "" else siteNameStr
        }

        return when {
            !facilityNameStr.isNullOrEmpty() && !siteNameStr.isNullOrEmpty() -> {
                val formatString = context.getString(R.string.level_facility_site)
                String.format(formatString, levelNameStr, facilityNameStr, siteNameStr)
            }
            !facilityNameStr.isNullOrEmpty() -> {
                val formatString = context.getString(R.string.level_facility)
                String.format(formatString, levelNameStr, facilityNameStr)
            }
            else -> levelNameStr
        }
    }

    /**
     * Builds a Popup only when the layer has popups enabled and a popup definition. Failures are
     * logged and return null.
     */
    private fun getPopup(): Popup? {
        var popup: Popup? = null
        val thisLayer = layer
        if (thisLayer != null) {
            try {
                if (thisLayer.isPopupEnabled) {
                    val popupDefinition = thisLayer.popupDefinition
                    if (popupDefinition != null) {
                        // A missing geometry is replaced by an empty polyline so that a Graphic
                        // can still be built.
                        val emptyGeom = Polyline(Part(listOf()))
                        val geom = geometry ?: emptyGeom
                        val attrs = attributes ?: mutableMapOf()
                        // toMutableMap copies the attributes, so nulling blob values below leaves
                        // poi.attributes untouched.
                        val attributesMutable: MutableMap<String, Any?> = attrs.toMutableMap()
                        val graphic = createGraphicForPopup(geom, attributesMutable)
                        popup = Popup(graphic, popupDefinition)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to create popup for $name - ${thisLayer.name}: ${e.message}")
            }
        }
        return popup

    }

    // Helper function for the Graphic that goes in a Popup.
    // If the graphic attributes contain a blob field, setting it to null is necessary, or else the Graphic constructor will fail.
    @Throws(IllegalArgumentException::class)
    private fun createGraphicForPopup(geom: Geometry, attrs: MutableMap<String, Any?>): Graphic {
        return try {
            Graphic(geom, attrs)
        } catch (iae: IllegalArgumentException) {
            val thisLayer = layer
            // Upper-casing both sides makes the blob field match ignore case.
            val blobFieldNames = thisLayer?.fields?.filter { it.fieldType == Field.Type.BLOB }?.map { it.name.uppercase(Locale.getDefault()) }

            var removedBlob = false
            if (!blobFieldNames.isNullOrEmpty()) {
                // Keys stay in the map; only their values are set to null.
                attrs.keys.forEach { s ->
                    val su = s.uppercase(Locale.getDefault())
                    if (blobFieldNames.contains(su)) {
                        attrs[s] = null
                        removedBlob = true
                    }
                }
            }

            if (removedBlob) {
                Graphic(geom, attrs)
            } else {
                // If no blob value was nulled, the retry could not help, so the original exception
                // is rethrown.
                throw iae
            }
        }
    }

    /**
     * Point geometry is returned as is. Other geometries use their extent center, lifted to Z by
     * the layer, and the result is cached until geometry is reassigned. If the layer returns null,
     * the next read computes it again.
     */
    var centerWithZ: Point? = null
        private set
        get() {
            val thisGeometry = this.geometry
            return when {
                thisGeometry == null -> null
                thisGeometry.geometryType == GeometryType.POINT -> geometry as? Point
                else -> {
                    // Get center with Z
                    if (field == null) {
                        val center = thisGeometry.extent?.center
                        field = layer?.getGeometryWithZ(center, this.attributes) as? Point
                    }
                    field
                }
            }
        }

    /**
     * Polygons use GeometryEngine.labelPoint. Other geometry types use the extent center. Empty
     * geometry gives null. The Z-lifted result is cached like centerWithZ.
     */
    var labelPointWithZ: Point? = null
        private set
        get() {
            val thisGeometry = this.geometry
            return when {
                thisGeometry == null -> null
                thisGeometry.isEmpty -> null
                thisGeometry.geometryType == GeometryType.POINT -> geometry as? Point
                else -> {
                    if (field == null) {
                        // Get label point with Z
                        val labelPoint: Geometry? = when {
                            thisGeometry.geometryType == null -> null
                            thisGeometry.geometryType == GeometryType.POLYGON -> {
                                try {
                                    GeometryEngine.labelPoint(thisGeometry as? Polygon)
                                } catch (e: Exception) {
                                    try {
                                        // If there is no label point, generalize the Polygon
                                        // and try getting the label point again
                                        val generalizedPolygon = GeometryEngine.generalize(thisGeometry, 0.1, true)
                                        GeometryEngine.labelPoint(generalizedPolygon as? Polygon)
                                    } catch (e: Exception) {
                                        thisGeometry.extent.center
                                    }
                                }
                            }
                            else -> thisGeometry.extent.center
                        }
                        field = layer?.getGeometryWithZ(labelPoint, this.attributes) as? Point
                    }
                    field
                }
            }
        }

    fun areContentsTheSame(compareItem: Poi): Boolean {
        return this == compareItem
    }

    /**
     * Both ids must be non-null, so two POIs without ids never count as the same item.
     */
    fun areItemsTheSame(compareItem: Poi): Boolean {
        val thisUniqueId = this.uniqueId
        val compareUniqueId = compareItem.uniqueId
        return thisUniqueId != null && compareUniqueId != null && thisUniqueId == compareUniqueId
    }

    /**
     * Read through the layer's objectIdField and returned as a string. It is null when there is no
     * layer or no value.
     */
    val objectId: String?
        get() = IndoorsLayer.getAttribute(layer?.objectIdField, attributes)?.toString()

    companion object {
        private val TAG = Poi::class.java.simpleName

        // parseUniqueId splits at the last "@", so a uid may contain "@" but a layer name must
        // not.
        private const val UNIQUE_ID_SEPARATOR = "@"
        fun createFromFeature(feature: Feature, layer: IndoorsLayer): Poi {
            return createFromAttributes(feature.attributes, feature.geometry, layer)
        }

        // Chooses the model by layer role. If the layer is not of the role-specific class, a plain
        // Poi is created instead. poiToCreate is reused only on the people and plain paths.
        fun createFromAttributes(attributes: Map<String, Any>, geometry: Geometry?, layer: IndoorsLayer, poiToCreate: Poi? = null): Poi {
            return when (layer.role) {
                IndoorsLayer.Role.PEOPLE -> Poi.createPeopleFromAttributes(attributes, geometry, layer, poiToCreate)
                IndoorsLayer.Role.UNITS -> {
                    val unitsLayer = layer as? UnitsLayer
                    if (unitsLayer != null) {
                        com.esri.indoors.models.IndoorsUnit.createUnitFromAttributes(attributes, geometry, unitsLayer)
                    } else {
                        Poi.createPoiFromAttributes(attributes, geometry, layer, poiToCreate)
                    }
                }

                IndoorsLayer.Role.WORKORDERS -> {
                    val workorderLayer = layer as? WorkorderLayer
                    if (workorderLayer != null) {
                        com.esri.indoors.models.Workorder.createWorkorderFromAttributes(attributes, geometry, workorderLayer)
                    } else {
                        Poi.createPoiFromAttributes(attributes, geometry, layer, poiToCreate)
                    }
                }

                IndoorsLayer.Role.RESERVATIONS -> {
                    val reservationsLayer = layer as? ReservationsLayer
                    if (reservationsLayer != null) {
                        Reservation.createReservationFromAttributes(attributes, geometry, reservationsLayer)
                    } else {
                        Poi.createPoiFromAttributes(attributes, geometry, layer, poiToCreate)
                    }
                }

                else -> Poi.createPoiFromAttributes(attributes, geometry, layer, poiToCreate)
            }
        }

        // Looks up the person by userId, using "" when it is null. The geometry is projected to
        // Web Mercator, and the raw geometry is kept if projection throws. The POI has no layer or
        // attributes, and its uniqueId comes from MapManager.
        fun createFromTrackLocation(trackLocation: TrackLocation): Poi {
            val poi = Poi()
            val trackingManager = com.esri.indoors.locationTracking.LocationTrackingManager.getInstance()

            val peopleRegistry = trackingManager.peopleRegistry
            val personInfo = peopleRegistry?.findBy(trackLocation.userId ?: "")

            poi.currentLocationPoi = true
            poi.verticalOrder = trackLocation.floor ?: 0
            poi.horizontalAccuracy = trackLocation.horizontalAccuracy

            poi.geometry = try {
                GeometryEngine.project(trackLocation.geometry, SpatialReferences.getWebMercator())
            } catch (exception: Exception) {
                trackLocation.geometry
            }

            poi.name = personInfo?.fullName ?: ""
            poi.longName = personInfo?.fullName ?: ""
            poi.uniqueId = MapManager.getInstance().currentTrackLocationPoiUniqueId

            return poi
        }

        fun createPoiFromAttributes(attrs: Map<String, Any>?, geometry: Geometry?, layer: IndoorsLayer, poiToCreate: Poi? = null): Poi {
            val poi = poiToCreate ?: Poi()
            // Resetting both flags matters when a reused poiToCreate carries values from an
            // earlier feature.
            poi.peoplePoi = false
            poi.hasMultipleAssignments = false
            populatePoiProperties(poi, attrs ?: emptyMap(), geometry, layer)
            return poi
        }

        private fun createPeopleFromAttributes(attrs: Map<String, Any>?, geometry: Geometry?, layer: IndoorsLayer, poiToCreate: Poi? = null): Poi {
            val poi = poiToCreate ?: Poi()
            // hasMultipleAssignments is left as it was on a reused instance.
            poi.peoplePoi = true
            populatePoiProperties(poi, attrs ?: emptyMap(), geometry, layer)
            return poi
        }

        // People layers read NAME, USERTYPE and EMAIL, while other layers read NAME_LONG, USE_TYPE
        // and CONTACT_EMAIL. Everything runs in one try, so an exception stops filling at that
        // point and the remaining properties keep their earlier values.
        private fun populatePoiProperties(poi: Poi, attributes: Map<String, Any>, geometry: Geometry?, layer: IndoorsLayer) {
            val uidField = layer.uidField
            val nameField = layer.nameField
            val contactPhoneField = layer.getField("CONTACT_PHONE")
            val contactExtensionField = layer.getField("CONTACT_EXTENSION")
            val sectionNameField = layer.getField("SECTION_NAME")
            val unitIdField = layer.getField("UNIT_ID")
            val unitNameField = layer.getField("UNIT_NAME")
            val scheduleEmailField = layer.getField("SCHEDULE_EMAIL")
            val areaIdField = layer.getField("AREA_ID")
            val nameLongField = when (poi.peoplePoi) {
                true -> layer.getField("NAME")
                else -> layer.getField("NAME_LONG")
            }
            val poiTypeField = when (poi.peoplePoi) {
                true -> layer.getField("USERTYPE")
                else -> layer.getField("USE_TYPE")
            }
            val emailField = when (poi.peoplePoi) {
                true -> layer.getField("EMAIL")
                else -> layer.getField("CONTACT_EMAIL")
            }

            try {
                // Level must be resolved first, because facility is derived from level and site
                // from facility.
                val level = layer.getLevel(attributes, geometry)
                val facility = layer.getFacility(attributes, level)
                val site = layer.getSite(attributes, facility)
                poi.uid = IndoorsLayer.getAttribute(uidField, attributes)?.toString()
                // uniqueId changes only when a uid exists, so a reused POI without a uid keeps its
                // old uniqueId.
                poi.uid?.let { poi.uniqueId = makeUniqueId(it, layer.name) }
                poi.attributes = attributes
                poi.layer = layer
                // Assigning through the setter also clears the cached centerWithZ and labelPointWithZ.
                poi.geometry = layer.getGeometryWithZ(geometry, attributes, level)
                poi.levelId = layer.getLevelId(attributes, geometry, level)
                poi.levelName = layer.getLevelName(attributes, geometry, level)
                poi.verticalOrder = layer.getVerticalOrder(attributes, geometry, level) ?: 0
                poi.facilityId = layer.getFacilityId(attributes, facility)
                poi.facilityName = layer.getFacilityName(attributes, facility)
                poi.siteId = layer.getSiteId(attributes, site)
                poi.siteName = layer.getSiteName(attributes, site)

                // The as? String casts turn non-string values into null. For example, a numeric
                // UNIT_ID leaves unitId null.
                poi.areaId = IndoorsLayer.getAttribute(areaIdField, attributes) as? String
                poi.unitId = IndoorsLayer.getAttribute(unitIdField, attributes) as? String
                poi.unitName = IndoorsLayer.getAttribute(unitNameField, attributes) as? String
                poi.sectionName = IndoorsLayer.getAttribute(sectionNameField, attributes) as? String
                poi.name = IndoorsLayer.getAttribute(nameField, attributes) as? String
                // Features from a levels layer that have no name take the level's display name.
                if (layer.role == IndoorsLayer.Role.LEVELS && poi.name == null) {
                    poi.name = level?.displayName
                }
                poi.longName = IndoorsLayer.getAttribute(nameLongField, attributes) as? String
                poi.poiType = IndoorsLayer.getAttribute(poiTypeField, attributes) as? String

                poi.phoneNumber = IndoorsLayer.getAttribute(contactPhoneField, attributes) as? String
                poi.extension = getExtension(contactExtensionField, attributes)

                poi.email = IndoorsLayer.getAttribute(emailField, attributes) as? String
                poi.scheduleEmail = IndoorsLayer.getAttribute(scheduleEmailField, attributes) as? String

                if (!poi.peoplePoi) {
                    // Any value that is not an Int, including null, falls back to 1.
                    poi.locationType = IndoorsLayer.getAttribute(layer.getField("LOCATION_TYPE"), attributes) as? Int ?: 1
                }
            } catch (e: Exception) {
                Log.e("populatePoiProperties", "Error: ${e.message}")
            }
        }

        // Unlike the other contact fields, a non-string value is kept as text, so 1234 becomes
        // "1234". A missing value or a failed conversion gives null.
        private fun getExtension(field: Field?, attributes: Map<String, Any>): String? {
            var extension = IndoorsLayer.getAttribute(field, attributes)
            if (extension != null && extension !is String) {
                extension = try {
                    extension.toString()
                } catch (e: Exception) {
                    Log.e("POI", "Could not convert contact extension to string: ${e.message}")
                    null
                }
            }
            if (extension is String) {
                return extension
            }
            return null

        }

        val distanceComparator = Comparator<Poi> { first: Poi, second: Poi ->
            distanceCompare(first, second)
        }

        // Prefers network distance over straight-line distance. POIs with no distance sort after
        // those with one. For example, 5.0 against null gives -1, and null against null gives 0.
        fun distanceCompare(first: Poi, second: Poi): Int {
            val distance1 = first.networkDistanceFromSource ?: first.distanceFromSource
            val distance2 = second.networkDistanceFromSource ?: second.distanceFromSource
            return when {
                distance1 == distance2 -> 0
                distance1 == null -> 1
                distance2 == null -> -1
                else -> distance1.compareTo(distance2)
            }
        }

        private fun makeUniqueId(uid: String, secondId: String? = null): String {
            return if (secondId != null) uid + UNIQUE_ID_SEPARATOR + secondId else uid
        }

        // Returns the layer name first and the uid second, the reverse of makeUniqueId. For
        // example, "42@Rooms" gives ("Rooms", "42"), and a string without "@" gives ("", whole
        // string).
        fun parseUniqueId(uniqueId: String): Pair<String, String> {
            val atIndex = uniqueId.lastIndexOf(UNIQUE_ID_SEPARATOR)
            return try {
                when (atIndex > -1) {
                    true -> Pair(uniqueId.substring(atIndex + 1), uniqueId.substring(0, atIndex))
                    else -> Pair("", uniqueId)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to parse unique ID '$uniqueId': ${e.message}")
                Pair("", uniqueId)
            }
        }
    }

    /**
     * Queries the layer for this uid through
     * FeatureHelper.queryAllFeaturesWithoutDefinitionExpression. The promise resolves only when
     * exactly one ArcGISFeature comes back. Zero results, several results, or a non-ArcGISFeature
     * reject it, and a missing layer or uid rejects it at once.
     */
    protected fun getFeature(returnGeometry: Boolean): Promise<ArcGISFeature, Exception> {
        val deferred = deferred<ArcGISFeature, Exception>()

        val indoorsLayer = this.layer
        val uid = this.uid

        if (indoorsLayer != null && uid != null) {
            val queryParameters = QueryParameters()
            queryParameters.whereClause = MapManager.getInstance().composeUidsWhereClause(indoorsLayer, listOf(uid))
            queryParameters.setReturnGeometry(returnGeometry)

            FeatureHelper.queryAllFeaturesWithoutDefinitionExpression(indoorsLayer, queryParameters, true).success { result ->
                val numResults = result.count()
                when {
                    numResults < 1 -> deferred.reject(Exception("No feature was found."))
                    numResults > 1 -> deferred.reject(Exception("More than one feature was found."))
                    else -> {
                        val foundFeature = result.firstOrNull() as? ArcGISFeature
                        if (foundFeature != null) {
                            deferred.resolve(foundFeature)
                        } else {
                            deferred.reject(Exception("Existing feature could not be loaded."))
                        }
                    }
                }
            }.fail { exception ->
                deferred.reject(exception)
            }

        } else {
            deferred.reject(Exception("No layer or unique ID to get the feature."))
        }

        return deferred.promise
    }

}
