/*
 * Rejects the history-with-distance deferred with the given exception, passing it on unchanged to
 * that deferred's failure callbacks.
 */
package com.esri.indoors.fragment

import com.esri.indoors.models.IndoorsPoint
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

internal class HistoryDistanceRejecter(
        private val deferred: Deferred<Pair<List<Poi>, IndoorsPoint?>, Exception>
): (Exception) -> Unit {
    override fun invoke(it: Exception) = deferred.reject(it)
}
