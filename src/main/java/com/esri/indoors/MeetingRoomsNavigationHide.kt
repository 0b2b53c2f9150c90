/*
 * Hides the given menu item whenever invoked; the exception argument is ignored.
 */
package com.esri.indoors

import android.view.MenuItem


class MeetingRoomsNavigationHide(val item: MenuItem) : Function1<Exception, Unit> {
    override fun invoke(it: Exception) {
        item.isVisible = false
    }
}
