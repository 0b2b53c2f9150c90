/*
 * Wraps a reservations layer as a function of Unit that returns the layer's unfiltered feature
 * table as a promise, whose value may be null.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.FeatureTable
import com.esri.indoors.indoorsModel.ReservationsLayer
import nl.komponents.kovenant.Promise

internal class UnfilteredTableProvider(private val reservationsLayer: ReservationsLayer) : (Unit) -> Promise<FeatureTable?, Exception> {
    override fun invoke(it: Unit): Promise<FeatureTable?, Exception> {
        return reservationsLayer.getUnfilteredFeatureTable()

    }

}
