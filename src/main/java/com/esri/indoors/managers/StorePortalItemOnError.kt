/*
 * Realm error callback for storing one portal item. It logs the failure with the item's ID, then
 * rejects the unit deferred with an exception carrying the same text.
 */
package com.esri.indoors.managers

import android.util.Log
import com.esri.indoors.models.PortalItemHelper
import io.realm.Realm
import nl.komponents.kovenant.Deferred

class StorePortalItemOnError(
        private val portalItemHelper: PortalItemHelper,
        private val deferred: Deferred<Unit, Exception>
) : Realm.Transaction.OnError {
    override fun onError(e: Throwable) {
        Log.e(PortalManager.TAG, "Failed to store portal item ${portalItemHelper.portalItemId}: ${e.message}")
        deferred.reject(Exception("Failed to store portal item ${portalItemHelper.portalItemId}: ${e.message}"))
    }
}
