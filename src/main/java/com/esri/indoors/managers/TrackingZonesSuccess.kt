/*
 * A success callback that resolves the deferred with the tracking-zone query result, exactly as it
 * was received.
 */
package com.esri.indoors.managers

import com.esri.arcgisruntime.data.FeatureQueryResult
import nl.komponents.kovenant.Deferred

internal class TrackingZonesSuccess(private val deferred: Deferred<FeatureQueryResult, Exception>) : (FeatureQueryResult) -> Unit {
    override fun invoke(result: FeatureQueryResult) {
        deferred.resolve(result)
    }
}
