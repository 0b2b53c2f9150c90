/*
 * Settles a deferred with whether a loaded portal admits anonymous users: true unless its access
 * is private, false on an unauthorized load error, and a rejection for any other failure.
 */
package com.esri.indoors.managers

import android.util.Log

import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.portal.Portal
import com.esri.arcgisruntime.portal.PortalInfo
import com.esri.indoors.helpers.Utilities

import nl.komponents.kovenant.Deferred

class AnonymousAccessRunnable(private val portal: Portal, private val deferred: Deferred<Any, Exception>)
    : Runnable {

    override fun run() {
        if (this.portal.loadStatus == LoadStatus.LOADED)
            // A null portalInfo compares unequal to PRIVATE, so it resolves true.
            this.deferred.resolve(this.portal.portalInfo?.access != PortalInfo.Access.PRIVATE)
        else {
            if (Utilities.isUnauthorizedError(this.portal.loadError?.cause))
                this.deferred.resolve(false)
            else {
                // Takes the cause's message, else the error's own message, else a fixed text when
                // neither is non-blank.
                val errMsg = (this.portal.loadError?.cause?.message
                    ?: this.portal.loadError?.message)
                    .takeIf { it?.isNotBlank() ?: false } ?: "Could not load the portal."
                Log.e(PortalManager.TAG, "Could not check for anonymous access to portal: $errMsg")
                this.deferred.reject(Exception(errMsg))
            }
        }
    }
}
