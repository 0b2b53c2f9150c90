/*
 * Error handler that passes the received exception straight to the deferred as a rejection.
 */
package com.esri.indoors.managers

import nl.komponents.kovenant.Deferred

class MapManagerGeometryLookupFailure(private val deferred: Deferred<*, Exception>) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        deferred.reject(error)
    }
}
