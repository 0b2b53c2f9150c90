/*
 * Supplies a set of points of interest by asking the shared MapManager for the cached entries that
 * match the saved unique IDs.
 */
package com.esri.indoors.fragment

import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.Poi

internal class CachedPoisLookup(
        private val savedUniqueIds: List<String>
): () -> Set<Poi> {
    /**
     * toList hands MapManager its own copy of the IDs, separate from the list held here.
     */
    override fun invoke() = MapManager.instance.getCachedPoisForUniqueIds(
            savedUniqueIds.toList()
    )
}
