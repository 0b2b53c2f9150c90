package com.esri.indoors.fragment

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.esri.arcgisruntime.symbology.CompositeSymbol
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.arcgisruntime.symbology.SimpleFillSymbol
import com.esri.arcgisruntime.symbology.SimpleLineSymbol
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol
import com.esri.arcgisruntime.symbology.TextSymbol
import com.esri.indoors.R
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.BrandingManager

class MapFragment : Fragment() {

    private var panelContent: RelativeLayout? = null
    private var panelHandleView: View? = null

    private var directionsDetailsLayout: LinearLayout? = null
    private var categoriesHeaderLayout: RelativeLayout? = null
    private var directionsHeaderLayout: RelativeLayout? = null
    private var categoriesDetailsLayout: RelativeLayout? = null
    private var schedulesHeaderLayout: RelativeLayout? = null
    private var schedulesDetailsLayout: RelativeLayout? = null
    private var destinationHeaderLayout: RelativeLayout? = null
    private var destinationDetailsLayout: ViewGroup? = null
    private var workorderDetailsLayout: ViewGroup? = null
    private var reservationDetailsLayout: ViewGroup? = null
    private var currentLocationHeaderLayout: RelativeLayout? = null
    private var currentLocationLayout: LinearLayout? = null
    private var poiScheduleHeaderLayout: ViewGroup? = null
    private var poiScheduleLayout: ViewGroup? = null
    private var myPlacesHeaderLayout: RelativeLayout? = null
    private var myPlacesDetailsLayout: RelativeLayout? = null
    private var workspacesDetailsLayout: RelativeLayout? = null
    private var multipleAssignmentsDetailsLayout: RelativeLayout? = null
    private var workspacesHeaderLayout: RelativeLayout? = null
    private var bookWorkspacesHeaderLayout: RelativeLayout? = null
    private var bookWorkspacesLayout: RelativeLayout? = null
    private var bookHotelPoiHeaderLayout: ViewGroup? = null
    private var bookHotelPoiLayout: ViewGroup? = null
    private var spaceTypeLayout: RelativeLayout? = null
    private var hotelSiteFilterLayout: RelativeLayout? = null
    private var hotelEquipmentFilterLayout: RelativeLayout? = null
    private var hotelFiltersHeader: RelativeLayout? = null
    private var meetingRoomFloorBldFilterHeader: RelativeLayout? = null
    private var meetingRoomsBldFilterHeader: RelativeLayout? = null
    private var meetingRoomsDurationFilterLayout: RelativeLayout? = null
    private var meetingRoomsFloorBldFilterLayout: RelativeLayout? = null
    private var meetingRoomsBldFilterLayout: RelativeLayout? = null
    private var meetingRoomsSiteFilterLayout: RelativeLayout? = null
    private var meetingRoomsEquipmentFilterLayout: RelativeLayout? = null
    private var meetingRoomsDurationFilterHeader: RelativeLayout? = null
    private var meetingRoomsFloorFilterHeader: RelativeLayout? = null
    private var meetingRoomsFloorFilterLayout: RelativeLayout? = null
    private var meetingRoomsHeaderLayout: RelativeLayout? = null
    private var meetingRoomsLayout: RelativeLayout? = null
    private var areaTypeLayout: RelativeLayout? = null

    // Reusable Symbols
    private var destinationSymbol: PictureMarkerSymbol? = null
    private var polygonDestinationSymbol: SimpleFillSymbol? = null
    private var routeSolidSymbol: SimpleLineSymbol? = null
    private var routeDashedSymbol: SimpleLineSymbol? = null
    private var routeCurrentSymbol: SimpleLineSymbol? = null
    private var routeStartEndSymbol: SimpleMarkerSymbol? = null
    private var emptyPointSymbol: SimpleMarkerSymbol? = null

    // Pushpin and accuracy symbols
    private var lklPushpinSymbol: PictureMarkerSymbol? = null
    private var lklAccuracySymbol: SimpleFillSymbol? = null

    /**
     * Sets up the symbol to represent the navigation destination.
     */
    private fun setupDestinationSymbol() {

        // All setup methods do nothing while the fragment is detached, and the symbols stay null
        // until a later call runs with an activity. The null checks make each symbol be built once
        // and then reused.
        if (activity != null) {
            if (destinationSymbol == null) {
                // The cast requires the drawable to be a BitmapDrawable. Any other drawable type
                // throws ClassCastException here.
                val pointDrawable = ContextCompat.getDrawable(activity!!, R.drawable.pin_black_32) as BitmapDrawable
                val pointBitmap = pointDrawable.bitmap

                val tintColor = ContextCompat.getColor(activity!!, R.color.colorIconRed)

                val tintedBitmap = Utilities.tintImage(pointBitmap, tintColor)
                val tintedDrawable = BitmapDrawable(activity!!.resources, tintedBitmap)
                destinationSymbol = Utilities.createPictureMarkerSymbol(tintedDrawable)
                // Raises the marker by 16, which is half of the 32 in the drawable's name.
                destinationSymbol?.offsetY = 16f
            }

            // Create polygon destination symbol
            setupPolygonDestinationSymbol()

            // Create an empty point symbol
            if (emptyPointSymbol == null) {
                // A zero-size transparent circle draws nothing but is still a valid point symbol.
                emptyPointSymbol = SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Color.TRANSPARENT, 0f)
            }

            // Pushpin and accuracy symbols
            if (lklPushpinSymbol == null) {
                val lklPinDrawable = ContextCompat.getDrawable(
                    activity!!,
                    R.drawable.realtime_location_icon_black_32
                ) as BitmapDrawable
                val lklPinBitmap = lklPinDrawable.bitmap

                val lklPinColor = ContextCompat.getColor(activity!!, R.color.colorBlueButton)
                val tintedLklPinBitmap = Utilities.tintImage(lklPinBitmap, lklPinColor)
                val tintedLklPinDrawable = BitmapDrawable(activity!!.resources, tintedLklPinBitmap)
                lklPushpinSymbol = Utilities.createPictureMarkerSymbol(tintedLklPinDrawable)
                // Fixes the on-screen size at 48 regardless of the bitmap's own pixel size. The
                // offset of 24 is half that height, so the image's bottom edge rather than its
                // centre sits on the point.
                lklPushpinSymbol?.width = 48f
                lklPushpinSymbol?.height = 48f
                lklPushpinSymbol?.offsetY = 24f
            }
            if (lklAccuracySymbol == null) {
                val lklAccuracySymbolOutlineColor = ContextCompat.getColor(
                    activity!!,
                    R.color.colorBlueButtonAlpha10
                )

                // The outline is null, so only the translucent fill is drawn, even though the
                // color variable is named as an outline color.
                lklAccuracySymbol = SimpleFillSymbol(
                    SimpleFillSymbol.Style.SOLID, lklAccuracySymbolOutlineColor, null
                )
            }
        }
    }

    /**
     * Sets up the polygon symbol to highlight the destination polygon.
     */
    private fun setupPolygonDestinationSymbol() {
        if (activity != null) {
            if (polygonDestinationSymbol == null) {
                val polygonDestinationOutlineColor = ContextCompat.getColor(
                    activity!!,
                    R.color.colorPolygonHighlightOutline
                )

                // Style NULL draws no fill, so only the 3-wide outline highlights the polygon and
                // the area underneath stays visible.
                polygonDestinationSymbol = SimpleFillSymbol(
                    SimpleFillSymbol.Style.NULL, Color.TRANSPARENT,
                    SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, polygonDestinationOutlineColor, 3f)
                )
            }
        }
    }

    /**
     * Builds a new composite on every call rather than caching it, since the label text varies.
     * Returns null when the fragment is detached.
     */
    private fun getLklDestinationSymbol(name: String): CompositeSymbol? {
        val fillSymbolColor: Int
        val markerOutlineColor: Int
        val compositeSymbol: CompositeSymbol?
        val context = activity

        if (context != null) {
            fillSymbolColor = ContextCompat.getColor(context, R.color.colorBlueButton)
            markerOutlineColor = ContextCompat.getColor(context, R.color.colorWhite)

            // Ensures lklPushpinSymbol has been created before it is placed in the composite
            // below.
            setupDestinationSymbol()
            val pictureMarkerSymbol = lklPushpinSymbol

            val textSymbol =
                TextSymbol(16f, name, fillSymbolColor, TextSymbol.HorizontalAlignment.LEFT, TextSymbol.VerticalAlignment.TOP)
            // The 1.5-wide white halo keeps the blue label readable over map content.
            textSymbol.haloColor = markerOutlineColor
            textSymbol.haloWidth = 1.5f
            // Shifts the label to the right of and above the marker so it does not cover the pin.
            // It is left/top aligned from that offset point.
            textSymbol.offsetX = 21f
            textSymbol.offsetY = 32f

            val handleSymbol =
                SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, fillSymbolColor, 10f)

            // An 18 circle under a 10 circle leaves a white ring (18 - 10) / 2 = 4 wide around the
            // blue dot.
            val markerOutlineSymbol =
                SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, markerOutlineColor, 18f)
            // CompositeSymbol draws its layers in list order. The outline goes first and the text
            // last, so the label ends up on top.
            compositeSymbol = CompositeSymbol(listOf(markerOutlineSymbol, handleSymbol, pictureMarkerSymbol, textSymbol))
            return compositeSymbol

        }
        return null
    }
    /**
     * Sets up the symbol for the full, continuous route path.
     */
    private fun setupSolidRouteSymbol() {

        if (activity != null) {
            if (routeSolidSymbol == null) {
                val routeColor = ContextCompat.getColor(
                    activity!!,
                    R.color.colorPrimary
                )
                // Shares color and width 5 with routeDashedSymbol. Only the line style tells the
                // two apart.
                routeSolidSymbol = SimpleLineSymbol(
                    SimpleLineSymbol.Style.SOLID,
                    routeColor, 5f
                )
            }
        }
    }

    /**
     * Sets up the symbol for the full, dashed route path.
     */
    private fun setupDashedRouteSymbol() {
        if (activity != null) {
            if (routeDashedSymbol == null) {
                val routeColor = ContextCompat.getColor(
                    activity!!,
                    R.color.colorPrimary
                )
                routeDashedSymbol = SimpleLineSymbol(
                    SimpleLineSymbol.Style.DASH,
                    routeColor, 5f
                )
            }
        }
    }

    /**
     * Sets up the symbol for the starting and ending point of the current route.
     */
    private fun setupCurrentStartEndPointSymbol() {
        if (activity != null) {
            if (routeStartEndSymbol == null) {
                val startEndRouteColor = ContextCompat.getColor(activity!!, R.color.colorAccentYellow)
                // Uses the same accent color as routeCurrentSymbol. At size 22 the circle is wider
                // than the 9-wide current route line, so the endpoints stand out.
                routeStartEndSymbol = SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, startEndRouteColor, 22f)
            }
        }
    }

    /**
     * Sets up the symbols for the current route.
     */
    private fun setupCurrentRouteSymbol() {
        if (activity != null) {
            if (routeCurrentSymbol == null) {
                val currentRouteColor = ContextCompat.getColor(activity!!, R.color.colorAccentYellow)
                // At 9 wide, this line is wider than the 5-wide full route symbols, so the current
                // route visibly covers the full route where they overlap.
                routeCurrentSymbol = SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, currentRouteColor, 9f)
            }
        }
    }

    /**
     * Toggles which panel within the bottom panel is shown. All panels are hidden, then the
     * given header and panel are shown.
     *
     * @param visibleHeader the header view to make visible
     * @param visiblePanel  the details view to make visible
     */
    fun setVisiblePanel(visibleHeader: View?, visiblePanel: View?) {
        // Shadows the nullable fragment property with a non-null local. When the fragment is
        // detached, this returns before any view is hidden, so the panels keep their current
        // state.
        val context = context ?: return

        // Set all to be invisible
        schedulesHeaderLayout?.visibility = View.GONE
        schedulesDetailsLayout?.visibility = View.GONE
        destinationHeaderLayout?.visibility = View.GONE
        destinationDetailsLayout?.visibility = View.GONE
        workorderDetailsLayout?.visibility = View.GONE
        reservationDetailsLayout?.visibility = View.GONE
        currentLocationHeaderLayout?.visibility = View.GONE
        currentLocationLayout?.visibility = View.GONE
        poiScheduleHeaderLayout?.visibility = View.GONE
        poiScheduleLayout?.visibility = View.GONE
        bookHotelPoiHeaderLayout?.visibility = View.GONE
        bookHotelPoiLayout?.visibility = View.GONE
        multipleAssignmentsDetailsLayout?.visibility = View.GONE

        directionsHeaderLayout?.visibility = View.GONE
        directionsDetailsLayout?.visibility = View.GONE

        categoriesHeaderLayout?.visibility = View.GONE
        categoriesDetailsLayout?.visibility = View.GONE

        myPlacesHeaderLayout?.visibility = View.GONE
        myPlacesDetailsLayout?.visibility = View.GONE

        workspacesDetailsLayout?.visibility = View.GONE
        workspacesHeaderLayout?.visibility = View.GONE
        bookWorkspacesHeaderLayout?.visibility = View.GONE
        bookWorkspacesLayout?.visibility = View.GONE
        spaceTypeLayout?.visibility = View.GONE
        areaTypeLayout?.visibility = View.GONE

        hotelSiteFilterLayout?.visibility = View.GONE
        hotelEquipmentFilterLayout?.visibility = View.GONE
        hotelFiltersHeader?.visibility = View.GONE

        meetingRoomsLayout?.visibility = View.GONE
        meetingRoomsHeaderLayout?.visibility = View.GONE
        meetingRoomsDurationFilterLayout?.visibility = View.GONE
        meetingRoomsDurationFilterHeader?.visibility = View.GONE
        meetingRoomFloorBldFilterHeader?.visibility = View.GONE
        meetingRoomsFloorBldFilterLayout?.visibility = View.GONE
        meetingRoomsFloorFilterHeader?.visibility = View.GONE
        meetingRoomsBldFilterHeader?.visibility = View.GONE
        meetingRoomsBldFilterLayout?.visibility = View.GONE
        meetingRoomsSiteFilterLayout?.visibility = View.GONE
        meetingRoomsEquipmentFilterLayout?.visibility = View.GONE
        meetingRoomsFloorFilterLayout?.visibility = View.GONE

        val brandingManager = BrandingManager.getInstance()

        val primaryBrandingColor = brandingManager.primaryColor
        val primaryColorsStateList = BrandingManager.getBasicColorStateList(
            primaryBrandingColor
        )

        // The handle uses a shifted version of the branding color so it stays distinguishable from
        // the panel body, which is tinted with the unshifted color.
        val primaryDarkenedBrandingColor = BrandingManager.getLightenedOrDarkenedColor(
            primaryBrandingColor
        )
        val primaryColorsStateListDarkened = BrandingManager.getBasicColorStateList(
            primaryDarkenedBrandingColor
        )

        // Only these three headers get the branded background. Any other header, including null,
        // falls to the default styling.
        if (visibleHeader == destinationHeaderLayout || visibleHeader == poiScheduleHeaderLayout || visibleHeader == bookHotelPoiHeaderLayout) {
            panelContent?.background = ContextCompat.getDrawable(context, R.drawable.panel_background_blue)
            panelContent?.backgroundTintList = primaryColorsStateList

            panelHandleView?.background = ContextCompat.getDrawable(
                context,
                R.drawable.shape_shadow_handle_dark_blue
            )
            panelHandleView?.backgroundTintList = primaryColorsStateListDarkened
        } else {
            panelContent?.background = ContextCompat.getDrawable(
                context,
                R.drawable.panel_background
            )
            // The tint is cleared explicitly because views are reused between calls. Otherwise a
            // branded tint from an earlier call would stay on the default drawable.
            panelContent?.backgroundTintList = null

            panelHandleView?.background = ContextCompat.getDrawable(
                context,
                R.drawable.shape_shadow_handle
            )
            panelHandleView?.backgroundTintList = null
        }

        // Set the visibility of the specified views
        visibleHeader?.visibility = View.VISIBLE
        visiblePanel?.visibility = View.VISIBLE
    }

}
