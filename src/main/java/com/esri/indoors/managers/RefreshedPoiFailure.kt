/*
 * A failure callback that rejects the deferred with the received exception, unchanged.
 */
package com.esri.indoors.managers

import nl.komponents.kovenant.Deferred

internal class RefreshedPoiFailure(private val deferred: Deferred<*, Exception>) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        deferred.reject(it)
    }
}
