/*
 * Resolves the resolver's deferred with Unit when the unit-name lookup fails, leaving the event's
 * mapped POI unchanged.
 */
package com.esri.indoors.managers

import nl.komponents.kovenant.resolve

internal class UnitNameFailureHandler(val parent: PoiForEventLocationResolver): (Exception) -> Unit {
    override fun invoke(error: Exception) {
        parent.deferred.resolve()
    }
}
