package com.esri.indoors.indoorsModel

import nl.komponents.kovenant.Deferred

/**
 * Passes the query's count to the deferred unchanged; this class never rejects.
 */
internal class GetFeatureCountSuccess(private val deferred: Deferred<Long, Exception>) :
        (Long) -> Unit {

    /**
     * Called when the query succeeds and returns the count of the selected features.
     *
     * @param it        the number of features selected by the query
     */
    override fun invoke(it: Long) {
        deferred.resolve(it)
    }

}
