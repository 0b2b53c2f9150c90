/*
 * Shows a not-available message in the fragment's current-location text and reveals the clickable
 * text, but only while the panel for the same poi is still open.
 */
package com.esri.indoors.fragment

import android.content.Context
import android.view.View

import com.esri.indoors.R
import com.esri.indoors.helpers.Utilities

class LocationNotAvailableHandler(private val fragment: MapFragment,
                                  private val panelStillOpen: PanelStillOpenCheck,
                                  private val activityContext: Context) : (Boolean) -> Unit
{
    override fun invoke(locationUnavailable: Boolean) {
        if (!this.panelStillOpen.invoke()) {
            return
        }

        // specific error message based on network availability
        if (Utilities.isNetworkAvailable(this.activityContext) && locationUnavailable) {
            this.fragment.destCurrentLocationTextView?.text =
                this.activityContext.getText(R.string.current_location_info_not_available)
        } else {
            this.fragment.destCurrentLocationTextView?.text =
                this.activityContext.getText(R.string.current_location_info_not_available_no_network)
        }
        this.fragment.destCurrentLocationClickableText?.visibility = View.VISIBLE
    }
}
