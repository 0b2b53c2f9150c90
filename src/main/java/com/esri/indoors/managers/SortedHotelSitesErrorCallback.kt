/*
 * Rejects the held deferred with whatever exception it is invoked with.
 */
package com.esri.indoors.managers

import nl.komponents.kovenant.Deferred

class SortedHotelSitesErrorCallback(private val deferred: Deferred<*, Exception>) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        deferred.reject(it)
    }
}
