/*
 * Query failure callback that passes the exception unchanged to the deferred, rejecting the
 * pending portal items.
 */
package com.esri.indoors.managers

import com.esri.arcgisruntime.portal.PortalItem
import nl.komponents.kovenant.Deferred

/**
 * Rejects the promise
 */
class QueryPortalRejectCallback(
        private val deferred: Deferred<List<PortalItem>, Exception>) : Function1<Exception, Unit> {
    override fun invoke(it: Exception) {
        deferred.reject(it)
    }
}
