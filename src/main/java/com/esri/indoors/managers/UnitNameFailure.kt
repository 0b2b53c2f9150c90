/*
 * A failure callback that forwards the exception to the deferred as a rejection.
 */
package com.esri.indoors.managers

import nl.komponents.kovenant.Deferred

internal class UnitNameFailure(private val deferred: Deferred<*, Exception>) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        deferred.reject(it)
    }
}
