/*
 * Resolves the done-loading deferred with Unit whether the saved-account load succeeded or failed.
 */
package com.esri.indoors.managers

class PortalDoneLoadingAlwaysHandler(private val outer: PortalDoneLoadingHandler) : () -> Unit {
    override fun invoke() {
        this.outer.deferred.resolve(Unit)
    }
}
