package com.esri.indoors.customComponents

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.esri.indoors.R
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.locationTracking.LocationTrackingManager
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.Category
import com.esri.indoors.models.Poi

import org.greenrobot.eventbus.EventBus

/**
 * Row view for one POI. Set hideRouteButton, useSuggestionTemplate, hideRouteLayout,
 * showRealtimeIcon and useGrayBackground before calling setPoi, because setPoi reads them only
 * while binding. The two listener properties are read at click time instead.
 */
class PoiListView : RelativeLayout {
    constructor(context: Context) : super(context) {
        // attachToRoot is true, so the inflated children belong to this view and initializeViews
        // can find them. Inflation must happen before initializeViews.
        LayoutInflater.from(getContext()).inflate(R.layout.poi_list_view, this, true)
        initializeViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.poi_list_view, this, true)
        initializeViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        LayoutInflater.from(getContext()).inflate(R.layout.poi_list_view, this, true)
        initializeViews()
    }

    var overrideItemClickListener: (() -> Unit)? = null // When not null, overrides clicking into card default behavior
    var hideRouteButton = false
    var onRouteToListener: (() -> Unit)? = null // When not null, listener for route calculation
    var useSuggestionTemplate = false // When true, the title uses the POI's suggestion template
    var hideRouteLayout = false
    var showRealtimeIcon = true // When true, will display the realtime icon overlay over POI icon when the user location can be observed
    var useGrayBackground = true

    private var layout: LinearLayout? = null
    private var titleTextView: TextView? = null
    private var subtitleTextView: TextView? = null
    private var iconImageView: ImageView? = null
    private var iconBackupText: TextView? = null
    private var realtimeOverlayIcon: ImageView? = null
    private var routeLayout: View? = null
    private var etaTextView: TextView? = null
    private var routeButton: ImageView? = null
    private var itemClickArea: View? = null

    private fun initializeViews() {
        layout = findViewById(R.id.poi_list_view_layout)
        titleTextView = findViewById(R.id.text_poi_title)
        subtitleTextView = findViewById(R.id.text_poi_subtitle)
        iconImageView = findViewById(R.id.poi_icon)
        iconBackupText = findViewById(R.id.poi_icon_backup)
        realtimeOverlayIcon = findViewById(R.id.realtime_icon_overlay)
        routeLayout = findViewById(R.id.route_layout)
        etaTextView = findViewById(R.id.text_eta)
        routeButton = findViewById(R.id.btn_route)
        itemClickArea = findViewById(R.id.item_click_area)
    }

    fun setPoi(
        poi: Poi?,
        category: Category? = null,
        subtitle: String? = null,
        showMultipleAssignmentsChevronForMyPlaces:Boolean = true
    ) {
        // An explicit category wins. Otherwise the POI's first category is used, and it stays null
        // when the POI has none.
        val category = category ?: poi?.categories?.firstOrNull()
        // The background is replaced on every bind, so a change to useGrayBackground shows only
        // after the next setPoi.
        setBackground()

        val title = if (useSuggestionTemplate) poi?.getSuggestionTemplateString(category) else poi?.getTitle(context, category)
        // A null POI or title shows an empty title.
        titleTextView?.text = title ?: ""
        subtitleTextView?.text = subtitle ?: poi?.getSubtitle(context, category)

        // Try setting icon w/ master category first
        if (category?.icon != null) {
            // Clearing the tint lets the category bitmap keep its own colours. The other branches
            // leave the colouring to setDefaultPoiIconColor.
            iconImageView?.imageTintList = null
            iconImageView?.setImageBitmap(category.icon!!)
            // The backup letter is cleared so it does not sit on top of the bitmap.
            iconBackupText?.text = ""
        } else
        // Attempt to get the icon from category assignment
            if (category != null) {
                MapManager.getInstance().setDefaultPoiIconColor(category.layerName, iconImageView, iconBackupText)
                // The first character of the category name is the backup text, e.g. "Restrooms"
                // gives "R".
                iconBackupText?.text = category.name!!.substring(0, 1)
            } else {
                // Fall back to getting the icon from layer
                MapManager.getInstance().setDefaultPoiIconColor(poi?.layer?.name, iconImageView, iconBackupText)
                // Empty when the POI or its layer name is missing.
                iconBackupText?.text = poi?.layer?.name?.substring(0, 1) ?: ""
            }

        // Show realtime overlay icon only when the user location can be observed
        realtimeOverlayIcon?.visibility = if (showRealtimeIcon && poi != null && LocationTrackingManager.getInstance().canObserveUserLocation(poi)) View.VISIBLE else View.INVISIBLE

        if (hideRouteLayout) {
            routeLayout?.visibility = View.GONE
            // Removing the listener stops a reused row from still routing to the POI it showed
            // before.
            routeButton?.setOnClickListener(null)
        } else {
            // Setup Route Layout
            routeLayout?.visibility = View.VISIBLE

            // ETA
            // Reset text view
            etaTextView?.text = ""
            // Handle Distance String Decision
            val distance = poi?.networkDistanceFromSource ?: poi?.distanceFromSource
            // Network distance is used first, and distanceFromSource only when it is null. With
            // neither, the ETA stays empty.
            if (Utilities.shouldShowEtaDistance(context) && distance != null) {
                etaTextView?.text = Utilities.formatRouteLength(distance, context)
            }

            // Route Button
            val canObserveUserLocation = if (poi != null) { LocationTrackingManager.getInstance().canObserveUserLocation(poi) } else { false }
            // Both flags require that the user location can be observed for this POI.
            var hasGeometry = canObserveUserLocation && poi?.geometry != null
            var hasArea = canObserveUserLocation && poi?.areaId != null

            // Observable POIs with a geometry or area are treated as having multiple assignments
            if ((hasGeometry || hasArea) && poi != null ) { poi.hasMultipleAssignments = true }

            // Don't show chevron for POIs other than My Places POIs
            val showChevron = showMultipleAssignmentsChevronForMyPlaces && (poi?.peoplePoi ?: false)

            // Handle showing multiple assignments chevron VS route button
            if (poi != null && poi.hasMultipleAssignments && useSuggestionTemplate && showChevron) {
                // Multiple assignment element should look different than the route button
                BrandingManager.getInstance().setRightChevronButtonForMultipleAssignments(context, routeButton)
                // The chevron takes the route button's place, so no ETA is shown with it.
                etaTextView?.text = ""
                routeButton?.visibility = View.VISIBLE
                routeButton?.setOnClickListener {
                    NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.MULTIPLE_ASSIGNMENTS_SHOWN, poi.uniqueId)
                }
            } else {
                // Route button is enabled when a route can be calculated to this POI
                if (!hideRouteButton && MapManager.getInstance().hasTransportationNetwork && Utilities.isValidGeometry(poi?.geometry)) {
                    // A route needs all three: the button not hidden, a transportation network,
                    // and a valid POI geometry.
                    BrandingManager.getInstance().setRouteButtonEnabled(true, routeButton)
                    routeButton?.visibility = View.VISIBLE
                    // Order on click: the destination is set, then CALCULATE_ROUTE is posted, then
                    // the caller's listener runs.
                    routeButton?.setOnClickListener {
                        MapManager.getInstance().destinationPoi = poi
                        EventBus.getDefault().post(UIEvent("CALCULATE_ROUTE"))
                        onRouteToListener?.invoke()
                    }
                } else {
                    // Route Button should be hidden if it is disabled
                    routeButton?.visibility = View.GONE
                }
            }
        }

        // Rebound on every setPoi, so the click always uses the POI from the latest bind.
        itemClickArea?.setOnClickListener {
            if (overrideItemClickListener != null) { // Handle overrides of clicking into card
                overrideItemClickListener?.invoke()
            } else {
                // Without an override, clicking a row that has a null POI does nothing.
                if (poi != null) {
                    // Set as destination POI
                    MapManager.getInstance().destinationPoi = poi
                    NavigationManager.getInstance().message = "true"
                    // Show the feature info card for this POI
                    NavigationManager.getInstance().showFeatureInfoCard(poi, context)
                }
            }
        }
    }

    private fun setBackground() {
        if (useGrayBackground) {
            layout?.background = ContextCompat.getDrawable(context, R.drawable.poi_list_view_background)
        } else {
            layout?.background = ColorDrawable(ContextCompat.getColor(context, R.color.colorWhite))
        }

    }
}
