/*
 * Copies a feature query result into a list that holds only its ArcGISFeature entries, skipping
 * any other feature type, and resolves the deferred with it; an empty result gives an empty list.
 */
package com.esri.indoors.helpers

import com.esri.arcgisruntime.data.ArcGISFeature
import com.esri.arcgisruntime.data.FeatureQueryResult
import nl.komponents.kovenant.Deferred

// create list of reservation features
internal class ExistingReservationFeaturesCallback(private val deferred: Deferred<List<ArcGISFeature>, Exception>) : (FeatureQueryResult) -> Unit {
    override fun invoke(qryResult: FeatureQueryResult) {
        val result = mutableListOf<ArcGISFeature>()
        qryResult.forEach { feature -> if (feature is ArcGISFeature) result.add(feature) }

        deferred.resolve(result)
    }
}
