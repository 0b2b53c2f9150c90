/*
 * Shows the menu item when either flag in the pair is true and stores the second flag on the
 * MapManager singleton. For example, (false, true) still shows the item.
 */
package com.esri.indoors

import android.view.MenuItem

import com.esri.indoors.managers.MapManager

import kotlin.Pair

class MeetingRoomsNavigationVisibility(val item: MenuItem) : Function1<Pair<Boolean, Boolean>, Unit> {
    override fun invoke(it: Pair<Boolean, Boolean>) {
        val (isMeetingRoomsAvailable, meetingRoomsContainsEmails) = it
        item.isVisible = isMeetingRoomsAvailable || meetingRoomsContainsEmails
        MapManager.getInstance().meetingRoomsContainsScheduleEmails = meetingRoomsContainsEmails
    }
}
