/*
 * Assigns each returned Poi every category whose client-side filter attribute equals that
 * category's expected string, warns about pois left uncategorised, and resolves the deferred. A
 * supplied earlier result list receives the new pois and is resolved in their place.
 */
package com.esri.indoors.managers

import android.util.Log

import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.models.Category
import com.esri.indoors.models.Poi

import nl.komponents.kovenant.Deferred

internal class CategoriesQueryResultHandler(
    private val categories: List<Category>,
    private val layer: IndoorsLayer,
    private val result: Pair<MutableList<Poi>?, Boolean>?,
    private val deferred: Deferred<List<Poi>, Exception>) : (List<Poi>) -> Unit {

    override fun invoke(pois: List<Poi>) {

        // If this was a multi-category query, then iterate through each feature and determine which category it belongs to based on its value.
        for (category in categories) {
            val fieldName = category.clientSideFilterFieldName
            val field = layer.getField(fieldName)
            val expectedValue = category.clientSideFilterValue
            // Categories lacking a layer field or a filter value are skipped and match nothing.
            if (field == null || expectedValue == null) continue

            for (poi in pois) {
                // A non-string attribute casts to null, so it never matches.
                val attributeValue = IndoorsLayer.getAttribute(field, poi.attributes) as? String
                // the field within the Poi matches the category filter
                if (attributeValue == expectedValue) poi.categories.add(category)
            }
        }

        val unmatchedFeatures = pois.filter { it.categories.isEmpty() }
        if (unmatchedFeatures.isNotEmpty()) {
            Log.w(CategoriesManager.TAG, "Multi-category query on layer ${layer.name} returned ${unmatchedFeatures.size} (out of ${pois.size}) features that could not be matched to a category.")
        }

        // With result present but its list null, the elvis falls back to pois.
        val features = result?.let {
            val existingFeatures = result.first
            existingFeatures?.addAll(pois)
            existingFeatures
        } ?: pois
        deferred.resolve(features)
    }
}
