/*
 * Click handler for the event filter control that pushes the event-filter mode onto panel
 * navigation, whatever view was clicked.
 */
package com.esri.indoors.fragment

import android.view.View
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.managers.NavigationManager.MapMode

internal object EventFilterClickListener : View.OnClickListener {
    override fun onClick(v: View?) =
        NavigationManager.getInstance().pushPanelNavigation(MapMode.EVENT_FILTER_SHOWN)
}
