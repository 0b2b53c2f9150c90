package com.esri.indoors.managers

import com.esri.indoors.models.Site
import nl.komponents.kovenant.Deferred

class ClosestSitesCallback(private val sites: List<Site>, private val deferred: Deferred<List<Pair<Site, Double?>>, Exception>): (List<Double?>) -> Unit {
    override fun invoke(distances: List<Double?>) {
        // Pairs sites and distances by position, nearest first and sites with an unknown distance
        // last; zip drops extras when the lengths differ.
        val sortedSitesWithDistances = sites.zip(distances).sortedBy { it.second ?: Double.MAX_VALUE }
        deferred.resolve(sortedSitesWithDistances)
    }
}
