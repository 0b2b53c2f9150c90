package com.esri.indoors.fragment

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.indoors.IPSLocationDataSource
import com.esri.indoors.R
import com.esri.indoors.adapter.PoiDetailsAdapter
import com.esri.indoors.helpers.AppLaunchActionsHelper
import com.esri.indoors.helpers.AppLaunchButton
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.Reservation
import com.esri.indoors.models.Workorder

class MapFragment : Fragment() {

    private var mapView: MapView? = null
    private var ipsLocationDataSource: IPSLocationDataSource? = null

    private var destinationTitle: TextView? = null
    private var destTitle: TextView? = null
    private var destSubtitle: TextView? = null

    private var workorderCalcRouteBtn: RelativeLayout? = null
    private var workorderShareBtn: RelativeLayout? = null

    private var workorderAppLaunchBtn: RelativeLayout? = null
    private var workorderAppLaunchIcon: ImageView? = null
    private var workorderAppLaunchText: TextView? = null

    private var workorderDetailsLayoutContent: ViewGroup?  = null
    private var workorderDetailsLayoutErrorContent: ViewGroup? = null
    private var workorderDetailsSwipeRefresh: SwipeRefreshLayout? = null
    private var workorderDetailsErrorSwipeRefresh: SwipeRefreshLayout? = null
    private var workorderDetailsErrorTextView: TextView? = null
    private var workorderDetailsList: ListView? = null

    /**
     * Asks the user to confirm before checking in, then forwards every argument unchanged to
     * checkInReservation. Declining does nothing.
     */
    private fun reservationCheckInClickHandler(
        reservation: Reservation,
        activityContext: Context,
        uniqueId: String,
        reservationTitle: String,
        reservationSubtitle: String,
        reservationType: ReservationsLayer.ReservationType,
        noZoom: Boolean,
        eventData: Map<String, Any>
    ) {
        val mainActivity: Activity? = activity

        // A null unit name is shown as an empty string in the prompt rather than failing.
        val checkInMessage = String.format(
            getString(R.string.reservation_check_in_confirmation),
            reservation.unitName ?: ""
        )

        MessageHelper.showConfirmMessage(
            mainActivity,
            checkInMessage,
            positiveButtonText = getString(R.string.check_in),
            negativeButtonText = getString(R.string.close)
        ) { confirmed: Boolean ->
            if (confirmed) {
                checkInReservation(
                    reservation,
                    activityContext,
                    reservationType,
                    uniqueId,
                    reservationTitle,
                    reservationSubtitle,
                    noZoom,
                    eventData
                )
            }
        }
    }

    /**
     * Same flow as check-in, using the check-out prompt and checkOutReservation.
     */
    private fun reservationCheckOutClickHandler(
        reservation: Reservation,
        activityContext: Context,
        uniqueId: String,
        reservationTitle: String,
        reservationSubtitle: String,
        reservationType: ReservationsLayer.ReservationType,
        noZoom: Boolean,
        eventData: Map<String, Any>
    ) {
        val mainActivity: Activity? = activity

        val checkInMessage = String.format(
            getString(R.string.reservation_check_out_confirmation),
            reservation.unitName ?: ""
        )

        MessageHelper.showConfirmMessage(
            mainActivity,
            checkInMessage,
            positiveButtonText = getString(R.string.check_out),
            negativeButtonText = getString(R.string.close)
        ) { confirmed: Boolean ->
            if (confirmed) {
                checkOutReservation(
                    reservation,
                    activityContext,
                    reservationType,
                    uniqueId, reservationTitle,
                    reservationSubtitle,
                    noZoom,
                    eventData
                )
            }
        }
    }

    /**
     * Fills the details panel for a workorder. A null workorder shows the error layout, built from
     * the caller's title and subtitle.
     */
    private fun showWorkorderDetails(
        workorder: Workorder?,
        featureId: String,
        noZoom: Boolean,
        title: String? = null,
        subtitle: String? = null,
        eventData: Map<String, Any>
    ) {
        if (!NavigationManager.getInstance().isFeatureInfoShown) {
            // if we already by the time this is called closed the panel, do not bother attempting to show the details...
            return
        }

        MapManager.getInstance().setDestinationPoi(workorder)

        // if the poi is on different floor, disallow floor change while the feature selected
        if(workorder == null
            || workorder.verticalOrder != MapManager.getInstance().displayedFloor) {

            // A null workorder also locks floor changes. Nothing in this method turns them back
            // on.
            ipsLocationDataSource?.setAllowFloorChange(false)
        }

        // Only the first category feeds the title and subtitle. With no categories it is null.
        val workorderDetails = workorder?.categories?.firstOrNull()

        // These values are also captured by the refresh listener below, so a refresh reuses the
        // derived title and subtitle.
        val detailsTitle = if (workorder == null) title else workorder.getTitle(context, workorderDetails)
        val detailsSubtitle = if (workorder == null) subtitle else workorder.getSubtitle(context, workorderDetails)

        destTitle?.text = detailsTitle
        destSubtitle?.text = detailsSubtitle

        val swipeRefreshLayout: SwipeRefreshLayout?

        // Check workorder details
        if (workorder == null) {
            swipeRefreshLayout = workorderDetailsErrorSwipeRefresh
            var errorMessage: String =
                String.format(getString(R.string.poi_not_available), detailsTitle)

            // check the connectivity, to see if we're offline...
            val currentContext = context
            // Without a context the generic message is kept, even when offline.
            if (currentContext != null && !Utilities.isNetworkAvailable(currentContext)) {
                errorMessage = String.format(
                    getString(R.string.poi_not_available_no_network),
                    detailsTitle
                )
            }

            workorderDetailsErrorTextView?.text = errorMessage

            workorderDetailsLayoutErrorContent?.visibility = View.VISIBLE
            workorderDetailsLayoutContent?.visibility = View.GONE

        } else {
            // Workorder has been found and details will be shown, hide Error layout
            swipeRefreshLayout = workorderDetailsSwipeRefresh
                // If the fragment is detached, stop here. The header text is already set, but the
                // layouts, buttons and refresh listener are left as they were.
                val activityContext = activity ?: return
            workorderDetailsLayoutErrorContent?.visibility = View.GONE
            workorderDetailsLayoutContent?.visibility = View.VISIBLE

            showDestinationPoi(workorder, true)
            zoomToFeaturePoi(
                mapView, workorder, 4.0, getPanelsScreenHeightOffset(),
                noZoom
            )

            // clear floor info
            setCurrentLocationInfo(null, activityContext)

            hideAllDestinationHeaderButtons()

            val poiDetailsAdapter =
                PoiDetailsAdapter(activityContext, null, workorder.getFeatureDetails(context))
            workorderDetailsList?.adapter = poiDetailsAdapter

            // Disable Share button if POI does not have valid position.
            if (!Utilities.isValidGeometry(workorder.geometry)) {
                Utilities.setActionButtonEnabled(workorderShareBtn, false)
                // Without a valid position neither sharing nor routing makes sense, so both are
                // disabled together.
                Utilities.setActionButtonEnabled(workorderCalcRouteBtn, false)
            } else {
                Utilities.setActionButtonEnabled(workorderShareBtn, true)

                // Routing needs both a valid position and a transportation network on the map.
                if (MapManager.getInstance().hasTransportationNetwork)
                    Utilities.setActionButtonEnabled(workorderCalcRouteBtn, true)
                else
                    Utilities.setActionButtonEnabled(workorderCalcRouteBtn, false)
            }

            workorderShareBtn?.setOnClickListener {
                Utilities.shareFeature(activityContext, workorder)
            }

            val appLaunchActionsHelper = AppLaunchActionsHelper()
            val workorderAppLaunch = AppLaunchButton(workorderAppLaunchBtn, workorderAppLaunchIcon, workorderAppLaunchText)
            // The host activity must be an AppCompatActivity. Otherwise this cast throws
            // ClassCastException.
            appLaunchActionsHelper.setUpAppLaunchButton(workorderAppLaunch, workorder, activityContext as AppCompatActivity)

            // Set POI title into Destination area
            destinationTitle?.text = workorder.getTitle(context)
        }

        if (swipeRefreshLayout != null) {
            // Enables refresh on whichever layout was chosen above, the error one or the details
            // one.
            swipeRefreshLayout.isEnabled = true
        }

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // The spinner is stopped at once, and the reload runs through
                    // showDestinationDetails with the same feature id and flags.
                    swipeRefreshLayout.isRefreshing = false
                    showDestinationDetails(
                        featureId, detailsTitle, detailsSubtitle, noZoom, true,
                        eventData
                    )
                }
            })
        }
    }

}
