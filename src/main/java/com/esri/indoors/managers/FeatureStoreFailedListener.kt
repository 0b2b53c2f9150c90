/*
 * Rejects the held deferred when a Realm transaction storing a feature fails, keeping only the
 * error's message inside a new Exception.
 */
package com.esri.indoors.managers

import io.realm.Realm

import nl.komponents.kovenant.Deferred

internal class FeatureStoreFailedListener : Realm.Transaction.OnError {

    internal val deferred: Deferred<Unit, Exception>

    constructor(deferred: Deferred<Unit, Exception>) {
        this.deferred = deferred
    }

    override fun onError(e: Throwable) {
        deferred.reject(Exception("Failed to store feature: " + e.message))
    }
}
