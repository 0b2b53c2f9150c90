/*
 * Resolves the deferred with false on any failure, so a failed login reads as a false result
 * rather than a rejection.
 */
package com.esri.indoors

import nl.komponents.kovenant.Deferred

internal class PortalLoginRejected(private val deferred: Deferred<Boolean, Exception>) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        deferred.resolve(false)
    }
}
