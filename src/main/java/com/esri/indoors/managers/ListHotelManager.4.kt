package com.esri.indoors.managers

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.esri.indoors.R
import com.esri.indoors.adapter.HotelsSiteFilterAdapter
import com.esri.indoors.fragment.MapFragment
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.IndoorsReservationModelHelper
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Site
import java.util.Calendar
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class ListHotelManager {

    private var emptyHotelsListText: TextView? = null
    private var filterButtonHotelsList: ImageView? = null

    private var hotelAreaTypeRowLayout: RelativeLayout? = null
    private var hotelEquipmentRowLayout: RelativeLayout? = null
    var hotelHeaderTitle: TextView? = null
    var hotelListProgressBar: ProgressBar? = null
    private var hotelSiteFilterLayout: RelativeLayout? = null
    private var hotelSiteListAdapter: HotelsSiteFilterAdapter? = null
    private var hotelSiteListErrorView: TextView? = null
    var hotelSiteListProgressBar: ProgressBar? = null
    private var hotelSitesList: RecyclerView? = null
    private var hotelSpaceTypeRowLayout: RelativeLayout? = null
    private var isFilterApplied = false
    var doneBookHotelButton: Button? = null
    var bookHotelHeaderText: TextView? = null
    var pressedFromFilters = false
    private var reservableRoomsAvailableLabel: TextView? = null
    lateinit var mapFragment: MapFragment
    var hotelsList: List<IndoorsUnit>? = null
    var assignedHotelAreas: Map<String, String> = emptyMap()
    private var hotelSiteToAreaIdPairs: List<Pair<Site, String>> = emptyList()

    /**
     * Clears the list and the adapter before querying, so results from an earlier date range or
     * filter never stay on screen while the new request runs.
     */
    private fun getAvailableWorkspaces(activity: Activity) {
        // Reset before getting the workspaces
        hotelsList = emptyList()

        setWorkspacesListInAdapter(hotelsList ?: emptyList(), activity)

        val checkInDate = ListHotelManager.checkInDate
        val checkOutDate = ListHotelManager.checkOutDate

        reservableRoomsAvailableLabel?.text = getAvailabilityText(activity, checkInDate, checkOutDate)
        hotelListProgressBar?.visibility = View.VISIBLE
        emptyHotelsListText?.visibility = View.GONE

        // Area types count toward the filter icon only if they are assigned to hotels, while space
        // types count as stored. A saved area type that no hotel uses therefore leaves the plain
        // icon.
        isFilterApplied =
            (getFilteredWorkspaceAreaTypes(activity).isNotEmpty() ||
                    AppSharedPreferences.getWorkspaceSpaceTypes(activity).isNotEmpty())

        filterButtonHotelsList?.setImageDrawable(
            if (isFilterApplied) ContextCompat.getDrawable(activity, R.drawable.ic_filter_applied) else ContextCompat.getDrawable(
                activity,
                R.drawable.ic_filter
            )
        )

        // Exactly one reservation model is queried. Both branches must hide the progress bar and
        // fill the adapter themselves.
        if (MapManager.getInstance().useIndoorsReservationModel()) {
            useIndoorsReservationModelForListingHotels(checkInDate, checkOutDate, activity)
        } else {
            useMicrosoft365ReservationModelForListingHotels(checkInDate, checkOutDate, activity)
        }
    }

    private fun useIndoorsReservationModelForListingHotels(
        checkInDate: Calendar,
        checkOutDate: Calendar,
        activity: Activity
    ) {
        IndoorsReservationModelHelper.getInstance()
            .getAvailableHotelUnits(
                checkInDate,
                checkOutDate,
                activity
            )
            .successUi { units ->
                hotelsList = filterByAreaUseTypesSitesEquipment(
                    AppSharedPreferences.getWorkspaceSpaceTypes(activity),
                    getFilteredWorkspaceAreaTypes(activity),
                    AppSharedPreferences.getHotelSiteFilter(activity),
                    selectedEquipment,
                    units,
                    activity
                )

                hotelListProgressBar?.visibility = View.GONE

                // Filtering can leave nothing even when the request succeeds, so the empty text is
                // shown here as well as on failure.
                if (hotelsList.isNullOrEmpty()) {
                    showEmptyWorkspacesListText(activity)
                }

                setWorkspacesListInAdapter(hotelsList ?: emptyList(), activity)
            }
            .failUi {
                hotelListProgressBar?.visibility = View.GONE
                showEmptyWorkspacesListText(activity)
                setWorkspacesListInAdapter(emptyList(), activity)
            }
    }

    private fun useMicrosoft365ReservationModelForListingHotels(
        checkInDate: Calendar,
        checkOutDate: Calendar,
        activity: Activity
    ) {
        getHotelsFromUnitsLayerAndAddDistances(activity)
            .successUi { rowResults ->
                hotelsList = filterByAreaUseTypesSitesEquipment(
                    AppSharedPreferences.getWorkspaceSpaceTypes(activity),
                    getFilteredWorkspaceAreaTypes(activity),
                    AppSharedPreferences.getHotelSiteFilter(activity),
                    selectedEquipment,
                    rowResults,
                    activity
                )

                // One schedule email per remaining hotel, in list order. An empty list skips the
                // Microsoft 365 query entirely.
                val contacts = hotelsList?.map { it.scheduleEmail }

                // The progress bar stays visible on the other branch, since the query there has
                // not finished yet.
                if (contacts.isNullOrEmpty()) {
                    hotelListProgressBar?.visibility = View.GONE
                    showEmptyWorkspacesListText(activity)
                    setWorkspacesListInAdapter(emptyList(), activity)

                } else {
                    queryMicrosoft365AndSetData(contacts, hotelsList, checkInDate, checkOutDate, activity)
                }
            }
            .failUi {
                Log.e(TAG, "Can't get workspaces from units layer ${it.message}")
                showEmptyWorkspacesListText(activity)
                hotelListProgressBar?.visibility = View.GONE
                setWorkspacesListInAdapter(emptyList(), activity)
            }
    }

    private fun setSpaceTypeListener(activity: Activity) {
        setSpaceTypeCountLabel(activity)
        hotelSpaceTypeRowLayout?.setOnClickListener(SpaceTypeClickListener(this, activity))
    }

    /**
     * Returns an empty map for a null context or while assignedHotelAreas is empty. Example: saved
     * {a: X, b: Y} with only "a" assigned gives {a: X}.
     */
    fun getFilteredWorkspaceAreaTypes(context: Context?): Map<String, String> {
        if (context == null) return emptyMap()

        val areaTypes = AppSharedPreferences.getWorkspaceAreaTypes(context)

        // Keep only the area types that are assigned to hotels
        val filteredSpaceTypes = mutableMapOf<String, String>()

        areaTypes.forEach {
            if (assignedHotelAreas.containsKey(it.key))
                filteredSpaceTypes[it.key] = it.value
        }

        return filteredSpaceTypes
    }

    fun setAreaTypeListener(activity: Activity?) {
        if (activity == null) return
        setAreaTypeCountLabel(activity)
        hotelAreaTypeRowLayout?.setOnClickListener(AreaTypeClickListener(this, activity))
    }

    private fun setSiteFilterListener(activity: Activity) {
        setSiteFilterCountLabel(activity)
        // A new adapter is built on every click, so the site list never reuses data from an
        // earlier opening.
        hotelSiteFilterLayout?.setOnClickListener {
            hotelSiteListAdapter = HotelsSiteFilterAdapter(activity, this)
            hotelSitesList?.adapter = hotelSiteListAdapter

            updateSiteFiltersList(activity)

            doneBookHotelButton?.visibility = View.VISIBLE

            // panelWeight is set before the anchor is computed because it is passed into that
            // calculation. Setting it afterwards would anchor with the old weight.
            mapFragment.panelWeight = 1.0f
            mapFragment.slidingPanel?.anchorPoint =
                    Utilities.getAnchorHeightFromDensity(activity, 0.58f, mapFragment.panelWeight)
            mapFragment.setPanelHeight()

            bookHotelHeaderText?.text =
                activity.applicationContext.getString(R.string.site_filter_title)

            // When opened from the filters screen, the filters header is reused and retitled.
            // Otherwise the book-hotel header is shown.
            if (!pressedFromFilters) {
                mapFragment.setVisiblePanel(bookHotelHeaderLayout, hotelSiteListView)
            } else {
                hotelHeaderTitle?.text =
                    activity.applicationContext.getString(R.string.site_filter_title)
                mapFragment.setVisiblePanel(hotelFiltersHeaderLayout, hotelSiteListView)
            }
            mapFragment.setBottomPlaceHolderViewHeight()
            mapFragment.anchorPanel()
        }
    }

    /**
     * Sets clicklistener on equipment row
     */
    private fun setEquipmentFilterListener(activity: Activity?) {
        if (activity == null) return

        setEquipmentFilterCountLabel(activity)

        hotelEquipmentRowLayout?.setOnClickListener(EquipmentFilterClickListener(this, activity))
    }

    fun getSortedHotelSitesWithAreaIds(context: Context?): Promise<List<Pair<Site, String>>,
            Exception> {

        val deferred = deferred<List<Pair<Site, String>>, Exception>()
        val unitsLayer = MapManager.getInstance().indoorsMap?.unitsLayer

        // Needs both the units layer and a context. Without them, the cached pairs are cleared and
        // the promise is rejected, so callers never wait forever.
        if (unitsLayer != null && context != null) {
            val areasWithIDs = getAssignedHotelAreas(context)
            areasWithIDs.successUi(SortedHotelSitesCallback(this, context, unitsLayer, deferred))
                .failUi(SortedHotelSitesErrorCallback(deferred))
        } else {
            hotelSiteToAreaIdPairs = emptyList()
            deferred.reject(Exception("Could not get sites. Units layer is null"))
        }

        return deferred.promise
    }

    fun getClosestSites(
        context: Context,
        sites: List<Site>
    ): Promise<List<Pair<Site, Double>>, Exception> {

        val closestSitesResultDeferred = deferred<List<Pair<Site, Double>>, Exception>()
        val sourcePoint = MapManager.getInstance().getCalculatePoiDistanceSourcePoint(context)
        val targets = sites.map { it.geometry?.extent?.center }

        // An empty site list resolves at once without a distance request. Centers in targets may
        // be null for sites without geometry.
        if (sites.isEmpty()) {
            closestSitesResultDeferred.resolve(emptyList())

        } else {
            // success and fail, unlike the UI variants used elsewhere, do not dispatch the
            // callbacks to the main thread.
            Utilities.getDistanceForPoints(sourcePoint, targets)
                .success(ClosestSitesCallback(sites, closestSitesResultDeferred))
                .fail(ClosestSitesErrorCallback(closestSitesResultDeferred))
        }
        return closestSitesResultDeferred.promise
    }

    private fun updateSiteFiltersList(activity: Activity) {
        // Does nothing until an adapter has been created by the site filter click.
        hotelSiteListAdapter?.let { adapter ->
            if (Utilities.isNetworkAvailable(activity)) {
                hotelSiteListProgressBar?.visibility = View.VISIBLE
                hotelSiteListErrorView?.visibility = View.GONE

                // alwaysUi hides the progress bar on success and on failure alike. Failure
                // additionally reports the error.
                adapter.updateData()
                    .alwaysUi { hotelSiteListProgressBar?.visibility = View.GONE }
                    .failUi {
                        val errorMessage =
                            activity.getString(R.string.category_item_list_service_unavailable)
                        MessageHelper.showReportableErrorMessage(
                            activity,
                            errorMessage,
                            it.message.toString()
                        )
                    }
            } else {
                // When offline, no request is made: the old site data is cleared and the error
                // view is shown instead.
                adapter.clearHotelsSiteData()
                hotelSiteListErrorView?.visibility = View.VISIBLE
            }
        }
    }

    companion object {
        private val TAG = ListHotelManager::class.java.simpleName
    }
}
