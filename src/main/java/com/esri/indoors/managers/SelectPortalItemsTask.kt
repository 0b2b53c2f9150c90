/*
 * Selects portal items and resolves one deferred with helper objects. With a network connection
 * and a portal, it queries the portal for map packages and turns the results into helpers, storing
 * any that are not yet saved. Otherwise, or when the host cannot be resolved, it reads stored
 * items from the database. Any other query failure rejects the deferred unchanged.
 */
package com.esri.indoors.managers

import android.content.Context
import com.esri.arcgisruntime.portal.Portal
import com.esri.arcgisruntime.portal.PortalItem
import com.esri.indoors.models.PortalItemHelper
import io.realm.Realm
import java.net.UnknownHostException
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

internal class SelectPortalItemsTask(
        private val portalManager: PortalManager,
        private val networkConnectionAvailable: Boolean,
        private val deferred: Deferred<List<PortalItemHelper>, Exception>,
        private val context: Context,
        private val realm: Realm
) : Function0<Unit> {
    override fun invoke() {
        val portal: Portal? = portalManager.arcGISPortal

        // Both conditions must hold; without a portal, the stored items are used even when online.
        if (networkConnectionAvailable && portal != null) {

            val queryResultsPromise: Promise<List<PortalItem>, Exception> = portalManager.queryPortalForMapPackages(portal)

            // successUi and failUi run these handlers on the UI thread, where the helper list is
            // built with the given realm.
            queryResultsPromise
                    .successUi { portalItems: List<PortalItem> ->
                        deferred.resolve(portalManager.makePortalItemHelperListAndStoreIfMissing(context, realm, networkConnectionAvailable, portalItems))
                    }.failUi { e ->
                        // Host not reachable: fall back to the stored items
                        if (e.cause != null && e.cause is UnknownHostException) {
                            // Only an UnknownHostException cause leads here. A database failure on
                            // this path is rejected with a new message, not with the original
                            // query error.
                            portalManager.selectPortalItemsFromDB(context, realm, false)
                                    .success { items -> deferred.resolve(items) }
                                    .fail { dbError -> deferred.reject(Exception("Error: Select offline items (${dbError.message})")) }
                        } else {
                            deferred.reject(e)
                        }
                    }
        } else {
            portalManager.selectPortalItemsFromDB(context, realm, false)
                    .success { items -> deferred.resolve(items) }
                    .fail { deferred.reject(Exception("Error: Select offline items (${it.message})")) }

        }
    }
}
