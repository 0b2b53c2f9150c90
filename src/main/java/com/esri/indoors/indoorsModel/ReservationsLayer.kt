/*
 * Runs reservation queries against the reservations map layer and returns the results as Kovenant
 * promises. It maps the layer's attribute fields onto the Field properties, then builds where
 * clauses from time ranges, reservation states and user or unit ids, and runs them through
 * queryForPois, keeping only Reservation results. The public query methods wait for
 * reloadIfNeeded() and go on whether the reload succeeded or failed, so they build clauses from
 * the current field mapping. getReservationsByType then queries the units layer to keep only
 * reservations whose unit is a hotel or a meeting room. getTimeQuery picks its date range from
 * whichever booking panel NavigationManager reports as shown.
 */
package com.esri.indoors.indoorsModel

import android.content.Context
import android.util.Log
import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.geometry.Point
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.BookHotelPoiManager
import com.esri.indoors.managers.ListHotelManager
import com.esri.indoors.managers.ListMeetingRoomsManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.managers.PortalManager
import com.esri.indoors.models.IndoorsQueryParameters
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Reservation
import java.util.Calendar
import java.util.Locale
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.then
import nl.komponents.kovenant.unwrap

class ReservationsLayer(mapLayer: MapLayerRef, floorAwareProperties: FloorAwareProperties.FloorAwareLayerProperties?) : IndoorsLayer(mapLayer, IndoorsLayer.Role.RESERVATIONS, floorAwareProperties) {

    companion object {
        val TAG: String = ReservationsLayer::class.java.simpleName

        val reservationsFieldsDataTypeMap = mapOf(
                Pair("RESERVED_FOR_USERNAME", Field.Type.TEXT),
                Pair("RESERVED_FOR_FULL_NAME", Field.Type.TEXT),
                Pair("STATE", Field.Type.INTEGER),
                Pair("START_TIME", Field.Type.DATE),
                Pair("END_TIME", Field.Type.DATE),
                Pair("ALL_DAY", Field.Type.INTEGER),
                Pair("CHECK_IN_TIME", Field.Type.DATE),
                Pair("CHECK_OUT_TIME", Field.Type.DATE),
                Pair("TITLE", Field.Type.TEXT),
                Pair("DESCRIPTION", Field.Type.TEXT),
                Pair("LEVEL_ID", Field.Type.TEXT),
                Pair("UNIT_ID", Field.Type.TEXT),
                Pair("UNIT_NAME", Field.Type.TEXT))
    }

    // Fields
    var startTimeField: Field? = null
    var endTimeField: Field? = null
    var stateField: Field? = null
    var unitIdField: Field? = null
    var reservedForUsernameField: Field? = null
    var reservedForFullNameField: Field? = null
    var allDayField: Field? = null
    var checkInTimeField: Field? = null
    var checkOutTimeField: Field? = null
    var titleField: Field? = null
    var descriptionField: Field? = null
    var unitNameField: Field? = null

    init {
        // Maps the fields at construction so the clause builders can use them before any later
        // remapping.
        mapUnitsFields()
    }

    /**
     * Runs after the base mapping so the reservation field references follow the layer's current
     * schema whenever the base fields are remapped.
     */
    override fun mapAllFields() {
        super.mapAllFields()
        mapUnitsFields()
    }

    /**
     * getField may return null for a missing attribute, so every field here stays nullable and the
     * clause builders read names through ?.name.
     */
    private fun mapUnitsFields() {
        startTimeField = getField("START_TIME")
        endTimeField = getField("END_TIME")
        stateField = getField("STATE")
        unitIdField = getField("UNIT_ID")
        reservedForUsernameField = getField("RESERVED_FOR_USERNAME")
        reservedForFullNameField = getField("RESERVED_FOR_FULL_NAME")
        allDayField = getField("ALL_DAY")
        checkInTimeField = getField("CHECK_IN_TIME")
        checkOutTimeField = getField("CHECK_OUT_TIME")
        titleField = getField("TITLE")
        descriptionField = getField("DESCRIPTION")
        unitNameField = getField("UNIT_NAME")
    }

    /**
     * With fields named START_TIME and END_TIME this gives "(START_TIME IS NOT NULL AND END_TIME
     * IS NOT NULL)", which drops reservations that lack either bound.
     */
    val filterInvalidReservationsWhereClause: String
        get() = "(${startTimeField?.name} IS NOT NULL AND ${endTimeField?.name} IS NOT NULL)"

    // queries stuff

    fun queryForReservations(whereClause: String? = null, resolveOnError: Boolean = true): Promise<List<Reservation>, Exception> {
        // A null or blank clause is passed on as null parameters rather than as an empty
        // IndoorsQueryParameters.
        val indoorsFilterParameters = if (whereClause.isNullOrBlank()) null else IndoorsQueryParameters(whereClause)
        return queryForReservations(indoorsFilterParameters, resolveOnError = resolveOnError)
    }

    fun queryForReservations(indoorsQueryParameters: IndoorsQueryParameters?, fromPoint: Point? = null, resolveOnError: Boolean = true): Promise<List<Reservation>, Exception> {
        val promise = deferred<List<Reservation>, Exception>()

        // queryForPois can return other POI types, so filterIsInstance keeps only Reservation
        // objects. On failure, resolveOnError true turns the error into an empty list and false
        // passes the exception on.
        queryForPois(indoorsQueryParameters, fromPoint, resolveOnError)
                .success { pois ->
                    promise.resolve(pois.filterIsInstance<Reservation>())
                }
                .fail {
                    if (resolveOnError) {
                        promise.resolve(listOf())
                    } else {
                        promise.reject(it)
                    }
                }

        return promise.promise
    }

    fun getReservationsForUnit(unitId: String?, startDate: Calendar, endDate: Calendar, includeInvalidReservations: Boolean): Promise<List<Reservation>, Exception> {
        // Rejects at once for a null or empty unit id, before any reload or query. Otherwise the
        // clauses are ANDed, e.g. "(unit clause) AND (overlap) AND STATE IN
        // (checkedOut,active...)", plus the validity filter when invalid reservations are
        // excluded.
        val promise = deferred<List<Reservation>, Exception>()

        if (unitId.isNullOrEmpty()) {
            promise.reject(Exception("Could not get reservations for unit. Unit ID is null."))
            return promise.promise
        }

        // always() runs the block after the reload whether the reload resolved or failed.
        reloadIfNeeded().always {
            // The mutable list is the receiver of with, so the add calls and the joinToString
            // below act on this list.
            with(mutableListOf(
                    // unit id
                    MapManager.instance.composeUidsWhereClause(this@ReservationsLayer, listOf(unitId), unitIdField),
                    // time overlap
                    "(${getTimeOverlapQuery(startDate, endDate)})")) {

                // checked out or active statuses
                mutableListOf(IndoorsSchema.ReservationState.CHECKED_OUT.raw).apply {
                    // The state list starts with CHECKED_OUT and then adds every active state, so
                    // finished stays still count as occupying the unit.
                    addAll(Reservation.activeReservationStatesRaw)
                }.let { add("${stateField?.name} IN (${it.joinToString(",")})") }

                // remove invalid reservations if necessary
                if (!includeInvalidReservations) {
                    add(filterInvalidReservationsWhereClause)
                }

                // resolveOnError is false, so a query error rejects this promise instead of
                // resolving with an empty list.
                queryForReservations(joinToString(" AND "), false)
                        .success { promise.resolve(it) }
                        .fail { promise.reject(it) }
            }
        }

        return promise.promise
    }

    fun getUsersFutureReservationsByType(reservationType: ReservationType, context: Context?, day: Calendar? = null): Promise<List<Reservation>, Exception> {
        val promise = deferred<List<Reservation>, Exception>()

        val map = MapManager.instance.indoorsMap
        // Checks the units layer before querying reservations. getReservationsByType checks it
        // again, but this check fails early without running the reservation query.
        if (map?.unitsLayer == null) {
            val error = "Cannot get future $reservationType reservations. Units layer is null."
            Log.e(TAG, error)
            promise.reject(Exception(error))
            return promise.promise
        }

        // then returns a nested promise from getReservationsByType, and unwrap flattens it so
        // success receives the filtered list.
        getUsersFutureReservations(context, day)
                .then { reservations ->
                    getReservationsByType(reservations, reservationType)
                }.unwrap()
                .success {
                    promise.resolve(it)
                }.fail {
                    Log.e(TAG, "Error getting future $reservationType reservations: ${it.message}")
                    promise.reject(it)
                }

        return promise.promise
    }

    fun getUsersFutureReservations(context: Context?, day: Calendar? = null): Promise<List<Reservation>, Exception> {
        val promise = deferred<List<Reservation>, Exception>()

        // The username filters reservations through reservedForUsernameField. A null or blank name
        // rejects without querying.
        val userToCheckInto = PortalManager.instance.getUsername(context)
        if (userToCheckInto.isNullOrBlank()) {
            Log.e(TAG, "Error getting user's future reservations: " + "No username to search for reservations.")
            promise.reject(Exception("No username to search for reservations."))
            return promise.promise

        }

        reloadIfNeeded().always {

            // time stuff
            val startTimeText = startTimeField?.name ?: ""
            // Unmapped fields become empty strings, so the clause text still forms but names no
            // column.
            val endTimeText = endTimeField?.name ?: ""
            val stateText = stateField?.name ?: ""

            // search start date
            val timeOverlapStr: String = if (day == null) {
                // Without a day, a reservation counts as future when its end time is null
                // (open-ended) or later than now. With a day, Utilities builds the clause for that
                // day.
                val nowDate = Calendar.getInstance()
                "($endTimeText IS NULL OR $endTimeText > ${Utilities.formatCalendarForWhereClause(nowDate, true)})"
            } else {
                Utilities.getDayWhereClause(day, startTimeText, endTimeText)
            }

            // clause to get all reserved or checked in reservations
            val timeOverlapStateReservedPart = "($timeOverlapStr AND $stateText IN (${IndoorsSchema.ReservationState.RESERVED.raw}, ${IndoorsSchema.ReservationState.CHECKED_IN.raw}))"

            // additional clause to get all checked in reservations, that might be older than the given parameter
            val timeOverlapStateClause: String
            // Without a day, CHECKED_IN reservations are also matched when their end is null or
            // after the formatted yesterdayBeginningOfDay value. This looser bound is ORed with
            // the reserved or checked-in part, so checked-in reservations that the now test would
            // drop can still be returned.
            if (day == null) {
                // get any day before
                val yesterdayBeginningOfDay = Calendar.getInstance()
                Utilities.setCalendarTimeToBeginningOfDay(yesterdayBeginningOfDay).add(Calendar.DAY_OF_YEAR, -1)
                val timeOverlapStateCheckedInPart = "(($endTimeText IS NULL OR $endTimeText > ${Utilities.formatCalendarForWhereClause(yesterdayBeginningOfDay)}) AND $stateText = ${IndoorsSchema.ReservationState.CHECKED_IN.raw})"
                timeOverlapStateClause = "($timeOverlapStateReservedPart OR $timeOverlapStateCheckedInPart)"
            } else {
                // no other checked in reservations needed
                timeOverlapStateClause = timeOverlapStateReservedPart
            }

            // text clause for reservations for particular user
            val reservationsForUserClause = "(${MapManager.instance.composeUidsWhereClause(this, listOf(userToCheckInto), reservedForUsernameField)})"

            // append everything to final clause part
            val reservationsFilterString = "$reservationsForUserClause AND $timeOverlapStateClause"

            // start query
            queryForReservations(reservationsFilterString, false)
                    .success {
                        promise.resolve(it)
                    }.fail {
                        Log.e(TAG, "Error getting user's future reservations: ${it.message}")
                        promise.reject(it)
                    }
        }

        return promise.promise
    }

    fun checkOverlappingUserReservationsForStartEndDate(startDate: Calendar, endDate: Calendar, context: Context?, reservationType: ReservationType): Promise<List<Reservation>, Exception> {
        val promise = deferred<List<Reservation>, Exception>()

        val username = PortalManager.instance.getUsername(context)
        if (username.isNullOrBlank()) {
            Log.e(TAG, "Error getting user's overlapping reservations: " + "No username to search for reservations.")
            promise.reject(Exception("No username to search for reservations."))
            return promise.promise
        }

        reloadIfNeeded().always {

            // time overlap part
            val timeOverlap = "(${getActiveTimeOverlapQuery(startDate, endDate, false)})"

            // check for username
            val reservationsForUsername = "(${MapManager.instance.composeUidsWhereClause(this, listOf(username), reservedForUsernameField)})"

            // query
            val query = "$timeOverlap AND $reservationsForUsername"
            // The overlaps cover every reservation type, so the then step keeps only those on
            // units of the requested type.
            queryForReservations(query, false)
                    .then {
                        getReservationsByType(it, reservationType)
                    }.unwrap()
                    .success {
                        promise.resolve(it)
                    }.fail {
                        promise.reject(it)
                    }
        }

        return promise.promise
    }

    fun getReservationsByType(reservations: List<Reservation>, reservationType: ReservationType): Promise<List<Reservation>, Exception> {
        val promise = deferred<List<Reservation>, Exception>()

        val map = MapManager.instance.indoorsMap
        // Rejects and returns early when the indoors map or its units layer is missing.
        val unitsLayer = map?.unitsLayer?: run {
            val error = "Error getting reservations by type: $reservationType. Units layer is null."
            Log.e(TAG, error)
            promise.reject(Exception(error))
            return promise.promise
        }

        // gather unit ids
        val reservationUnitIds = reservations.mapNotNull {
            // Null and empty unit ids are dropped. Several reservations on the same unit give
            // repeated ids in the list.
            it.unitId?.let { unitId ->
                return@mapNotNull if (unitId.isNotEmpty()) unitId else null
            }
            return@mapNotNull null
        }

        // query for units of the given reservation type
        val whereClause = when (reservationType) {
            ReservationType.HOTEL -> unitsLayer.getAssignmentTypeWhereClause(IndoorsSchema.AssignmentType.HOTEL)
            ReservationType.MEETING_ROOM -> unitsLayer.getMeetingRoomWhereClause()
        }
        MapManager.instance.getPoiFromLayerAndUID(layer = unitsLayer,
                uids = reservationUnitIds,
                queryByField = unitsLayer.unitIdField,
                extraWhereClause = whereClause)
                .success {
                    // A reservation is kept when its unit id is among the returned units. For
                    // example, with reservations on units A, B and C, a query that returns A and C
                    // drops the reservation on B. Every reservation on a matching unit is kept,
                    // duplicates included.
                    val unitsIds = it.mapNotNull { unit ->
                        return@mapNotNull unit.unitId
                    }
                    // keep only reservations of units matching the type
                    val hotelReservations = reservations.filter { reservation ->
                        unitsIds.contains(reservation.unitId)
                    }
                    promise.resolve(hotelReservations)
                }.fail {
                    Log.e(TAG, "Error getting reservations by type: $reservationType: ${it.message}")
                    promise.reject(it)
                }

        return promise.promise
    }

    // gets all unit ids of units, that have active reservations during given times.
    fun getOverlappingActiveReservations(startDate: Calendar, endDate: Calendar): Promise<List<String>, Exception> {
        val promise = deferred<List<String>, Exception>()
        // The query omits the invalid-reservation filter, so reservations with a null start or end
        // are not removed by this clause.
        val query = QueryParameters().apply {
            whereClause = getActiveTimeOverlapQuery(startDate, endDate, false)
        }

        // Queries this layer without its definition expression, so a display filter on the layer
        // does not narrow the result. A unit with several overlapping reservations appears once
        // for each of them.
        FeatureHelper.queryAllFeaturesWithoutDefinitionExpression(this, query, true).success {
            val unitIds = it.mapNotNull { feature ->
                IndoorsLayer.getAttribute(unitIdField, feature.attributes)?.toString()
            }
            promise.resolve(unitIds)
        }.fail {
            promise.reject(it)
        }

        return promise.promise
    }

    // time filters stuff

    // query that checks whether given start & end date overlaps with the reservation start & end dates
    fun getTimeOverlapQuery(startDate: Calendar, endDate: Calendar): String {
        // Local copies let the mutable properties smart-cast to non-null for .name. If either
        // field is missing or not a DATE, the clause is "1=1", which matches every row and so
        // applies no time filter.
        val startTimeField = startTimeField
        val endTimeField = endTimeField
        return if (startTimeField?.fieldType == Field.Type.DATE && endTimeField?.fieldType == Field.Type.DATE) {
            Utilities.getDateRangeWhereClause(startDate, endDate, startTimeField.name, endTimeField.name)
        } else {
            "1=1"
        }
    }

    // query that checks whether given start & end date overlaps with the reservation start & end dates,
    // considering only active reservations
    fun getActiveTimeOverlapQuery(startDate: Calendar, endDate: Calendar, includeInvalidReservations: Boolean = true): String {
        // Gives, e.g., "((overlap) AND STATE IN (a,b))", using the raw values of
        // Reservation.activeReservationStatesRaw.
        var query = "(${getTimeOverlapQuery(startDate, endDate)} AND ${stateField?.name} IN (${Reservation.activeReservationStatesRaw.joinToString(",")}))"

        if (!includeInvalidReservations) {
            // appendToWhereClause returns a nullable string, and null becomes an empty clause
            // here.
            query = Utilities.appendToWhereClause(query, filterInvalidReservationsWhereClause, "AND") ?: ""
        }

        return query
    }

    override fun getTimeQuery(overrideDate: Calendar?): String? {
        // The names come from timeInfo when it defines both fields, and otherwise from this
        // layer's own fields; a missing field gives an empty name.
        val startEndTimeFields = getStartEndTimeFields()
        val startTimeFieldName = startEndTimeFields.first?.name ?: ""
        val endTimeFieldName = startEndTimeFields.second?.name ?: ""

        var dayWhereClause: String?

        if (NavigationManager.instance.isBookHotelPoiPanelShown) {
            val startDate = BookHotelPoiManager.mapFilterStartDate
            val endDate = BookHotelPoiManager.mapFilterEndDate
            dayWhereClause = if (startDate != null && endDate != null) {
                Utilities.getDateRangeWhereClause(startDate, endDate, startTimeFieldName, endTimeFieldName)
            } else {
                super.getTimeQuery(overrideDate)
            }
        } else if (NavigationManager.instance.isAvailableWorkspacesPanelShown) {
            val startDate = ListHotelManager.checkInDate
            val endDate = ListHotelManager.checkOutDate
            dayWhereClause = Utilities.getDateRangeWhereClause(startDate, endDate, startTimeFieldName, endTimeFieldName)
        } else if (NavigationManager.instance.isMeetingRoomsPanelShown) {
            val startDate = ListMeetingRoomsManager.startDate
            val endDate = ListMeetingRoomsManager.endDate
            dayWhereClause = Utilities.getDateRangeWhereClause(startDate, endDate, startTimeFieldName, endTimeFieldName)
        } else {
            dayWhereClause = super.getTimeQuery(overrideDate)
        }

        // reservations active states clause
        val reservationStatesText = "(${Reservation.activeReservationStatesRaw.joinToString(",")})"
        val reservationClause = "${stateField?.name} IN $reservationStatesText"
        // The active-state clause is ANDed onto whichever day clause was chosen, e.g. "(range) AND
        // STATE IN (a,b)". appendToWhereClause handles a null day clause from the base class.
        return Utilities.appendToWhereClause(dayWhereClause, reservationClause, "AND")
    }

    override fun getStartEndTimeFields(): Pair<Field?, Field?> {
        // Uses the layer's mapped START_TIME and END_TIME fields unless timeInfo defines both a
        // start and an end field.
        if (timeInfo?.startTimeField == null || timeInfo?.endTimeField == null) {
            // fall back to the layer's own start and end fields
            return Pair(startTimeField, endTimeField)
        }

        return super.getStartEndTimeFields()
    }

    // other

    enum class ReservationType(val raw: String) {
        HOTEL("hotel"),
        MEETING_ROOM("meeting room");

        companion object {
            /**
             * Looks up constants by their raw string.
             */
            private val map = values().associateBy { it.raw }
            /**
             * Lowercases with Locale.US before the lookup, so "Hotel" or "MEETING ROOM" match.
             * Null or an unknown string gives null.
             */
            fun fromString(str: String?): ReservationType? = str?.toLowerCase(Locale.US)?.let { map[it] }
            fun fromIndoorsUnit(indoorsUnit: IndoorsUnit?): ReservationType? {
                if (indoorsUnit == null) {
                    return null
                }

                var type: ReservationType? = null

                // The meeting room check comes first, so a unit flagged as both becomes
                // MEETING_ROOM. A unit flagged as neither gives null.
                if (indoorsUnit.isMeetingRoom) {
                    type = ReservationType.MEETING_ROOM
                } else if (indoorsUnit.isHotel) {
                    type = ReservationType.HOTEL
                }

                return type
            }
        }
    }
}
