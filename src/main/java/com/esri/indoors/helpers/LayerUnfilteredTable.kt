/*
 * Ignores its Unit argument and returns the layer's unfiltered table promise, so it can follow a
 * Unit step.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.FeatureTable
import com.esri.indoors.indoorsModel.IndoorsLayer
import nl.komponents.kovenant.Promise

internal class LayerUnfilteredTable(private val layer: IndoorsLayer) {
  operator fun invoke(it: Unit): Promise<FeatureTable?, Exception> {
    return layer.getUnfilteredFeatureTable()
  }
}
