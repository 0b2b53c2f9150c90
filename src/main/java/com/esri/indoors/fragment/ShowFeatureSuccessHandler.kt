/*
 * Stores the found feature, which may be null, as the map's destination and then shows its info
 * card on the main thread. When the navigation panel is open, the map rotation is reset first and
 * the card waits 200 ms. Otherwise the delay is 0, but the card still arrives in a later main-loop
 * message.
 */
package com.esri.indoors.fragment

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.Poi

class ShowFeatureSuccessHandler(private val mapView: MapView, private val context: Context) : (Poi?) -> Unit {
    override fun invoke(feature: Poi?) {
        MapManager.getInstance().destinationPoi = feature

        val msToWait = if (NavigationManager.getInstance().isNavigationPanelShown) {
            MapManager.getInstance().resetMapRotation(mapView)
            200L
        } else 0L

        Handler(Looper.getMainLooper()).postDelayed({
            NavigationManager.getInstance().showFeatureInfoCard(feature, context)
        }, msToWait)
    }
}
