/*
 * Reports whether the feature info panel still shows the same poi, so delayed callbacks can skip
 * updates once the panel has changed.
 */
package com.esri.indoors.fragment

import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.Poi

class PanelStillOpenCheck(private val poi: Poi?) : () -> Boolean {
    override fun invoke(): Boolean {
        return this.poi == MapManager.getInstance().destinationPoi && NavigationManager.getInstance().isFeatureInfoShown
    }
}
