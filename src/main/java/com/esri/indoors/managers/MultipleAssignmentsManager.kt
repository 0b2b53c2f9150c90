/*
 * Loads the locations assigned to one person-type point of interest and shows them either in an
 * inline details panel with pull-to-refresh or in a directions dialog. Both views call
 * getMultipleAssignmentsWithCurrentLocationAndDistances, which chains promises: it gets the
 * person's features from the people layer, adds unit names once the areas table is read, puts the
 * person's tracked location first, and then has MapManager compute distances.
 * multipleAssignmentsDetailsLayout must be set before initializeMultipleAssignments, because every
 * panel view is looked up inside it. Most failures end in an empty or partial list; only failed
 * feature lookups reject.
 */
package com.esri.indoors.managers

import android.app.AlertDialog
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.indoors.R
import com.esri.indoors.adapter.MultipleAssignmentsDirectionsAdapter
import com.esri.indoors.adapter.MultipleAssignmentsListAdapter
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.PeopleLayer
import com.esri.indoors.locationTracking.LocationTrackingManager
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class MultipleAssignmentsManager {
    private var multipleAssignmentsList: RecyclerView? = null
    private var chooseLocationTitle: TextView? = null
    private var errorDisplay: TextView? = null
    private var errorDisplayDirections: TextView? = null
    private var multipleAssignmentsAdapter: MultipleAssignmentsListAdapter? = null
    private var multipleAssignmentsListDirections: RecyclerView? = null
    private var multipleAssignmentsListDirectionsProgressBar: ProgressBar? = null
    /**
     * Set by the caller before initializeMultipleAssignments; if it is null, every findViewById
     * below yields null and the later safe calls do nothing.
     */
    var multipleAssignmentsDetailsLayout: RelativeLayout? = null
    var multipleAssignmentsSwipeRefresh: SwipeRefreshLayout? = null
    var multipleAssignmentsListProgressBar: ProgressBar? = null
    /**
     * Assigned on the UI thread when the directions dialog is shown; the dialog's list, error text
     * and progress bar are all looked up through it.
     */
    var multipleAssignmentsDialogFromDirections: AlertDialog? = null

    companion object {
        internal val TAG = MultipleAssignmentsManager::class.java.simpleName
    }

    /**
     * setDetailsView runs first so the list progress bar has already been found when applyBranding
     * tints it.
     */
    fun initializeMultipleAssignments(activity: FragmentActivity, poi: Poi?) {
        setDetailsView(activity, poi)
        applyBranding()
    }

    private fun setDetailsView(activity: FragmentActivity, poi: Poi?) {
        chooseLocationTitle = multipleAssignmentsDetailsLayout?.findViewById(R.id.choose_a_location_title)
        multipleAssignmentsSwipeRefresh = multipleAssignmentsDetailsLayout
                ?.findViewById(R.id.multiple_assignments_swipe_refresh)
        multipleAssignmentsListProgressBar = multipleAssignmentsDetailsLayout
                ?.findViewById(R.id.multiple_assignments_list_progress_bar)
        errorDisplay = multipleAssignmentsDetailsLayout?.findViewById(R.id.multiple_assignments_error_display)

        multipleAssignmentsList = multipleAssignmentsDetailsLayout?.findViewById(R.id.multiple_assignments_list)
        // The RecyclerView cannot lay out its rows without a layout manager, so it is set before
        // any adapter is attached.
        multipleAssignmentsList?.layoutManager = LinearLayoutManager(activity)

        setMultipleAssignments(activity, poi)
        // The listener captures the same activity and poi, so each refresh reloads the assignments
        // for the original feature.
        setSwipeRefreshListener(activity, poi)
    }

    private fun setMultipleAssignments(activity: FragmentActivity, poi: Poi?) {
        // Clears the old rows and hides any earlier error before a reload, so stale results are
        // not shown while the promise is pending.
        setMultipleAssignmentsListInAdapter(emptyList(), activity)
        chooseLocationTitle?.visibility = View.VISIBLE
        errorDisplay?.visibility = View.GONE
        multipleAssignmentsListProgressBar?.visibility = View.VISIBLE

        getMultipleAssignmentsWithCurrentLocationAndDistances(activity, poi).successUi {
            // An empty result is handled like a failure: no rows, plus a message that depends on
            // network state.
            if (it.isEmpty()) {
                setMultipleAssignmentsListInAdapter(emptyList(), activity)
                showEmptyMultipleAssignmentsListText(activity)
                multipleAssignmentsListProgressBar?.visibility = View.GONE
            } else {
                setMultipleAssignmentsListInAdapter(it, activity)
                multipleAssignmentsListProgressBar?.visibility = View.GONE
            }
        } failUi {
            setMultipleAssignmentsListInAdapter(emptyList(), activity)
            showEmptyMultipleAssignmentsListText(activity)
            multipleAssignmentsListProgressBar?.visibility = View.GONE
        }
    }

    /**
     * Result order is the current-location entry first (when one is found), then the assignment
     * features, with distances filled in by MapManager. For example, two assigned features and a
     * known tracked location give a list of three.
     */
    fun getMultipleAssignmentsWithCurrentLocationAndDistances(activity: FragmentActivity, poi: Poi?):
            Promise<List<Poi>, Exception> {
        val deferred = deferred<List<Poi>, Exception>()
        getPeopleFeaturesWithMultipleAssignments(poi).successUi { feats ->
            getCurrentLocationForFeature(activity, poi).successUi { currentLocation ->
                val listWithCurrentLocation = mutableListOf<Poi?>()
                // currentLocation may be null; it is still added here and removed by filterNotNull
                // before the distance call.
                listWithCurrentLocation.add(currentLocation)
                listWithCurrentLocation.addAll(feats)

                MapManager.getInstance().updatePoisDistance(activity,
                        listWithCurrentLocation.filterNotNull())
                        .successUi {
                            // Takes the first element of the pair returned by updatePoisDistance;
                            // a null first element becomes an empty list.
                            deferred.resolve(it.first ?: listOf())
                        }.failUi {
                            // If distances cannot be computed, the combined list is returned as it
                            // was built.
                            @Suppress("UNCHECKED_CAST")
                            deferred.resolve(listWithCurrentLocation as List<Poi>)
                        }
            }.failUi {
                // If the location lookup fails, only the features are returned, with no
                // current-location entry.
                deferred.resolve(feats)
            }
        } failUi {
            Log.e(TAG, "Could not get multiple assignments " + it.message)
            deferred.reject(it)
        }

        return deferred.promise
    }

    private fun setSwipeRefreshListener(activity: FragmentActivity, poi: Poi?) {
        multipleAssignmentsSwipeRefresh?.setOnRefreshListener {
            // The swipe spinner is stopped at once because the list's own progress bar shows the
            // reload.
            multipleAssignmentsSwipeRefresh?.isRefreshing = false
            setMultipleAssignments(activity, poi)
        }
    }

    private fun showEmptyMultipleAssignmentsListText(activity: FragmentActivity) {
        // Picks the message by network availability, so an offline device sees a connectivity hint
        // instead of "no locations".
        errorDisplay?.text = if (Utilities.isNetworkAvailable(activity)) {
            activity.getString(R.string.no_locations_available)
        } else {
            activity.getString(R.string.multiple_assignments_no_network_message)
        }
        chooseLocationTitle?.visibility = View.GONE
        errorDisplay?.visibility = View.VISIBLE
    }

    fun setMultipleAssignmentsListInAdapter(list: List<Poi>, activity: FragmentActivity) {
        // A new adapter is built on every call instead of updating the existing one.
        multipleAssignmentsAdapter = MultipleAssignmentsListAdapter(activity)
        multipleAssignmentsAdapter?.updateData(list)
        multipleAssignmentsList?.adapter = multipleAssignmentsAdapter
    }

    private fun getPeopleFeaturesWithMultipleAssignments(feature: Poi?): Promise<List<Poi>, Exception> {
        val deferred = deferred<List<Poi>, Exception>()
        // With no people layer, the result is an empty list rather than an error.
        val peopleLayer = MapManager.getInstance().indoorsMap?.peopleLayer ?: run {
            deferred.resolve(listOf())
            return deferred.promise
        }

        val areasTable = MapManager.getInstance().indoorsMap?.areasTable
        // When an areas table exists, it is reloaded if needed and read, and the features are then
        // enriched with unit names; always runs the block whether or not the reload succeeds. With
        // no areas table, the elvis branch returns the person's raw features with no unit names.
        areasTable?.reloadIfNeeded()?.always {
            areasTable.readAreasTable().successUi {
                doGetPeopleFeaturesWithMultipleAssignments(feature, peopleLayer).successUi {
                    deferred.resolve(it)
                }.failUi {
                    Log.e(TAG, "Could not get features with multiple assignments " + it.message)
                    deferred.reject(it)
                }
            }.failUi {
                // A failed read of the areas table resolves an empty list instead of rejecting.
                deferred.resolve(emptyList())
            }
        } ?: peopleLayer.getAllFeaturesForPerson(feature).successUi {
            deferred.resolve(it)
        }.failUi {
            Log.e(TAG, "Unable to get features with multiple assignments: " + it.message)
            deferred.reject(it)
        }

        return deferred.promise
    }

    internal fun doGetPeopleFeaturesWithMultipleAssignments(feature: Poi?, peopleLayer: PeopleLayer):
            Promise<List<Poi>, Exception> {
        val deferred = deferred<List<Poi>, Exception>()
        peopleLayer.getAllFeaturesForPerson(feature).successUi { features ->
            val poisWithUnits = features.filter { it.unitId != null }
            val poisWithoutUnits = features.filter { it.unitId == null && it.areaId != null }

            addUnitNamesForPeopleFeatures(poisWithUnits).successUi { featuresWithUnitsNames ->
                val listWithoutUnits = mutableListOf<Poi>()
                listWithoutUnits.addAll(featuresWithUnitsNames)
                // Unit-based features come first. For example, features [unit u1, area a1,
                // neither] become [u1 with its unit name, a1].
                listWithoutUnits.addAll(poisWithoutUnits)
                deferred.resolve(listWithoutUnits)
            }.failUi {
                Log.e(TAG, "Could not get units for people features")
                // When the unit lookup fails, the unit-based features are lost and only the
                // area-only ones are returned.
                deferred.resolve(poisWithoutUnits)
            }
        }.failUi {
            Log.e(TAG, "Unable to get features with multiple assignments: " + it.message)
            deferred.reject(it)
        }

        return deferred.promise
    }

    internal fun addUnitNamesForPeopleFeatures(list: List<Poi?>): Promise<List<Poi>, Exception> {
        val deferred = deferred<List<Poi>, Exception>()
        val unitsLayer = MapManager.getInstance().indoorsMap?.unitsLayer
        // An empty input or a missing units layer resolves an empty list, which means all
        // unit-based features are dropped in that case.
        if (list.isEmpty() || unitsLayer == null) {
            deferred.resolve(emptyList())
            return deferred.promise
        }

        val unitsPromises = mutableListOf<Promise<Pair<Poi?, Poi?>, Exception>>()
        list.forEach {
            // Features whose lookup returns null add no promise and do not appear in the result.
            unitsLayer.getPoiUnitPairByUnitId(it, it?.unitId)?.run {
                unitsPromises.add(this)
            }
        }

        // all resolves once every unit lookup has resolved and fails if any one of them fails.
        // success and fail here run on Kovenant's callback context, not the UI thread.
        unitsPromises.all().success { pairs ->
            val peopleFeatureswithUnits = mutableListOf<Poi>()
            pairs.forEach { pair ->
                pair.first?.let {
                    // Changes the person feature in place, copying the unit's name into it.
                    it.unitName = pair.second?.name
                    peopleFeatureswithUnits.add(it)
                }
            }
            deferred.resolve(peopleFeatureswithUnits)
        } fail {
            deferred.reject(it)
        }

        return deferred.promise
    }

    internal fun getCurrentLocationForFeature(activity: FragmentActivity?, poi: Poi?):
            Promise<Poi?, Exception> {
        val deferred = deferred<Poi?, Exception>()
        // Without a tracked user id for this poi, the result is null rather than an error.
        val assignmentId = LocationTrackingManager.getInstance()
                .findUserIdBy(poi) ?: run {
            deferred.resolve(null)
            return deferred.promise
        }

        activity?.run {
            poi?.run {
                // Only people POIs get a current location; any other case falls through to the
                // null result at the end.
                if (peoplePoi) {
                    val lastKnownLocation = LocationTrackingManager.getInstance()
                            .getLastKnownLocation(assignmentId)
                    lastKnownLocation.successUi { location ->
                        if (location != null) {
                            // Builds a new Poi from the tracked location and also keeps the raw
                            // location on it.
                            val poiWithLocation = Poi
                                    .createFromTrackLocation(location).run {
                                        trackLocation = location
                                        this
                                    }

                            deferred.resolve(poiWithLocation)

                        } else {
                            // With no last known location, the original poi is flagged as the
                            // current-location entry and returned itself.
                            poi.currentLocationPoi = true
                            deferred.resolve(poi)
                        }
                    }.failUi { deferred.resolve(null) }
                    // Returns early so that the trailing null resolution does not run while the
                    // location lookup is still pending.
                    return deferred.promise
                }
            }
        }
        deferred.resolve(null)
        return deferred.promise
    }

    fun showMultipleAssignmentsPopUpForDirections(poi: Poi?, activity: FragmentActivity?, isDestinationFeature: Boolean) {
        activity?.run {
            val dialogBuilder = AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle(" ")

                    .setNegativeButton(R.string.cancel, null)
                    .setView(R.layout.dialog_multiple_assignments)

            // Showing the dialog is posted to the UI thread; the view lookups below read the
            // dialog reference stored here.
            runOnUiThread { multipleAssignmentsDialogFromDirections = dialogBuilder.show() }

            multipleAssignmentsListDirections = multipleAssignmentsDialogFromDirections
                    ?.findViewById(R.id.multiple_assignments_directions_list)
            errorDisplayDirections = multipleAssignmentsDialogFromDirections
                    ?.findViewById(R.id.no_route_assignment_error_display)

            multipleAssignmentsListDirections?.layoutManager = LinearLayoutManager(this)
            multipleAssignmentsListDirectionsProgressBar = multipleAssignmentsDialogFromDirections
                    ?.findViewById(R.id.multiple_assignments_list_progress_bar_directions)

            // Runs after the directions progress bar is found so that it receives the branding
            // tint.
            applyBranding()

            errorDisplayDirections?.visibility = View.GONE

            val adapter = MultipleAssignmentsDirectionsAdapter(this,
                    this@run, this@MultipleAssignmentsManager, isDestinationFeature)

            multipleAssignmentsListDirectionsProgressBar?.visibility = View.VISIBLE
            getMultipleAssignmentsWithCurrentLocationAndDistances(this, poi)
                    .successUi {
                        // Only features with a geometry can be routed to
                        if (it.filter { feature -> feature?.geometry != null }.isEmpty()) {
                            errorDisplayDirections?.visibility = View.VISIBLE
                            // With no routable feature, the title switches to info and the
                            // no-route error text stays visible over an empty list.
                            multipleAssignmentsDialogFromDirections?.setTitle(getString(R.string.info))
                            adapter.updateData(emptyList())
                            multipleAssignmentsListDirections?.adapter = adapter
                        } else {
                            errorDisplayDirections?.visibility = View.GONE
                            multipleAssignmentsDialogFromDirections?.setTitle(getString(R.string.choose_a_location))
                            adapter.updateData(it)
                            multipleAssignmentsListDirections?.adapter = adapter

                            // Prevents more than one divider from being added to the list.
                            if ((multipleAssignmentsListDirections?.itemDecorationCount ?: 0) < 1) {
                                val divider = DividerItemDecoration(this,
                                        DividerItemDecoration.VERTICAL)

                                val drawable = ContextCompat.getDrawable(this,
                                        R.drawable.shape_divider_with_inset)
                                // If the inset drawable cannot be loaded, the divider keeps its
                                // default drawable.
                                drawable?.let { divider.setDrawable(it) }
                                multipleAssignmentsListDirections?.addItemDecoration(divider)
                            }
                        }
                        multipleAssignmentsListDirectionsProgressBar?.visibility = View.GONE
                    }.failUi {
                        adapter.updateData(emptyList())
                        multipleAssignmentsListDirections?.adapter = adapter
                        multipleAssignmentsListDirectionsProgressBar?.visibility = View.GONE
                    }
        }
    }

    /**
     * Tints both progress bars the same color; bars not yet found are null and are skipped, so
     * this has an effect only after the view lookups.
     */
    private fun applyBranding() {
        val brandingColor = BrandingManager.getInstance().onWhiteColor
        val progressBarColor = BrandingManager.getProgressBarColor(brandingColor)
        val progressBarColorStateList = BrandingManager.getBasicColorStateList(progressBarColor)

        multipleAssignmentsListProgressBar?.indeterminateTintList = progressBarColorStateList
        multipleAssignmentsListDirectionsProgressBar?.indeterminateTintList = progressBarColorStateList
    }
}
