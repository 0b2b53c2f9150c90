/*
 * Handles the button chosen on a retry-or-report prompt for a reservation and settles the given
 * deferred with the outcome. Positive retries the reservation in PENDING state; success resolves,
 * network or unreachable failures call the helper's showRetryMessageOrReportableErrorMessage again
 * and forward its result, conflicts show a not-available message, and other failures show a
 * reportable error, both of these rejecting with the problem. Negative rejects with a cancellation
 * exception. Any other button type leaves the deferred unsettled.
 */
package com.esri.indoors.helpers

import android.app.Activity
import com.esri.indoors.R
import com.esri.indoors.indoorsModel.IndoorsSchema
import com.esri.indoors.models.Poi
import java.util.Calendar
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class RetryMessageOrReportableErrorHandler(private val helper: IndoorsReservationModelHelper,
                                           private val startDate: Calendar,
                                           private val endDate: Calendar,
                                           private val poi: Poi?,
                                           private val allDay: IndoorsSchema.ReservationAllDay,
                                           private val activity: Activity,
                                           private val deferred: Deferred<Unit, Exception>) : (MessageHelper.ButtonType) -> Unit {
    override fun invoke(buttonType: MessageHelper.ButtonType) {
        if (buttonType == MessageHelper.ButtonType.POSITIVE) {
            // The retry reuses every constructor argument and only fixes the state, so each retry
            // sends the same request.
            helper.reservePoi(startDate, endDate, poi, allDay, activity, IndoorsSchema.ReservationState.PENDING)
                    .successUi {
                        deferred.resolve()
                    }
                    .failUi { error ->
                        if (error.isNetworkError || error.isServiceUnreachableError) {
                            // This can repeat: each further network failure leads to another
                            // prompt, and this deferred settles only when that prompt's promise
                            // does.
                            helper.showRetryMessageOrReportableErrorMessage(activity, startDate, endDate, poi, allDay)
                                    .successUi {
                                        deferred.resolve()
                                    }
                                    .failUi { ex ->
                                        deferred.reject(ex)
                                    }
                        } else {
                            if (error.isConflictError) {
                                // hotel is not available
                                val hotelNotAvailableMessage = activity.getString(R.string.hotel_not_available)
                                // poi?.name is passed as-is, so a null poi or name reaches the
                                // format as null.
                                val message = String.format(hotelNotAvailableMessage, poi?.name)
                                MessageHelper.showMessage(activity, message)
                                // Rejects with the underlying exception, not the wrapping error,
                                // after the message is requested.
                                deferred.reject(error.problem)
                            } else {
                                MessageHelper.showReportableErrorMessage(
                                        activity,
                                        activity.getString(R.string.cannot_book_hotel_error_title),
                                        error.problem.message
                                )
                                deferred.reject(error.problem)
                            }
                        }
                    }
        }

        // Checked on its own rather than as an else branch, so a button that is neither POSITIVE
        // nor NEGATIVE leaves the deferred pending.
        if (buttonType == MessageHelper.ButtonType.NEGATIVE) {
            deferred.reject(Exception("Retry cancelled."))
        }
    }
}
