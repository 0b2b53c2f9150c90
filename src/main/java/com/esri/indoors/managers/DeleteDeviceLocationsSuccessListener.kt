package com.esri.indoors.managers

import io.realm.Realm

import nl.komponents.kovenant.Deferred

/**
 * Resolves the promise on the success of the [Realm.Transaction] that removes the stored [DeviceLocation]
 * objects from the [Realm].
 */
internal class DeleteDeviceLocationsSuccessListener(private val deferred: Deferred<Unit, Exception>) : Realm.Transaction.OnSuccess {

    override fun onSuccess() {
        // This runs once the deletion transaction has committed, so the locations are gone when
        // the promise resolves.
        deferred.resolve(Unit)
    }
}
