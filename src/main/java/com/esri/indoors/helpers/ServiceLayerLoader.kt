/*
 * Wraps a loaded table in a new FeatureLayer and returns the promise from loadFeatureLayer.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.layers.FeatureLayer

internal object ServiceLayerLoader {
  operator fun invoke(loadedFeatureTable: FeatureTable) = FeatureHelper.loadFeatureLayer(FeatureLayer(loadedFeatureTable))
}
