/*
 * Resolves the cached-history deferred with the given set of points of interest turned into a
 * list, in the set's iteration order.
 */
package com.esri.indoors.fragment

import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

internal class CachedHistoryResolver(
        private val deferred: Deferred<List<Poi>, Exception>
): (Set<Poi>) -> Unit {

    override fun invoke(it: Set<Poi>) {
        deferred.resolve(it.toList())
    }
}
