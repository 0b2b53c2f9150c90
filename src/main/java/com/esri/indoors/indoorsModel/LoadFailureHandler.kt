/*
 * Failure callback that passes the received exception unchanged to reject the wrapped deferred.
 */
package com.esri.indoors.indoorsModel

import nl.komponents.kovenant.Deferred

internal class LoadFailureHandler(
    private val deferred: Deferred<*, Exception>
) : (
    Exception
) -> Unit {
    override fun invoke(it: Exception) {
        deferred.reject(it)
    }
}
