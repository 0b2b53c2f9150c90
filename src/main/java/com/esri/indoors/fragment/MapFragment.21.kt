package com.esri.indoors.fragment

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.GeometryType
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.indoors.MainActivity
import com.esri.indoors.R
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.SmartLaunch
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.Poi
import com.esri.indoors.models.Reservation
import com.google.android.material.tabs.TabLayout
import io.realm.Realm
import nl.komponents.kovenant.ui.successUi

/**
 * View references are nullable, so every branding call becomes a no-op for a view that is not
 * bound.
 */
class MapFragment : Fragment() {

    var mapView: MapView? = null

    var searchBtn: ImageView? = null

    @JvmField
    var schedulesDayDisplayText: TextView? = null
    var schedulesDayPickerArrow: ImageView? = null

    @JvmField
    var currentLocationTitle: TextView? = null

    @JvmField
    var currentLocationAwayFromText: TextView? = null

    @JvmField
    var currentLocationRouteBtn: ImageView? = null

    @JvmField
    var currentLocationCalcRouteProgressBar: ProgressBar? = null   // calc route progress bar

    @JvmField
    var calcRouteProgressBar: ProgressBar? = null   // calc route progress bar

    private var appLaunchBtn: RelativeLayout? = null   // relative layout

    private var calcRouteBtn: RelativeLayout? = null    // relative layout

    private var contactBtn: RelativeLayout? = null    // relative layout
    private var createMeetingBtn: RelativeLayout? = null    // relative layout

    /**
     * The last envelope returned by a POI zoom; it is only replaced by a non-null result.
     */
    private var currentMapViewEnvelope: Envelope? = null
    private var destAssignedToAreaTextView: TextView? = null
    private var destCurrentLocationIcon: ImageView? = null
    @JvmField
    var destCurrentLocationTextView: TextView? = null

    private var destinationDetailsProgressBar: ProgressBar? = null  // details progress bar
    private var destinationGraphics: List<Graphic>? = null
    private var destinationHeaderLayout: RelativeLayout? = null
    private var destMultipleAssignmentsTextView: TextView? = null
    private var destSubtitle: TextView? = null
    private var destTitle: TextView? = null
    private var poiBookBtn: RelativeLayout? = null      // relative layout
    private var poiScheduleBackBtn: ImageView? = null
    private var poiScheduleBtn: RelativeLayout? = null  // relative layout
    private var poiScheduleHeaderLayout: ViewGroup? = null
    private var poiScheduleProgressBar: ProgressBar? = null
    private var poiScheduleSubtitle: TextView? = null
    private var poiScheduleTitle: TextView? = null
    private var reservationAddOrShowCalendarBtn: RelativeLayout? = null // relative layout
    private var reservationCalcRouteBtn: RelativeLayout? = null    // relative layout
    private var reservationCancelBtn: RelativeLayout? = null    // relative layout
    private var reservationCheckInBtn: RelativeLayout? = null   // relative layout
    private var reservationCheckOutBtn: RelativeLayout? = null  // relative layout
    @JvmField
    var reservationDetailsProgressBar: ProgressBar? = null   // details progress bar
    private var reservationShareBtn: RelativeLayout? = null   // relative layout

    private var realm: Realm? = null

    private var savePlacesBtn: RelativeLayout? = null // relative layout
    private var schedulesCalendarImageView: ImageView? = null
    private var schedulesFilterImageView: ImageView? = null
    private var schedulesSortImageView: ImageView? = null
    private var schedulesTabLayout: TabLayout? = null // TabLayout
    private var shareBtn: RelativeLayout? = null    // relative layout
    private var sourceGraphics: List<Graphic>? = null

    private var workorderAppLaunchBtn: RelativeLayout? = null   // relative layout
    private var workorderCalcRouteBtn: RelativeLayout? = null      // relative layout
    private var workorderDetailsProgressBar: ProgressBar? = null   // details progress bar
    private var workorderShareBtn: RelativeLayout? = null      // relative layout

    // ---------------------------------------------------------------------------------------------

    /**
     * Parses the deep link URI held by [MainActivity] and either shows the linked POI
     * or goes to the linked location; shows the error message when parsing reports one.
     */
    private fun applyDeepLinkParameters() {
        (activity as? MainActivity)?.let {
            val deepLinkUri = it.deepLinkIntent?.data
            // The intent is cleared before parsing starts, so a later call finds no link and the
            // same deep link is applied only once.
            it.deepLinkIntent = null

            if (deepLinkUri != null) {
                // The callback runs on the UI thread and only when parsing succeeds; no failure
                // handler is attached here.
                SmartLaunch.parseUri(deepLinkUri, realm, context).successUi { deepLinkData: SmartLaunch.SmartLaunchUriResult ->
                    if (deepLinkData.errorMessage.isNullOrBlank().not()) {
                        MessageHelper.showMessage(activity, deepLinkData.errorMessage)
                    }

                    // A POI takes precedence, and the point fields are ignored whenever a POI is
                    // present.
                    if (deepLinkData.poi != null) {
                        // Only the check-in and check-out hosts give the info card an action;
                        // every other host opens it with a null action.
                        val action = when (deepLinkData.host) {
                            SmartLaunch.SchemeHost.CHECK_IN -> {
                                Reservation.ReservationAction.CHECK_IN
                            }
                            SmartLaunch.SchemeHost.CHECK_OUT -> {
                                Reservation.ReservationAction.CHECK_OUT
                            }
                            else -> {
                                null
                            }
                        }
                        NavigationManager
                                .instance
                                .showFeatureInfoCard(deepLinkData.poi, context, action = action)

                    } else if (deepLinkData.point != null && deepLinkData.verticalOrder != null) {
                        // Both a point and a vertical order are required; when only one is
                        // present, nothing is shown.
                        if (deepLinkData.identifyAtLocation) {
                            showFeatureByPoint(deepLinkData.point, deepLinkData.verticalOrder)

                        } else {
                            // Nothing happens while the map or its spatial reference is null. The
                            // point is projected into the map's spatial reference before
                            // navigating, and a result that is not a Point is passed on as null.
                            mapView?.map?.spatialReference?.let { spatialReference ->
                                val projectedPoint = Utilities.projectGeometry(deepLinkData.point, spatialReference)

                                // navigate to the point identified in the deep link
                                goToLocation(
                                        mapView,
                                        projectedPoint as? Point,
                                        false,
                                        deepLinkData.verticalOrder,
                                        5.0)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the point geometry of the first destination [Graphic] with point geometry
     * in the [destinationGraphics] collection.
     */
    private fun getDestinationGeometry(): Point? {
        // Returns null when the list is null or empty or holds no point geometry; graphics with
        // other geometry types are skipped.
        return destinationGraphics?.firstOrNull { it.geometry?.geometryType == GeometryType.POINT }?.geometry as? Point
    }

    /**
     * Returns the point geometry of the first source [Graphic] with point geometry
     * in the [sourceGraphics] collection.
     */
    private fun getSourceGeometry(): Point? {
        return sourceGraphics?.firstOrNull { it.geometry?.geometryType == GeometryType.POINT }?.geometry as? Point
    }

    /**
     * Clears the [destinationGraphics].
     */
    private fun clearDestinationGeometry() {
        // After this, getDestinationGeometry returns null until new destination graphics are set.
        destinationGraphics = null
    }

    /**
     * Zooms the map view to the given [Poi] and keeps the resulting envelope,
     * or the previous one when none is returned.
     *
     * @param [mapView] the current map view.
     * @param [poi] the [Poi] to zoom to.
     * @param [zoomFactor] the zoom factor.
     * @param [panelOffsetHeight] the height of the panel covering the map.
     * @param [noZoom] whether to skip zooming.
     */
    private fun zoomToFeaturePoi(mapView: MapView?, poi: Poi?,
                                 zoomFactor: Double,
                                 panelOffsetHeight: Double,
                                 noZoom: Boolean = false) {
        // A null envelope from the manager leaves the previously stored envelope in place, so the
        // last known extent is kept.
        currentMapViewEnvelope = MapManager.instance.zoomToFeaturePoi(mapView, poi,
                zoomFactor, panelOffsetHeight, noZoom) ?: currentMapViewEnvelope
    }

    /**
     * Apply branding to the current location view, search button and schedule views.
     */
    private fun applyBranding() {
        applyBrandingToDirections()
        applyBrandingToInfoCard()
        applyBrandingToPoiSchedule()
        applyBrandingToSchedule()
        applyBrandingToCurrentLocation()

        val primaryColor = BrandingManager.instance.onWhiteColor
        val secondaryColor = BrandingManager.instance.notOnWhiteColor

        // The search icon uses the not-on-white color over an on-white background tint, so the
        // icon contrasts with its button.
        BrandingManager.setIconTint(searchBtn, secondaryColor)
        searchBtn?.backgroundTintList = BrandingManager.getColorStateList(primaryColor)

        schedulesDayDisplayText?.setTextColor(primaryColor)
        BrandingManager.setIconTint(schedulesDayPickerArrow, primaryColor)
    }

    /**
     * Apply custom branding colors to the current location views.
     */
    private fun applyBrandingToCurrentLocation() {
        val onWhiteColor = BrandingManager.instance.onWhiteColor
        // The progress bar tint is derived from the on-white color, not taken directly from it.
        val accentColor = BrandingManager.getProgressBarColor(onWhiteColor)
        val accentColorStateList = BrandingManager.getBasicColorStateList(accentColor)

        currentLocationTitle?.setTextColor(onWhiteColor)
        currentLocationAwayFromText?.setLinkTextColor(onWhiteColor)
        currentLocationCalcRouteProgressBar?.indeterminateTintList = accentColorStateList

        // The route button is always set to enabled whenever branding is applied.
        BrandingManager.instance.setRouteButtonEnabled(true, currentLocationRouteBtn)
    }

    /**
     * Apply custom branding colors to all the schedule components
     */
    private fun applyBrandingToSchedule() {
        // Skipped entirely while the fragment has no context, leaving the schedule tabs and icons
        // unbranded.
        context?.let {
            val primaryColor = BrandingManager.instance.onWhiteColor

            schedulesTabLayout?.setSelectedTabIndicatorColor(primaryColor)
            // Unselected tabs use the default text color, and only the selected tab takes the
            // brand color.
            schedulesTabLayout?.setTabTextColors(ContextCompat.getColor(it, R.color.colorText), primaryColor)

            BrandingManager.setIconTint(schedulesSortImageView, primaryColor)
            BrandingManager.setIconTint(schedulesCalendarImageView, primaryColor)
            BrandingManager.setIconTint(schedulesFilterImageView, primaryColor)
        }
    }

    /**
     * Apply custom branding colors to all the views in the info card.
     */
    private fun applyBrandingToInfoCard() {
        val primaryColor = BrandingManager.instance.primaryColor
        val primaryProgressBarColor = BrandingManager.getProgressBarColor(primaryColor)
        val primaryProgressBarColorStateList = BrandingManager.getBasicColorStateList(primaryProgressBarColor)

        val secondaryColor = BrandingManager.instance.secondaryColor

        val onWhiteColor = BrandingManager.instance.onWhiteColor
        val accentColor = BrandingManager.getProgressBarColor(onWhiteColor)
        val onWhiteProgressBarColorStateList = BrandingManager.getBasicColorStateList(accentColor)

        // Views drawn on the primary-colored header use the secondary color, keeping the text and
        // icon paired with that background.
        destinationHeaderLayout?.setBackgroundColor(primaryColor)
        destTitle?.setTextColor(secondaryColor)
        destSubtitle?.setTextColor(secondaryColor)
        destMultipleAssignmentsTextView?.setTextColor(secondaryColor)
        destAssignedToAreaTextView?.setTextColor(secondaryColor)
        BrandingManager.setIconTint(destCurrentLocationIcon, secondaryColor)
        destCurrentLocationTextView?.setTextColor(secondaryColor)

        // The route progress bar is tinted from the primary color, while the detail progress bars
        // are tinted from the on-white color.
        calcRouteProgressBar?.indeterminateTintList = primaryProgressBarColorStateList
        destinationDetailsProgressBar?.indeterminateTintList = onWhiteProgressBarColorStateList
        workorderDetailsProgressBar?.indeterminateTintList = onWhiteProgressBarColorStateList
        reservationDetailsProgressBar?.indeterminateTintList = onWhiteProgressBarColorStateList

        brandInfoCardActionButton(contactBtn, onWhiteColor)
        brandInfoCardActionButton(shareBtn, onWhiteColor)
        brandInfoCardActionButton(savePlacesBtn, onWhiteColor)
        brandInfoCardActionButton(calcRouteBtn, onWhiteColor)
        brandInfoCardActionButton(appLaunchBtn, onWhiteColor)

        // These three buttons use the secondary color, while the other info card buttons use the
        // on-white color.
        brandInfoCardActionButton(poiScheduleBtn, secondaryColor)
        brandInfoCardActionButton(poiBookBtn, secondaryColor)
        brandInfoCardActionButton(createMeetingBtn, secondaryColor)

        brandInfoCardActionButton(workorderShareBtn, onWhiteColor)
        brandInfoCardActionButton(workorderCalcRouteBtn, onWhiteColor)
        brandInfoCardActionButton(workorderAppLaunchBtn, onWhiteColor)

        brandInfoCardActionButton(reservationShareBtn, onWhiteColor)
        brandInfoCardActionButton(reservationCalcRouteBtn, onWhiteColor)
        brandInfoCardActionButton(reservationAddOrShowCalendarBtn, onWhiteColor)
        brandInfoCardActionButton(reservationCheckInBtn, onWhiteColor)
        brandInfoCardActionButton(reservationCheckOutBtn, onWhiteColor)
        brandInfoCardActionButton(reservationCancelBtn, onWhiteColor)
    }

    /**
     * Apply custom branding colors to all the views in the POI schedule.
     */
    private fun applyBrandingToPoiSchedule() {
        val primaryColor = BrandingManager.instance.primaryColor
        val primaryProgressBarColor = BrandingManager.getProgressBarColor(primaryColor)
        val primaryProgressBarColorStateList = BrandingManager.getBasicColorStateList(primaryProgressBarColor)

        val secondaryColor = BrandingManager.instance.secondaryColor

        // The header pairs a primary background with secondary text and icon, the same pairing as
        // the info card header.
        poiScheduleHeaderLayout?.setBackgroundColor(primaryColor)
        poiScheduleTitle?.setTextColor(secondaryColor)
        poiScheduleSubtitle?.setTextColor(secondaryColor)
        BrandingManager.setIconTint(poiScheduleBackBtn, secondaryColor)

        poiScheduleProgressBar?.indeterminateTintList = primaryProgressBarColorStateList
    }

    /**
     * Set the icon and text tint for a button inside the button layout in InfoCard.
     */
    private fun brandInfoCardActionButton(btn: RelativeLayout?, color: Int) {
        // This relies on the button layout order: child 0 is the icon and child 1 is the label. A
        // child of another type, or a missing child, is skipped by the safe casts instead of
        // throwing.
        val buttonIcon = btn?.getChildAt(0) as? ImageView
        val buttonText = btn?.getChildAt(1) as? TextView

        BrandingManager.setIconTint(buttonIcon, color)
        buttonText?.setTextColor(color)
    }
}
