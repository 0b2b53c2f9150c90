/*
 * Listener for a portal item's data fetch. It resolves the deferred with the resulting
 * InputStream. It rejects the deferred when get throws or when the future has not finished.
 */
package com.esri.indoors.managers

import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.portal.PortalItem

import java.io.InputStream

import nl.komponents.kovenant.Deferred

class PortalItemDataStreamRunnable(private val futureInputStream: ListenableFuture<InputStream>, private val deferred: Deferred<Any, Exception>, private val portalItem: PortalItem)
    : Runnable {
    override fun run() {
        // Checked first so get is never called on an unfinished future, which would block.
        if (this.futureInputStream.isDone) {
            try {
                val inputStream = this@PortalItemDataStreamRunnable.futureInputStream.get()
                deferred.resolve(inputStream)
            }
            catch (ex: Exception) {
                deferred.reject(ex)
            }
        }
        else
            this.deferred.reject(Exception("Portal item ${portalItem.itemId} data not loaded."))
    }
}
