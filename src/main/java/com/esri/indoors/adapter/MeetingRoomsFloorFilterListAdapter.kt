/*
 * Drives a checkbox list of floor names that filters meeting rooms. updateData clears the list and
 * queries the current indoors map's units layer for meeting rooms. It keeps the level names of
 * units in the first saved building filter and passes the distinct names to the adapter. Each
 * bound row sets its checkbox from the floor filter saved in shared preferences, and toggling it
 * writes the set back. Checking a floor resets equipment, capacity and the "any floor" checkbox
 * held by ListMeetingRoomsManager, while unchecking the last floor re-checks that box.
 */
package com.esri.indoors.adapter

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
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

class MeetingRoomsFloorFilterListAdapter(
    val context: Context,
    val activity: Activity,
    private val listMeetingRoomsManager: ListMeetingRoomsManager
) :
    RecyclerView.Adapter<MeetingRoomsFloorFilterListAdapter.ViewHolder>() {

    /**
     * Adapter data; it is replaced as a whole by clearData and setFloorFiltersList, each followed
     * by notifyDataSetChanged.
     */
    private var floorList = listOf<String>()
    /**
     * Working copy of the saved floor filter; it is reloaded from preferences on every bind and
     * after every toggle, so preferences stay the shared state across all rows.
     */
    private var floorFilterSet = mutableSetOf<String>()

    companion object {
        private val TAG = MeetingRoomsFloorFilterListAdapter::class.java.simpleName
    }

    /**
     * Holds the floor title and checkbox views of a list item.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val floorTitle: TextView = view.findViewById<View>(R.id.space_type_title) as TextView
        val floorCheckBox: CheckBox = view.findViewById<View>(R.id.checkBox_space_type) as CheckBox
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.list_item_space_type, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = floorList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var floorTitle = holder.floorTitle
        val floorCheckBox = holder.floorCheckBox
        val floorName = floorList[position]

        applyBranding(holder)
        floorTitle.text = floorName

        // Initialize floorFilterSet and set checkbox
        floorFilterSet = AppSharedPreferences.getMeetingRoomFloorFilter(context).toMutableSet()
        // A recycled view still carries the listener of its earlier floor; removing it first stops
        // the next isChecked assignment from rewriting preferences for the wrong floor.
        floorCheckBox.setOnCheckedChangeListener(null)
        floorCheckBox.isChecked = floorFilterSet.contains(floorName)

        // The lambda captures floorName for this position, so a toggle always edits the floor
        // shown in this row.
        floorCheckBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Add item to filter and save in preferences
                floorFilterSet.add(floorName)
                AppSharedPreferences.setMeetingRoomFloorFilter(context, floorFilterSet.toSet())
                // Choosing a specific floor clears the other filters: equipment, the "any floor"
                // box, and capacity reset to 0 with its seek bar listener set again.
                ListMeetingRoomsManager.clearSelectedEquipment()
                listMeetingRoomsManager.anyFloorFilterCheckBox?.isChecked = false
                listMeetingRoomsManager.selectedCapacity = 0
                listMeetingRoomsManager.setCapacitySeekBarListener(activity)
            } else {
                // Remove item from filter and save in preferences
                floorFilterSet.remove(floorName)
                AppSharedPreferences.setMeetingRoomFloorFilter(context, floorFilterSet.toSet())
                // Removing the last floor leaves an empty set, which is shown as "any floor" being
                // checked.
                if (floorFilterSet.isEmpty()) listMeetingRoomsManager.anyFloorFilterCheckBox?.isChecked =
                    true    // no floor filter selected
            }

            // Make sure the floorFilterSet stays in sync with the SharedPrefs
            floorFilterSet = AppSharedPreferences.getMeetingRoomFloorFilter(context).toMutableSet()
        }
    }

    /**
     * Update the data list with the floors of the selected building.
     * Queries the unitsLayer for meeting rooms.
     * @return nl.komponents.kovenant.Promise<Unit, Exception>
     */
    fun updateData(): Promise<Unit, Exception> {
        // The promise resolves with Unit on every path except a failed query, which rejects it.
        val deferred = deferred<Unit, Exception>()
        clearData()
        val indoorsMap = MapManager.getInstance().indoorsMap
        // With no map or no units layer the list stays cleared and the promise resolves at once.
        val unitsLayer = indoorsMap?.unitsLayer ?: run {
            deferred.resolve()
            return deferred.promise
        }

        // log success and failure
        unitsLayer.getMeetingRoomsFromUnitsLayer().successUi { unitProperties ->
            val buildingFilters = AppSharedPreferences.getMeetingRoomBuildingFilter(activity)
            // Only the first building filter is used: with filters ["A","B"], only units whose
            // facilityName is "A" count, and a unit with a null levelName is dropped. A null
            // result or no building filter gives an empty list.
            val filteredFloorValues = if (unitProperties != null && !buildingFilters.isNullOrEmpty()) {
                unitProperties
                    .filter { it.facilityName == buildingFilters.first() }
                    .mapNotNull { it.levelName }
            } else {
                listOf()
            }

            setFloorFiltersList(filteredFloorValues)
            deferred.resolve()
        }
            .failUi {
                // A failed query leaves the list empty and passes the same exception on to the
                // caller.
                clearData()
                Log.e(TAG, "Failed to get floors: ${it.message}")
                deferred.reject(it)
            }
        return deferred.promise
    }

    /**
     * Clears the floor data list
     */
    fun clearData() {
        floorList = listOf()
        notifyDataSetChanged()
    }

    /**
     * Set the data with the distinct floor names.
     */
    private fun setFloorFiltersList(floors: List<String>) {
        // distinct keeps the first occurrence order, so ["2","1","2"] becomes ["2","1"].
        floorList = floors.distinct()

        // This is a failsafe for when no floors are returned
        if (floorList.isEmpty()) {
            // An empty result shows the empty-floor message in the manager's error view.
            listMeetingRoomsManager.floorFilterErrorView?.text =
                context.getString(R.string.mtg_room_empty_floor_text)
            listMeetingRoomsManager.floorFilterErrorView?.visibility = View.VISIBLE
        }

        notifyDataSetChanged()
    }

    private fun applyBranding(holder: ViewHolder) {
        // Tints each bound row's checkbox with the branding color.
        val onWhiteColor = BrandingManager.getInstance().onWhiteColor
        BrandingManager.setCheckboxColor(holder.floorCheckBox, onWhiteColor)
    }
}
