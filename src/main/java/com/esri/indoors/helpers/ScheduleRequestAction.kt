package com.esri.indoors.helpers

import com.microsoft.graph.options.HeaderOption
import nl.komponents.kovenant.Deferred
import java.util.Calendar

/**
 * Request schedule for the day from the graph client for email.
 */
internal class ScheduleRequestAction(
    internal val helper: MicrosoftGraphHelper,
    private val day: Calendar,
    internal val email: String,
    internal val deferred: Deferred<com.microsoft.graph.models.extensions.ScheduleInformation?, MicrosoftGraphHelper.MicrosoftGraphError>
) : (String) -> Unit {
    /**
     * The day runs from its local start to its local end, both converted to UTC, so the window
     * follows the calendar's own time zone.
     */
    override fun invoke(accessToken: String) {
        // create date time at the beginning of the day converted to utc
        val scheduleStartTimeZoneDateTimeTimeZone =
            helper.localCalendarToBeginningOfDayDateTimeTimeZoneUTC(day)

        // create date time at the end of the day converted to utc
        val scheduleEndTimeZoneDateTimeTimeZone =
            helper.localCalendarToEndOfDayDateTimeTimeZoneUTC(day)

        // query schedule with local time zone converted to UTC
        helper.graphClient?.me()?.calendar()?.getSchedule(
            listOf(email),
            scheduleEndTimeZoneDateTimeTimeZone, // end at bottom of day
            scheduleStartTimeZoneDateTimeTimeZone, // start at top of day
            null
        )?.buildRequest(
            listOf(
                HeaderOption(
                    "Prefer",
                    "outlook.timezone=\"UTC\""
                )
            )
        )?.post(
            ScheduleResponseCallback(
                this,
                scheduleStartTimeZoneDateTimeTimeZone,
                scheduleEndTimeZoneDateTimeTimeZone
            )
        )
    }
}
