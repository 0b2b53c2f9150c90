/*
 * Success callback that resolves the deferred with the first POI of the refreshed list, or with
 * null when the list is empty.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

internal class RefreshedPoiHandler(val deferred: Deferred<Any?, Exception>): (List<Poi>) -> Unit {
    override fun invoke(pois: List<Poi>) {
        val poi = pois.firstOrNull()
        if (poi == null) {
            deferred.resolve(null)
        } else {
            deferred.resolve(poi)
        }
    }
}
