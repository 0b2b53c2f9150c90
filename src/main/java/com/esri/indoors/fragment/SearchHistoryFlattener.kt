/*
 * Merges nested history lists into one list, in outer-then-inner order, and resolves the deferred
 * with it; an empty outer list yields an empty list.
 */
package com.esri.indoors.fragment

import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Deferred

internal class SearchHistoryFlattener(
        private val deferred: Deferred<List<Poi>, Exception>
): (List<List<Poi>>) -> Unit {
    override fun invoke(it: List<List<Poi>>) {
        deferred.resolve(it.flatten())
    }
}
