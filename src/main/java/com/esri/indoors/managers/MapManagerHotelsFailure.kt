/*
 * Rejects the hotel workspace deferred with whatever error it receives.
 */
package com.esri.indoors.managers

import nl.komponents.kovenant.Deferred

class MapManagerHotelsFailure(private val deferred: Deferred<List<HotelWorkspace>, Exception>) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        deferred.reject(error)
    }
}
