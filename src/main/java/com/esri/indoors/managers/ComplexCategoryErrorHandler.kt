/*
 * Logs a warning naming the category whose complex query failed, then resolves the deferred with
 * an empty list, so callers see an empty result rather than a rejection.
 */
package com.esri.indoors.managers

import android.util.Log

import com.esri.indoors.models.Category
import com.esri.indoors.models.Poi

import nl.komponents.kovenant.Deferred

internal class ComplexCategoryErrorHandler(
    private val category: Category,
    private val deferred: Deferred<List<Poi>, Exception>
) : (Exception) -> Unit {

    override fun invoke(it: Exception) {
        Log.w(
            CategoriesManager.TAG,
            "Unable to query complex category '${category.name}': ${it.message}"
        )
        deferred.resolve(listOf())
    }

}
