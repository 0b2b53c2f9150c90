/*
 * Lists meeting-room building (facility) names as single-choice radio rows and persists the chosen
 * one as the building filter in AppSharedPreferences. updateData reads meeting-room units from the
 * map's units layer, narrows them to the saved site when one exists, and shows the sorted,
 * distinct facility names. Checking a row saves that building and unchecks the previous row and
 * the manager's "any building" button. It also empties the floor filter and equipment, resets
 * capacity to 0 and refreshes the manager's count label. Without a map or units layer, the list
 * stays empty and the promise resolves.
 */
package com.esri.indoors.adapter

import android.app.Activity
import android.content.Context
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
import com.esri.indoors.managers.ListMeetingRoomsManager
import com.esri.indoors.managers.MapManager
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class MeetingRoomsBldFilterListAdapter(val context: Context, val activity: Activity, private val listMeetingRoomsManager: ListMeetingRoomsManager):
        RecyclerView.Adapter<MeetingRoomsBldFilterListAdapter.ViewHolder>() {

    /**
     * Button of the row that is currently checked. It is shared by all rows so that one check can
     * clear the previous one.
     */
    private var lastButtonChecked : RadioButton? = null
    /**
     * Mirror of the persisted building filter. It is reloaded on every bind and after every
     * change.
     */
    private var savedBuildingSet: MutableSet<String> = mutableSetOf()
    private var buildingList: List<String> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.list_item_mtg_room_bld_site_filter, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return buildingList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bldTitle: TextView = holder.bldTitle
        val bldCheckBox: RadioButton = holder.bldCheckBox

        applyBranding(holder)

        val buildingName = buildingList[position]

        bldTitle.text = buildingName

        // Building selection filter to be set if previously selected
        savedBuildingSet = AppSharedPreferences.getMeetingRoomBuildingFilter(context).toMutableSet()

        // The listener is detached before restoring checked state, so binding a recycled view does
        // not trigger writes to preferences.
        bldCheckBox.setOnCheckedChangeListener(null)

        bldCheckBox.isChecked = savedBuildingSet.contains(buildingName)

        if(savedBuildingSet.contains(buildingName)) {
            lastButtonChecked = bldCheckBox
        }

        bldCheckBox.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                // Unchecking the old row runs its else branch, which removes its name and resets
                // capacity before this row saves its own.
                if (lastButtonChecked != bldCheckBox) {
                    lastButtonChecked?.isChecked = false
                }
                if (isChecked) {
                    // A specific building replaces the manager's "any building" choice.
                    listMeetingRoomsManager.anyBldFilterRadioButton?.isChecked = false

                    savedBuildingSet.clear()
                    lastButtonChecked = bldCheckBox
                    savedBuildingSet.add(buildingName)
                    AppSharedPreferences.setMeetingRoomBuildingFilter(context, savedBuildingSet.toSet())

                    if (savedBuildingSet.isEmpty()) {
                        listMeetingRoomsManager.anyBldFilterRadioButton?.isChecked = true
                    }

                    // Choosing a building always empties the saved floor filter and clears
                    // selected equipment.
                    AppSharedPreferences.setMeetingRoomFloorFilter(context, emptySet())

                    ListMeetingRoomsManager.clearSelectedEquipment()

                    // Runs after preferences are written, so the label reflects the newly saved
                    // building.
                    listMeetingRoomsManager.setBuildingFloorSiteCountLabel(activity)
                    // Capacity is reset to 0 and the seek bar listener is reattached in both
                    // branches.
                    listMeetingRoomsManager.selectedCapacity = 0
                    listMeetingRoomsManager.setCapacitySeekBarListener(activity)
                } else {
                    // Unchecked directly or by another row's check; the saved set may become
                    // empty.
                    savedBuildingSet.remove(buildingName)
                    AppSharedPreferences.setMeetingRoomBuildingFilter(context, savedBuildingSet.toSet())

                    listMeetingRoomsManager.selectedCapacity = 0
                    listMeetingRoomsManager.setCapacitySeekBarListener(activity)
                }

                // Re-sync the in-memory set with preferences.
                savedBuildingSet = AppSharedPreferences.getMeetingRoomBuildingFilter(context).toMutableSet()
            }
        })
    }

    /**
     * Resolves after the rows are filled from the units layer, rejects with the query's error, or
     * resolves at once when no units layer exists.
     */
    fun updateData() : Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        clearData()

        MapManager.getInstance().indoorsMap?.unitsLayer?.let { unitsLayer ->
            unitsLayer.getMeetingRoomsFromUnitsLayer().successUi {
                // Only the first saved site is used.
                val savedSiteFilter = AppSharedPreferences.getMeetingRoomSiteFilter(activity).firstOrNull()

                // Site filter applied
                val buildings = savedSiteFilter?.let { siteName -> it?.filter { unit -> unit.siteName == siteName } }
                    ?.mapNotNull { filteredUnit -> filteredUnit.facilityName }

                    // Site filter not set
                    ?: it?.mapNotNull { unit -> unit.facilityName }

                setBuildingFilterList(buildings?.toSortedSet()?.toList() ?: emptyList())
                deferred.resolve()
            } failUi {
                clearData()
                Log.e(TAG, "Failed to get buildings: ${it.message}")
                deferred.reject(it)
            }
        }?: deferred.resolve()

        return deferred.promise
    }

    private fun setBuildingFilterList(buildings: List<String>) {
        buildingList = buildings.distinct()
        notifyDataSetChanged()
    }

    fun clearData() {
        buildingList = emptyList()
        notifyDataSetChanged()
    }

    private fun applyBranding(holder: ViewHolder) {
        val onWhiteColor = BrandingManager.getInstance().onWhiteColor
        BrandingManager.setRadioButtonColor(holder.bldCheckBox, onWhiteColor)
    }

    /**
     * Holds the title and radio button of one building row.
     */
    class ViewHolder(view: View):RecyclerView.ViewHolder(view){
        val bldTitle: TextView
        val bldCheckBox: RadioButton
        init{
            bldTitle = view.findViewById(R.id.bld_site_filter_title)
            bldCheckBox = view.findViewById(R.id.radioButton_bld_site_filter)
        }
    }

    companion object {
        private val TAG = MeetingRoomsBldFilterListAdapter::class.java.simpleName
    }

}
