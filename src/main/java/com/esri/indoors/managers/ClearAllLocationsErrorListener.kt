package com.esri.indoors.managers

import io.realm.Realm

import nl.komponents.kovenant.Deferred

/**
 * Reject the promise with the correct error message on failure of the [Realm.Transaction] that removes
 * the stored [DeviceLocation] objects from the [Realm].
 */
internal class ClearAllLocationsErrorListener(private val deferred: Deferred<Unit, Exception>) : Realm.Transaction.OnError {

    override fun onError(error: Throwable) {
        // Only the throwable's message is passed on, wrapped in a plain Exception to fit the
        // Deferred's error type.
        deferred.reject(Exception(error.message))
    }
}
