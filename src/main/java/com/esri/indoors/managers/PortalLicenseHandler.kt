/*
 * Resolves the deferred with the license check's Boolean, so an invalid license resolves false and
 * does not reject.
 */
package com.esri.indoors.managers

import nl.komponents.kovenant.Deferred

class PortalLicenseHandler(private val deferred: Deferred<Any, Exception>) : (Boolean) ->  Unit {
    override fun invoke(hasValidLicense: Boolean) {
        this.deferred.resolve(hasValidLicense)
    }
}
