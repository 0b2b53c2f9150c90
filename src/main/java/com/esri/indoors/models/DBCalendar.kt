/*
 * Realm-persisted calendar record keyed by a required calendarId; useCalendar defaults to true
 * unless it is set otherwise.
 */
package com.esri.indoors.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class DBCalendar : RealmObject() {
    @PrimaryKey
    @Required
    var calendarId: Long? = null
    var accountName: String? = null
    var accountType: String? = null
    var displayName: String? = null
    var color: Int? = null
    var useCalendar: Boolean = true
}
