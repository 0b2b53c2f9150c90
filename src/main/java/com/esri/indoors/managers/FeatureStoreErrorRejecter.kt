/*
 * A function object that hands any Exception it receives unchanged to reject on the held deferred.
 */
package com.esri.indoors.managers

import nl.komponents.kovenant.Deferred

internal class FeatureStoreErrorRejecter : (Exception) -> Unit {

    internal val deferred: Deferred<Unit, Exception>

    constructor(deferred: Deferred<Unit, Exception>) {
        this.deferred = deferred
    }

    override fun invoke(e: Exception) {
        deferred.reject(e)
    }

}
