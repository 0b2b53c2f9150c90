/*
 * Shows a list of places (Poi items) in a RecyclerView, each row with an icon, title, subtitle and
 * an optional route button with distance text. Items come in through updateData, which appends the
 * non-null entries and redraws the whole list. onBindViewHolder picks one of three layouts: a
 * shared current location, an area, or a plain unit. It then decides whether to show the route
 * button. Each bind reads the MapManager, NavigationManager, LocationTrackingManager and
 * BrandingManager singletons. Row taps open a location panel or a feature card, and route taps set
 * the destination and post a CALCULATE_ROUTE event on EventBus.
 */
package com.esri.indoors.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.esri.indoors.R
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.AreasTable
import com.esri.indoors.indoorsModel.IndoorsMap
import com.esri.indoors.indoorsModel.IndoorsSchema
import com.esri.indoors.locationTracking.LocationTrackingManager
import com.esri.indoors.locationTracking.TrackLocation
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.Poi
import org.greenrobot.eventbus.EventBus

class MultipleAssignmentsListAdapter(val context: Context):
    RecyclerView.Adapter<MultipleAssignmentsListAdapter.ViewHolder>() {

    /**
     * Backing list for every row; entries are only ever appended, by updateData, and nothing shown
     * here removes them.
     */
    private val features: MutableList<Poi> = mutableListOf()

    /**
     * Looks up the views of list_item_multiple_assignment once per holder, so rebinding a recycled
     * row does not repeat the findViewById calls.
     */
    class ViewHolder(view: View):RecyclerView.ViewHolder(view){
        val featureAssignmentLayout: RelativeLayout =
            view.findViewById(R.id.feature_assignment_layout)
        val assignmentIcon: ImageView = view.findViewById(R.id.feature_assignment_icon)
        val assignmentTitle: TextView = view.findViewById(R.id.feature_assignment_title)
        val assignmentSubtitle: TextView = view.findViewById(R.id.feature_assignment_subtitle)
        val etaText: TextView = view.findViewById(R.id.route_distance_title)
        val routeIcon: ImageView = view.findViewById(R.id.route_icon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(
            R.layout.list_item_multiple_assignment, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val layout = holder.featureAssignmentLayout
        val feature = features[position]
        val assignmentTitleText = holder.assignmentTitle
        val assignmentSubtitleText = holder.assignmentSubtitle
        val routeDistanceText = holder.etaText
        val routeIcon = holder.routeIcon
        val assignmentIcon = holder.assignmentIcon

        // Only the current-location tap uses this id, to choose whose location panel to open; it
        // may be null.
        val userId: String? = LocationTrackingManager.instance.findUserIdBy(feature)
        val trackLocation: TrackLocation? = feature.trackLocation

        // Branch order decides the layout: currentLocationPoi is checked first, so such a row is
        // shown as a location even if it also has an areaId.
        when {
            feature.currentLocationPoi -> {
                assignmentIcon.setImageResource(R.drawable.realtime_location_icon_black_32)
                assignmentTitleText.text =
                    context.getString(R.string.last_shared_location_title)
                // Describe the last shared location, if there is one
                assignmentSubtitleText.text =
                    if (trackLocation == null)
                        context.getString(R.string.current_location_info_not_available)
                    else
                        trackLocation.getCurrentLocationString(context, null, true)
                // With no tracked location the tap does nothing, which matches the placeholder
                // subtitle.
                layout.setOnClickListener {
                    if (trackLocation != null) {
                        // Show location card
                        NavigationManager.instance.pushPanelNavigation(
                            NavigationManager.MapMode.CURRENT_LOCATION_SHOWN,
                            userId)
                    }
                }
                // This visibility is only provisional, because the route section below sets the
                // route icon again for every row.
                if (trackLocation == null) {
                    routeIcon.visibility = View.INVISIBLE
                }
                else {
                    routeIcon.visibility = View.VISIBLE
                }
            }
            // The title falls back to an empty string when the map, its areas table or the name
            // lookup gives null.
            feature.areaId != null -> {
                val areaName = MapManager.instance.indoorsMap
                    ?.areasTable
                    ?.getAreaNameForAreaId(feature.areaId) ?: ""
                assignmentTitleText.text = areaName
                assignmentSubtitleText.text = setHotelHotDeskSubtitle(feature)
                assignmentIcon.setImageResource(
                    setImageResourceBasedOnAreaType(feature))
            }
            else -> {
                assignmentTitleText.text = feature.unitName
                assignmentSubtitleText.text = feature.getLevelFacilitySiteString(context)
                assignmentIcon.setImageResource(R.drawable.ic_floor_plan_24)
            }
        }

        // Current-location rows keep the listener set in their branch, and every other row opens
        // the feature card instead.
        if (!feature.currentLocationPoi) {
            layout.setOnClickListener {
                NavigationManager.instance.message = "true"
                // Show feature card
                NavigationManager.instance.showFeatureInfoCard(feature, context)
            }
        }

        // The route button appears only when the map has a transportation network and the item has
        // valid geometry. Otherwise the distance is cleared and the icon hidden, so a recycled row
        // never shows a stale route.
        if (MapManager.instance.hasTransportationNetwork
            && Utilities.isValidGeometry(feature.geometry)){
            routeIcon.visibility = View.VISIBLE
            // The text is cleared first so a recycled holder does not keep the previous row's
            // distance when no new one is shown.
            routeDistanceText.text = ""
            // The network distance wins and the straight distance is the fallback. For example, a
            // null network distance with a distanceFromSource of 120 gives 120, formatted only if
            // shouldShowEtaDistance allows it.
            val routeDistance = feature.networkDistanceFromSource
                ?: feature.distanceFromSource

            if (Utilities.shouldShowEtaDistance(context)
                && routeDistance != null) {
                routeDistanceText.text =
                    Utilities.formatRouteLength(routeDistance, context)
            }

            // The destination is stored before the event is posted, so it is already in place when
            // the event is handled.
            routeIcon.setOnClickListener {
                MapManager.instance.destinationPoi = feature
                EventBus.getDefault().post(UIEvent("CALCULATE_ROUTE"))
            }

            // A current-location row with no tracked location hides the route even when its
            // geometry is valid, overriding the block above.
            if (feature.currentLocationPoi && trackLocation == null) {
                routeDistanceText.text = ""
                routeIcon.visibility = View.INVISIBLE
            }
        }
        else {
            routeDistanceText.text = ""
            routeIcon.visibility = View.INVISIBLE
        }
        // Branding is applied only to a visible route icon, after all the visibility decisions
        // above are final.
        if (routeIcon.visibility == View.VISIBLE) {
            BrandingManager.instance
                .setRouteButtonEnabled(true, routeIcon)
        }
    }

    override fun getItemCount(): Int {
        return features.size
    }

    /**
     * Appends rather than replaces, so passing the same list twice shows each item twice;
     * notifyDataSetChanged then rebinds every row.
     */
    fun updateData(list: List<Poi?>) {
        features.addAll(list.filterNotNull())
        notifyDataSetChanged()
    }

    /**
     * Picks the desk icon if the areaId is a key of the hot-desk map, otherwise the hotel icon if
     * it is a key of the hotel map, otherwise the floor plan. Hot desk wins when an id is in both
     * maps. Both maps must be non-null: if either lookup gives null, even a matching id gets the
     * floor plan.
     */
    private fun setImageResourceBasedOnAreaType(feature: Poi): Int {
        val indoorsMap: IndoorsMap? = MapManager.instance.indoorsMap
        val areasTable: AreasTable? = indoorsMap?.areasTable
        val hotelMap: Map<String, String>? =
            areasTable?.getAreasFromAreaType(IndoorsSchema.AreaType.HOTEL)
        val hotDeskMap: Map<String, String>? =
            areasTable?.getAreasFromAreaType(IndoorsSchema.AreaType.HOT_DESK)

        return when {
            hotDeskMap != null && hotelMap != null -> {
                when {
                    hotDeskMap.containsKey(feature.areaId) -> {
                        R.drawable.ic_desk_24
                    }
                    hotelMap.containsKey(feature.areaId) -> {
                        R.drawable.ic_hotel_nonfilled_24
                    }
                    else -> {
                        R.drawable.ic_floor_plan_24
                    }
                }
            }
            else -> R.drawable.ic_floor_plan_24
        }
    }

    /**
     * Uses the same lookup and precedence as the icon choice, returning the hot-desk or hotel
     * label. The result is an empty string when neither map contains the areaId or when either map
     * is null.
     */
    private fun setHotelHotDeskSubtitle(feature: Poi): String {
        val indoorsMap: IndoorsMap? = MapManager.instance.indoorsMap
        val areasTable: AreasTable? = indoorsMap?.areasTable
        val hotelMap: Map<String, String>? =
            areasTable?.getAreasFromAreaType(IndoorsSchema.AreaType.HOTEL)
        val hotDeskMap: Map<String, String>? =
            areasTable?.getAreasFromAreaType(IndoorsSchema.AreaType.HOT_DESK)

        var str = ""
        when {
            hotDeskMap != null && hotelMap != null -> {
                when {
                    hotDeskMap.containsKey(feature.areaId) -> {
                        str = context.getString(R.string.title_hot_desk)

                    }
                    hotelMap.containsKey(feature.areaId) -> {
                        str = context.getString(R.string.title_hotel)
                    }
                }
            }
        }
        return str
    }

    companion object {
        private val TAG = MultipleAssignmentsListAdapter::class.java.simpleName
    }


}
