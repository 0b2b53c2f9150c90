/*
 * Completion listener for a portal query. It resolves the deferred with the result set. It rejects
 * the deferred when the result is null or when get throws.
 */
package com.esri.indoors.managers

import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.portal.PortalItem
import com.esri.arcgisruntime.portal.PortalQueryResultSet

import nl.komponents.kovenant.Deferred

class QueryPortalRunnable(private val itemListenableFuture: ListenableFuture<PortalQueryResultSet<PortalItem>>, private val deferred: Deferred<Any, Exception>) : Runnable {
    override fun run() {
        try {
            // get blocks if the future has not finished yet.
            val result = this.itemListenableFuture.get()
            if (result == null)
                this.deferred.reject(Exception("No PortalQueryResultSet"))
            else
                this.deferred.resolve(result)
        }
        catch (ex: Exception) {
            // Rejects only while the deferred is still pending, so an already settled promise is
            // not settled twice.
            if (!this.deferred.promise.isDone())
                this.deferred.reject(ex)
        }
    }
}
