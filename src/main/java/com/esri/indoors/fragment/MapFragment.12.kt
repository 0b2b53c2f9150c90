package com.esri.indoors.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.indoors.IPSLocationDataSource
import com.esri.indoors.R
import com.esri.indoors.helpers.IndoorsReservationModelHelper
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.IndoorsSchema.ReservationState
import com.esri.indoors.indoorsModel.ReservationsLayer.ReservationType
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.Poi
import com.esri.indoors.models.Reservation
import com.esri.indoors.models.Reservation.ReservationAction

class MapFragment : Fragment() {

    private var mapView: MapView? = null

    // Destination details layout elements.
    private var destinationTitle: TextView? = null
    private var destTitle: TextView? = null
    private var destSubtitle: TextView? = null

    // Reservation details layout elements.
    internal var reservationDetailsSwipeRefresh: SwipeRefreshLayout? = null
    internal var reservationDetailsLayoutContent: ViewGroup? = null
    private var reservationAddOrShowCalendarBtn: RelativeLayout? = null
    private var reservationAddOrShowCalendarText: TextView? = null
    private var reservationCheckInBtn: RelativeLayout? = null
    private var reservationCheckOutBtn: RelativeLayout? = null
    internal var reservationDetailsErrorSwipeRefresh : SwipeRefreshLayout?= null
    internal var reservationDetailsLayoutErrorContent: ViewGroup? = null
    private var reservationCancelBtn: RelativeLayout? = null
    private var reservationShareBtn: RelativeLayout? = null
    private var reservationCalcRouteBtn: RelativeLayout? = null
    private var reservationDetailsErrorTextView : TextView? = null
    private var ipsLocationDataSource : IPSLocationDataSource? = null
    private var doNotShowCalendarAccountFragmentCode = 322

    private fun showReservationDetails(reservation: Reservation?, uniqueId: String, noZoom: Boolean, bookmarkTitle: String?, bookmarkSubtitle: String?,  eventData: MutableMap<String, Any?>?) {

        // Skip when the destination details panel is not shown
        if (!NavigationManager.instance.isFeatureInfoShown) {
            return
        }

        val poi: Poi? = reservation
        MapManager.instance.destinationPoi = poi

        // Disallow floor change when the reservation is not on the displayed floor
        if (reservation == null || reservation.verticalOrder != MapManager.instance.displayedFloor) {
            ipsLocationDataSource?.setAllowFloorChange(false)
        }

        val reservationType = reservation?.reservationType
        val action =  eventData?.getOrDefault("reservationAction", null) as? Reservation.ReservationAction
        val title = if (reservation == null) bookmarkTitle else reservation.getTitle(context, null)
        val subtitle = if (reservation == null) bookmarkSubtitle else reservation.getSubtitle(context, null)

        // Set title
        destTitle?.text = title
        destSubtitle?.text = subtitle

        // Show an error message for a missing or canceled reservation
        val swipeRefresh = if (reservation == null || reservation.state == ReservationState.CANCELED) {
            val messageText = if (reservation?.state == ReservationState.CANCELED)
                        context?.getString(R.string.canceled_reservation_info_card) ?: ""
                     else
                        if (context != null && !Utilities.isNetworkAvailable(context!!))
                            String.format(getString(R.string.poi_not_available_no_network),
                                         title)
                        else
                            String.format(getString(R.string.poi_not_available), title)
            reservationDetailsErrorTextView?.text = messageText
            reservationDetailsLayoutErrorContent?.visibility = View.VISIBLE
            reservationDetailsLayoutContent?.visibility = View.GONE
            reservationDetailsErrorSwipeRefresh
        } else {
            val activityContext = activity ?: return

            // Show reservation Poi and Polygon Highlight
            reservationDetailsLayoutErrorContent?.visibility = View.GONE
            reservationDetailsLayoutContent?.visibility = View.VISIBLE
            showDestinationPoi(poi, true)
            val panelOffset = getPanelsScreenHeightOffset()

            // zoom to selected POI
            zoomToFeaturePoi(mapView, poi, 4.0, panelOffset, noZoom)

            // Set reservation details overlay details
            (view?.findViewById(R.id.reservation_details_date_text) as? TextView)?.text = reservation.getDateRangeString(context)

            (view?.findViewById(R.id.reservation_details_unit_text) as? TextView)?.let {
                it.text = reservation.unitName ?: ""
            }
            (view?.findViewById(R.id.reservation_details_location_text) as? TextView)?.let {
                it.text = reservation.getLevelFacilitySiteString(context)
            }

            val equipmentLayout = view?.findViewById(R.id.reservation_details_equipment_layout) as? LinearLayout
            val equipmentText = view?.findViewById(R.id.reservation_details_equipment_text) as? TextView
            val equipments: List<String>? = reservation.indoorsUnit?.allEquipments
            if (!equipments.isNullOrEmpty()) {
                equipmentLayout?.visibility = View.VISIBLE
                equipmentText?.text = equipments.joinToString()
            } else {
                equipmentText?.text = ""
                equipmentLayout?.visibility = View.GONE
            }

            // Hide current location
            val context = activityContext
            setCurrentLocationInfo(null, context)

            // Hide buttons
            hideAllDestinationHeaderButtons()

            // Set buttons
            if (!Utilities.isValidGeometry(reservation.geometry)) {
                Utilities.setActionButtonEnabled(reservationShareBtn, false)
                Utilities.setActionButtonEnabled(reservationCalcRouteBtn, false)

            } else {
                Utilities.setActionButtonEnabled(reservationShareBtn, true)
                if (MapManager.instance.hasTransportationNetwork) {
                    Utilities.setActionButtonEnabled(reservationCalcRouteBtn, true)
                } else {
                    Utilities.setActionButtonEnabled(reservationCalcRouteBtn, false)
                }
            }

            reservationAddOrShowCalendarBtn?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val btnText = reservationAddOrShowCalendarText?.text
                    if (btnText == activityContext.getString(R.string.add_to_calendar)) {
                        if (isCalendarReadPermissionGranted()) {
                            IndoorsReservationModelHelper.instance.addNewOrViewExistingReservationInCalendarApp(activity,
                                reservation, reservationType)
                        } else if (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(arrayOf(Manifest.permission.READ_CALENDAR), doNotShowCalendarAccountFragmentCode)
                        } else {
                            IndoorsReservationModelHelper.instance.addNewOrViewExistingReservationInCalendarApp(activity,
                                reservation, reservationType)
                        }
                    } else if (btnText == activityContext.getString(R.string.show)) {
                        if (isCalendarReadPermissionGranted()) {
                            IndoorsReservationModelHelper.instance.viewExistingReservationInCalendarApp(activity, reservation)
                        }
                    }

                }
            })

            // Set check in button
            reservationCheckInBtn?.visibility = View.GONE
            reservationCheckInBtn?.setOnClickListener(null)

            // Set check out button
            reservationCheckOutBtn?.visibility = View.GONE
            reservationCheckOutBtn?.setOnClickListener(null)

            // Set button visibility (Hotel only) & check action
            if (reservationType == ReservationType.HOTEL) {
                // Set dynamic check in/out button visibility
                if (reservation.canCheckIn(context)) {
                    reservationCheckOutBtn?.visibility = View.GONE
                    reservationCheckOutBtn?.setOnClickListener(null)
                    reservationCheckInBtn?.visibility = View.VISIBLE
                    reservationCheckInBtn?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            reservationCheckInClickHandler(reservation, activityContext,uniqueId, title, subtitle, reservationType, noZoom, eventData)
                        }
                    })
                } else if (reservation.canCheckOut(context)) {
                    reservationCheckInBtn?.visibility = View.GONE
                    reservationCheckInBtn?.setOnClickListener(null)
                    reservationCheckOutBtn?.visibility = View.VISIBLE
                    reservationCheckOutBtn?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            reservationCheckOutClickHandler(reservation, activityContext, uniqueId, title, subtitle, reservationType, noZoom, eventData)
                        }
                    })
                }

                // check-in or out if available
                when (action) {
                    ReservationAction.CHECK_IN -> {
                        // Remove event data params
                        eventData?.remove("reservationAction")

                        val (status, message) = reservation.canCheckInWithErrorMessage(this.context)
                        if(status){
                            reservationCheckInClickHandler(reservation, context,uniqueId, title, subtitle, reservationType, noZoom, eventData)
                        }else {
                            MessageHelper.showMessage(activity, message)
                        }

                    }
                    ReservationAction.CHECK_OUT -> {
                        // Remove event data params
                        eventData?.remove("reservationAction")

                        val (status, message) = reservation.canCheckOutWithErrorMessage(this.context)
                        if(status){
                            reservationCheckOutClickHandler(reservation, context, uniqueId, title, subtitle, reservationType, noZoom, eventData)
                        }else {
                            MessageHelper.showMessage(activity, message)
                        }
                    }
                    else -> {}
                }
            }

            // Set cancel reservation button
            if (reservation.canCancel(context)) {
                Utilities.setActionButtonEnabled(reservationCancelBtn, true)
                reservationCancelBtn?.setOnClickListener(ReservationCancelClickListener(this@MapFragment, reservation, activityContext, reservationType, uniqueId, title, subtitle, noZoom, eventData))
            } else {
                Utilities.setActionButtonEnabled(reservationCancelBtn, false)
                reservationCancelBtn?.setOnClickListener(null)
            }

            // Set share reservation button
            reservationShareBtn?.setOnClickListener(ReservationShareClickListener(reservation, activityContext))

            // Set destination title
            destinationTitle?.text = title

            reservationDetailsSwipeRefresh
        }

        // Reload the destination details on swipe refresh
        swipeRefresh?.isEnabled = true
        swipeRefresh?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                swipeRefresh?.isRefreshing = false
                showDestinationDetails(uniqueId , title, subtitle, noZoom, true, eventData)
            }
        })
    }
}
