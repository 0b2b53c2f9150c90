/*
 * Takes a pair of flags, shows the menu item when either is true, and stores the second flag on
 * the MapManager singleton. For example, (false, true) still shows it.
 */
package com.esri.indoors

import android.view.MenuItem

import com.esri.indoors.managers.MapManager

import kotlin.Pair

class HotelsNavigationVisibility(val item: MenuItem) : Function1<Pair<Boolean, Boolean>, Unit> {
    override fun invoke(it: Pair<Boolean, Boolean>) {
        val (isHotelsAvailable, hotelsContainsEmails) = it
        item.isVisible = isHotelsAvailable || hotelsContainsEmails
        MapManager.getInstance().hotelsContainsScheduleEmails = hotelsContainsEmails
    }
}
