/*
 * Ignores its Unit input and returns the promise of the layer's unfiltered feature table, the same
 * nullable type FeatureCountQuery accepts.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.FeatureTable
import com.esri.indoors.indoorsModel.IndoorsLayer
import nl.komponents.kovenant.Promise

/**
 * Returns the unfiltered feature table for counting.
 */
class FeatureCountTableSource(private val layer: IndoorsLayer) : (Unit)-> Promise<FeatureTable?, Exception>{
    override fun invoke(unit: Unit) = layer.getUnfilteredFeatureTable()
}
