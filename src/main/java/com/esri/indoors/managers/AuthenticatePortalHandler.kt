/*
 * When invoked, creates a portal for the stored URL and starts loading it, and
 * AuthenticatePortalLoadedRunnable finishes the load through this handler's public fields.
 */
package com.esri.indoors.managers

import android.app.Activity
import android.content.Context

import com.esri.arcgisruntime.portal.Portal

import nl.komponents.kovenant.Deferred

class AuthenticatePortalHandler(val portalManager: PortalManager,
                                private val portalUrl: String,
                                private val loginRequired: Boolean,
                                val context: Context,
                                val activity: Activity,
                                val deferred: Deferred<Unit, Exception>)
: (Boolean)  -> Unit {
    /**
     * The Boolean argument is ignored, and every call builds a new Portal.
     */
    override fun invoke(p1: Boolean) {
        val portal = Portal(this.portalUrl, this.loginRequired)
        // Recorded on the manager while the load runs, and the loaded runnable clears it.
        this.portalManager.loadingPortal = portal
        portal.addDoneLoadingListener(AuthenticatePortalLoadedRunnable(this, portal))
        portal.loadAsync()
    }
}
