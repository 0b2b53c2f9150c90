package com.esri.indoors.indoorsModel

/**
 * A failed conversion resolves an empty list and drops the exception; it never rejects.
 */
internal class QueryForPoisFailure(private val handler: QueryForPoisHandler) :
        (Exception) -> Unit {

    /**
     * Called when the conversion of the query result fails.
     */
    override fun invoke(it: Exception) {
        handler.deferred.resolve(emptyList())
    }

}
