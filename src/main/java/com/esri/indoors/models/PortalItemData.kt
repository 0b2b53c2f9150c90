/*
 * Holds a portal item's id, title, modified time and portal URL, plus optional flags, size and
 * thumbnail bytes that are set after construction.
 */
package com.esri.indoors.models

import java.util.Date

class PortalItemData (val portalItemID: String, val title: String, val modifiedTime: Date, val portalUrl: String) {
    var hasIndoorsMeetingRooms: Boolean? = null
    var hasIndoorsHotels: Boolean? = null
    var hasO365MeetingRooms: Boolean? = null
    var hasO365Hotels: Boolean? = null
    var size: Long? = null
    var thumbnail: ByteArray? = null
}
