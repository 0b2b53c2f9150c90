/*
 * When invoked, creates a portal for the stored URL, attaches the cached user credential if there
 * is one, and starts loading it. LoginPortalLoadedRunnable then finishes through this handler's
 * public fields. The Boolean argument is not used.
 */
package com.esri.indoors.managers

import android.app.Activity
import android.content.Context
import android.util.Log

import com.esri.arcgisruntime.portal.Portal
import com.esri.arcgisruntime.security.Credential

import nl.komponents.kovenant.Deferred

class LoginToPortalHandler(val portalManager: PortalManager,
                           val portalUrl: String,
                           private val loginRequired: Boolean,
                           val context: Context,
                           val activityContext: Activity,
                           val deferred: Deferred<Unit, Exception>)
: (Boolean)  -> Unit {
    override fun invoke(p1: Boolean) {
        val portal = Portal(this.portalUrl, this.loginRequired)
        // Without a cached credential the portal still loads, and only a warning is logged.
        val credential: Credential? = this.portalManager.getUserCredentialFromCache()
        if (credential != null)
            portal.credential = credential
        else {
            Log.w(PortalManager.TAG, "loginToPortal: portal.credential not set.")
        }
        // Set before loadAsync so the manager sees the pending portal, and the listener clears it.
        this.portalManager.loadingPortal = portal
        portal.addDoneLoadingListener(LoginPortalLoadedRunnable(this, portal))
        portal.loadAsync()
    }
}
