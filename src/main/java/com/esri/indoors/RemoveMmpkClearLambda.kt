/*
 * Clears the saved map package for itemId through PortalManager. The database entry is deleted on
 * the UI thread only if the clear reports success.
 */
package com.esri.indoors

import android.content.Context

import com.esri.indoors.managers.PortalManager


class RemoveMmpkClearLambda(
    val activity: MainActivity,
    val context: Context,
    val itemId: String
) : Function0<Unit> {
    override fun invoke() {
        if (PortalManager.getInstance().clearSavedMapPackage(context, itemId, null, true)) {
            activity.runOnUiThread(RemoveMmpkDeleteRunnable(this)) // delete DB entry
        }
    }
}
