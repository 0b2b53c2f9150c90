/*
 * Runs once a reservations feature table is available. It builds a reservation feature, checks
 * that the POI's unit is free for the period, and only then asks the helper to reserve it. The
 * result goes to the shared deferred: it is resolved on success, and each failure path rejects it
 * with an IndoorsReservationError whose flags differ by cause. Hotel rooms also get their local
 * notifications refreshed afterwards.
 */
package com.esri.indoors.helpers

import android.content.Context
import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.indoors.R
import com.esri.indoors.helpers.IndoorsReservationModelHelper.IndoorsReservationError
import com.esri.indoors.indoorsModel.IndoorsSchema.ReservationAllDay
import com.esri.indoors.indoorsModel.IndoorsSchema.ReservationState
import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Poi
import com.esri.indoors.models.Reservation
import java.util.Calendar
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.ui.successUi

internal class ReservePoiTableCallback(private val helper: IndoorsReservationModelHelper,
                                       private val startDate: Calendar,
                                       private val endDate: Calendar,
                                       private val allDay: ReservationAllDay,
                                       private val poi: Poi?,
                                       private val context: Context,
                                       private val state: ReservationState,
                                       private val title: String?,
                                       private val reservationsLayer: ReservationsLayer,
                                       private val deferred: Deferred<Unit, IndoorsReservationError>)
    : (FeatureTable) -> Unit {
    override fun invoke(table: FeatureTable) {
        // Only a ServiceFeatureTable is passed on to the helper; any other table type makes the
        // safe cast yield null, which falls to the rejection at the end.
        val serviceFeatureTable = table as? ServiceFeatureTable
        if (serviceFeatureTable != null) {
            // The feature is built before the availability check, so the same object is handed to
            // doReserveUnit once the unit is known to be free.
            val feature = helper.createFeature(serviceFeatureTable, startDate, endDate, allDay, poi, context, state, title)

            // check if the feature (room) is available or not.
            helper.isSingleUnitAvailable(startDate, endDate, poi?.unitId)
                    .success {
                        if (it) {
                            val reservationPromise =
                                    helper.doReserveUnit(serviceFeatureTable, feature, startDate, endDate, context, poi)

                            reservationPromise
                                    .successUi { feature ->

                                        // Show a local notification for the new hotel room reservations.
                                        if (poi is IndoorsUnit && poi.isHotel) {
                                            // The returned feature's attributes and geometry
                                            // become a Reservation, so the hotel notifications can
                                            // account for the new stay.
                                            val reservation = Reservation.createReservationFromAttributes(feature.attributes,
                                                    feature.geometry, reservationsLayer)
                                            ReservationNotificationHelper.updateHotelNotifications(context, reservation)
                                        }

                                        deferred.resolve(Unit)
                                    }
                                    .fail {
                                        // Errors from the reservation are passed on unchanged,
                                        // since that promise already fails with
                                        // IndoorsReservationError.
                                        deferred.reject(it)
                                    }
                        } else {
                            deferred.reject(IndoorsReservationError(Exception(context.getString(R.string.hotel_deleted_conflict_error)),
                                    false, false, true))
                        }
                    }
                    .fail {
                        // A failed availability query is reported like an unavailable unit, with
                        // the third flag set.
                        deferred.reject(IndoorsReservationError(Exception(context.getString(R.string.hotel_deleted_conflict_error)),
                                false, false, true))
                    }
        } else {
            // This case sets only the second flag, which separates it from the availability
            // failures above.
            deferred.reject(IndoorsReservationError(Exception(context.getString(R.string.hotel_deleted_conflict_error)),
                    false, true))
        }

    }
}
