/*
 * Callback that animates the map view to the stored viewpoint over 0.5 seconds, ignoring the
 * returned future.
 */
package com.esri.indoors.managers

import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.MapView

internal class ZoomToExtentCallback(private val mapView: MapView, private val viewpoint: Viewpoint) : () -> Unit {
    override fun invoke() {
        mapView.setViewpointAsync(viewpoint, 0.5f)
    }
}
