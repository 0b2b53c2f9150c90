/*
 * Handles a failed attempt to show a map feature by logging every error, and a CanceledException
 * stops there. Any other failure returns the panel navigation to explore mode. When
 * zoomOnNoFeature is set, it also anchors the panel, and 400 ms later on the main thread it lays
 * the panel out and moves the map to the given point.
 */
package com.esri.indoors.fragment

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.indoors.helpers.CanceledException
import com.esri.indoors.managers.NavigationManager

class ShowFeatureFailHandler(private val fragment: MapFragment, private val zoomOnNoFeature: Boolean, private val mapView: MapView, private val point: Point) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        Log.e(MapFragment.TAG, "Error showFeature: " + error.message)
        if (error !is CanceledException) {
            NavigationManager.getInstance().popPanelNavigationTo(NavigationManager.MapMode.EXPLORE)
            if (zoomOnNoFeature) {
                fragment.anchorPanel()
                Handler(Looper.getMainLooper()).postDelayed({
                    fragment.setPanelLayout()
                    fragment.goToLocation(mapView, point, true)
                }, 400)
            }
        }
    }
}
