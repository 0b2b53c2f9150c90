/*
 * Rejects the held deferred with the exception it receives, as is, when invoked.
 */
package com.esri.indoors.managers

import nl.komponents.kovenant.Deferred

class HotelsWithDistancesErrorCallback(private val deferred: Deferred<Any?, Exception>): (Exception) -> Unit {
    override fun invoke(it: Exception) {
        deferred.reject(it)
    }
}
