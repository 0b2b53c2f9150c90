package com.esri.indoors.managers

import com.esri.arcgisruntime.data.ArcGISFeature
import com.esri.arcgisruntime.data.FeatureQueryResult

import nl.komponents.kovenant.Deferred

/**
 * When asking the Last Known Location ServiceFeatureTable for possible existing features of the current
 * device, this will be the listener that will resolve or reject the promise.
 */
internal class ExistingLklFeatureHandler(private val deferred: Deferred<ArcGISFeature?, Exception>) : (FeatureQueryResult) -> Unit {

    override fun invoke(featureQueryResult: FeatureQueryResult) {
        // An empty result resolves with null rather than rejecting.
        if (featureQueryResult.count() > 0) {
            val feature = featureQueryResult.firstOrNull()
            // Only the first result is used. A result that is not an ArcGISFeature rejects the
            // promise.
            if (feature is ArcGISFeature) {
                deferred.resolve(feature)
            } else {
                deferred.reject(Exception("Existing lkl feature could not be loaded."))
            }
        } else {
            deferred.resolve(null)
        }
    }
}
