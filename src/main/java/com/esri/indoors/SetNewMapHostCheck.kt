/*
 * Returns true only when the network is available and the portal URI host is reachable. The host
 * is not probed without a network.
 */
package com.esri.indoors

import com.esri.indoors.helpers.Utilities


class SetNewMapHostCheck(val outer: SetNewMapFailure) : Function0<Boolean> {
    override fun invoke(): Boolean {
        var result = false
        if (Utilities.isNetworkAvailable(outer.activity)) {
            if (Utilities.isHostAvailable(outer.portal.uri, 5000)) {
                result = true
            }
        }
        return result
    }
}
