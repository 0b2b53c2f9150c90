/*
 * Rejects the outer check's deferred with the received exception.
 */
package com.esri.indoors


class UpdatePortalReject(val outer: PortalLoginCheck) : Function1<Exception, Unit> {
    override fun invoke(it: Exception) {
        outer.deferred.reject(it)
    }
}
