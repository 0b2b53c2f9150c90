/*
 * Returns whether the outer failure handler's portal URL host is reachable.
 */
package com.esri.indoors

import com.esri.indoors.helpers.Utilities


class LoadMapPortalItemHostCheck(val outer: LoadMapPortalItemFailure) : Function0<Boolean> {
    override fun invoke(): Boolean = Utilities.isHostAvailable(outer.portalUrl, 5000)
}
