/*
 * Finishes a route calculation on the map fragment. It hides the progress indicator, tries to show
 * the last used travel mode and reveals the route panel. If no route can be shown and the start
 * point is the indoor positioning location, it shows a message. The callback passed with that
 * message turns routing off, clears the route and the start point, hides both progress bars and
 * resets the start label.
 */
package com.esri.indoors.fragment

import android.content.Context
import android.view.View
import android.widget.TextView
import com.esri.indoors.R
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.NetworkAnalysisHelper
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.RouteManager

internal class DoCalculateRouteAction(
    private val fragment: MapFragment,
    private val activityContext: Context
) : () -> Unit {
    override fun invoke() {
        fragment.apply {
            hideRouteProgress()

            val lastTravelMode =
                RouteManager.getInstance().getTravelModeToShow()

            // A null source point makes the left side null, which matches only when the
            // positioning id is also null.
            val isGotSourcePOI =
                MapManager.getInstance().sourcePoi?.uniqueId == MapManager.getInstance().ipsLocationPoiUniqueId

            val success = RouteManager.getInstance().tryToShowTravelMode(lastTravelMode, !isGotSourcePOI)
            showRouteSelectionPanel(useAnimation)
            showRouteButtonInPanel()

            // If no successful route, then disable routing...
            if (!success && isGotSourcePOI) {
                val message = NetworkAnalysisHelper.getNoRouteMessage(context)

                // The reset steps are passed as the message callback rather than run inline here.
                MessageHelper.showMessage(activity, message) {
                    // No routing is possible...
                    routingPossible = false
                    clearRoute()

                    // The start point is cleared and routingPossible set to false before the label
                    // text is built, so the label reflects both.
                    MapManager.getInstance().sourcePoi = null
                    calcRouteProgressBar?.visibility = View.GONE
                    currentLocationCalcRouteProgressBar?.visibility = View.GONE
                    routeSelectionLayout?.findViewById<TextView>(R.id.input_from_text)?.text =
                        RouteManager.getInstance().getCurrentRouteStartPointText(
                            activityContext,
                            routingPossible
                        )
                }
            }
        }
    }
}
