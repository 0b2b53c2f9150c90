/*
 * Realm error callback for storing a portal item, with the same behaviour as
 * StorePortalItemOnError: it logs the item ID and error message, then rejects the unit deferred
 * with that text.
 */
package com.esri.indoors.managers

import android.util.Log
import com.esri.indoors.models.PortalItemHelper
import io.realm.Realm
import nl.komponents.kovenant.Deferred

class StorePortalItemOnErrorAlt(
        private val portalItemHelper: PortalItemHelper,
        private val deferred: Deferred<Unit, Exception>
) : Realm.Transaction.OnError {

    override fun onError(e: Throwable) {
        Log.e(PortalManager.TAG, "Failed to store portal item ${portalItemHelper.portalItemId}: ${e.message}")
        deferred.reject(Exception("Failed to store portal item ${portalItemHelper.portalItemId}: ${e.message}"))
    }
}
