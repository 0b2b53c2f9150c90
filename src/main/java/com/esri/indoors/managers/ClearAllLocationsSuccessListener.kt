package com.esri.indoors.managers

import io.realm.Realm

import nl.komponents.kovenant.Deferred

/**
 * Resolves the promise on the success of the [Realm.Transaction] that removes the stored [DeviceLocation]
 * objects from the [Realm].
 */
internal class ClearAllLocationsSuccessListener(private val deferred: Deferred<Unit, Exception>) : Realm.Transaction.OnSuccess {

    /**
     * Realm calls this after the async transaction commits, and the promise then resolves with
     * Unit.
     */
    override fun onSuccess() {
        deferred.resolve(Unit)
    }
}
