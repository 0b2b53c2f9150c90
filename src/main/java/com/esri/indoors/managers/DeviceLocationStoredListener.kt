/*
 * Once a Realm transaction storing a device location succeeds, logs a debug line under the
 * tracking manager's tag and then resolves the held Kovenant deferred with Unit.
 */
package com.esri.indoors.managers

import android.util.Log

import io.realm.Realm

import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.resolve

internal class DeviceLocationStoredListener : Realm.Transaction.OnSuccess {

    internal val deferred: Deferred<Unit, Exception>

    constructor(deferred: Deferred<Unit, Exception>) {
        this.deferred = deferred
    }

    override fun onSuccess() {
        Log.d(TrackingManager.TAG, "Stored device location successfully")
        deferred.resolve()
    }
}
