/*
 * Kovenant failure callback that rejects the held deferred with the exception it receives.
 */
package com.esri.indoors.managers

import nl.komponents.kovenant.Deferred

internal class ReadDisplayScalesFailHandler(private val deferred: Deferred<*, Exception>) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        deferred.reject(exception)
    }
}
