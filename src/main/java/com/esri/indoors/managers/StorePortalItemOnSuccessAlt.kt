/*
 * Realm success callback matching StorePortalItemOnSuccess: it logs the stored item's ID and
 * resolves the unit deferred with the imported no-argument resolve.
 */
package com.esri.indoors.managers

import android.util.Log
import com.esri.indoors.models.PortalItemHelper
import io.realm.Realm
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.resolve

class StorePortalItemOnSuccessAlt (
        private val portalItemHelper: PortalItemHelper,
        private val deferred: Deferred<Unit, Exception>
) : Realm.Transaction.OnSuccess {
    override fun onSuccess() {
        Log.d(PortalManager.TAG, "Stored portal item ${portalItemHelper.portalItemId} successfully")
        deferred.resolve()
    }
}
