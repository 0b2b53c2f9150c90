/*
 * Realm success callback that passes a list of stored portal items to the waiting deferred.
 */
package com.esri.indoors.managers

import android.util.Log
import com.esri.indoors.models.PortalItemHelper
import io.realm.Realm
import nl.komponents.kovenant.Deferred

class OfflineItemsLoadedCallback(
        private val offlinePortalItems: MutableList<PortalItemHelper>,
        private val deferred: Deferred<List<PortalItemHelper>, Exception>
) : Realm.Transaction.OnSuccess {
    override fun onSuccess() {
        Log.d(PortalManager.TAG, "Got ${offlinePortalItems.size} stored items.")
        // Resolves with the same list object given to the constructor, holding whatever it
        // contains when the transaction succeeds.
        deferred.resolve(offlinePortalItems)
    }
}
