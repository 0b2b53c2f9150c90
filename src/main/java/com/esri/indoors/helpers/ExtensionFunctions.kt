/*
 * optStringOrNull returns null for blank JSON values. The ScheduleItem getters return null when
 * start or end is missing, and otherwise convert the UTC value to a local Calendar through
 * MicrosoftGraphHelper.
 */
package com.esri.indoors.helpers

import com.microsoft.graph.models.extensions.ScheduleItem
import java.util.Calendar
import org.json.JSONObject

fun JSONObject.optStringOrNull(name: String?): String? {
    val result = optString(name)
    return if (result.isBlank()) {
        null
    } else {
        result
    }
}

fun ScheduleItem.getStartCalender(): Calendar? {
    val sTime = this.start ?: return null
    return MicrosoftGraphHelper.getInstance().dateTimeTimeZoneUTCToLocalCalendar(sTime)
}

fun ScheduleItem.getEndCalender(): Calendar? {
    val eTime = this.end ?: return null
    return MicrosoftGraphHelper.getInstance().dateTimeTimeZoneUTCToLocalCalendar(eTime)
}
