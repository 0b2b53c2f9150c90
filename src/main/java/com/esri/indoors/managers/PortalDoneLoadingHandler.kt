/*
 * Receives whether a portal finished loading successfully. On true it registers the portal with
 * the manager. If Microsoft Graph is enabled for the activity, it waits for the saved account to
 * load before resolving, and otherwise it resolves at once. On false it rejects with a localized
 * error from the portal_not_licensed string.
 */
package com.esri.indoors.managers

import android.app.Activity
import android.content.Context

import com.esri.arcgisruntime.portal.Portal
import com.esri.indoors.R
import com.esri.indoors.helpers.MicrosoftGraphHelper
import com.esri.indoors.helpers.OverrideMessageException

import nl.komponents.kovenant.Deferred

class PortalDoneLoadingHandler(
    val portalManager: PortalManager,
    private val portal: Portal,
    private val context: Context,
    val activity: Activity,
    val deferred: Deferred<Any, Exception>)
    : (Boolean) -> Unit {
    override fun invoke(loaded: Boolean) {
        if (loaded) {
            // The portal is registered before the Graph account step, so it is set even while that
            // step is pending.
            this.portalManager.setLoadedPortal(this.portal, this.context, this.activity)
            if (MicrosoftGraphHelper.instance.isEnabled(this.activity)) {
                MicrosoftGraphHelper.instance.loadSavedAccount(this.activity)
                    .always(PortalDoneLoadingAlwaysHandler(this))
            }
            else {
                this.deferred.resolve(Unit)
            }
        }
        else {
            this.deferred.reject(OverrideMessageException(
                this.context.getString(R.string.portal_not_licensed),
                title = this.context.getString(R.string.could_not_reach_portal_title))
            )
        }
    }
}
