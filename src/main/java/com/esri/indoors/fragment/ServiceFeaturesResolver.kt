/*
 * Resolves the service-features deferred with the search result pair exactly as received: points
 * of interest first, exceptions map second.
 */
package com.esri.indoors.fragment

import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

internal class ServiceFeaturesResolver(
        private val deferred: Deferred<Pair<List<Poi>, Map<String, Exception>>, Exception>
): (Pair<List<Poi>, Map<String, Exception>>) -> Unit {
    override fun invoke(it: Pair<List<Poi>, Map<String, Exception>>) {
        deferred.resolve(it)
    }
}
