package com.esri.indoors.managers

import nl.komponents.kovenant.Deferred

/**
 * When a device location could not be send to the tracking service the promise will be rejected.
 */
internal class SendLocationErrorHandler(private val deferred: Deferred<Unit, Exception>) : (Exception) -> Unit {

    override fun invoke(e: Exception) {
        // The send exception rejects the deferred unchanged, keeping its type.
        deferred.reject(e)
    }
}
