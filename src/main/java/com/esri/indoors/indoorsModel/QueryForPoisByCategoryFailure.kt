package com.esri.indoors.indoorsModel

import nl.komponents.kovenant.Deferred

/**
 * Star-projected so any value type fits. The exception is passed on unchanged as a rejection.
 */
internal class QueryForPoisByCategoryFailure(private val deferred: Deferred<*, Exception>) :
        (Exception) -> Unit {

    /**
     * Called when the category query fails or throws an exception.
     */
    override fun invoke(it: Exception) {
        deferred.reject(it)
    }

}
