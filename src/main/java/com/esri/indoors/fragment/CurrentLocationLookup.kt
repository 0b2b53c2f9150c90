/*
 * Answers whether one user's current-location info is showing by combining three checks: the
 * destination poi, the peeked panel data id and NavigationManager's shown flag.
 */
package com.esri.indoors.fragment

import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.Poi

/**
 * check if tracked location info is visible for current user
 */
class CurrentLocationLookup(private val userId: String) {

    /**
     * Calling with no poi skips the destination comparison, but the other two conditions must
     * still hold.
     */
    operator fun invoke(poi: Poi? = null): Boolean {
        val panelNavigationPeekDataId = NavigationManager.getInstance().panelNavigationPeekDataId
        return (poi == null || poi == MapManager.getInstance().destinationPoi) &&
            this.userId.equals(panelNavigationPeekDataId) &&
            NavigationManager.getInstance().isCurrentLocationInfoShown
    }
}
