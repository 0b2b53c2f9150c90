/*
 * A failure callback that rejects the deferred with the received exception.
 */
package com.esri.indoors.managers

import nl.komponents.kovenant.Deferred

internal class TrackingZonesFailure(private val deferred: Deferred<*, Exception>) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        deferred.reject(exception)
    }
}
