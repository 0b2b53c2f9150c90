/*
 * Passes a delete failure on by rejecting the held Deferred with the same exception.
 */
package com.esri.indoors.helpers

import nl.komponents.kovenant.Deferred

internal class DeleteFeatureErrorCallback(private val deferred: Deferred<Boolean, Exception>)
    : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        deferred.reject(error)
    }

}
