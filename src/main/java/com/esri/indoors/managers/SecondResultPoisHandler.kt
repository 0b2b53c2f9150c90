/*
 * Success callback for the UID retry: resolves the parent's deferred with the first POIs followed
 * by the retried ones, keeping their order.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.Poi

internal class SecondResultPoisHandler(val parent: PoiFromLayerResolver,
                                       val resultPois: List<Poi>): (List<Poi>) -> Unit {
    override fun invoke(secondResultPois: List<Poi>) {
        parent.deferred.resolve(resultPois + secondResultPois)
    }
}
