package com.esri.indoors.managers

import nl.komponents.kovenant.Deferred

/**
 * DeferredRejecter - passes rejection exceptions to the deferred.
 *
 */
private class DeferredRejecter(private val deferred: Deferred<Any, Exception>) :
        ((Exception) -> Unit) {

    /**
     * Passes the exception through unchanged as the deferred's rejection.
     */
    override fun invoke(exception: Exception) {
        deferred.reject(exception)
    }
}
