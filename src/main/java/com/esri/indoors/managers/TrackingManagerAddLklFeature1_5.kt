package com.esri.indoors.managers

/**
 * Implements the error part of the applyEdits promise.
 */
internal class TrackingManagerAddLklFeature1_5(
        val parent: TrackingManagerAddLklFeature1
) : (java.lang.Exception) -> Unit {

    override fun invoke(e: java.lang.Exception) {
        // Rejections from the earlier add or update step also arrive here.
        parent.deferred.reject(e)
    }
}
