/*
 * Runnable meant to run after the vector tiled layer's load attempt; it only logs and leaves the
 * layer and any caller state untouched.
 */
package com.esri.indoors.indoorsModel

import android.util.Log
import com.esri.arcgisruntime.layers.ArcGISVectorTiledLayer
import com.esri.arcgisruntime.loadable.LoadStatus

/*
* Logs a warning when the basemap vector tiled layer did not load
*/
internal class VectorTiledLayerLoadCheck(private val vectorTiledLayer: ArcGISVectorTiledLayer) : Runnable {
    override fun run() {
        // Any status other than LOADED, including one still loading, is logged.
        if (vectorTiledLayer.loadStatus != LoadStatus.LOADED) {
            // Error and cause messages print as "null" when absent.
            Log.w(
                IndoorsMap.TAG,
                "Error loading basemap from BASEMAP_URL: ${vectorTiledLayer.loadError?.message}: ${vectorTiledLayer.loadError?.cause?.message}"
            )
        }
    }

}
