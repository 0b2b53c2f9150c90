package com.esri.indoors.managers

import nl.komponents.kovenant.Deferred

/**
 * When a device location is send to the tracking service successfully then this function will be
 * called to resolve the [Deferred] object.
 */
internal class SendLocationSuccessHandler(private val deferred: Deferred<Unit, Exception>) : (Unit) -> Unit {

    override fun invoke(result: Unit) {
        // The send result is Unit, so the deferred also resolves with Unit.
        deferred.resolve(Unit)
    }
}
