/*
 * Receives the applyEdits result for the last known location feature and settles the deferred
 * shared with its parent handler.
 */
package com.esri.indoors.managers

/**
 * Implements the success part of the applyEdits promise.
 */
internal class LklApplyEditsSuccess(
        val parent: LklFeatureAddOrUpdateHandler
) : (Boolean) -> Unit {

    override fun invoke(updateSuccessful: Boolean) {

        if (updateSuccessful) {
            parent.deferred.resolve(true)
        } else {
            // A false result becomes a rejection, so this deferred is never resolved with false.
            parent.deferred.reject(java.lang.Exception("Failed to add/update last known location " +
                    "(lkl) feature."))
        }
    }
}
