/*
 * Success handler for layer loading: it sets the name and definition expression on the layer
 * before resolving with it.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.layers.FeatureLayer
import nl.komponents.kovenant.Deferred

internal class ServiceLayerNamer(private val name: String, private val definitionExpression: String, private val deferred: Deferred<FeatureLayer?, Exception>) {
  operator fun invoke(loadedFeatureLayer: FeatureLayer) {
    loadedFeatureLayer.name = name
    loadedFeatureLayer.definitionExpression = definitionExpression
    deferred.resolve(loadedFeatureLayer)
  }
}
