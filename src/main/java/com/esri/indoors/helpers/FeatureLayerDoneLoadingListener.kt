package com.esri.indoors.helpers

import android.util.Log
import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.loadable.LoadStatus
import nl.komponents.kovenant.Deferred
import com.esri.indoors.helpers.FeatureHelper.TAG

// [BEGIN ON-FEATURE-LAYER-DONE-LOADING]
/**
 * The event which happens once the layer has finished trying to load the resource. The done loading
 * result is checked to ensure it has loaded.
 */
class FeatureLayerDoneLoadingListener(private val layer: FeatureLayer,
                                      private val deferred: Deferred<FeatureLayer, Exception>,
                                      private val rejectOnLoadError: Boolean) : Runnable{
    override fun run() {
        // Removing itself first means the listener runs once and the layer does not keep holding
        // it.
        layer.removeDoneLoadingListener(this)
        if (layer.loadStatus == LoadStatus.LOADED) {
            deferred.resolve(layer)
        } else {
            Log.e(TAG, "Unable to load feature layer " + layer.name + ": " + layer.loadError?.message + " - " + layer.loadError?.cause?.message)
            // When rejectOnLoadError is false, an unloaded layer still resolves, so callers must
            // check loadStatus themselves.
            if (rejectOnLoadError) {
                deferred.reject(Exception("Feature layer could not be loaded."))
            } else {
                deferred.resolve(layer)
            }
        }
    }
}
// [END ON-FEATURE-LAYER-DONE-LOADING]
