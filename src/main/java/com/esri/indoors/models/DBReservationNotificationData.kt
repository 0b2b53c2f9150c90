/*
 * Stores a reservation as a Realm record keyed by uid, built by fromReservation from a Reservation
 * and the indoors map that MapManager currently holds. Times are kept as epoch milliseconds and
 * the type and action as raw strings, which the read-only properties turn back into Calendar and
 * enum values on each read. isValidForNotification and the tag and id methods read only these
 * stored fields.
 */
package com.esri.indoors.models

import android.util.Log
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.IndoorsSchema
import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.managers.MapManager
import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.Required
import java.util.Calendar

@Suppress("unused")
@RealmClass
open class DBReservationNotificationData : RealmObject() {

    companion object {
        private val TAG = DBReservationNotificationData::class.java.simpleName

        /**
         * Returns null when the uid is null or blank, or when any step throws, which is logged.
         * The action comes from the state: RESERVED gives CHECK_IN, CHECKED_IN gives CHECK_OUT,
         * and any other state leaves the action null. Map-derived fields stay null when no indoors
         * map is loaded.
         */
        fun fromReservation(reservation: Reservation?, reservationType: ReservationsLayer.ReservationType): DBReservationNotificationData? {
            if (reservation?.uid.isNullOrBlank()) {
                return null
            }

            val data: DBReservationNotificationData?

            try {
                // The reservation cannot be null here, because a null reservation yields a null
                // uid, which already returned above.
                val reservationState = reservation!!.state
                val action: Reservation.ReservationAction? =
                    when (reservationState) {
                        IndoorsSchema.ReservationState.RESERVED -> Reservation.ReservationAction.CHECK_IN
                        IndoorsSchema.ReservationState.CHECKED_IN -> Reservation.ReservationAction.CHECK_OUT
                        else -> null
                    }

                val indoorsMap = MapManager.getInstance().indoorsMap
                data = DBReservationNotificationData()
                data.uid = reservation.uid
                data.reservedForUsername = reservation.reservedForUsername
                data.startTimeMillis = reservation.startTime?.timeInMillis
                data.endTimeMillis = reservation.endTime?.timeInMillis
                data.unitName = reservation.unitName
                data.unitId = reservation.unitId
                data.portalItemId = indoorsMap?.itemId
                data.reservationsLayerName = indoorsMap?.reservationsLayer?.name
                data.reservationsLayerUidFieldName = indoorsMap?.reservationsLayer?.uidField?.name
                data.reservationTypeRaw = reservationType.raw
                data.reservationActionRaw = action?.raw

            } catch (e: Exception) {
                Log.e(TAG, "Unable to create DBReservationNotificationData: " + e.message)
                return null
            }

            return data
        }
    }

    /**
     * Realm uses the uid as the primary key, so records with the same uid share one primary key
     * value.
     */
    @PrimaryKey
    @Required
    var uid: String? = null

    var portalItemId: String? = null  // indoors portal item id associated with this reservation

    var reservedForUsername: String? = null

    @Index
    @Required
    var startTimeMillis: Long? = null // millis since epoch

    @Index
    @Required
    var endTimeMillis: Long? = null   // millis since epoch

    var unitName: String? = null

    var unitId: String? = null

    var reservationsLayerName: String? = null

    var reservationsLayerUidFieldName: String? = null

    var reservationTypeRaw: String? = null

    @Index
    @Required
    var reservationActionRaw: String? = null

    /**
     * This is null whenever startTimeMillis is null; otherwise the Calendar is rebuilt from the
     * stored millis on every access.
     */
    val startTime: Calendar?
        get() {
            return startTimeMillis?.let { Utilities.getCalendarAtEpoc(it) }
        }

    val endTime: Calendar?
        get() {
            return endTimeMillis?.let { Utilities.getCalendarAtEpoc(it) }
        }

    val reservationType: ReservationsLayer.ReservationType?
        get() = ReservationsLayer.ReservationType.fromString(reservationTypeRaw)

    val reservationAction: Reservation.ReservationAction?
        get() {
            return Reservation.ReservationAction.fromString(reservationActionRaw)
        }

    /**
     * The check uses only stored fields. A reservation whose state was neither reserved nor
     * checked in has no action and so fails here.
     */
    fun isValidForNotification(): Boolean {
        return !uid.isNullOrBlank() && startTimeMillis != null && endTimeMillis != null &&
                reservationActionRaw != null
    }

    /**
     * The tag includes the uid, while getNotificationId returns 1001 for every record, so only the
     * tag tells records apart.
     */
    fun getNotificationTag(): String {
        return "com.esri.indoors.reservation.notification.$uid"
    }

    fun getNotificationId(): Int {
        return 1001
    }
}
