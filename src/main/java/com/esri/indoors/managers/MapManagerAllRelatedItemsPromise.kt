/*
 * Function object that, given a layer, asks FeatureHelper for features related to the stored poi
 * in that layer and returns the resulting promise as is.
 */
package com.esri.indoors.managers

import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Promise

class MapManagerAllRelatedItemsPromise(private val poi: Poi) : (IndoorsLayer) -> Promise<Pair<IndoorsLayer, List<Poi>?>, Exception> {
    /**
     * The promise value pairs the queried layer with a poi list that may be null.
     */
    override fun invoke(layer: IndoorsLayer): Promise<Pair<IndoorsLayer, List<Poi>?>, Exception> =
            FeatureHelper.queryAllRelatedFeatures(poi, layer)
}
