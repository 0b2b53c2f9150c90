package com.esri.indoors.managers

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.esri.indoors.R
import com.esri.indoors.adapter.WorkspaceListAdapter
import com.esri.indoors.customComponents.DateTimePicker
import com.esri.indoors.fragment.MapFragment
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.IndoorsReservationModelHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Site
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class ListHotelManager {

    internal var hotelHeaderTitle: TextView? = null
    internal var bookHotelHeaderText: TextView? = null

    private var hotelSpaceTypeRowLayout: RelativeLayout? = null
    private var hotelAreaTypeRowLayout: RelativeLayout? = null
    private var hotelEquipmentRowLayout: RelativeLayout? = null
    private var hotelSiteFilterLayout: RelativeLayout? = null

    internal var hotelOptionsScrollView: ScrollView? = null

    private var hotelReservableList: RecyclerView? = null
    private var hotelsDurationPickerView: RelativeLayout? = null
    private var emptyHotelsListText: TextView? = null

    private var durationFilterButton: ImageView? = null
    private var backButtonToBookHotel: ImageView? = null
    private var backButtonToFilters: ImageView? = null
    private var filterButtonHotelsList: ImageView? = null
    private var sortDistanceFilter: ImageView? = null
    internal var hotelOptionsProgressBar: ProgressBar? = null
    private var noAssignedHotelAreasText: TextView? = null

    private var hotelReservableListAdapter: WorkspaceListAdapter? = null

    internal lateinit var mapFragment: MapFragment

    private var hotelsList: List<IndoorsUnit>? = null
    internal var pressedFromFilters = false

    private var availableHotelsExtraLayout: RelativeLayout? = null
    private var bookedHotelsDatePicker: DateTimePicker? = null

    internal lateinit var assignedHotelAreas: Map<String, String>

    companion object {
        // Held in the companion object, so every instance shares the same default site.
        private var defaultSite: Site? = null
    }

    private fun setWorkspacesListInAdapter(workspaces: List<IndoorsUnit>?, activity: Activity) {
        // Map graphics are only set up while the available workspaces panel is shown and booked
        // hotels are not.
        if (!isBookedHotelsShown && NavigationManager.getInstance().isAvailableWorkspacesPanelShown()) {
            if (MapManager.getInstance().useIndoorsReservationModel()) {
                mapFragment.initializeAvailableUnitsGraphics(hotelsList)
                IndoorsReservationModelHelper.getInstance().setReservationsLayerWhenPanelOpened()
            } else {
                // Only pass the units that have an availability result without errors
                val unitsWithoutErrors = hotelsList?.filter {
                    // A unit whose availabilityResult is null compares as not false and is left
                    // out too.
                    it.availabilityResult?.hasError == false
                }
                mapFragment.initializeAvailableUnitsGraphics(unitsWithoutErrors)
            }
        }
        // A new adapter is built on every call, so the sort listener below is rebound to it and
        // replaces the previous listener.
        hotelReservableListAdapter = WorkspaceListAdapter(activity.applicationContext, activity, this)
        hotelReservableListAdapter?.updateData(workspaces)
        hotelReservableList?.adapter = hotelReservableListAdapter

        sortDistanceFilter?.setOnClickListener {
            hotelReservableListAdapter?.showSortDialog(activity)
        }
    }

    private fun setBookedHotelsDateFilterListener(activity: Activity) {
        // Past dates are rejected, and each date change reloads the booked list.
        bookedHotelsDatePicker?.setAllowPastDates(false)
        bookedHotelsDatePicker?.setOnDateChange {
            updateBookedHotelsList(activity)
        }
    }

    private fun setFiltersListener(activity: Activity) {
        filterButtonHotelsList?.setOnClickListener(FiltersListener(this, activity))
    }

    private fun setDurationTypeFilterListener(activity: Activity) {
        durationFilterButton?.setOnClickListener {
            pressedFromFilters = true
            // Only the duration picker stays visible, and the other filter rows are hidden.
            setVisibilityForDurationSpaceAreaSiteFilter(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, activity)

            hotelHeaderTitle?.text = activity.applicationContext
                .getString(R.string.select_duration_hotel)
            setLayoutInMapFragment(activity, hotelFiltersHeaderLayout, hotelDetailsLayout)
        }
    }

    private fun setBackButtonToFiltersListener(activity: Activity) {
        backButtonToFilters?.setOnClickListener {
            if (MapManager.getInstance().useIndoorsReservationModel()) {
                checkForExistingReservationsAndShowPrompt(activity)
                    .successUi(CheckReservationsSuccess())
                    .failUi(CheckReservationsFailure())
            } else {
                bookHotelHeaderText?.text = activity.applicationContext.getString(R.string.book_workspace)
                setVisibilityForDurationSpaceAreaSiteFilter(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, activity)
                setLayoutInMapFragment(activity, bookHotelHeaderLayout, hotelsReservableLayout)
                getAvailableWorkspaces(activity)
            }
        }
    }

    internal fun setLayoutInMapFragment(activity: Activity,
                                   headerLayout: RelativeLayout,
                                   mainLayout: RelativeLayout
    ) {
        // The weight is reset before the anchor is computed, because the anchor reads
        // getPanelWeight().
        mapFragment.setPanelWeight(1.0f)
        mapFragment.slidingPanel?.anchorPoint = Utilities.getAnchorHeightFromDensity(
            activity,
            0.58f,
            mapFragment.getPanelWeight()
        )
        mapFragment.setPanelHeight()
        mapFragment.setVisiblePanel(headerLayout, mainLayout)
        mapFragment.setBottomPlaceHolderViewHeight()
        mapFragment.anchorPanel()
    }

    private fun setBackBookHotelButtonListener(activity: Activity) {
        backButtonToBookHotel?.setOnClickListener {
            goBackToShowWorkspaces(activity)
        }
    }

    private fun goBackToShowWorkspaces(activity: Activity) {
        setVisibilityForDurationSpaceAreaSiteFilter(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, activity)
        setAreaTypeListener(activity)
        setSpaceTypeListener(activity)
        updateSiteFilterWhenGoingBackToBookHotel(activity)

        // The message is set before the pop so it is already in place when the navigation change
        // runs.
        NavigationManager.getInstance().setMessage("doNotRefreshAssignedHotelAreas")
        NavigationManager.getInstance().popPanelNavigationTo(NavigationManager.MapMode.EXPLORE_WORKSPACES)
    }

    private fun filterByAreaUseTypesSitesEquipment(useTypeIds: Set<String>,
                                                   areaUseTypes: Map<String, String>,
                                                   sites: Set<String>,
                                                   equipments: Set<String>,
                                                   hotelWorkspacesList: List<IndoorsUnit>?,
                                                   activity: Activity
    ): List<IndoorsUnit>? {
        var filteredWorkspaces = hotelWorkspacesList

        // With no selected site the default site's name is used; otherwise only the first entry of
        // the set counts. A null or blank name skips the site filter.
        val siteName = if (sites.isEmpty()) defaultSite?.siteName else sites.firstOrNull()

        if (!siteName.isNullOrBlank()) {
            filteredWorkspaces = filteredWorkspaces?.filter { it.siteName == siteName }
        }

        if (equipments.isNotEmpty()) {
            filteredWorkspaces = filteredWorkspaces?.filter {
                // A unit must carry every selected equipment, not just one of them.
                it.allEquipments.containsAll(equipments)
            }
        }

        // Without selected area types, the areas assigned to the user are used
        val areaFilterIds = if (areaUseTypes.isEmpty()) assignedHotelAreas else areaUseTypes

        // With neither area nor use type criteria, the list is returned unchanged, so a null input
        // stays null here. The filtered return below is never null.
        if (areaFilterIds.isEmpty() && useTypeIds.isEmpty()) {
            return filteredWorkspaces
        }

        // Area and use type criteria combine with AND, and an empty one is skipped. Example: areas
        // {"A1"} and use types {"Desk"} keep only units with useType "Desk" and areaId "A1".
        val workspacesListFilteredByAreasIds = when {
            useTypeIds.isEmpty() -> {
                filteredWorkspaces?.filter {
                    areaFilterIds.containsKey(it.areaId)
                }
            }
            areaFilterIds.isEmpty() -> {
                filteredWorkspaces?.filter {
                    useTypeIds.contains(it.useType)
                }
            }
            else -> {
                filteredWorkspaces?.filter {
                    useTypeIds.contains(it.useType) && areaFilterIds.containsKey(it.areaId)
                }
            }
        }

        return workspacesListFilteredByAreasIds.orEmpty()
    }

    fun setVisibilityForDurationSpaceAreaSiteFilter(durationVisibility: Int,
                                                    spaceVisibility: Int,
                                                    areaVisibility: Int,
                                                    siteVisibility: Int,
                                                    equipmentVisibility: Int,
                                                    activity: Activity
    ){
        hotelsDurationPickerView?.visibility = durationVisibility
        hotelSpaceTypeRowLayout?.visibility = spaceVisibility
        hotelAreaTypeRowLayout?.visibility = areaVisibility
        // Site filter rules. It is hidden when the map is not floor aware. With no saved site
        // filter and no default site, it is also hidden when the map has no sites. Otherwise it
        // takes the requested visibility.
        if(!MapManager.getInstance().isFloorAware())
            hotelSiteFilterLayout?.visibility = View.GONE
        else if(siteVisibility != View.GONE && AppSharedPreferences.getHotelSiteFilter(
                activity
            ).isEmpty() && defaultSite == null)
            hotelSiteFilterLayout?.visibility =
                if(MapManager.getInstance().indoorsMap == null || MapManager.getInstance().indoorsMap?.mapSites.isNullOrEmpty())
                    View.GONE
                else
                    siteVisibility
        else
            hotelSiteFilterLayout?.visibility = siteVisibility
        // The equipment row is hidden when no units have hotel equipment, whatever was requested.
        hotelEquipmentRowLayout?.visibility = if(MapManager.getInstance().doesUnitsHaveHotelEquipment())
            equipmentVisibility
        else
            View.GONE
    }

    /** Shows the empty list text, telling either that no workspaces are available
     * or that none could be found without a network connection. */
    private fun showEmptyWorkspacesListText(activity: Activity) {
        emptyHotelsListText?.text =
            if (Utilities.isNetworkAvailable(activity))
                activity.getString(R.string.no_workspaces_available_for_details)
            else
                activity.getString(R.string.unable_to_find_workspaces_no_network)

        emptyHotelsListText?.visibility = View.VISIBLE
    }

    /** Refreshes assigned hotel areas for the signed-in user. */
    fun refreshAssignedHotelAreas(activity: Activity) {
        // The content stays hidden behind the progress bar until the callback. alwaysUi runs it on
        // success and on failure.
        hotelOptionsProgressBar?.visibility = View.VISIBLE
        hotelOptionsScrollView?.visibility = View.GONE
        availableHotelsExtraLayout?.visibility = View.GONE
        noAssignedHotelAreasText?.visibility = View.GONE
        getAssignedHotelAreas(activity).alwaysUi(RefreshHotelAreasCallback(this, activity))
    }

    /**
     * Every path sets assignedHotelAreas before the promise settles, so the lateinit field is
     * initialized once it resolves or rejects. On failure it becomes empty and the promise rejects
     * with the error.
     */
    fun getAssignedHotelAreas(context: Context): Promise<Map<String, String>, Exception> {
        val deferred = deferred<Map<String, String>, Exception>()
        val layer = MapManager.getInstance().indoorsMap?.peopleLayer
        // Without a people layer, the promise resolves at once with an empty map.
        if (layer == null) {
            assignedHotelAreas = emptyMap()
            deferred.resolve(assignedHotelAreas)
        }
        else {
            layer.getHotelAreasForSignedInUser(context).success { hotelAreas ->
                assignedHotelAreas = hotelAreas.map {
                    it.areaId to it.areaName
                }.toMap()
                deferred.resolve(assignedHotelAreas)
            }.fail {
                assignedHotelAreas = emptyMap()
                deferred.reject(it)
            }
        }
        return deferred.promise
    }

}
