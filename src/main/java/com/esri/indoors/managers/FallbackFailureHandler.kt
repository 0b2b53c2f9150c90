/*
 * Resolves the parent's deferred with Unit when the cache fallback fails, without touching the
 * event's mapped POI.
 */
package com.esri.indoors.managers

import nl.komponents.kovenant.resolve

internal class FallbackFailureHandler(val parent: PoiForEventLocationErrorHandler): (Exception) -> Unit {
    override fun invoke(error: Exception) {
        parent.deferred.resolve()
    }
}
