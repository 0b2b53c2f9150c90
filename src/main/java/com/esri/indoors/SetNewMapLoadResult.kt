package com.esri.indoors

import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.NavigationManager


class SetNewMapLoadResult(val outer: SetNewMapFailure) : Function1<Boolean, Unit> {
    /**
     * true means the portal was reachable, so its load error reflects the item itself; false means
     * no connection.
     */
    override fun invoke(success: Boolean) {
        if (success) {
            // user no longer has permission to use map; remove from external storage location
            if (Utilities.isUnauthorizedOrRemovedError(outer.portalItem.loadError?.cause)) {
                // State is cleared and the map list shown before the package is removed, so the
                // removed map is no longer on screen.
                outer.activity.clearMapItemId()
                outer.activity.clearLoadedMap()
                NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.MAP_LIST_SHOWN)
                outer.activity.removeUnsharedOrDeletedMmpk(outer.mapItemId.element)
            } else { // otherwise, load locally-downloaded map
                outer.activity.loadMap(outer.mapItemId.element, checkPermissions = outer.checkPermissions)
            }
        } else { // couldn't connect to portal; attempt to load locally-downloaded map
            outer.activity.loadMap(outer.mapItemId.element, checkPermissions = outer.checkPermissions)
        }
    }
}
