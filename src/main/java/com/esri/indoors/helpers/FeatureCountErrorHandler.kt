/*
 * Error callback for a feature count: it logs the layer name with the message, then rejects the
 * count deferred.
 */
package com.esri.indoors.helpers

import android.util.Log
import com.esri.indoors.indoorsModel.IndoorsLayer
import nl.komponents.kovenant.Deferred
import com.esri.indoors.helpers.FeatureHelper.TAG

/**
 * Reject the deferred when retrieve the feature table errors.
 */
class FeatureCountErrorHandler(private val layer: IndoorsLayer,
                                private val deferred: Deferred<Long, Exception>) : (Exception)-> Unit {
    override fun invoke(error: Exception) {
        Log.e(TAG, "getFeatureCount: Indoors layer " + layer.name + " error: " + error.message)
        // Passes the original exception on unchanged, so callers see the real cause.
        deferred.reject(error)
    }
}
