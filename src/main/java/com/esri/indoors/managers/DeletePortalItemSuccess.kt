/*
 * Realm success callback for a portal item delete that logs the id and resolves the deferred with
 * Unit.
 */
package com.esri.indoors.managers

import android.util.Log

import io.realm.Realm

import nl.komponents.kovenant.Deferred

class DeletePortalItemSuccess(val portalItemId: String, private val deferred: Deferred<Any, Exception>) : Realm.Transaction.OnSuccess {
    override fun onSuccess() {
        Log.d(PortalManager.TAG, "Successfully deleted portal item $portalItemId from realm")
        deferred.resolve(Unit)
    }
}
