package com.esri.indoors.models

import android.content.Context
import android.util.Log
import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.indoors.R
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.indoorsModel.IndoorsSchema
import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.PortalManager
import java.util.Calendar
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.then
import nl.komponents.kovenant.unwrap

/**
 * A booking of a unit, read from the reservations layer. Check-in, check-out and cancel write the
 * new state to the reservation feature and then reload the reservation.
 */
class Reservation : Poi() {

    var title: String? = null
    var startTime: Calendar? = null
    var endTime: Calendar? = null
    var checkOutTime: Calendar? = null
    var allDay: IndoorsSchema.ReservationAllDay = IndoorsSchema.ReservationAllDay.NOT_ALL_DAY
    var state: IndoorsSchema.ReservationState? = null
    var reservedForUsername: String? = null

    /**
     * The reserved unit, known once populateUnitForReservation has run.
     */
    var indoorsUnit: IndoorsUnit? = null

    val reservationType: ReservationsLayer.ReservationType?
        get() = ReservationsLayer.ReservationType.fromIndoorsUnit(indoorsUnit)

    val reservationsLayer: ReservationsLayer?
        get() = layer as? ReservationsLayer

    enum class ReservationAction(val raw: String) {
        CHECK_IN("check_in"),
        CHECK_OUT("check_out"),
        CANCEL("cancel");

        companion object {
            private val map = values().associateBy(ReservationAction::raw)
            fun fromString(str: String?): ReservationAction? = str?.let { map[it] }
        }
    }

    /**
     * Orders by start time, then end time. Reservations without a time sort last.
     */
    class DateComparator : Comparator<Reservation> {
        override fun compare(r1: Reservation, r2: Reservation): Int {
            val byStart = compareTimes(r1.startTime, r2.startTime)
            return if (byStart != 0) byStart else compareTimes(r1.endTime, r2.endTime)
        }

        private fun compareTimes(time1: Calendar?, time2: Calendar?): Int {
            return when {
                time1 == null && time2 == null -> 0
                time1 == null -> 1
                time2 == null -> -1
                else -> time1.timeInMillis.compareTo(time2.timeInMillis)
            }
        }
    }

    fun compare(compareItem: Reservation, reservationComparator: Comparator<Reservation>): Int {
        return reservationComparator.compare(this, compareItem)
    }

    override fun getTitle(context: Context?, category: Category?): String {
        // The reservation's own title, so it matches the title of its calendar event.
        return title ?: super.getTitle(context, category)
    }

    fun getDateRangeString(context: Context?): String {
        return Utilities.formatDateRange(context, startTime, endTime, allDay == IndoorsSchema.ReservationAllDay.ALL_DAY)
    }

    fun canCheckIn(context: Context?): Boolean = canCheckInWithErrorMessage(context).first

    fun canCheckOut(context: Context?): Boolean = canCheckOutWithErrorMessage(context).first

    fun canCancel(context: Context?): Boolean = canCancelWithErrorMessage(context).first

    /**
     * A reserved booking of the signed-in user can be checked in from CHECK_IN_EARLY_MINUTES before
     * its start until its end.
     */
    fun canCheckInWithErrorMessage(context: Context?): Pair<Boolean, String?> {
        if (!isForSignedInUser(context)) {
            return Pair(false, context?.getString(R.string.reservation_not_for_user))
        }
        if (state != IndoorsSchema.ReservationState.RESERVED) {
            return Pair(false, context?.getString(R.string.reservation_cannot_check_in))
        }
        val now = Calendar.getInstance().timeInMillis
        val start = startTime?.timeInMillis
        val end = endTime?.timeInMillis
        if (end != null && now >= end) {
            return Pair(false, context?.getString(R.string.reservation_ended))
        }
        if (start != null && now < checkInOpensAt(start)) {
            val opensAt = Utilities.formatDateTime(Utilities.getCalendarAtEpoc(checkInOpensAt(start)))
            return Pair(false, context?.let { String.format(it.getString(R.string.reservation_check_in_not_yet), opensAt) })
        }
        return Pair(true, null)
    }

    /**
     * A checked-in booking of the signed-in user can be checked out at any time.
     */
    fun canCheckOutWithErrorMessage(context: Context?): Pair<Boolean, String?> {
        if (!isForSignedInUser(context)) {
            return Pair(false, context?.getString(R.string.reservation_not_for_user))
        }
        if (state != IndoorsSchema.ReservationState.CHECKED_IN) {
            return Pair(false, context?.getString(R.string.reservation_cannot_check_out))
        }
        return Pair(true, null)
    }

    /**
     * A pending or reserved booking of the signed-in user can be canceled until it ends.
     */
    fun canCancelWithErrorMessage(context: Context?): Pair<Boolean, String?> {
        if (!isForSignedInUser(context)) {
            return Pair(false, context?.getString(R.string.reservation_not_for_user))
        }
        if (state != IndoorsSchema.ReservationState.PENDING && state != IndoorsSchema.ReservationState.RESERVED) {
            return Pair(false, context?.getString(R.string.reservation_cannot_cancel))
        }
        val end = endTime?.timeInMillis
        if (end != null && Calendar.getInstance().timeInMillis >= end) {
            return Pair(false, context?.getString(R.string.reservation_ended))
        }
        return Pair(true, null)
    }

    private fun isForSignedInUser(context: Context?): Boolean {
        val username = PortalManager.instance.getUsername(context)
        return !username.isNullOrBlank() && username.equals(reservedForUsername, ignoreCase = true)
    }

    fun checkIn(context: Context?, reservationType: ReservationsLayer.ReservationType?): Promise<Reservation, Exception> {
        return doAction(ReservationAction.CHECK_IN, context, reservationType, Calendar.getInstance(), reservationsLayer?.checkInTimeField,
                IndoorsSchema.ReservationState.CHECKED_IN, "check in")
    }

    fun checkOut(context: Context?, reservationType: ReservationsLayer.ReservationType?): Promise<Reservation, Exception> {
        return doAction(ReservationAction.CHECK_OUT, context, reservationType, Calendar.getInstance(), reservationsLayer?.checkOutTimeField,
                IndoorsSchema.ReservationState.CHECKED_OUT, "check out")
    }

    fun cancel(context: Context?, reservationType: ReservationsLayer.ReservationType?): Promise<Reservation, Exception> {
        return doAction(ReservationAction.CANCEL, context, reservationType, IndoorsSchema.ReservationState.CANCELED.raw, reservationsLayer?.stateField,
                IndoorsSchema.ReservationState.CANCELED, "cancel")
    }

    /**
     * Re-reads the reservation feature, writes the action's value and state (refused if the
     * action is no longer allowed), applies the edit and resolves with the reloaded reservation.
     */
    private fun doAction(action: ReservationAction, context: Context?, reservationType: ReservationsLayer.ReservationType?,
                         value: Any?, valueField: Field?, newState: IndoorsSchema.ReservationState, errorLogSnippet: String): Promise<Reservation, Exception> {
        val deferred = deferred<Reservation?, Exception>()
        val resLayer = reservationsLayer
        val stateField = resLayer?.stateField
        if (resLayer == null || valueField == null || stateField == null) {
            ReservationActionError(errorLogSnippet, deferred)(Exception("The reservations layer has no field to $errorLogSnippet."))
        } else {
            getFeature(true)
                    .then(ReservationActionUpdate(resLayer, action, context, value, valueField, newState.raw, stateField, errorLogSnippet))
                    .unwrap()
                    .then { applyEdits(resLayer) }
                    .unwrap()
                    .success(ReservationActionRefresh(this, reservationType, context, deferred))
                    .fail(ReservationActionError(errorLogSnippet, deferred))
        }
        // A reservation that cannot be reloaded is still the one that was changed.
        return deferred.promise.then { it ?: this }
    }

    private fun applyEdits(resLayer: ReservationsLayer): Promise<Unit, Exception> {
        val table = resLayer.featureTable as? ServiceFeatureTable
        if (table == null) {
            // Tables that are not service tables keep their edits as soon as they are made.
            val deferred = deferred<Unit, Exception>()
            deferred.resolve(Unit)
            return deferred.promise
        }
        return FeatureHelper.applyEdits(table).then { applied ->
            if (!applied) throw Exception("The reservation edit was not applied.")
            Unit
        }
    }

    /**
     * Loads the reserved unit from the units layer. Resolves with null when there is no units
     * layer or unit id.
     */
    fun populateUnitForReservation(): Promise<IndoorsUnit?, Exception> {
        val deferred = deferred<IndoorsUnit?, Exception>()
        val unitsLayer = MapManager.instance.indoorsMap?.unitsLayer
        val unitId = this.unitId
        if (unitsLayer == null || unitId.isNullOrEmpty()) {
            deferred.resolve(null)
        } else {
            MapManager.instance.getPoiFromLayerAndUID(unitsLayer, listOf(unitId))
                    .success { units ->
                        indoorsUnit = units.firstOrNull() as? IndoorsUnit
                        deferred.resolve(indoorsUnit)
                    }
                    .fail(ReservationPopulateUnitFailure(deferred))
        }
        return deferred.promise
    }

    companion object {
        val TAG: String = Reservation::class.java.simpleName

        /**
         * How long before its start a reservation can be checked in.
         */
        const val CHECK_IN_EARLY_MINUTES = 15

        fun checkInOpensAt(startMillis: Long): Long = startMillis - CHECK_IN_EARLY_MINUTES * 60_000L

        /**
         * States that hold a unit: a pending, reserved or checked-in reservation.
         */
        val activeReservationStatesRaw: Collection<Int> = listOf(
                IndoorsSchema.ReservationState.PENDING.raw,
                IndoorsSchema.ReservationState.RESERVED.raw,
                IndoorsSchema.ReservationState.CHECKED_IN.raw)

        fun createReservationFromAttributes(attributes: Map<String, Any>, geometry: Geometry?, layer: ReservationsLayer): Reservation {
            val reservation = Reservation()
            Poi.createPoiFromAttributes(attributes, geometry, layer, reservation)
            // If a read throws, the fields after it keep their defaults.
            try {
                reservation.title = IndoorsLayer.getAttribute(layer.titleField, attributes) as? String
                reservation.startTime = IndoorsLayer.getDateAttribute(layer.startTimeField, attributes)
                reservation.endTime = IndoorsLayer.getDateAttribute(layer.endTimeField, attributes)
                reservation.checkOutTime = IndoorsLayer.getDateAttribute(layer.checkOutTimeField, attributes)
                reservation.allDay = IndoorsSchema.ReservationAllDay.fromFieldValue(IndoorsLayer.getAttribute(layer.allDayField, attributes))
                reservation.state = IndoorsSchema.ReservationState.fromFieldValue(IndoorsLayer.getAttribute(layer.stateField, attributes))
                reservation.reservedForUsername = IndoorsLayer.getAttribute(layer.reservedForUsernameField, attributes) as? String
                reservation.unitId = IndoorsLayer.getAttribute(layer.unitIdField, attributes)?.toString()
                reservation.unitName = IndoorsLayer.getAttribute(layer.unitNameField, attributes) as? String
            } catch (ex: Exception) {
                Log.e(TAG, "Couldn't convert feature to reservation: ${ex.message}")
            }
            return reservation
        }
    }
}
