/*
 * Maps event-specific attribute fields onto a layer whose role is EVENTS, queries the events that
 * overlap a given day, and turns the returned features into CalendarEvent objects. Field mapping
 * runs once at construction and again whenever mapAllFields is called, so the field properties
 * always reflect the layer's current fields. The day query waits for reloadIfNeeded to settle
 * before reading the date fields, and reports failures through a Kovenant promise. Every error has
 * a user-facing message when a Context is given, and a plain message when it is not.
 */
package com.esri.indoors.indoorsModel

import android.content.Context
import android.util.Log
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.FeatureQueryResult
import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.indoors.R
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.helpers.OverrideMessageException
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.CalendarEvent
import com.esri.indoors.models.Poi
import java.util.Calendar
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class EventsLayer(mapLayer: MapLayerRef, floorAwareProperties: FloorAwareProperties.FloorAwareLayerProperties?) : IndoorsLayer(mapLayer, IndoorsLayer.Role.EVENTS, floorAwareProperties) {
    /**
     * Each mapped field stays null when the layer has no field of that name; the two date fields
     * are also null when their type is not DATE.
     */
    var eventIdField: Field? = null
    var unitNameField: Field? = null
    var useTypeField: Field? = null
    var dateStartField: Field? = null
    var dateEndField: Field? = null

    override fun mapAllFields() {
        super.mapAllFields()
        // Runs after the base mapping, so the event mappings, including nameField set to NAME,
        // replace whatever the base mapping set.
        mapEventFields()
    }

    init {
        mapEventFields()
    }

    private fun mapEventFields() {
        val fieldNameEventId = "EVENT_ID"
        val fieldNameEventName = "NAME"
        val fieldNameUnitName = "UNIT_NAME"
        val fieldNameUseType = "USE_TYPE"
        val fieldNameDateStart = "DATE_START"
        val fieldNameDateEnd = "DATE_END"
        eventIdField = getField(fieldNameEventId)
        nameField = getField(fieldNameEventName)
        unitNameField = getField(fieldNameUnitName)
        useTypeField = getField(fieldNameUseType)
        // Prefer the layer's time info fields, fall back to the default date field names
        val timeInfo = timeInfo
        // Both time info fields must be non-empty; if only one is set, both date fields fall back
        // to DATE_START and DATE_END.
        if (timeInfo != null && timeInfo.startTimeField?.isNotEmpty() == true &&
                timeInfo.endTimeField?.isNotEmpty() == true) {
            dateStartField = getField(timeInfo.startTimeField)
            dateEndField = getField(timeInfo.endTimeField)
        } else {
            dateStartField = getField(fieldNameDateStart)
            dateEndField = getField(fieldNameDateEnd)
        }
        // A missing field is also cleared here, because null is never equal to Field.Type.DATE.
        if (dateStartField?.fieldType != Field.Type.DATE) {
            dateStartField = null
        }
        if (dateEndField?.fieldType != Field.Type.DATE) {
            dateEndField = null
        }
    }

    fun queryEventsOnDay(calendar: Calendar, context: Context?): Promise<FeatureQueryResult, Exception> {
        val deferred = deferred<FeatureQueryResult, Exception>()
        // always runs whether or not the reload succeeded; a failed load then surfaces as null
        // date fields and is reported through the isLoaded check below.
        reloadIfNeeded().always {
            // Clones keep the caller's calendar unchanged while the day's bounds are computed.
            val startOfDay = Utilities.setCalendarTimeToBeginningOfDay(calendar.clone() as Calendar)
            val endOfDay = Utilities.setCalendarTimeToEndOfDay(calendar.clone() as Calendar)
            val startField = dateStartField
            val endField = dateEndField
            if (startField != null && endField != null) {
                val queryParams = QueryParameters()
                queryParams.outSpatialReference = MapManager.getInstance().currentMap?.spatialReference
                // Events overlapping the given day
                queryParams.whereClause = "${startField.name} < ${Utilities.formatCalendarForWhereClause(endOfDay)} AND ${endField.name} > ${Utilities.formatCalendarForWhereClause(startOfDay)}"
                FeatureHelper.queryAllFeaturesWithoutDefinitionExpression(this, queryParams).
                        success { result -> deferred.resolve(result) }.
                        fail { t ->
                            Log.e(TAG, "Unable to query events: " + t.message)
                            val err = if (context != null) {
                                // The localized message is shown to the user, and the raw failure
                                // message is carried as the second argument.
                                OverrideMessageException(getQueryErrorMessage(context), t.message)
                            } else {
                                t
                            }
                            deferred.reject(err)
                        }
            } else {
                val err = if (context != null) {
                    // When the layer is loaded, the date fields are genuinely absent or not DATE
                    // typed; otherwise the load itself failed, so the message depends on the
                    // network.
                    if (isLoaded) {
                        OverrideMessageException(context.getString(R.string.events_date_fields_not_configured))
                    } else {
                        OverrideMessageException(getQueryErrorMessage(context))
                    }
                } else {
                    Exception("Unable to query events. No start or end date field.")
                }
                deferred.reject(err)
            }
        }
        return deferred.promise
        }

    private fun getQueryErrorMessage(context: Context) =
        if (Utilities.isNetworkAvailable(context)) {
            context.getString(R.string.events_layer_service_unavailable)
        } else {
            context.getString(R.string.events_layer_no_network_connection)
        }

    fun featureToCalendarEvent(feature: Feature?): CalendarEvent? {
        if (feature == null) {
            return null
        }
        // The as? casts turn a missing attribute or one of an unexpected type into null instead of
        // throwing.
        val id = IndoorsLayer.getAttribute(eventIdField, feature.attributes) as? String
        val name = IndoorsLayer.getAttribute(nameField, feature.attributes) as? String
        val dateStart = IndoorsLayer.getAttribute(dateStartField, feature.attributes) as? Calendar
        val dateEnd = IndoorsLayer.getAttribute(dateEndField, feature.attributes) as? Calendar
        // Uses the time zone's display name, not its ID, taken from the start date only.
        val timeZoneId = dateStart?.timeZone?.displayName
        val unitName = IndoorsLayer.getAttribute(unitNameField, feature.attributes) as? String
        val facilityName = IndoorsLayer.getAttribute(facilityNameField, feature.attributes) as? String
        val useType = IndoorsLayer.getAttribute(useTypeField, feature.attributes) as? String
        // An event is built only when id, name, start and end are all present; unit, facility and
        // use type may be null.
        return if (id != null && name != null && dateStart != null && dateEnd != null) {
            val poi = Poi.createFromFeature(feature, this)
            CalendarEvent(id, name, dateStart.timeInMillis, dateEnd.timeInMillis, timeZoneId, false,
                    unitName, facilityName, useType, mappedPoi = poi)
        } else {
            Log.w(TAG, "Not all properties set for feature event. Skip.")
            null
        }
    }

    companion object {
        private val TAG = EventsLayer::class.java.simpleName
    }
}
