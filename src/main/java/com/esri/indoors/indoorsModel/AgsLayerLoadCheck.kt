/*
 * Runnable that settles a Kovenant deferred for a map image layer, resolving it when the layer
 * reports LOADED and otherwise rejecting it with the layer's load error.
 */
package com.esri.indoors.indoorsModel

import com.esri.arcgisruntime.layers.ArcGISMapImageLayer
import com.esri.arcgisruntime.layers.Layer
import com.esri.arcgisruntime.loadable.LoadStatus
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.resolve

internal class AgsLayerLoadCheck(
    private val agsOpLayer: Layer,
    private val layerDefd: Deferred<Unit, Exception>
) : Runnable {
    override fun run() {
        // agsOpLayer is cast, so it must be an ArcGISMapImageLayer.
        if ((agsOpLayer as ArcGISMapImageLayer).loadStatus == LoadStatus.LOADED) {
            layerDefd.resolve()

        } else {
            layerDefd.reject((agsOpLayer as ArcGISMapImageLayer).loadError)
        }
    }

}
