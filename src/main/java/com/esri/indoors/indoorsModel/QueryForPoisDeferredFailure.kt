package com.esri.indoors.indoorsModel

import kotlin.jvm.internal.Ref

/**
 * Sets the shared flag, so handlers still running skip their work and resolve empty.
 */
internal class QueryForPoisDeferredFailure(private val isCancelled: Ref.BooleanRef) :
        (Exception) -> Unit {

    /**
     * Called when the deferred promise is rejected.
     *
     * @param it    the exception
     */
    override fun invoke(it: Exception) {
        isCancelled.element = true
    }

}
