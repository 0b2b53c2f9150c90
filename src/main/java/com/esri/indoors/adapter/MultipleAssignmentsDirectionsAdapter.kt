/*
 * Displays a list of Poi entries to pick from when a person has several assignments, and sets the
 * chosen one as the route destination or source. Each row shows one of three kinds: a shared
 * realtime location, an area, or a unit feature. updateData appends the entries, and
 * onBindViewHolder fills each recycled row and decides whether it can be tapped. Tapping dismisses
 * the manager's dialog, stores the Poi on MapManager and pops the panel navigation, in that order.
 */
package com.esri.indoors.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.esri.indoors.R
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.IndoorsSchema
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.MultipleAssignmentsManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.Poi

/**
 * isDestinationFeature picks which MapManager field a tapped row fills: destinationPoi when true,
 * sourcePoi when false.
 */
class MultipleAssignmentsDirectionsAdapter(val context: Context, val activity: FragmentActivity, val manager: MultipleAssignmentsManager, val isDestinationFeature: Boolean) : RecyclerView.Adapter<MultipleAssignmentsDirectionsAdapter.ViewHolder>() {

    /**
     * Only grows: updateData appends to it and nothing here clears it, so duplicate entries stay.
     */
    private var features: MutableList<Poi> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_item_multiple_assignment_directions, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return features.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val assignmentLayout = holder.assignmentsLayout
        val poi = features[position]
        val assignmentTitle = holder.assignmentsTitle
        val assignmentSubtitle = holder.assignmentSubtitle
        val etaText = holder.etaText
        val assignmentImage = holder.assignmentsImage
        val routeDisabledIcon = holder.routeDisabledImage

        // Rows are recycled, so the disabled icon and ETA text are reset first; otherwise a row
        // could keep these from an earlier Poi.
        routeDisabledIcon?.visibility = View.GONE
        etaText?.setText("")

        // Realtime Location
        val lastKnownGps = poi.trackLocation
        if (poi.currentLocationPoi) {
            assignmentImage?.setImageResource(R.drawable.realtime_location_icon_black_32)
            assignmentTitle?.setText(context.getString(R.string.last_shared_location_title))
            // Falls back to the not-available text when the Poi carries no tracked location.
            assignmentSubtitle?.setText(lastKnownGps?.getCurrentLocationString(context, null, true) ?: context.getString(R.string.current_location_info_not_available))
            if (lastKnownGps == null) {
                routeDisabledIcon?.visibility = View.VISIBLE
            }
        // Area
        } else if (poi.areaId != null) {
            // Gives a blank title when the map or its areas table isn't loaded.
            val areaName = MapManager.getInstance().indoorsMap?.areasTable?.getAreaNameForAreaId(poi.areaId) ?: ""
            assignmentTitle?.setText(areaName)
            assignmentSubtitle?.setText(setHotelHotDeskSubtitle(poi))
            assignmentImage?.setImageResource(setImageResourceBasedOnAreaType(poi))
            // Area rows always show the disabled icon, which makes the check below turn their
            // clicks off.
            routeDisabledIcon?.visibility = View.VISIBLE
        // Feature
        } else {
            assignmentTitle?.setText(poi.unitName)
            assignmentSubtitle?.setText(poi.getLevelFacilitySiteString(context))
            assignmentImage?.setImageResource(R.drawable.ic_floor_plan_24)
        }

        // Disable clicks if the feature has no valid geometry or is marked as not routable
        if (!Utilities.isValidGeometry(poi.geometry) || routeDisabledIcon?.visibility == View.VISIBLE) {
            // The listener is cleared explicitly because a recycled view may still hold one from
            // an earlier routable row.
            assignmentLayout?.setOnClickListener(null) // Turn off clicks on the portion that is disabled
        } else {
            assignmentLayout?.setOnClickListener {
                // Close the dialog and set the selected poi as destination or source in map manager
                manager.multipleAssignmentsDialogFromDirections?.dismiss()
                if (isDestinationFeature) MapManager.getInstance().destinationPoi = poi else MapManager.getInstance().sourcePoi = poi
                NavigationManager.getInstance().popPanelNavigation()
            }
        }

        // Network distance is preferred; when it is null, the distance from the source is used,
        // and when both are null no ETA is shown.
        val distance = poi.networkDistanceFromSource ?: poi.distanceFromSource
        if (Utilities.shouldShowEtaDistance(context) && distance != null) {
            etaText?.text = Utilities.formatRouteLength(distance, context)
        }
        // Clears any distance set just above for a location row with no tracked location.
        if (poi.currentLocationPoi && lastKnownGps == null) etaText?.setText("")
    }

    fun updateData(list: List<Poi?>) {
        features.addAll(list.filterNotNull())
        // The whole list is redrawn, since appended items can land anywhere after the current
        // count.
        notifyDataSetChanged()
    }

    /**
     * Hot desk is checked before hotel, so an area id found in both maps gets the desk icon. If
     * either lookup returns null, the floor plan icon is kept.
     */
    private fun setImageResourceBasedOnAreaType(poi: Poi): Int {
        val hotelAreaInfo = MapManager.getInstance().indoorsMap?.areasTable?.getAreasFromAreaType(IndoorsSchema.AreaType.HOTEL)
        val hotDeskAreaInfo = MapManager.getInstance().indoorsMap?.areasTable?.getAreasFromAreaType(IndoorsSchema.AreaType.HOT_DESK)
        var imageResource: Int = R.drawable.ic_floor_plan_24

        if (hotDeskAreaInfo != null && hotelAreaInfo != null) {
            if (hotDeskAreaInfo.containsKey(poi.areaId)) {
                imageResource = R.drawable.ic_desk_24
            } else if (hotelAreaInfo.containsKey(poi.areaId)) {
                imageResource = R.drawable.ic_hotel_nonfilled_24
            }
        }
        return imageResource
    }

    /**
     * Uses the same order and null rule as the icon helper, giving an empty subtitle when the area
     * matches neither type.
     */
    private fun setHotelHotDeskSubtitle(poi: Poi): String {
        val hotelAreaInfo = MapManager.getInstance().indoorsMap?.areasTable?.getAreasFromAreaType(IndoorsSchema.AreaType.HOTEL)
        val hotDeskAreaInfo = MapManager.getInstance().indoorsMap?.areasTable?.getAreasFromAreaType(IndoorsSchema.AreaType.HOT_DESK)
        var subtitleTitle =""

        if (hotDeskAreaInfo != null && hotelAreaInfo != null) {
            if (hotDeskAreaInfo.containsKey(poi.areaId)) {
                subtitleTitle = context.getString(R.string.title_hot_desk)
            } else if (hotelAreaInfo.containsKey(poi.areaId)) {
                subtitleTitle = context.getString(R.string.title_hotel)
            }
        }
        return subtitleTitle
    }

    /**
     * The as? casts give null when a view is absent or of another type, and every use in
     * onBindViewHolder goes through ?., so such a view is just skipped.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val assignmentsLayout: RelativeLayout? = view.findViewById<View>(R.id.assignment_layout) as? RelativeLayout
        val assignmentsTitle: TextView? = view.findViewById<View>(R.id.assignment_title) as? TextView
        val assignmentSubtitle: TextView? = view.findViewById<View>(R.id.assignment_subtitle) as? TextView
        val assignmentsImage: ImageView? = view.findViewById<View>(R.id.assignment_image) as? ImageView
        val routeDisabledImage: ImageView? = view.findViewById<View>(R.id.not_routable_icon) as? ImageView
        val etaText: TextView? = view.findViewById<View>(R.id.eta_text) as? TextView
    }
}
