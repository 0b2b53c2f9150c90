package com.esri.indoors.indoorsModel

import nl.komponents.kovenant.Deferred

/**
 * With resolveOnError set, a failed count resolves as 0, so callers cannot tell a failure from an
 * empty selection.
 */
internal class GetFeatureCountFailure(private val resolveOnError: Boolean,
                                      private val deferred: Deferred<Long, Exception>) :
        (Exception) -> Unit {

    /**
     * Called when counting the features fails or throws an exception.
     * Resolves with 0 if `resolveOnError` is set, otherwise rejects.
     *
     * @param it    the exception
     */
    override fun invoke(it: Exception) {
        if (resolveOnError)
            deferred.resolve(0L)
        else
            deferred.reject(it)
    }

}
