package com.esri.indoors

import android.util.Log
import android.view.View

import com.esri.arcgisruntime.portal.PortalItem
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.NavigationManager


import nl.komponents.kovenant.task

/**
 * Handle [PortalItem] load failure.
 */
class LoadMapPortalItemFailure(
    val activity: MainActivity,
    val portalItem: PortalItem,
    val portalUrl: String,
    val mapItemId: String
) : Function1<Exception, Unit> {

    /**
     * Without a network nothing is cleared, so the locally loaded map stays usable offline.
     */
    override fun invoke(it: Exception) {
        Log.e(MainActivity.TAG, "Could not check map modified date in portal. (${it.message})")

        // clear currently loaded map if internet connection is available
        // user may still see locally loaded map if portal check failed
        if (Utilities.isNetworkAvailable(activity)) {
            activity.clearMapItemId()
            activity.clearLoadedMap()
            activity.backupMenuButton?.visibility = View.VISIBLE
            NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.MAP_LIST_SHOWN)

            // check if problem is with portal generally and not cached map
            if (Utilities.isUnauthorizedOrRemovedError(portalItem.loadError?.cause)) {
                // The host check runs in the background; the package is removed only if the portal
                // host answers, so a portal outage does not discard downloaded maps.
                task(body = LoadMapPortalItemHostCheck(this))
                    .success(LoadMapPortalItemRemoveUnshared(this))
            }
        }
    }
}
