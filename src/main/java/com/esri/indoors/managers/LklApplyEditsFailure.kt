package com.esri.indoors.managers

/**
 * Implements the error part of the applyEdits promise.
 */
internal class LklApplyEditsFailure(
        val parent: LklFeatureAddOrUpdateHandler
) : (java.lang.Exception) -> Unit {

    override fun invoke(e: java.lang.Exception) {
        // Rejections from the earlier add or update step also arrive here.
        parent.deferred.reject(e)
    }
}
