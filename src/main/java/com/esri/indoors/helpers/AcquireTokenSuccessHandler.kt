/*
 * Settles a successful silent request: it clears the in-progress flag, resolves each queued
 * deferred with the token, then resolves this request's deferred.
 */
package com.esri.indoors.helpers

internal class AcquireTokenSuccessHandler(val outer: AcquireTokenAction) : (String) -> Unit {
    override fun invoke(token: String) {
        outer.outer.isGettingToken = false
        outer.outer.waitingOnTokenDefds.forEach { waitingDeferred -> waitingDeferred.resolve(token) }
        outer.outer.waitingOnTokenDefds.clear()
        outer.deferred.resolve(token)
    }
}
