package com.esri.indoors.managers

/**
 * Implements the error part of the createFeatureAndSendToFeatureService promise.
 */
internal class TrackingManagerAddLocationToFeatureService1_2(
        val parent: TrackingManagerAddLocationToFeatureService1
) : (java.lang.Exception) -> Unit {
    
    override fun invoke(exception: java.lang.Exception) {
        // The send error is passed on unchanged and the cached feature stays set.
        parent.deferred.reject(exception)
    }
}
