/*
 * Step that runs after a Unit-producing promise succeeds: it fetches the layer's unfiltered table
 * and hands it to UpdateFeatureTableHandler, rejecting the deferred if the table cannot be
 * obtained.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.Feature
import com.esri.indoors.indoorsModel.IndoorsLayer
import nl.komponents.kovenant.Deferred

internal class UpdateFeatureAction(
    val layer: IndoorsLayer,
    val deferred: Deferred<Unit, Exception>,
    val feature: Feature
): (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        layer.getUnfilteredFeatureTable()
            .success(UpdateFeatureTableHandler(this))
            .fail { deferred.reject(it) }
    }
}
