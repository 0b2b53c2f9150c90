package com.esri.indoors.indoorsModel

import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.Poi

/**
 * POIs with a null uniqueId are skipped, so they get no cached categories.
 */
internal class CategoryPoisPromise(private val pois: List<Poi>) :
        () -> Set<Poi> {

    /**
     * Called when retrieving the categories from the cached POIs.
     */
    override fun invoke() =
            MapManager.instance.getCachedPoisForUniqueIds(pois.mapNotNull { it.uniqueId })

}
