package com.esri.indoors.indoorsModel

import kotlin.jvm.internal.Ref

/**
 * Sets the shared flag so the handler and its success callback stop and resolve empty.
 */
internal class QueryForPoisAndAddCategoriesDeferredFailure(private val isCancelled: Ref.BooleanRef
) : (Exception) -> Unit {

    /**
     * Called when the deferred promise is rejected.
     *
     * @param it    the exception
     */
    override fun invoke(it: Exception) {
        isCancelled.element = true
    }

}
