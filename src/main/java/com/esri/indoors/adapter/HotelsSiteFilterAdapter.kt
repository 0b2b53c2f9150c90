/*
 * Shows one radio-button row per hotel site name and keeps the chosen site as a single-entry
 * filter in AppSharedPreferences. updateData clears the rows, asks listHotelManager for sorted
 * sites with area ids on the UI thread, then reduces them to sorted, distinct names and rebinds.
 * Each bind reloads the saved filter, checks the matching row, and falls back to
 * ListHotelManager.defaultSite when nothing is saved. lastHotelButtonChecked is shared by all
 * rows, so checking one row unchecks the previous one. Picking a site also empties the workspace
 * space types and the equipment filter.
 */
package com.esri.indoors.adapter

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.esri.indoors.R
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.ListHotelManager
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class HotelsSiteFilterAdapter(val activity: Activity, private val listHotelManager: ListHotelManager? = null) : RecyclerView.Adapter<HotelsSiteFilterAdapter.ViewHolder>() {

    /**
     * Button of the row that is currently checked. It is shared across rows so that a new check
     * can uncheck the old row.
     */
    private var lastHotelButtonChecked : RadioButton? = null
    /**
     * In-memory copy of the persisted site filter. It is re-read from preferences on every bind
     * and after every change.
     */
    private var savedHotelsSiteSet : MutableSet<String> = mutableSetOf()

    private var hotelsSitesList: List<String> = emptyList()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val siteTitle: TextView
        val siteRadioButton: RadioButton

        init {
            siteTitle = view.findViewById(R.id.bld_site_filter_title)
            siteRadioButton = view.findViewById(R.id.radioButton_bld_site_filter)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.list_item_mtg_room_bld_site_filter, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return hotelsSitesList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val siteTitle: TextView = holder.siteTitle
        val siteRadioButton: RadioButton = holder.siteRadioButton
        val siteName = hotelsSitesList[position]

        siteTitle.text = siteName
        // The listener is detached before isChecked is set, so restoring state on a recycled view
        // does not run the previous row's listener and write preferences.
        siteRadioButton.setOnCheckedChangeListener(null)

        // Reload the saved site filter
        savedHotelsSiteSet = AppSharedPreferences.getHotelSiteFilter(activity).toMutableSet()

        siteRadioButton.isChecked = savedHotelsSiteSet.contains(siteName)

        // Remember this row so that a later check elsewhere unchecks it.
        if(savedHotelsSiteSet.contains(siteName)) {
            lastHotelButtonChecked = siteRadioButton
        }

        siteRadioButton.setOnCheckedChangeListener(null)

        // Site selection set to default if no filters are set
        if (savedHotelsSiteSet.isEmpty() && siteTitle.text == ListHotelManager.defaultSite?.siteName) {
            // With an empty saved set and a default site named "A", row "A" is shown checked, but
            // nothing is persisted until the user taps a row.
            siteRadioButton.isChecked = true
            lastHotelButtonChecked = siteRadioButton
        }

        siteRadioButton.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                // Unchecking the previous row runs that row's listener with isChecked false, which
                // removes its name from the saved set before this row saves its own name.
                if (lastHotelButtonChecked != siteRadioButton) {
                    lastHotelButtonChecked?.isChecked = false
                }
                if (isChecked) {
                    // Clearing before adding keeps at most one site saved. For example, saved
                    // {"A"} becomes {"B"} after tapping "B".
                    savedHotelsSiteSet.clear()
                    lastHotelButtonChecked = siteRadioButton
                    savedHotelsSiteSet.add(siteName)
                    AppSharedPreferences.setHotelSiteFilter(activity, savedHotelsSiteSet.toSet())
                    AppSharedPreferences.setWorkspaceSpaceTypes(activity, emptySet())
                    ListHotelManager.clearSelectedEquipmentFilter()
                } else {
                    // Reached when this row is unchecked, either directly or by another row; the
                    // saved set can become empty.
                    savedHotelsSiteSet.remove(siteName)
                    AppSharedPreferences.setHotelSiteFilter(activity, savedHotelsSiteSet.toSet())
                }

                // Re-read so the in-memory set matches what was persisted.
                savedHotelsSiteSet = AppSharedPreferences.getHotelSiteFilter(activity).toMutableSet()
            }
        })

        applyBranding(holder)
    }

    /**
     * Returns a promise that resolves once the list is filled, rejects with the manager's error,
     * or resolves at once with an empty list when there is no manager.
     */
    fun updateData(): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        clearHotelsSiteData()

        listHotelManager?.let { hotelManager ->
            hotelManager.getSortedHotelSitesWithAreaIds(activity).successUi { sites ->
                val allHotelsSites: MutableList<String> = mutableListOf()
                for (site in sites) {
                    allHotelsSites.add(site.first.siteName)
                }

                // Pairs that share a site name, such as one site with two area ids, collapse into
                // one sorted entry.
                val hotelsSiteSet = allHotelsSites.toSortedSet()
                setHotelsSiteFilterList(hotelsSiteSet.toList())

                deferred.resolve()
            } failUi {
                clearHotelsSiteData()
                Log.e(TAG, "Failed to get sites: ${it.message}")
                deferred.reject(it)
            }
        }?: deferred.resolve().also { clearHotelsSiteData() }

        return deferred.promise
    }

    private fun setHotelsSiteFilterList(sites: List<String>) {
        // distinct keeps each name to one row.
        hotelsSitesList = sites.distinct()
        notifyDataSetChanged()
    }

    /**
     * Empties the list and calls notifyDataSetChanged.
     */
    fun clearHotelsSiteData() {
        hotelsSitesList = emptyList()
        notifyDataSetChanged()
    }

    /**
     * Tints the radio button with the branding's on-white color.
     */
    private fun applyBranding(holder: ViewHolder) {
        val onWhiteColor = BrandingManager.getInstance().onWhiteColor
        BrandingManager.setRadioButtonColor(holder.siteRadioButton, onWhiteColor)
    }

    companion object {
        private val TAG = HotelsSiteFilterAdapter::class.java.simpleName
    }
}
