/*
 * Logs a failed closest-pois query and resolves rather than rejects, giving no pois and the same
 * exception under every category id.
 */
package com.esri.indoors.managers

import android.util.Log

import com.esri.indoors.models.BaseCategory
import com.esri.indoors.models.Poi

import nl.komponents.kovenant.Deferred

internal class ClosestPoisWithExceptionsErrorHandler(
    private val categories: List<BaseCategory>,
    private val deferred: Deferred<Pair<List<Poi>, Map<String, Exception>?>, Exception>
) : (Exception) -> Unit {

    override fun invoke(it: Exception) {
        Log.e(CategoriesManager.TAG, "Unable to query closest pois: ${it.message}")
        // Duplicate category ids collapse into one map entry.
        val exceptions = categories.map { category -> category.id to it }.toMap()
        deferred.resolve(Pair(listOf(), exceptions))
    }

}
