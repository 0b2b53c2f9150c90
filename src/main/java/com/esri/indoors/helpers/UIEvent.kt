/*
 * Carries a UI action name, an optional previous map mode, a message, and a travel mode that falls
 * back to one built from the context.
 */
package com.esri.indoors.helpers

import android.content.Context
import com.esri.indoors.indoorsModel.IndoorsTravelMode
import com.esri.indoors.managers.NavigationManager

class UIEvent(val action: String,
              val oldMapMode: NavigationManager.MapMode? = null) {

    private var travelMode: IndoorsTravelMode? = null
    var message = ""

    fun setTravelMode(mode: IndoorsTravelMode) {
        travelMode = mode
    }

    fun getTravelMode(context: Context): IndoorsTravelMode {
        return travelMode ?: IndoorsTravelMode(context)
    }
}
