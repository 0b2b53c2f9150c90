/*
 * Realm error callback for deleting a stored portal item: logs the failure with the item id and
 * rejects the deferred with the same text.
 */
package com.esri.indoors.managers

import android.util.Log

import io.realm.Realm

import nl.komponents.kovenant.Deferred

class DeletePortalItemError(val portalItemId: String, private val deferred: Deferred<Any, Exception>) : Realm.Transaction.OnError {
    override fun onError(throwable: Throwable) {
        Log.e(PortalManager.TAG, "Failed to delete portal item $portalItemId : ${throwable.message}")
        deferred.reject(Exception("Failed to delete portal item $portalItemId : ${throwable.message}"))
    }
}
