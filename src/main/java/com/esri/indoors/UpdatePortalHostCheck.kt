/*
 * Returns whether Utilities.isHostAvailable reports the portal URL reachable.
 */
package com.esri.indoors

import com.esri.indoors.helpers.Utilities


class UpdatePortalHostCheck(val portalUrl: String) : Function0<Boolean> {
    override fun invoke(): Boolean = Utilities.isHostAvailable(portalUrl, 5000)
}
