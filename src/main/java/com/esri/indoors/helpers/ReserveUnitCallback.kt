/*
 * Completes a unit booking once availability is known: if the unit is free, it fetches the active
 * reservation features for the unit and date range, marks the single match as reserved and
 * resolves with the updated feature. Any other outcome rejects the deferred with an
 * IndoorsReservationError, which is flagged as a conflict when the feature count is not one.
 */
package com.esri.indoors.helpers

import android.content.Context
import com.esri.arcgisruntime.data.ArcGISFeature
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.indoors.R
import com.esri.indoors.models.Poi
import java.util.Calendar
import nl.komponents.kovenant.Deferred

/**
 * poi may be null, in which case a null unitId is used for the reservation lookup; context
 * supplies the localized error messages.
 */
internal class ReserveUnitCallback(
        private val helper: IndoorsReservationModelHelper,
        private val poi: Poi?,
        private val startDate: Calendar,
        private val endDate: Calendar,
        private val agsFeatureTable: ServiceFeatureTable,
        private val context: Context,
        private val deferred: Deferred<ArcGISFeature?, IndoorsReservationModelHelper.IndoorsReservationError>
) : (Boolean) -> Unit {
    override fun invoke(isUnitAvailable: Boolean) {
        if (isUnitAvailable) {
            // Errors from this lookup, from the update or from an unavailable unit are wrapped
            // with isConflictError left unset; only the delete branch sets it, whether the delete
            // succeeds or fails.
            helper.getExistingActiveReservationFeatures(poi?.unitId, startDate, endDate)
                    .success { featuresResult ->
                        // if only one result, we can book unit; if more than one or none, it has been booked in the meantime by someone else
                        if (featuresResult.size == 1) {
                            // A null updated feature counts as a failed update and rejects with
                            // the cannot-book message, the same message an unavailable unit gets.
                            helper.updateFeatureToReservedStateInReservationsLayer(agsFeatureTable, featuresResult, context).success { updatedFeature ->
                                if (updatedFeature != null) {
                                    deferred.resolve(updatedFeature)
                                } else {
                                    // reservation update failed
                                    deferred.reject(IndoorsReservationModelHelper.IndoorsReservationError(
                                            Exception(context.getString(R.string.cannot_book_hotel_error_title))))
                                }
                            }.fail { err -> deferred.reject(IndoorsReservationModelHelper.IndoorsReservationError(err)) }
                        } else {
                            // unit was booked by another user in the meantime, so let's delete the reservation
                            helper.deleteFeatureInReservationsLayer(agsFeatureTable, featuresResult, context).success {
                                // deleting conflicting feature is handled as an error
                                deferred.reject(IndoorsReservationModelHelper.IndoorsReservationError(
                                        Exception(context.getString(R.string.hotel_deleted_conflict_error)),
                                        isConflictError = true))
                            }.fail { deleteErr ->
                                deferred.reject(IndoorsReservationModelHelper.IndoorsReservationError(
                                        deleteErr,
                                        isConflictError = true))
                            }
                        }
                    }
                    .fail { err -> deferred.reject(IndoorsReservationModelHelper.IndoorsReservationError(err)) }
        } else {
            // An unavailable unit is rejected without any lookup, update or delete, and without
            // the conflict flag.
            deferred.reject(IndoorsReservationModelHelper.IndoorsReservationError(
                    Exception(context.getString(R.string.cannot_book_hotel_error_title))))
        }
    }
}
