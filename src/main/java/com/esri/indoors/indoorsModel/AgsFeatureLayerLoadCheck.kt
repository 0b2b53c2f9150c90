/*
 * Settles a Kovenant deferred after a feature layer's load attempt, deciding between resolve and
 * reject from the layer's status and table type.
 */
package com.esri.indoors.indoorsModel

import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.layers.Layer
import com.esri.arcgisruntime.loadable.LoadStatus
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.resolve

internal class AgsFeatureLayerLoadCheck(
    private val agsOpLayer: Layer,
    private val layerDefd: Deferred<Unit, Exception>
) : (
    FeatureLayer
) -> Unit {
    override fun invoke(it: FeatureLayer) {
        if ((agsOpLayer as FeatureLayer).loadStatus == LoadStatus.LOADED) {
            layerDefd.resolve()

        } else {
            // Status and error come from agsOpLayer, but the table type comes from the layer
            // passed in; a ServiceFeatureTable resolves even when not LOADED.
            if (it.featureTable is ServiceFeatureTable) {
                layerDefd.resolve()
            } else {
                layerDefd.reject((agsOpLayer as FeatureLayer).loadError)
            }
        }
    }
}
