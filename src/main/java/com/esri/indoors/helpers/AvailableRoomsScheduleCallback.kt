/*
 * Turns a Microsoft Graph schedule lookup into one availability result per email and completes the
 * shared deferred with the list. The Graph client calls either success or failure. Both paths
 * append entries to the caller-supplied availabilityResult and then resolve the deferred rather
 * than reject it. Waiters therefore receive per-email error flags in the results instead of a
 * failed promise.
 */
package com.esri.indoors.helpers

import android.app.Activity
import android.util.Log
import com.esri.indoors.R
import com.microsoft.graph.concurrency.ICallback
import com.microsoft.graph.core.ClientException
import com.microsoft.graph.requests.extensions.ICalendarGetScheduleCollectionPage
import nl.komponents.kovenant.Deferred

/**
 * availabilityResult is appended to, not replaced, so any entries it already holds are kept ahead
 * of the new ones. The emails list is used only by failure.
 */
internal class AvailableRoomsScheduleCallback(val availabilityResult: MutableList<MicrosoftGraphHelper.EmailAvailabilityResult>, val deferred: Deferred<List<MicrosoftGraphHelper.EmailAvailabilityResult>, Exception>, val emails: List<String?>, val activity: Activity) :
    ICallback<ICalendarGetScheduleCollectionPage> {

    override fun success(result: ICalendarGetScheduleCollectionPage?) {
        result?.currentPage?.forEach { info ->
            when {
                // A per-schedule error marks that id as unavailable, sets the error flag and
                // stores a "code: message" text.
                info?.error != null -> {
                    availabilityResult.add(
                        MicrosoftGraphHelper.EmailAvailabilityResult(
                            info.scheduleId,
                            false,
                            true,
                            "${info.error?.responseCode}: ${info.error?.message}"
                        )
                    ).also {
                        Log.e(
                            MicrosoftGraphHelper.TAG,
                            "Unable to get schedule for ${info.scheduleId}: ${info.error?.responseCode}: ${info.error?.message}"
                        )
                    }
                }
                // An empty scheduleItems list means nothing is booked, so the id counts as
                // available. A null list fails this test and falls through to the unavailable
                // branch.
                info?.scheduleItems?.size == 0 -> availabilityResult.add(
                    MicrosoftGraphHelper.EmailAvailabilityResult(
                        info.scheduleId,
                        true
                    )
                )
                else -> availabilityResult.add(
                    MicrosoftGraphHelper.EmailAvailabilityResult(
                        info.scheduleId,
                        false
                    )
                )
            }
        }

        // Only currentPage is read; the deferred is resolved once every entry on it has been
        // added.
        deferred.resolve(availabilityResult)
    }

    override fun failure(ex: ClientException?) {
        // A whole-request failure gives every requested email an unavailable, errored entry, since
        // no per-schedule data exists.
        emails.forEach {
            // Each message fills the cannot_book_unit template with the email, then adds the
            // exception message and its cause's message on a new line.
            val error = "${String.format(activity.getString(R.string.cannot_book_unit), it)}\n${ex?.message}: ${ex?.cause?.message}"
            availabilityResult.add(
                MicrosoftGraphHelper.EmailAvailabilityResult(
                    it,
                    false,
                    true,
                    error
                )
            )
        }
        Log.e(
            MicrosoftGraphHelper.TAG,
            "Unable to get schedules for $emails: ${ex?.message}: ${ex?.cause?.message}"
        )
        deferred.resolve(availabilityResult)
    }
}
