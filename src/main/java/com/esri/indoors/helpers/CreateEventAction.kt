/*
 * Continues event creation once a token is available; the token itself is not used here. It holds
 * every event field, asks the helper whether the start date's time zone is supported and hands the
 * answer to CreateEventCallbackHandler. Only a success handler is attached to that check.
 */
package com.esri.indoors.helpers

import com.esri.indoors.helpers.MicrosoftGraphHelper.MicrosoftGraphError
import com.microsoft.graph.models.generated.FreeBusyStatus
import java.util.Calendar
import nl.komponents.kovenant.Deferred

internal class CreateEventAction(
    val outer: MicrosoftGraphHelper, val startDate: Calendar, val subject: String,
    val bodyText: String?, val endDate: Calendar, val freeBusyStatus: FreeBusyStatus?,
    val reminderMinutesBeforeStart: Int?, val locationName: String?, val locationEmail: String?,
    val deferred: Deferred<Unit, MicrosoftGraphError>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // check if time zone is supported
        val tzSupportedPromise = outer.isTimeZoneSupported(startDate)
        tzSupportedPromise.success(CreateEventCallbackHandler(this))
    }
}
