/*
 * Runs once a service feature table has finished loading. If the table loaded, it wraps the table
 * in a FeatureLayer, loads that layer asynchronously and passes the loaded layer to the callback.
 * Otherwise it passes a null layer and the table's or layer's load error.
 */
package com.esri.indoors.managers

import android.util.Log

import com.esri.arcgisruntime.ArcGISRuntimeException
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.loadable.LoadStatus

/**
 * Done-loading listener of a ServiceFeatureTable. Creates and loads a FeatureLayer from the loaded table
 * and passes the layer or the load error to the callback.
 */
internal class ServiceFeatureLayerLoader(
    private val agsFeatureTable: ServiceFeatureTable,
    private val url: String,
    private val callback: (FeatureLayer?, ArcGISRuntimeException?) -> Unit
) : Runnable {

    override fun run() {
        // Any status other than LOADED takes the error branch.
        if (agsFeatureTable.loadStatus == LoadStatus.LOADED) {
            val agsFeatureLayer = FeatureLayer(agsFeatureTable)
            // The listener is registered before loadAsync is called, so this load's outcome
            // reaches the callback.
            agsFeatureLayer.addDoneLoadingListener {
                if (agsFeatureLayer.loadStatus == LoadStatus.LOADED) {
                    Log.d(
                        TrackingManager.TAG,
                        "Done loading: $url"
                    )
                    callback(agsFeatureLayer, null)
                } else {
                    Log.e(
                        TrackingManager.TAG,
                        "Failed to load FeatureLayer: ${agsFeatureLayer.loadError}"
                    )
                    callback(null, agsFeatureLayer.loadError)
                }
            }
            agsFeatureLayer.loadAsync()
        } else {
            Log.e(
                TrackingManager.TAG,
                "Failed to load ServiceFeatureTable[${agsFeatureTable.loadError.errorCode}]: ${agsFeatureTable.loadError.message} - ${agsFeatureTable.loadError.cause}"
            )
            // No layer is created in this branch, so the callback gets null and the table's error.
            callback(null, agsFeatureTable.loadError)
        }
    }
}
