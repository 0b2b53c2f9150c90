/*
 * Resolves the deferred with the pois returned by a complex category query, unchanged.
 */
package com.esri.indoors.managers

import com.esri.indoors.models.Poi

import nl.komponents.kovenant.Deferred

internal class ComplexCategoryResultHandler(
    private val deferred: Deferred<List<Poi>, Exception>
) : (List<Poi>) -> Unit {

    override fun invoke(it: List<Poi>) {
        deferred.resolve(it)
    }

}
