package com.esri.indoors.fragment

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.indoors.R
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.CalendarManager
import com.esri.indoors.managers.CategoriesManager
import com.esri.indoors.managers.ListHotelManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.BaseCategory
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import kotlin.math.roundToInt

/**
 * Hosts the map view and the sliding-up panel. setPanelLayout picks the visible panel sections,
 * panel weight and anchor from NavigationManager's panelNavigationPeek mode.
 */
class MapFragment : Fragment() {

    internal val TAG = MapFragment::class.java.simpleName

    private var panelHandleView: View? = null
    private var panelContent: RelativeLayout? = null

    internal var bottomPlaceholderView: View? = null
    private var directionsHeaderLayout: RelativeLayout? = null
    private var directionsDetailsLayout: LinearLayout? = null
    private var hotelDurationLayout: RelativeLayout? = null
    private var hotelSiteFilterLayout: RelativeLayout? = null
    private var hotelEquipmentFilterLayout: RelativeLayout? = null
    private var areaTypeLayout: RelativeLayout? = null
    private var spaceTypeLayout: RelativeLayout? = null
    private var currentLocationHeaderLayout: RelativeLayout? = null
    private var destinationHeaderLayout: RelativeLayout? = null
    private var workorderDetailsLayout: ViewGroup? = null
    private var destinationDetailsLayout: ViewGroup? = null
    private var reservationDetailsLayout: ViewGroup? = null
    private var currentLocationLayout: LinearLayout? = null
    private var poiScheduleHeaderLayout: ViewGroup? = null
    private var poiScheduleLayout: ViewGroup? = null
    private var bookHotelPoiHeaderLayout: ViewGroup? = null
    private var bookHotelPoiLayout: ViewGroup? = null
    private var bookWorkspacesHeaderLayout: RelativeLayout? = null
    private var bookWorkspacesLayout: RelativeLayout? = null
    private var categoriesHeaderLayout: RelativeLayout? = null
    private var categoriesDetailsLayout: RelativeLayout? = null
    private var workspacesHeaderLayout: RelativeLayout? = null
    private var hotelFiltersHeader: RelativeLayout? = null
    private var workspacesDetailsLayout: RelativeLayout? = null
    private var schedulesHeaderLayout: RelativeLayout? = null
    private var schedulesDetailsLayout: RelativeLayout? = null
    private var myPlacesHeaderLayout: RelativeLayout? = null
    private var myPlacesDetailsLayout: RelativeLayout? = null
    internal var schedulesDayDisplayText: TextView? = null

    var slidingPanel: SlidingUpPanelLayout? = null

    private var mapView: MapView? = null

    private var currentMapViewEnvelope: Envelope? = null

    /**
     * The default matches the EXPLORE mode weight.
     */
    var panelWeight = 0.4f

    private var categoriesManager: CategoriesManager? = null

    internal var displayHeight = 0

    private var routeHighlightGraphicsOverlay: GraphicsOverlay? = null

    /**
     * ROUTE_SHOWN shows directions only while this is true.
     */
    internal var routingPossible = false

    internal var listHotelManager = ListHotelManager(this)

    private fun setPanelLayout(useHeaderHeight: Boolean = false, isWorkorder: Boolean = false, isReservation: Boolean = false) {
        when (NavigationManager.getInstance().panelNavigationPeek) {
            NavigationManager.MapMode.FEATURE_SHOWN -> {
                // A detached fragment leaves the panel unchanged.
                val activity = activity ?: return

                // panelWeight must be set first, because the anchor calculation, setPanelHeight
                // and the placeholder height all read it.
                panelWeight = 1.0f
                slidingPanel?.anchorPoint = Utilities.getAnchorHeightFromDensity(activity, 0.4f, panelWeight)
                setPanelHeight()

                if (isWorkorder)
                    setVisiblePanel(destinationHeaderLayout, workorderDetailsLayout)
                else if(isReservation)
                    setVisiblePanel(destinationHeaderLayout, reservationDetailsLayout)
                else
                    setVisiblePanel(destinationHeaderLayout, destinationDetailsLayout)
                // This must follow the anchor and weight updates, since the placeholder height is
                // derived from both.
                setBottomPlaceHolderViewHeight()

                anchorPanel()
            }

            NavigationManager.MapMode.CURRENT_LOCATION_SHOWN -> {
                val activity = activity ?: return

                panelWeight = 1.0f
                val headerHeading = if (useHeaderHeight) getHeaderHeight(currentLocationHeaderLayout) else null
                // The anchor is 20 dp plus the measured header height. If the header cannot be
                // measured, it falls back to the 0.3 ratio.
                if (useHeaderHeight && headerHeading != null) {
                    setPanelAnchorPointInPixels(Utilities.dpToPx(activity, 20) + headerHeading)
                } else
                    slidingPanel?.anchorPoint = Utilities.getAnchorHeightFromDensity(activity, 0.3f, panelWeight)
                setPanelHeight()

                setVisiblePanel(currentLocationHeaderLayout, currentLocationLayout)
                setBottomPlaceHolderViewHeight()

                anchorPanel()
            }

            NavigationManager.MapMode.POI_SCHEDULE_SHOWN -> {
                val activity = activity ?: return

                panelWeight = 1.0f
                setPanelHeight()

                setVisiblePanel(poiScheduleHeaderLayout, poiScheduleLayout)
                setBottomPlaceHolderViewHeight()
                panelContent?.background = ContextCompat.getDrawable(activity, R.drawable.panel_background_blue)
                panelHandleView?.background = ContextCompat.getDrawable(activity, R.drawable.shape_shadow_handle_dark_blue)

                // Expand fully first, then restore the regular anchor point shortly afterwards
                slidingPanel?.anchorPoint = 1.0f
                // The final anchor is computed before the post, so the delayed run does not need
                // the activity.
                val realAnchorPoint = Utilities.getAnchorHeightFromDensity(activity, 0.4f, panelWeight)
                expandPanel()
                Handler(Looper.getMainLooper()).postDelayed(object : Runnable{
                    override fun run() {
                        slidingPanel?.anchorPoint = realAnchorPoint
                    }
                }, 300)
            }

            NavigationManager.MapMode.BOOK_HOTEL_POI_SHOWN -> {
                val activity = activity ?: return

                panelWeight = 1.0f
                slidingPanel?.anchorPoint = Utilities.getAnchorHeightFromDensity(activity, 0.4f, panelWeight)
                setPanelHeight()

                setVisiblePanel(bookHotelPoiHeaderLayout, bookHotelPoiLayout)
                setBottomPlaceHolderViewHeight()

                anchorPanel()
            }

            NavigationManager.MapMode.AVAILABLE_WORKSPACES_SHOWN -> {
                val activity = activity ?: return

                // Unlike the other modes, this branch changes no panel weight, anchor or state.
                // The views are assigned before the duration picker, init and show calls.
                listHotelManager.hotelHeaderLayout = workspacesHeaderLayout
                listHotelManager.hotelDetailsLayout = workspacesDetailsLayout
                listHotelManager.bookHotelHeaderLayout = bookWorkspacesHeaderLayout
                listHotelManager.hotelSpaceListView = spaceTypeLayout
                listHotelManager.hotelAreaListView = areaTypeLayout
                listHotelManager.hotelSiteListView = hotelSiteFilterLayout
                listHotelManager.hotelEquipmentListView = hotelEquipmentFilterLayout
                listHotelManager.hotelsReservableLayout = bookWorkspacesLayout
                listHotelManager.hotelFiltersHeaderLayout = hotelFiltersHeader
                listHotelManager.setHotelsDurationPickerView(hotelDurationLayout)
                listHotelManager.initializeSpaceAreaType(activity)
                listHotelManager.showAvailableRoomsUI(activity)
            }

            NavigationManager.MapMode.ROUTE_SHOWN -> {
                panelWeight = 1.0f
                setPanelAnchorPoint(124)
                setPanelHeight()
                setVisiblePanel(null, null)
                // Directions appear only if routing is possible and either a valid user position
                // or a source POI exists. Otherwise the panel is hidden and the placeholder is
                // zeroed.
                if (routingPossible && (MapManager.getInstance().isValidUserPositionAvailable(activity) || MapManager.getInstance().sourcePoi != null)) {
                    directionsHeaderLayout?.visibility = View.VISIBLE
                    directionsDetailsLayout?.visibility = View.VISIBLE
                    setBottomPlaceHolderViewHeight()
                    anchorPanel()
                } else {
                    // INVISIBLE keeps the views' layout space, unlike GONE.
                    directionsHeaderLayout?.visibility = View.INVISIBLE
                    directionsDetailsLayout?.visibility = View.INVISIBLE
                    setBottomPlaceHolderViewHeight(true)
                    hidePanel()
                }
            }

            NavigationManager.MapMode.NAVIGATE -> {
                panelWeight = 1.0f
                setPanelAnchorPoint(130)
                setPanelHeight()
                setBottomPlaceHolderViewHeight()

                anchorPanel()
            }

            NavigationManager.MapMode.EXPLORE_CATEGORIES -> {
                panelWeight = 1.0f
                // With panelWeight at 1.0 the factor (1 - panelWeight + 1) is 1, so the anchor is
                // 232 dp, or 141 dp while the first category level is shown.
                var height = (232 * (1 - panelWeight + 1)).toInt()
                if (categoriesManager != null && categoriesManager!!.isFirstLevelShown) {
                    height = (141 * (1 - panelWeight + 1)).toInt()
                }
                setPanelAnchorPoint(height)
                setPanelHeight()
                setVisiblePanel(categoriesHeaderLayout, categoriesDetailsLayout)
                // An already expanded panel is left expanded, and its placeholder is not
                // recalculated.
                if (slidingPanel?.panelState != SlidingUpPanelLayout.PanelState.EXPANDED) {
                    setBottomPlaceHolderViewHeight()
                    anchorPanel()
                }
            }

            NavigationManager.MapMode.EXPLORE_SCHEDULES -> {
                panelWeight = 1.0f
                slidingPanel?.anchorPoint = Utilities.getAnchorHeightFromDensity(activity, 0.4f, panelWeight)
                setPanelHeight()

                setVisiblePanel(schedulesHeaderLayout, schedulesDetailsLayout)
                setBottomPlaceHolderViewHeight()
                anchorPanel()
                // The calendar is initialised before its day is formatted into the header text.
                CalendarManager.getInstance().initCalendar()
                schedulesDayDisplayText?.text = Utilities.formatDayDatePickerText(context, CalendarManager.getInstance().calendar)
            }

            NavigationManager.MapMode.EXPLORE_PLACES -> {
                panelWeight = 1.0f
                slidingPanel?.anchorPoint = Utilities.getAnchorHeightFromDensity(activity, 0.4f, panelWeight)
                setPanelHeight()

                setVisiblePanel(myPlacesHeaderLayout, myPlacesDetailsLayout)
                setBottomPlaceHolderViewHeight()
                anchorPanel()
            }

            NavigationManager.MapMode.EXPLORE -> {
                // This is the only mode that restores the default weight of 0.4. The panel is
                // hidden and the placeholder is zero.
                panelWeight = 0.4f
                slidingPanel?.anchorPoint = 1f
                setPanelHeight()
                setVisiblePanel(null, null)

                setBottomPlaceHolderViewHeight(true)
                hidePanel()
            }

            NavigationManager.MapMode.EXPLORE_WORKSPACES -> {
                panelWeight = 1.0f
                // This mode uses a 1.0 ratio where the other modes use 0.4.
                slidingPanel?.anchorPoint = Utilities.getAnchorHeightFromDensity(activity, 1.0f, panelWeight)
                setPanelHeight()

                setVisiblePanel(workspacesHeaderLayout, workspacesDetailsLayout)
                setBottomPlaceHolderViewHeight()
                anchorPanel()
            }

            else -> {}
        }
    }

    private fun getHeaderHeight(header: RelativeLayout?): Int? {
        return try {
            val actualWidth = header?.width
            if (actualWidth != null) {
                // The width is limited to the header's current width and the height is
                // unconstrained, so the header reports its natural height. Any failure or a null
                // header yields null.
                header?.measure(View.MeasureSpec.makeMeasureSpec(actualWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                header?.measuredHeight
            } else null
        } catch (e: Exception) {
            null
        }
    }

    private fun setPanelAnchorPoint(dpHeight: Int) {
        val pxHeight = Utilities.dpToPx(activity as Activity?, dpHeight)
        setPanelAnchorPointInPixels(pxHeight)
    }

    private fun setPanelAnchorPointInPixels(pxHeight: Int) {
        // The anchor point is a fraction of the map view height, for example 300 px over 1500 px
        // gives 0.2. Without a map view the divisor is 1, so the pixel count is used as the
        // fraction.
        val anchorPoint = pxHeight.toFloat() / (mapView?.height ?: 1)
        slidingPanel?.anchorPoint = anchorPoint
    }

    fun setPanelHeight() {
        // panelWeight becomes the layout weight of the panel content, so it must be set before
        // calling this.
        val panelLayoutParams = SlidingUpPanelLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, panelWeight)
        panelContent?.layoutParams = panelLayoutParams
    }


    private fun getAdjustedPanelWeight(context: Context?): Float {
        if (context == null) {
            return 1.0f
        }
        val statusBarAndShadowHeight = Utilities.dpToPx(context, 25f).toFloat()
        val displayHeight = context.resources.displayMetrics.heightPixels
        // For example, if 25 dp is 75 px on a 2400 px display, the result is 1 - 75/2400 =
        // 0.96875.
        return 1.0f - statusBarAndShadowHeight / displayHeight
    }

    fun setBottomPlaceHolderViewHeight(hideBottomView: Boolean = false) {
        // For example, an anchor of 0.4 on a 2000 px panel with weight 1.0 gives 800 px, which
        // setFloorFragmentOffset then caps.
        val placeHolderHeight = if (slidingPanel != null && !hideBottomView) {
            (slidingPanel!!.anchorPoint * slidingPanel!!.height * panelWeight)
        } else {
            0f
        }
        setFloorFragmentOffset(bottomPlaceholderView, placeHolderHeight.toInt(), displayHeight)
    }

    internal fun setFloorFragmentOffset(view: View?, placeHolderHeight: Int, displayHeight: Int) {
        // The placeholder never exceeds half the display height, for example 900 px on an 1800 px
        // display. While displayHeight is still 0 the placeholder is always 0.
        val maxHeight = displayHeight / 2
        val height = if (placeHolderHeight > maxHeight) maxHeight else placeHolderHeight
        Utilities.setLayoutHeight(view, height)
    }

    private fun setPoiOffset(panelOpenHeight: Int) {
        currentMapViewEnvelope?.let { envelope ->
            val heightOffset = panelOpenHeight / 2.0
            envelope.center?.let { center ->
                if (!center.isEmpty) {
                    val centerScreen = mapView?.locationToScreen(envelope.center)
                    if (centerScreen != null) {
                        val adjustedCenterScreen = android.graphics.Point(centerScreen.x, (centerScreen.y + heightOffset).roundToInt())
                        val adjustedCenterLocation = mapView?.screenToLocation(adjustedCenterScreen)
                        if (adjustedCenterLocation != null) {
                            mapView?.setViewpoint(Viewpoint(Envelope(adjustedCenterLocation, envelope.width, envelope.height)))
                        }
                    }
                }
            }
        }
    }

    fun anchorPanel() {
        Log.d(TAG, "anchorPanel")
        slidingPanel?.panelState = SlidingUpPanelLayout.PanelState.ANCHORED
    }

    private fun expandPanel() {
        Log.d(TAG, "expandPanel")
        slidingPanel?.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
    }

    private fun collapsePanel() {
        Log.d(TAG, "collapsePanel")
        slidingPanel?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED

    }

    private fun hidePanel() {
        Log.d(TAG, "hidePanel")
        slidingPanel?.panelState = SlidingUpPanelLayout.PanelState.HIDDEN

    }

    private fun hideCategories() {
        removeDestinationPoi()
    }

    private fun showCategories() {
        var selectedCategory = NavigationManager.getInstance().displayedCategory
        if (selectedCategory == null) {
            // mapCategoryGroup must be a BaseCategory here, or the cast throws.
            selectedCategory = MapManager.getInstance().mapCategoryGroup as BaseCategory
        }
        if (selectedCategory != categoriesManager?.displayedCategory) {
            setPanelLayout()
            categoriesManager?.showCategory(selectedCategory, activity)
        }

        // This runs again after showCategory, so the categories anchor, which depends on
        // isFirstLevelShown, is recomputed from the state showCategory leaves.
        setPanelLayout()
        setPanelHeight()
        categoriesDetailsLayout?.requestLayout()
    }

    private fun clearRouteHighlightGraphic(graphic: Graphic?) {
        Utilities.clearGraphicFromOverlay(routeHighlightGraphicsOverlay, graphic)
    }

    private fun setupRouteHighlightGraphics() {
        // The overlay is created and added once, and later calls reuse it. If mapView is null at
        // that moment, the overlay is kept but never added, since later calls skip this block.
        if (routeHighlightGraphicsOverlay == null) {
            routeHighlightGraphicsOverlay = GraphicsOverlay()
            val graphicsOverlayList = mapView?.graphicsOverlays
            graphicsOverlayList?.add(routeHighlightGraphicsOverlay)
        }
    }
}
