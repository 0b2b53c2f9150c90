/*
 * Shows POI search results in a list kept sorted by Poi.distanceCompare, binds each one to a
 * PoiListView, and handles taps differently depending on mode. updateData replaces the whole
 * SortedList, and its callback decides both ordering and item identity. onBindViewHolder reads
 * isFromSearchHistory, selectedFilterCategory and routeSearchType when a row is bound, so changing
 * them later only affects rows bound afterwards. A tap either opens a feature info card or, when a
 * route search type is set, fills the route's source or destination. Both the row tap and the
 * route button also record the POI's uniqueId in the shared-preference search history.
 */
package com.esri.indoors.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import com.esri.indoors.R
import com.esri.indoors.customComponents.PoiListView
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.locationTracking.LocationTrackingManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.MultipleAssignmentsManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.BaseCategory
import com.esri.indoors.models.Category
import com.esri.indoors.models.Poi
import java.util.Locale

class SearchResultListAdapter(val context: Context, val activity: FragmentActivity?) :
    RecyclerView.Adapter<SearchResultListAdapter.ViewHolder>() {

    companion object {
        private val TAG = SearchResultListAdapter::class.java.simpleName
    }

    private val multipleAssignmentsManager: MultipleAssignmentsManager =
        MultipleAssignmentsManager()

    /**
     * SortedListAdapterCallback ties the SortedList to this adapter, so the inserts, moves and
     * removals it computes are sent out as adapter notifications.
     */
    private val poisSortedList: SortedList<Poi> = SortedList(Poi::class.java,
        object : SortedListAdapterCallback<Poi>(this) {
            override fun compare(item1: Poi, item2: Poi): Int {
                return Poi.distanceCompare(item1, item2)
            }

            override fun areContentsTheSame(oldItem: Poi, newItem: Poi): Boolean {
                return oldItem == newItem
            }

            // A POI with no uniqueId never counts as the same item as anything, even itself, so
            // each such POI is handled as a separate entry.
            override fun areItemsTheSame(oldItem: Poi, newItem: Poi): Boolean {
                return oldItem.uniqueId != null
                        && newItem.uniqueId != null
                        && oldItem.uniqueId == newItem.uniqueId
            }
        })

    /**
     * Null or empty means a normal search. Otherwise this value picks which route endpoint a tap
     * fills, and it is matched against "source" and "destination" ignoring case.
     */
    private var routeSearchType: String? = null
    var isFromSearchHistory = false
    var selectedFilterCategory: BaseCategory? = null;

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val poiView: PoiListView = view.findViewById<View>(R.id.category_poi_view) as PoiListView
    }

    override fun getItemCount(): Int {
        return poisSortedList.size()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.list_item_category_nearby, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val poi = poisSortedList[position]
        // The first category that the active filter finds by name wins, and the first category is
        // the fallback. For example, with categories [Office, Cafe] and a filter that finds only
        // Cafe, the result is Cafe; with no filter it is Office. The result is null when the POI
        // has no categories.
        val category =
            poi?.categories?.firstOrNull { selectedFilterCategory?.findCategory(it.name) != null }
                ?: poi?.categories?.firstOrNull()

        holder.poiView.useSuggestionTemplate = !isFromSearchHistory

        // While a route endpoint is being picked, the route button is hidden and the row tap
        // itself chooses the endpoint.
        holder.poiView.hideRouteButton = !routeSearchType.isNullOrEmpty()
        holder.poiView.useGrayBackground = true
        holder.poiView.onRouteToListener = {
            poi.uniqueId?.let { saveSelectedSearch(context, it) }
        }

        val locationTrackingManager = LocationTrackingManager.getInstance()
        val canObserveUserLocation = locationTrackingManager.canObserveUserLocation(poi)
        // Both flags require the tracking manager to accept this POI. They differ only in whether
        // the POI has geometry or an area id, and only their OR is passed to the click handler.
        val hasLKLandUnit =
            canObserveUserLocation && poi?.geometry != null
        val hasLKLandArea =
            canObserveUserLocation && poi?.areaId != null

        // The handler captures flags computed at bind time, so they reflect the tracking state
        // then, not when the row is tapped.
        holder.poiView.overrideItemClickListener = {
            setItemClickListener(
                routeSearchType,
                poi,
                hasLKLandUnit || hasLKLandArea
            )
            poi.uniqueId?.let { saveSelectedSearch(context, it) }
        }


        holder.poiView.setPoi(poi, category = category)

    }

    /**
     * In normal search, a POI with multiple assignments or a trackable location opens the info
     * card in multiple-assignments mode, and any other POI is first set as the map's destination.
     * In route mode, the POI becomes the source or destination and the navigation panel is popped,
     * unless it needs the assignments popup.
     */
    private fun setItemClickListener(
        routeSearchType: String?,
        poi: Poi?,
        hasLKLandUnitOrArea: Boolean
    ) {
        if (routeSearchType.isNullOrEmpty()) {
            if (poi?.hasMultipleAssignments == true || hasLKLandUnitOrArea) {
                NavigationManager.getInstance()
                    .showFeatureInfoCard(
                        poi,
                        context,
                        hasMultipleAssignments = true
                    )
            } else {
                MapManager.getInstance().destinationPoi = poi
                NavigationManager.getInstance().message = "true"
                NavigationManager.getInstance().showFeatureInfoCard(
                    poi = poi,
                    context = context
                )
            }
        } else {
            // Any other route type string matches neither branch, so the tap does nothing.
            when {
                routeSearchType.lowercase(Locale.US) == "source" -> {
                    // This reads as (people POI with multiple assignments) or (no geometry), so
                    // every POI without geometry goes to the popup.
                    if (poi?.peoplePoi == true && poi.hasMultipleAssignments || poi?.geometry == null) {
                        multipleAssignmentsManager.showMultipleAssignmentsPopUpForDirections(
                            poi = poi,
                            activity = activity,
                            isDestinationFeature = false
                        )
                    } else {
                        MapManager.getInstance().sourcePoi = poi
                        NavigationManager.getInstance().popPanelNavigation()
                    }
                }
                routeSearchType.lowercase(Locale.US) == "destination" -> {
                    // Same rule as the source branch, but with isDestinationFeature = true because the
                    // chosen POI ends the route.
                    if (poi?.peoplePoi == true && poi.hasMultipleAssignments || poi?.geometry == null) {
                        multipleAssignmentsManager.showMultipleAssignmentsPopUpForDirections(
                            poi = poi,
                            activity = activity,
                            isDestinationFeature = true
                        )
                    } else {
                        MapManager.getInstance().destinationPoi = poi
                        NavigationManager.getInstance().popPanelNavigation()
                    }
                }
            }
        }
    }

    /**
     * replaceAll sorts the new list with the comparator, and notifyDataSetChanged then rebinds
     * every row so the current mode fields are applied.
     */
    fun updateData(pois: List<Poi>) {
        poisSortedList.replaceAll(pois)
        notifyDataSetChanged()
    }

    fun clearData() {
        updateData(emptyList())
    }

    fun setRouteSearchType(routeSearch: String?) {
        routeSearchType = routeSearch
    }

    // Keeps at most the 50 most recent selections in the search history
    private fun saveSelectedSearch(context: Context, poiUniqueId: String) {
        // The id is appended only if it is absent, so selecting a POI again does not move it. The
        // list is then trimmed from the front until its size is at most
        // MapManager.SEARCH_HISTORY_MAX. For example, with a limit of 3 and a stored [a, b, c],
        // selecting d gives [a, b, c, d] and then [b, c, d]. The result is saved back as a Set.
        val list = AppSharedPreferences.getSearchHistory(context).toMutableList()
        if (!list.contains(poiUniqueId)) {
            list.add(poiUniqueId)
        }
        while (list.size > MapManager.SEARCH_HISTORY_MAX) {
            list.removeAt(0)
        }
        AppSharedPreferences.setSearchHistory(context, list.toSet())
    }
}
