/*
 * Replaces the ArcGISMap's basemap with a new Basemap built from the given vector tiled layer. As
 * a function of that layer, it fits where a layer callback is expected.
 */
package com.esri.indoors.indoorsModel

import com.esri.arcgisruntime.layers.ArcGISVectorTiledLayer
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Basemap

internal class BasemapSetter(private val arcGISMap: ArcGISMap) : (ArcGISVectorTiledLayer) -> Unit {
    override fun invoke(layer: ArcGISVectorTiledLayer) {
        arcGISMap.basemap = Basemap(layer)
    }
}
