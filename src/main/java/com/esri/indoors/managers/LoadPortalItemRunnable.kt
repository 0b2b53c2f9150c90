/*
 * Done-loading listener for a portal item. It resolves the deferred with the item itself when
 * loaded. Otherwise it rejects the deferred with the item id and the load error's message and
 * cause.
 */
package com.esri.indoors.managers

import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.portal.PortalItem

import nl.komponents.kovenant.Deferred

class LoadPortalItemRunnable(private val portalItem: PortalItem, private val deferred: Deferred<Any, Exception>) : Runnable {
    override fun run() {
        if (this.portalItem.loadStatus == LoadStatus.LOADED)
            this@LoadPortalItemRunnable.deferred.resolve(this@LoadPortalItemRunnable.portalItem)
        else {
            this.deferred.reject(Exception("Portal item ${this.portalItem.itemId} not loaded. (${this.portalItem.loadError.message} : ${this.portalItem.loadError.cause})"))
        }
    }
}
