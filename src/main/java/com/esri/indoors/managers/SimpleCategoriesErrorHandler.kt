/*
 * Handles a failed layer query that covered several client-side-filterable categories. It logs a
 * warning listing the layer and category names, records the exception under each category id, then
 * resolves with an empty list.
 */
package com.esri.indoors.managers

import android.util.Log

import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.models.Category
import com.esri.indoors.models.Poi

import nl.komponents.kovenant.Deferred

internal class SimpleCategoriesErrorHandler(
    private val categories: List<Category>,
    private val layer: IndoorsLayer,
    private val result: Pair<MutableList<Poi>, MutableMap<String, Exception>?>?,
    private val deferred: Deferred<List<Poi>, Exception>
) : (Exception) -> Unit {

    override fun invoke(ex: Exception) {
        val categoryNames = categories.joinToString(
            ", ",
            transform = CategoryNameProvider
        )
        Log.w(
            CategoriesManager.TAG,
            "Unable to query layer '${layer.name}' " +
                    "simple categories '$categoryNames': ${ex.message}"
        )
        // Nothing is recorded when the result pair or its map is null, and every id shares the one
        // exception.
        categories.forEach { category -> result?.second?.put(category.id, ex) }
        deferred.resolve(listOf())
    }

}
