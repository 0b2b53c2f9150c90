/*
 * Singleton click handler that sets NavigationManager's message to "destination" before pushing
 * the ROUTE_SEARCH_SHOWN panel.
 */
package com.esri.indoors.fragment

import android.view.View
import com.esri.indoors.managers.NavigationManager

object RouteDestinationClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        NavigationManager.getInstance().message = "destination"
        NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.ROUTE_SEARCH_SHOWN)
    }
}
