/*
 * Wraps the units layer of an indoor map: it resolves named attribute fields, builds where clauses
 * for meeting rooms and hotels, and returns results through Kovenant promises. The init block and
 * mapAllFields fill the nullable field references, and every clause builder then reads those field
 * names. Each query method creates a deferred, starts a FeatureHelper, MapManager or base-class
 * query, and settles the deferred from that query's success or fail callback. The existence checks
 * write their outcome to PortalManager's stored portal item, and they fall back to that stored
 * item when the count fails or the schedule email field is missing.
 */
package com.esri.indoors.indoorsModel

import android.util.Log
import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.geometry.Point
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.PortalManager
import com.esri.indoors.models.IndoorsQueryParameters
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Poi
import java.util.Locale
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.task

/**
 * Units-role layer whose queries build IndoorsUnit objects from feature attributes, or filter the
 * base class's Poi results down to units.
 */
class UnitsLayer(mapLayer: MapLayerRef,
                 floorAwareProperties: FloorAwareProperties.FloorAwareLayerProperties?):
    IndoorsLayer(mapLayer, IndoorsLayer.Role.UNITS, floorAwareProperties) {

    /**
     * Each field reference is whatever getField returns for its attribute name, and later clauses
     * interpolate the field's name, so a null reference reaches the SQL text as the literal null.
     */
    var scheduleEmailField: Field? = null
    var assignmentTypeField: Field? = null
    var areaIdField: Field? = null
    var useTypeField: Field? = null
    var unitIdField: Field? = null
    var capacityField: Field? = null
    var reservationMethodField: Field? = null

    /**
     * Field lists looked up by coded-value domain name instead of by field name; the three
     * ...HaveValidDataTypes checks read them.
     */
    var commonHotelMeetingsEquipmentField: List<Field>? = null
    var hotelEquipmentFields: List<Field>? = null
    var meetingRoomEquipmentFields: List<Field>? = null

    /**
     * Mapping at construction lets the field references be used as soon as the layer exists,
     * before any later remap.
     */
    init {
        mapUnitsFields()
    }

    /**
     * The base mapping runs first, then the unit fields are looked up again, so a remap refreshes
     * them together with the inherited fields.
     */
    override fun mapAllFields() {
        super.mapAllFields()
        mapUnitsFields()
    }

    private fun mapUnitsFields() {
        scheduleEmailField = getField("SCHEDULE_EMAIL")
        assignmentTypeField = getField("ASSIGNMENT_TYPE")
        areaIdField = getField("AREA_ID")
        useTypeField = getField("USE_TYPE")
        unitIdField = getField("UNIT_ID")

        capacityField = getField("CAPACITY")
        reservationMethodField = getField("RESERVATION_METHOD")
        commonHotelMeetingsEquipmentField = getFieldsWithDomain("DOM_EQUIPMENT")
        hotelEquipmentFields = getFieldsWithDomain("DOM_EQUIPMENT_HOTEL")
        meetingRoomEquipmentFields = getFieldsWithDomain("DOM_EQUIPMENT_MEETING")
    }

    /**
     * A null or blank clause (for example "  ") becomes null parameters, so the query runs without
     * an extra filter instead of with an empty where clause.
     */
    fun queryForUnits(whereClause: String? = null, resolveOnError: Boolean = true): Promise<List<IndoorsUnit>, Exception> {
        var indoorsQueryParameters: IndoorsQueryParameters? = null
        if (!whereClause.isNullOrBlank()) {
            indoorsQueryParameters = IndoorsQueryParameters(whereClause)
        }

        return queryForUnits(indoorsQueryParameters, resolveOnError = resolveOnError)
    }

    /**
     * Runs the base POI query and keeps only the results that are IndoorsUnit instances; with
     * resolveOnError the caller gets an empty list instead of a rejection.
     */
    fun queryForUnits(indoorsQueryParameters: IndoorsQueryParameters?,
                      fromPoint: Point? = null,
                      resolveOnError: Boolean = true): Promise<List<IndoorsUnit>, Exception> {

        val deferred = deferred<List<IndoorsUnit>, Exception>()

        // resolveOnError is also passed to the base query, so that query may already resolve on
        // error before this method's fail branch is reached.
        queryForPois(indoorsQueryParameters, fromPoint, resolveOnError)

            .success {
                val units = mutableListOf<IndoorsUnit>()
                for (poi in it) {
                    // Pois that are not units are dropped silently, so the list can be shorter
                    // than the raw result.
                    if (poi is IndoorsUnit)
                        units.add(poi)
                }

                deferred.resolve(units)
            }

            .fail {
                if (resolveOnError)
                    deferred.resolve(listOf())
                else
                    deferred.reject(it)
            }

        return deferred.promise
    }

    /**
     * Returns units that match the meeting-room clause of the active reservation model, ANDed with
     * the caller's optional clause through Utilities.appendToWhereClause; any query failure
     * rejects.
     */
    fun getMeetingRoomsFromUnitsLayer(whereClause: String? = null): Promise<List<IndoorsUnit>, Exception> {
        val deferred = deferred<List<IndoorsUnit>, Exception>()
        val params = QueryParameters()
        // Copying the property to a local val gives a stable value that the null check below can
        // smart-cast.
        val scheduleEmailField = scheduleEmailField

        // In the reservation model the clause does not use the schedule email field, so no null
        // check is needed on this branch.
        if (MapManager.getInstance().useIndoorsReservationModel()) {
            params.whereClause = Utilities.appendToWhereClause(getMeetingRoomWhereClause(), whereClause)
        } else {
            // Without a schedule email field there are no O365 meeting rooms to look up
            if (scheduleEmailField == null) {
                deferred.resolve(listOf())
                return deferred.promise
            }

            params.whereClause = Utilities.appendToWhereClause(getMeetingRoomWhereClause(), whereClause)
        }

        FeatureHelper.queryAllFeaturesWithoutDefinitionExpression(this, params, true)
            .success {
                // Building units runs in a Kovenant task, off the callback thread, and the
                // deferred resolves when the task finishes.
                task {
                    val meetingRooms = mutableListOf<IndoorsUnit>()
                    for (result in it) {
                        // Null entries in the query result are skipped, not turned into units.
                        if (result != null) {
                            meetingRooms.add(IndoorsUnit.createUnitFromAttributes(result.attributes,
                                result.geometry,
                                this@UnitsLayer))
                        }
                    }

                    deferred.resolve(meetingRooms.toList())
                }
            }

            .fail {
                // Unlike queryForUnits, this method has no resolve-on-error option, so callers
                // must handle the rejection.
                deferred.reject(it)
                Log.e(TAG, "Couldn't get meeting rooms from units layer ${it.message}")
            }

        return deferred.promise
    }

    /**
     * Builds a case-insensitive substring match: with a field named ASSIGNMENT_TYPE and a raw
     * value "abc" the result is (UPPER(ASSIGNMENT_TYPE) LIKE '%ABC%'). The !! throws when the type
     * has no raw value.
     */
    fun getAssignmentTypeWhereClause(assignmentType: IndoorsSchema.AssignmentType): String {
        return "(UPPER(${assignmentTypeField?.name}) LIKE '%${assignmentType.raw!!.uppercase(Locale.getDefault())}%')"
    }

    /**
     * The model flag is read on every call, so the same layer can produce different clauses if
     * MapManager's setting changes.
     */
    fun getMeetingRoomWhereClause(): String {
        return if (MapManager.getInstance().useIndoorsReservationModel())
            getIndoorsReservationModelMeetingsWhereClause()
        else
            getMicrosoftModelMeetingsWhereClause()
    }

    /**
     * Yields for example (RESERVATION_METHOD = v) AND (AREA_ID IS NULL OR AREA_ID = ''), where v
     * is the AUTOMATIC raw value inserted without quotes; the area part is added only when the
     * area id field exists.
     */
    fun getIndoorsReservationModelMeetingsWhereClause(): String {
        var whereClause = "(${reservationMethodField?.name} = ${IndoorsSchema.ReservationMethod.AUTOMATIC.raw})"
        val areaIdField = areaIdField
        if (areaIdField != null) {
            // Only units without an area id
            whereClause += " AND (${areaIdField.name} IS NULL OR ${areaIdField.name} = '')"
        }

        return whereClause
    }

    /**
     * Matches units whose schedule email is non-null and non-empty, plus the same no-area-id
     * restriction as the reservation-model clause when that field exists.
     */
    fun getMicrosoftModelMeetingsWhereClause(): String {
        var whereClause = "(${scheduleEmailField?.name} IS NOT NULL AND ${scheduleEmailField?.name} <> '')"
        val areaIdField = areaIdField

        if (areaIdField != null)
            whereClause += " AND (${areaIdField.name} IS NULL OR ${areaIdField.name} = '')"

        return whereClause
    }

    /**
     * Hotels are units whose assignment type contains the HOTEL raw value, optionally narrowed by
     * the caller's clause; any failure rejects.
     */
    fun getHotelsFromUnits(whereClause: String? = null): Promise<List<IndoorsUnit>, Exception> {
        val deferred = deferred<List<IndoorsUnit>, Exception>()
        val params = QueryParameters()
        val buildingClause = getAssignmentTypeWhereClause(IndoorsSchema.AssignmentType.HOTEL)
        params.whereClause = Utilities.appendToWhereClause(buildingClause, whereClause)

        FeatureHelper.queryAllFeaturesWithoutDefinitionExpression(this, params, true)
            .success {
                task {
                    val hotels = mutableListOf<IndoorsUnit>()
                    for (result in it) {
                        if (result != null)
                            hotels.add(IndoorsUnit.createUnitFromAttributes(result.attributes, result.geometry, this@UnitsLayer))
                    }

                    deferred.resolve(hotels)
                }
            }

            .fail {
                deferred.reject(it)
                Log.e(TAG, "QueryWorkSpace: ${it.message}")
            }

        return deferred.promise
    }

    /**
     * An empty id list resolves to an empty list at once and no query is made.
     */
    fun getHotelsForAreaIds(areaIds: List<String>): Promise<List<IndoorsUnit>, Exception> {
        val deferred = deferred<List<IndoorsUnit>, Exception>()

        if (areaIds.isEmpty()) {
            deferred.resolve(listOf())
            return deferred.promise
        }

        val buildingClause = getAssignmentTypeWhereClause(IndoorsSchema.AssignmentType.HOTEL)
        // The area id clause comes from MapManager and is ANDed with the hotel clause below.
        val areaIdWhereClause = MapManager.getInstance().composeUidsWhereClause(this, areaIds, areaIdField)

        // queryForUnits runs with its default resolveOnError, so a failed query arrives here as an
        // empty list.
        queryForUnits("$buildingClause AND $areaIdWhereClause")

            .success {
                deferred.resolve(it)
            }

            .fail {
                deferred.reject(it)
            }

        return deferred.promise
    }



    /**
     * Runs the model-specific checks together and resolves a pair of (Indoors result, O365
     * result); getOrElse fills any missing entry with false.
     */
    fun doesUnitsLayerContainMeetingRooms(): Promise<Pair<Boolean, Boolean>, Exception> {
        val deferred = deferred<Pair<Boolean, Boolean>, Exception>()


        all(listOf(doesUnitsLayerContainIndoorsMeetingRooms(), doesUnitsLayerContainO365MeetingRooms()))
            .success { list ->
                val containsIndoorsMeetingRooms = list.getOrElse(0) { false }
                val containsO365MeetingRooms = list.getOrElse(1) { false }
                deferred.resolve(Pair(containsIndoorsMeetingRooms, containsO365MeetingRooms))
            }
            .fail {
                deferred.reject(it)
            }

        return deferred.promise
    }

    /**
     * Counts units that match getMeetingRoomWhereClause, so the count follows whichever model is
     * active, and any count above zero means true. The outcome is stored in the DB with the last
     * flag set to false.
     */
    private fun doesUnitsLayerContainIndoorsMeetingRooms(): Promise<Boolean, Exception> {
        val deferred = deferred<Boolean, Exception>()
        val params = QueryParameters()
        params.whereClause = getMeetingRoomWhereClause()


        FeatureHelper.getFeatureCount(this, params)
            .success {
                var containsMeetingRooms = false

                if (it > 0) {
                    containsMeetingRooms = true
                }

                PortalManager.getInstance().setContainsReservationUnitsForPortalItemFromDB(containsMeetingRooms, ReservationsLayer.ReservationType.MEETING_ROOM, false)

                deferred.resolve(containsMeetingRooms)
            }

            .fail {
                Log.e(TAG, "Unable to check for Indoors meeting rooms: ${it.message}: ${it.cause?.message}")

                // On failure the stored portal item decides the answer, and the answer is false
                // when no item is stored.
                val dbPortalItem = PortalManager.getInstance().currentPortalItemFromDB

                deferred.resolve((dbPortalItem?.hasIndoorsMeetingRooms ?: false))
            }

        return deferred.promise
    }

    /**
     * Without a schedule email field the stored portal item is used and no query runs; otherwise
     * the O365 clause is counted and stored with the last flag set to true.
     */
    private fun doesUnitsLayerContainO365MeetingRooms(): Promise<Boolean, Exception> {
        val deferred = deferred<Boolean, Exception>()

        if (scheduleEmailField == null) {
            val exception = Exception("Unable to check for O365 meeting rooms: No schedule email field on Units layer")
            Log.w(TAG, exception.message ?: "")

            val dbPortalItem = PortalManager.getInstance().currentPortalItemFromDB

            deferred.resolve((dbPortalItem?.hasO365MeetingRooms ?: false))
            return deferred.promise
        }

        val params = QueryParameters()
        params.whereClause = getMicrosoftModelMeetingsWhereClause()

        FeatureHelper.getFeatureCount(this, params)
            .success {
                var containsMeetingRooms = false
                if (it > 0) {
                    containsMeetingRooms = true
                }

                PortalManager.getInstance().setContainsReservationUnitsForPortalItemFromDB(containsMeetingRooms, ReservationsLayer.ReservationType.MEETING_ROOM, true)
                deferred.resolve(containsMeetingRooms)
            }

            .fail {
                Log.e(TAG, "Unable to check for O365 meeting rooms: ${it.message}: ${it.cause?.message}")

                val dbPortalItem = PortalManager.getInstance().currentPortalItemFromDB

                deferred.resolve((dbPortalItem?.hasO365MeetingRooms ?: false))
            }

        return deferred.promise
    }


    /**
     * The same parallel pattern as the meeting-room check, applied to hotels; the pair again holds
     * (Indoors, O365).
     */
    fun doesUnitsLayerContainHotels(): Promise<Pair<Boolean, Boolean>, Exception> {
        val deferred = deferred<Pair<Boolean, Boolean>, Exception>()


        all(listOf(doesUnitsLayerContainIndoorsHotels(), doesUnitsLayerContainO365Hotels()))
            .success { list ->
                val containsIndoorsHotels = list.getOrElse(0) { false }
                val containsO365Hotels = list.getOrElse(1) { false }
                deferred.resolve(Pair(containsIndoorsHotels, containsO365Hotels))
            }
            .fail {
                deferred.reject(it)
            }

        return deferred.promise
    }

    /**
     * Counts units whose assignment type matches HOTEL and stores the outcome with the last flag
     * set to false; on failure it falls back to the stored hasIndoorsHotels.
     */
    private fun doesUnitsLayerContainIndoorsHotels(): Promise<Boolean, Exception> {
        val deferred = deferred<Boolean, Exception>()
        val params = QueryParameters()
        params.whereClause = getAssignmentTypeWhereClause(IndoorsSchema.AssignmentType.HOTEL)


        FeatureHelper.getFeatureCount(this, params)
            .success {
                var containsIndoorsHotels = false

                if (it > 0) {
                    containsIndoorsHotels = true
                }

                PortalManager.getInstance().setContainsReservationUnitsForPortalItemFromDB(containsIndoorsHotels, ReservationsLayer.ReservationType.HOTEL, false)

                deferred.resolve(containsIndoorsHotels)
            }

            .fail {
                Log.e(TAG, "Unable to check for Indoors hotels: ${it.message}: ${it.cause?.message}")

                val dbPortalItem = PortalManager.getInstance().currentPortalItemFromDB

                deferred.resolve((dbPortalItem?.hasIndoorsHotels ?: false))
            }

        return deferred.promise
    }

    /**
     * The O365 hotel check needs the schedule email field; without it the stored hasO365Hotels
     * value is returned and no count is made.
     */
    private fun doesUnitsLayerContainO365Hotels(): Promise<Boolean, Exception> {
        val deferred = deferred<Boolean, Exception>()

        if (scheduleEmailField == null) {
            val exception = Exception("Unable to check for O365 hotels: No schedule email field on Units layer")
            Log.w(TAG, exception.message ?: "")

            val dbPortalItem = PortalManager.getInstance().currentPortalItemFromDB

            deferred.resolve((dbPortalItem?.hasO365Hotels ?: false))
            return deferred.promise
        }

        val params = QueryParameters()
        // The hotel clause is combined with a non-empty schedule email test, so only hotels with
        // an email address are counted.
        params.whereClause = "(${getAssignmentTypeWhereClause(IndoorsSchema.AssignmentType.HOTEL)}) " +
                "AND (${scheduleEmailField?.name} IS NOT NULL) " +
                "AND (${scheduleEmailField?.name} <> '')"


        FeatureHelper.getFeatureCount(this, params)
            .success {
                var containsO365Hotels = false
                if (it > 0) {
                    containsO365Hotels = true
                }

                PortalManager.getInstance().setContainsReservationUnitsForPortalItemFromDB(containsO365Hotels, ReservationsLayer.ReservationType.HOTEL, true)

                deferred.resolve(containsO365Hotels)
            }

            .fail {
                Log.e(TAG, "Unable to check for O365 hotels: ${it.message}: ${it.cause?.message}")

                val dbPortalItem = PortalManager.getInstance().currentPortalItemFromDB

                deferred.resolve((dbPortalItem?.hasO365Hotels ?: false))
            }

        return deferred.promise
    }


    /**
     * A null or blank id resolves to null without a query; otherwise the first POI matched on the
     * unit id field is returned, or null when none matches.
     */
    fun getUnitById(unitId: String?, notByCategory: Boolean = false): Promise<Poi?, Exception> {
        val deferred = deferred<Poi?, Exception>()

        if (unitId.isNullOrBlank()) {
            deferred.resolve(null)
            return deferred.promise
        }

        MapManager.getInstance().getPoiFromLayerAndUID(this, listOf(unitId), false, notByCategory, unitIdField)
            .success {
                deferred.resolve(it.firstOrNull())
            }

            .fail {
                deferred.reject(it)
            }

        return deferred.promise
    }

    /**
     * Pairs the caller's poi with the unit that was found. A lookup failure resolves to (null,
     * null) instead of rejecting, which drops the passed poi as well.
     */
    fun getPoiUnitPairByUnitId(poi: Poi?, unitId: String?, notByCategory: Boolean = false): Promise<Pair<Poi?, Poi?>, Exception> {
        val deferred = deferred<Pair<Poi?, Poi?>, Exception>()

        getUnitById(unitId, notByCategory)
            .success {
                deferred.resolve(Pair(poi, it))
            }

            .fail {
                deferred.resolve(Pair(null, null))
            }

        return deferred.promise
    }

    /**
     * True only when the list exists and every field is SHORT, INTEGER or DOUBLE. An empty list
     * gives true, because all() holds on an empty list, and a null list gives false.
     */
    fun hotelEquipmentFieldsHaveValidDataTypes(): Boolean {
        hotelEquipmentFields?.let {
            return it.all{field -> field.fieldType == Field.Type.SHORT || field.fieldType == Field.Type.INTEGER || field.fieldType == Field.Type.DOUBLE}
        }

        return false
    }

    /**
     * Same numeric-type rule, applied to the fields that use the shared equipment domain.
     */
    fun commonEquipmentFieldsHaveValidDataTypes(): Boolean {
        commonHotelMeetingsEquipmentField?.let {
            return it.all{field -> field.fieldType == Field.Type.SHORT || field.fieldType == Field.Type.INTEGER || field.fieldType == Field.Type.DOUBLE}
        }

        return false
    }

    /**
     * Same numeric-type rule, applied to the fields that use the meeting-room equipment domain.
     */
    fun meetingEquipmentsHaveValidDataTypes(): Boolean {
        meetingRoomEquipmentFields?.let {
            return it.all{field -> field.fieldType == Field.Type.SHORT || field.fieldType == Field.Type.INTEGER || field.fieldType == Field.Type.DOUBLE}
        }

        return false
    }

    companion object {
        /**
         * Log tag taken from the simple class name, used by every Log call in this layer.
         */
        val TAG: String = UnitsLayer::class.java.simpleName
    }
}
