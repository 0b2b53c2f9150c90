/*
 * Click handler that opens search by pushing the search mode onto panel navigation, whatever view
 * was clicked.
 */
package com.esri.indoors.fragment

import android.view.View
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.managers.NavigationManager.MapMode

internal object SearchClickListener : View.OnClickListener {
    override fun onClick(v: View?) =
        NavigationManager.getInstance().pushPanelNavigation(MapMode.SEARCH_SHOWN)
}
