package com.esri.indoors.managers

import com.esri.indoors.models.Site
import nl.komponents.kovenant.Deferred

class ClosestSitesCallback(private val sites: List<Site>, private val deferred: Deferred<List<Pair<Site, Double?>>, Exception>): (List<Double?>) -> Unit {
    override fun invoke(distances: List<Double?>) {
        // Pairs sites and distances by position, nearest first; zip drops extras when the lengths
        // differ.
        val sortedSitesWithDistances = sites.zip(distances).sortedBy { it.second }
        deferred.resolve(sortedSitesWithDistances)
    }
}
