/*
 * Turns a failed distance update on history results into a success: the owner's deferred resolves
 * with the already filtered points of interest and a null location.
 */
package com.esri.indoors.fragment

import com.esri.indoors.models.Poi

internal class HistoryDistanceFailure(
        private val owner: HistoryDistanceHandler,
        private val filteredPois: List<Poi>
): (Exception) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") it: Exception) = owner.deferred
            .resolve(Pair(filteredPois, null))
}
