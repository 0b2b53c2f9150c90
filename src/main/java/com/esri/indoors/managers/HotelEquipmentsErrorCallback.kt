/*
 * Rejects the held deferred with the exception passed in, unchanged, when invoked.
 */
package com.esri.indoors.managers

import nl.komponents.kovenant.Deferred

class HotelEquipmentsErrorCallback(private val deferred: Deferred<Any?, Exception>) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        deferred.reject(it)
    }
}
