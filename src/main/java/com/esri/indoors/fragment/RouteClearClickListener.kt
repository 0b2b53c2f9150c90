/*
 * Singleton click handler that clears MapManager's source POI, then pops the panel stack back to
 * FEATURE_SHOWN when that mode is still on the stack, otherwise back to EXPLORE.
 */
package com.esri.indoors.fragment

import android.view.View
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager

object RouteClearClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        MapManager.getInstance().sourcePoi = null
        //Show Feature Details if available else reset to EXPLORE and show Base level.
        if (NavigationManager.getInstance().modeAvailableInPanelStack(NavigationManager.MapMode.FEATURE_SHOWN))
            NavigationManager.getInstance().popPanelNavigationTo(NavigationManager.MapMode.FEATURE_SHOWN)
        else
            NavigationManager.getInstance().popPanelNavigationTo(NavigationManager.MapMode.EXPLORE)
    }
}
