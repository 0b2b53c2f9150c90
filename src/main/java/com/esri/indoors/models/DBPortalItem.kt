/*
 * Realm record that stores a portal item's metadata and thumbnail bytes, keyed by portalItemID,
 * and converts itself into a PortalItemData.
 */
package com.esri.indoors.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.Required

import java.util.Date

@RealmClass
open class DBPortalItem : RealmObject() {
    @PrimaryKey
    @Required
    var portalItemID: String? = null
    var title: String? = null
    var portalUrl: String? = null
    var modifiedTime: Date? = null
    var size: Long? = null
    var thumbnail: ByteArray? = null
    var hasIndoorsHotels: Boolean? = null
    var hasO365Hotels: Boolean? = null
    var hasIndoorsMeetingRooms: Boolean? = null
    var hasO365MeetingRooms: Boolean? = null

    fun toPortalItemData(): PortalItemData? {
        // Copying the mutable properties into locals lets the null checks below smart-cast them to
        // non-null types.
        val id = portalItemID
        val title = title
        val modTime = modifiedTime
        val portalUrl = portalUrl
        val newItem =
                if (id != null && title != null && modTime != null && portalUrl != null)
                    PortalItemData(id, title, modTime, portalUrl) else null

        // The optional fields are copied only when all four required values were present;
        // otherwise these safe calls do nothing and the method returns null.
        newItem?.size = this.size
        newItem?.thumbnail = this.thumbnail
        newItem?.hasIndoorsHotels = this.hasIndoorsHotels
        newItem?.hasO365Hotels = this.hasO365Hotels
        newItem?.hasIndoorsMeetingRooms = this.hasIndoorsMeetingRooms
        newItem?.hasO365MeetingRooms = this.hasO365MeetingRooms
        return newItem
    }
}
