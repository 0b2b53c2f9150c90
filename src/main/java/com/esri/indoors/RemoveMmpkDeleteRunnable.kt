/*
 * Deletes the portal item record for the outer itemId from the activity's realm.
 */
package com.esri.indoors

import com.esri.indoors.managers.PortalManager

class RemoveMmpkDeleteRunnable(val outer: RemoveMmpkClearLambda) : Runnable {
    override fun run() {
        PortalManager.getInstance().deletePortalItemByID(outer.activity.realm, outer.itemId)
    }
}
