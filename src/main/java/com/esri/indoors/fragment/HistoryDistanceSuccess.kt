/*
 * Resolves the owner's deferred with the updated list and location from a distance update, putting
 * an empty list in place of a null one.
 */
package com.esri.indoors.fragment

import com.esri.indoors.models.IndoorsPoint
import com.esri.indoors.models.Poi

internal class HistoryDistanceSuccess(
        private val owner: HistoryDistanceHandler
): (Pair<List<Poi>?, IndoorsPoint?>) -> Unit {
    override fun invoke(it: Pair<List<Poi>?, IndoorsPoint?>) = owner.deferred.resolve(Pair(it.first ?: emptyList(), it.second))
}
