package com.esri.indoors.helpers

import nl.komponents.kovenant.Deferred
import java.util.Calendar

/**
 * Returns result of whether the time zone is supported (the calendar's time zone is in list of
 * supported time zones).
 */
internal class TimeZoneSupportedHandler(
    private val calendar: Calendar,
    private val deferred: Deferred<Boolean, Exception>
): (List<String>) -> Unit {
    /**
     * Exact, case-sensitive match on the time zone id; a null id never matches, so it resolves
     * false.
     */
    override fun invoke(supportedTimeZones: List<String>) {
        // return whether the calendar's time zone id is in the supported time zones
        deferred.resolve(supportedTimeZones.contains(calendar.timeZone?.id))
    }
}
