/*
 * Realm error callback for loading stored portal items: it logs the failure, then rejects the
 * waiting deferred.
 */
package com.esri.indoors.managers

import android.util.Log
import com.esri.indoors.models.PortalItemHelper
import io.realm.Realm
import nl.komponents.kovenant.Deferred

class OfflineItemsLoadErrorCallback(private val deferred: Deferred<MutableList<PortalItemHelper>, Exception>) :
        Realm.Transaction.OnError {

    override fun onError(e: Throwable) {
        Log.e(
            PortalManager.TAG,
            "Failed to retrieve stored portal items: ${e.message}"
        )
        // The Throwable is wrapped in a new Exception because the deferred's failure type is
        // Exception.
        deferred.reject(Exception("Failed to retrieve stored portal items: ${e.message}"))
    }
}
