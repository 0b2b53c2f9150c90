package com.esri.indoors.managers

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.esri.indoors.R
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.models.Site
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class ListHotelManager {
    var assignedHotelAreas: Map<String, String> = mapOf<String, String>()

    private var hotelSpaceTypeRowLayout: RelativeLayout? = null
    private var spaceTypeCount: TextView? = null
    private var spaceTypeChevron: ImageView? = null
    private var areaTypeCount: TextView? = null
    private var areaTypeChevron: ImageView? = null
    private var hotelAreaTypeRowLayout: RelativeLayout? = null

    private var hotelSiteFilterLayout: RelativeLayout? = null
    private var siteFilterCount: TextView? = null
    private var siteChevron: ImageView? = null
    private var spaceTypeCountProgressBar: ProgressBar? = null
    private var siteCountProgressBar: ProgressBar? = null


    var anySpaceTypeCheckBox: CheckBox? = null

    /**
     * Filled by initializeSiteFilter and reused by updateSiteFilterWhenGoingBackToBookHotel
     * without a new lookup.
     */
    private var hotelSiteToAreaIdPairs: List<Pair<Site, String>> = listOf()

    /**
     * This promise resolves on every path. It rejects only when the hotel site lookup fails, and
     * the row is hidden first. The progress bar shown below is hidden on every path.
     */
    internal fun initializeSiteFilter(activity: Activity?): Promise<Unit, Exception> {
        val deferredObject = deferred<Unit, Exception>()

        siteFilterCount?.text = ""
        siteCountProgressBar?.visibility = View.VISIBLE

        val indoorsMap = MapManager.instance.indoorsMap

        if (indoorsMap?.sitesLayer != null && activity != null &&
            MapManager.instance.isFloorAware
        ) {
            val siteFilters = AppSharedPreferences.getHotelSiteFilter(activity)

            getSortedHotelSitesWithAreaIds(activity).successUi { hotelSiteToAreaIdPairs ->
                siteCountProgressBar?.visibility = View.GONE

                this.hotelSiteToAreaIdPairs = hotelSiteToAreaIdPairs
                val siteNames = hotelSiteToAreaIdPairs.map { it.first.siteName }
                // This counts distinct (site, area id) pairs, not distinct sites. One site with
                // two hotel areas gives a count of 2 and takes the multi-site branch.
                val distinctSiteCount = hotelSiteToAreaIdPairs.distinct().size

                when (distinctSiteCount) {
                    0 -> {
                        hotelSiteFilterLayout?.visibility = View.GONE
                        removeSiteFilterPreferences(activity)
                        deferredObject.resolve(Unit)
                    }
                    1 -> {
                        // there is only one site, disable the site selection UI,
                        // and set the default site and site filter text
                        setFiltersRowLayoutAsEnabledOrDisabled(
                            activity, false, hotelSiteFilterLayout,
                            siteFilterCount, siteChevron
                        )
                        // With one distinct pair, the first pair's site becomes the shared
                        // default.
                        defaultSite = hotelSiteToAreaIdPairs.firstOrNull()?.first
                        setSiteFilterCountLabel(activity)
                        deferredObject.resolve(Unit)
                    }

                    else -> {
                        // The saved filter is kept only if its first entry names a listed site. An
                        // empty saved filter gives null here, fails the check and clears
                        // preferences.
                        if (!siteNames.contains(siteFilters.firstOrNull())) {
                            //remove the filter preference
                            removeSiteFilterPreferences(activity)
                        }

                        setFiltersRowLayoutAsEnabledOrDisabled(
                            activity, true, hotelSiteFilterLayout,
                            siteFilterCount, siteChevron
                        )

                        defaultSite = hotelSiteToAreaIdPairs.firstOrNull()?.first
                        setSiteFilterCountLabel(activity)
                        deferredObject.resolve(Unit)
                    }
                }

            }.failUi { exception ->
                siteCountProgressBar?.visibility = View.GONE
                hotelSiteFilterLayout?.visibility = View.GONE
                deferredObject.reject(exception)
            }
        } else {
            hotelSiteFilterLayout?.visibility = View.GONE
            siteCountProgressBar?.visibility = View.GONE
            if (activity != null) {
                removeSiteFilterPreferences(activity)
            }
            deferredObject.resolve(Unit)
        }

        return deferredObject.promise
    }

    /**
     * Updates the site filter row when going back to the book hotel view,
     * counting only the sites that match the selected area types.
     * With no matching sites the site filter row is hidden.
     */
    private fun updateSiteFilterWhenGoingBackToBookHotel(activity: Activity?) {
        siteFilterCount?.text = ""
        siteCountProgressBar?.visibility = View.VISIBLE

        val indoorsMap = MapManager.instance.indoorsMap

        // This relies on initializeSiteFilter having filled the cached pairs. An empty cache hides
        // the row and clears the site filter preferences.
        if (indoorsMap?.sitesLayer != null && activity != null &&
            MapManager.instance.isFloorAware && hotelSiteToAreaIdPairs.isNotEmpty()
        ) {

            val assignedHotelAreaTypes = getFilteredWorkspaceAreaTypes(activity)
            // No selected area types means no filtering, so every cached pair stays. Otherwise a
            // pair stays only if its area id is a key of the selected area types.
            val filteredHotelSitePairs = if (assignedHotelAreaTypes.isEmpty()) {
                this.hotelSiteToAreaIdPairs
            } else {
                // based on the selected hotel area types, will we filter the sites
                this.hotelSiteToAreaIdPairs
                    .filter { (it.second in assignedHotelAreaTypes.keys )  }
            }

            val distinctSiteCount = filteredHotelSitePairs.distinct().size

            when (distinctSiteCount) {
                // Unlike initializeSiteFilter, this case leaves the saved site filter in place.
                0 -> {
                    siteCountProgressBar?.visibility = View.GONE
                    hotelSiteFilterLayout?.visibility = View.GONE
                }
                1 -> {
                    // there is only one site, disable the site selection UI,
                    // and set the default site and site filter text
                    setFiltersRowLayoutAsEnabledOrDisabled(
                        activity, false, hotelSiteFilterLayout,
                        siteFilterCount, siteChevron
                    )

                    defaultSite = filteredHotelSitePairs.map { it.first }.firstOrNull()
                    siteCountProgressBar?.visibility = View.GONE
                    setSiteFilterCountLabel(activity)
                }

                else -> {
                    siteCountProgressBar?.visibility = View.GONE
                    // Site names come from the full cached list, not the area-filtered one. A
                    // saved site outside the selected area types is therefore kept.
                    val siteNames = hotelSiteToAreaIdPairs.map { it.first.siteName }
                    val siteFilters = AppSharedPreferences.getHotelSiteFilter(activity)
                    if (!siteNames.contains(siteFilters.firstOrNull())) {
                        //remove the filter preference
                        removeSiteFilterPreferences(activity)
                    }

                    setFiltersRowLayoutAsEnabledOrDisabled(
                        activity, true, hotelSiteFilterLayout,
                        siteFilterCount, siteChevron
                    )

                    defaultSite = filteredHotelSitePairs.map { it.first }.firstOrNull()
                    setSiteFilterCountLabel(activity)
                }
            }

        } else {
            hotelSiteFilterLayout?.visibility = View.GONE
            siteCountProgressBar?.visibility = View.GONE
            if (activity != null) {
                removeSiteFilterPreferences(activity)
            }
        }
    }

    fun getSpaceTypes(context: Context): Promise<List<String>, Exception> {
        val deferredObject = deferred<List<String>, Exception>()
        val indoorsMap = MapManager.instance.indoorsMap
        val unitsLayer = indoorsMap?.unitsLayer
        // Without a units layer this resolves with an empty list instead of rejecting. Callers
        // then see zero space types.
        if (unitsLayer == null) {
            deferredObject.resolve(listOf())
            return deferredObject.promise
        }

        // success rather than successUi, so the deferred may settle off the main thread. Callers
        // attach successUi before touching views.
        unitsLayer.getHotelsFromUnits().success { capabilities ->
            when {
                // The combined case must come first. Otherwise the rooms-only branch would match
                // and drop desks.
                capabilities?.rooms == true && capabilities.desks == true -> {
                    deferredObject.resolve(listOf(context.getString(R.string.rooms), context.getString(R.string.desks)))
                }
                capabilities?.rooms == true -> {
                    deferredObject.resolve(listOf(context.getString(R.string.rooms)))
                }
                capabilities?.desks == true -> {
                    deferredObject.resolve(listOf(context.getString(R.string.desks)))
                }
                // A null result rejects, while known capabilities with neither flag set resolve to
                // an empty list.
                capabilities == null -> {
                    deferredObject.reject(Exception())
                }
                else -> {
                    deferredObject.resolve(listOf())
                }
            }
        }.failUi {
            deferredObject.reject(Exception())
        }

        return deferredObject.promise
    }

    internal fun setSpaceTypeCountLabel(activity: Activity) {
        // Saved space types are read before the async lookup, so the label reflects preferences as
        // they were at call time.
        val workspaceSpaceTypes = AppSharedPreferences.getWorkspaceSpaceTypes(activity.applicationContext)
        spaceTypeCountProgressBar?.visibility = View.VISIBLE
        spaceTypeCount?.text = ""

        getSpaceTypes(activity).successUi { spaceTypes ->
            when {
                // A single available space type disables the row and shows that type, whatever was
                // saved.
                spaceTypes.count() == 1 -> {
                    setFiltersRowLayoutAsEnabledOrDisabled(
                        activity, false, hotelSpaceTypeRowLayout,
                        spaceTypeCount, spaceTypeChevron
                    )
                    spaceTypeCount?.text = spaceTypes.firstOrNull()

                }
                else -> {
                    // there is not exactly one space type
                    // now setting the space type count label
                    setFiltersRowLayoutAsEnabledOrDisabled(
                        activity, true, hotelSpaceTypeRowLayout,
                        spaceTypeCount, spaceTypeChevron
                    )
                    when (workspaceSpaceTypes.count()) {
                        0 -> {
                            // no saved space types, set the "any" string
                            spaceTypeCount?.text = activity.getString(R.string.any)
                            // No saved space types is shown as "any", and the any checkbox is
                            // ticked to match.
                            anySpaceTypeCheckBox?.isChecked = true
                        }
                        1 -> {
                            // set the space type count label to be the given space type
                            spaceTypeCount?.text = workspaceSpaceTypes.firstOrNull()
                        }
                        else -> {
                            // set the space type count label to be the count of the type
                            spaceTypeCount?.text = workspaceSpaceTypes.count().toString()
                        }
                    }
                }
            }

            spaceTypeCountProgressBar?.visibility = View.GONE

        }.failUi {
            //keep it visible, but show that it isn't set
            setFiltersRowLayoutAsEnabledOrDisabled(
                activity, true, hotelSpaceTypeRowLayout,
                spaceTypeCount, spaceTypeChevron
            )
            spaceTypeCountProgressBar?.visibility = View.GONE
            // On failure the row stays enabled and shows "any", so the user can still open the
            // selection.
            spaceTypeCount?.text = activity.applicationContext.getString(R.string.any)
        }


    }

    private fun setFiltersRowLayoutAsEnabledOrDisabled(
        activity: Activity,
        enable: Boolean,
        layout: RelativeLayout?,
        textView: TextView?,
        chevron: ImageView?
    ) {

        // The row is always made visible, even when disabled. Only its colours and enabled state
        // change.
        layout?.visibility = View.VISIBLE

        if (enable) {
            val colorTealInt = BrandingManager.instance.onWhiteColor
            BrandingManager.setIconTint(chevron, colorTealInt)
            textView?.setTextColor(colorTealInt)
            layout?.isEnabled = true
        } else {
            // Disabled rows use the light text colour on both the chevron and the text. Enabled
            // rows use the branding colour.
            val colorTealStateList =
                BrandingManager.getColorStateList(ContextCompat.getColor(activity, R.color.colorTextLight))
            chevron?.imageTintList = colorTealStateList
            textView?.setTextColor(colorTealStateList)
            layout?.isEnabled = false
        }
    }

    internal fun setAreaTypeCountLabel(activity: Activity) {
        val assignedHotelAreaTypes = getFilteredWorkspaceAreaTypes(activity.applicationContext)
        when {
            assignedHotelAreaTypes.count() == 0 -> {
                areaTypeCount?.text = activity.applicationContext.getString(R.string.any)
            }
            assignedHotelAreaTypes.count() == 1 -> {
                // set the area type count label to be the given area type
                areaTypeCount?.text = assignedHotelAreaTypes.values.first()
            }
            assignedHotelAreaTypes.count() > 1 -> {
                // set the area type count label to be the count of the type
                areaTypeCount?.text = assignedHotelAreaTypes.count().toString()
            }
            else -> {
                areaTypeCount?.text = activity.applicationContext.getString(R.string.any)
            }
        }

        // Enabled state depends on assignedHotelAreas, not on the saved area types used for the
        // label above. The row is disabled only when exactly one area is assigned.
        if (this.assignedHotelAreas.count() != 1) {
            setFiltersRowLayoutAsEnabledOrDisabled(
                activity, true, hotelAreaTypeRowLayout,
                areaTypeCount, areaTypeChevron
            )
        } else {
            setFiltersRowLayoutAsEnabledOrDisabled(
                activity, false, hotelAreaTypeRowLayout,
                areaTypeCount, areaTypeChevron
            )
        }
    }

    companion object {
        /**
         * Held in the companion, so all instances share one default site and the last caller to
         * set it wins.
         */
        var defaultSite: Site? = null
    }
}
