/*
 * Completes the load started by LoginToPortalHandler: clears the manager's loading portal first,
 * then passes a loaded portal to portalDoneLoading with the handler's context, activity and
 * deferred.
 */
package com.esri.indoors.managers

import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.portal.Portal

class LoginPortalLoadedRunnable(private val outer: LoginToPortalHandler, private val portal: Portal) : Runnable {
    override fun run() {
        this.outer.portalManager.loadingPortal = null
        if (this.portal.loadStatus == LoadStatus.LOADED)
            this@LoginPortalLoadedRunnable.outer.portalManager.portalDoneLoading(this.portal,
                this@LoginPortalLoadedRunnable.outer.context,
                this@LoginPortalLoadedRunnable.outer.activityContext,
                this@LoginPortalLoadedRunnable.outer.deferred)
        else {
            // Unlike the authenticate path, this rejection keeps the URL and the load error's
            // message and cause.
            this.outer.deferred.reject(Exception("Could not load portal '${this.outer.portalUrl}'. (${this.portal.loadError.message} : ${this.portal.loadError.cause})"))
        }
    }
}
