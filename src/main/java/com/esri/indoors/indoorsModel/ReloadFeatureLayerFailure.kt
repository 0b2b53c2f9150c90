package com.esri.indoors.indoorsModel

import nl.komponents.kovenant.Deferred

/**
 * Star-projected so one class serves deferreds of any value type, since it only ever rejects.
 */
internal class ReloadFeatureLayerFailure(private val deferred: Deferred<*, Exception>) :
        (Exception) -> Unit {

    /**
     * Called when reloading the feature layer fails or throws an exception.
     *
     * @param err       the exception
     */
    override fun invoke(err: Exception) {
        deferred.reject(err)
    }

}
