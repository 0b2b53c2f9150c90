package com.esri.indoors.helpers

import android.util.Log
import com.microsoft.graph.concurrency.ICallback
import com.microsoft.graph.core.ClientException
import com.microsoft.graph.models.extensions.DateTimeTimeZone
import com.microsoft.graph.requests.extensions.ICalendarGetScheduleCollectionPage

/**
 * Handles schedule response on success or error. For success, resolves deferred with schedule
 * information. For failure, logs error and rejects deferred.
 */
class ScheduleResponseCallback internal constructor(
    private val scheduleAction: ScheduleRequestAction,
    private val startTime: DateTimeTimeZone,
    private val endTime: DateTimeTimeZone
) : ICallback<ICalendarGetScheduleCollectionPage> {
    /**
     * Resolves with schedule information or rejects the deferred if the schedule information has
     * an error.
     */
    override fun success(response: ICalendarGetScheduleCollectionPage?) {
        // check to see if response has an error
        response?.currentPage?.get(0)?.error?.let { error ->
            // log and report failure
            val ex = Exception("Unable to get schedule for ${scheduleAction.email}: ${error.responseCode}: ${error.message}")
            // Only the first entry is read, because the request asks for a single email.
            Log.e(MicrosoftGraphHelper.TAG, ex.message.toString())
            // The fifth argument carries the schedule error's response code; the failure path
            // below has none to pass.
            scheduleAction.deferred.reject(
                MicrosoftGraphHelper.MicrosoftGraphError(
                    ex,
                    false,
                    false,
                    false,
                    error.responseCode
                )
            )
        } // otherwise get schedule items and return
            ?: run {
                // set blank fields
                val scheduleInfo = response?.currentPage?.get(0)
                // Gaps are filled in place before resolving, so readers like
                // DayAgendaEventsHandler get a subject and times for every non-null item.
                scheduleInfo?.scheduleItems?.forEach {
                    if (it != null) {
                        // item subject
                        if (it.subject == null) {
                            // A missing subject becomes an empty string, not null.
                            it.subject = ""
                        }

                        // start/end times
                        if (it.start == null) {
                            // A missing start or end falls back to the bounds of the requested
                            // day, both in UTC.
                            it.start = startTime
                        }
                        if (it.end == null) {
                            it.end = endTime
                        }
                    }
                }

                // resolve the deferred with the schedule info
                scheduleAction.deferred.resolve(scheduleInfo)
            }
    }

    /**
     * If unable to get the schedule, log the error and reject the deferred.
     */
    override fun failure(ex: ClientException?) {
        // log and report failure
        val error = MicrosoftGraphHelper.MicrosoftGraphError(Exception("Unable to get schedule for ${scheduleAction.email}: ${ex?.message}"), false, false, false)
        // Transport failures carry no response code, so only the three flags are set.
        Log.e(MicrosoftGraphHelper.TAG, error.problem.message.toString())
        scheduleAction.deferred.reject(error)
    }
}
