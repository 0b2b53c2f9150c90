/*
 * Keeps each indoors map layer's availability in step with the map view's layer state events. The
 * event's layer is matched to a map layer through its feature layer, and events for unmatched
 * layers are ignored. An error or warning status marks the layer unavailable and attaches a built
 * message. A change in availability logs a warning when the layer is lost and refreshes the error
 * banner.
 */
package com.esri.indoors.fragment

import android.util.Log
import com.esri.arcgisruntime.mapping.view.LayerViewStateChangedEvent
import com.esri.arcgisruntime.mapping.view.LayerViewStateChangedListener
import com.esri.arcgisruntime.mapping.view.LayerViewStatus
import com.esri.indoors.managers.MapManager

internal object LayerViewStateHandler : LayerViewStateChangedListener {
    /**
     * An ERROR or WARNING status counts as a failure unless the error's extra message contains the
     * invalid map view state text, compared ignoring case; a null status set never counts.
     */
    private fun LayerViewStateChangedEvent.isError() =
        layerViewStatus.orEmpty().any {
            it == LayerViewStatus.ERROR || it == LayerViewStatus.WARNING
        } && error?.additionalMessage?.contains("The map view is in an invalid state", true) != true

    override fun layerViewStateChanged(event: LayerViewStateChangedEvent?) {
        var errorMessage: String? = null
        val layer = MapManager.getInstance().indoorsMap?.layers
            ?.firstOrNull { it.layer.featureLayer == event?.layer }

        layer?.let {
            val wasAvailable = it.isAvailable
            if (event?.isError() == true) {
                val error = event.error
                errorMessage = "layerViewStatus error: " +
                    "${error?.message} - ${error?.additionalMessage} - ${error?.cause?.message}"
            }
            // A null event leaves the layer marked available.
            it.setIsAvailable(event?.isError()?.not() ?: true, errorMessage)
            // Only transitions log and refresh the banner, so repeated error events for a layer
            // that is already unavailable do nothing more.
            if (wasAvailable != it.isAvailable) {
                if (!it.isAvailable) {
                    Log.w(MapFragment.TAG, "${it.name} $errorMessage")
                }
                MapManager.getInstance().updateMapLayerErrorBanner()
            }
        }
    }
}
