/*
 * Finishes the load started by AuthenticatePortalHandler. It clears the manager's loading portal.
 * It then either passes the loaded portal to portalDoneLoading with the handler's context,
 * activity and deferred, or rejects that deferred with a localized could-not-reach error.
 */
package com.esri.indoors.managers

import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.portal.Portal
import com.esri.indoors.R
import com.esri.indoors.helpers.OverrideMessageException

class AuthenticatePortalLoadedRunnable(private val outer: AuthenticatePortalHandler, private val portal: Portal) : Runnable {
    override fun run() {
        // Cleared before either branch so a finished portal never stays marked as loading.
        this.outer.portalManager.loadingPortal = null
        if (this.portal.loadStatus == LoadStatus.LOADED)
            this@AuthenticatePortalLoadedRunnable.outer.portalManager.portalDoneLoading(this@AuthenticatePortalLoadedRunnable.portal,
                    this@AuthenticatePortalLoadedRunnable.outer.context,
                    this@AuthenticatePortalLoadedRunnable.outer.activity,
                    this@AuthenticatePortalLoadedRunnable.outer.deferred)
        else {
            // The load error itself is dropped, and only the string resources reach the user.
            this.outer.deferred.reject(OverrideMessageException(this.outer.context.getString(R.string.could_not_reach_portal_message),
                    title = this.outer.context.getString(R.string.could_not_reach_portal_title)))
        }
    }
}
