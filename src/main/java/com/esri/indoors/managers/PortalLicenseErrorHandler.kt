/*
 * Passes a license check failure straight to the deferred as an unchanged rejection.
 */
package com.esri.indoors.managers

import nl.komponents.kovenant.Deferred

class PortalLicenseErrorHandler(val deferred: Deferred<Any, Exception>) : (Exception) ->  Unit {
    override fun invoke(exception: Exception) {
        this.deferred.reject(exception)
    }
}
