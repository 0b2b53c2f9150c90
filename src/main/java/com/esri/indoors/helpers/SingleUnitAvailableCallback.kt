/*
 * Resolves true only for an empty feature list; any feature, even one, resolves false.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.ArcGISFeature
import nl.komponents.kovenant.Deferred

internal class SingleUnitAvailableCallback(private val deferred: Deferred<Boolean, Exception>) : (List<ArcGISFeature>) -> Unit {
    override fun invoke(featureList: List<ArcGISFeature>) {
        // if none found, we can book unit
        deferred.resolve(featureList.isEmpty())
    }
}
