package com.esri.indoors.indoorsModel

import com.esri.indoors.models.Poi

/**
 * Writes categories onto the original POI objects, so the resolved list keeps the query's order
 * and size. Lookup results without a match are ignored.
 */
internal class QueryForPoisAndAddCategoriesSuccess(private val handler: QueryForPoisAndAddCategoriesHandler,
                                                   private val pois: List<Poi>
) : (Collection<Poi>) -> Unit {

    /**
     * Called when `MapManager.getCachedPoisForUniqueIds`
     * or `MapManager.getPoiFromLayerAndUID` succeeds and
     * provides the list of POIs.
     *
     * @param poisWithCategories        the list of POIs
     */
    override fun invoke(poisWithCategories: Collection<Poi>) {
        // Checked again because the category lookup is asynchronous, and cancellation may have
        // happened meanwhile.
        if (!handler.isCancelled.element) {
            // If two POIs share a uniqueId, only the first gets categories. If the lookup repeats
            // a uniqueId, the last entry wins.
            poisWithCategories.forEach { poiWithCategories ->
                pois.firstOrNull { it.uniqueId == poiWithCategories.uniqueId }
                        // apply the categories to the matching POI, if there is one
                        ?.let { it.categories = poiWithCategories.categories }
            }

            handler.deferred.resolve(pois)

        } else {
            if (!handler.deferred.promise.isDone()) handler.deferred.resolve(emptyList())
        }
    }

}
