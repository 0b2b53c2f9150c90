/*
 * Rejects the given deferred with the same exception it receives, unchanged.
 */
package com.esri.indoors.helpers

import nl.komponents.kovenant.Deferred

internal class UpdateFeatureReject(
    private val deferred: Deferred<Any?, Exception>
): (Exception) -> Unit {
    override fun invoke(p1: Exception) {
        deferred.reject(p1)
    }
}
