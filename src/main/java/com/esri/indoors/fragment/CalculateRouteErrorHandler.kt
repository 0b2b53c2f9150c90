/*
 * Handles a failed route calculation by ignoring the exception and sending panel navigation back
 * to the route-shown mode.
 */
package com.esri.indoors.fragment

import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.managers.NavigationManager.MapMode

internal object CalculateRouteErrorHandler : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        NavigationManager.getInstance().pushPanelNavigation(MapMode.ROUTE_SHOWN)
    }
}
