/*
 * Reports true only while the given POI is still the map's destination and the feature info card
 * is shown.
 */
package com.esri.indoors.fragment

import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.Poi

class DestinationPoiShownCheck(private val poi: Poi) : () -> Boolean {
    override fun invoke(): Boolean {
        return poi == MapManager.getInstance().destinationPoi && NavigationManager.getInstance().isFeatureInfoShown
    }
}
