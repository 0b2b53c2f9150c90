/*
 * Lists area types as checkable rows and keeps the user's selection in shared preferences.
 * updateData loads an id-to-name map from ListHotelManager, and setAreas uses that map's keys as
 * the row order. Each bind rereads the saved selection to set the row's checkbox. Checking a row
 * saves the selection, clears the site, space-type and equipment filters, and unchecks the
 * separate "any" checkbox. Unchecking the last selected row turns that "any" checkbox back on.
 */
package com.esri.indoors.adapter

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
import com.esri.indoors.managers.ListHotelManager

import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class AreaTypeListAdapter(val context: Context, private val listHotelManager: ListHotelManager) : RecyclerView.Adapter<AreaTypeListAdapter.ViewHolder>() {
    private var areaTypes: List<String> = emptyList()
    /**
     * Maps area id to display name as last loaded; areaTypes holds the same keys in this map's
     * iteration order.
     */
    private var areaTypesMapFromData: Map<String, String> = mutableMapOf()
    /**
     * Replaced on every bind with the saved selection from listHotelManager, so both listener
     * branches edit and save the latest stored state.
     */
    private var userSelectedAreaTypeMap = mutableMapOf<String, String>()
    /**
     * Filled as rows bind, mapping a position to its area id; each bind overwrites its own
     * position before reading it.
     */
    private var areaIdPositionMap = mutableMapOf<Int, String>()

    companion object {
        private val TAG = AreaTypeListAdapter::class.java.simpleName
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(
                R.layout.list_item_space_type, parent, false
        )
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = areaTypes.size

    override fun onBindViewHolder(holder: AreaTypeListAdapter.ViewHolder, position: Int) {
        val titleTextField = holder.areaTypeTitle
        val checkBox = holder.areaTypeCheckBox

        applyBranding(holder)

        areaIdPositionMap[position] = areaTypes[position]

        titleTextField.text = areaTypesMapFromData[areaIdPositionMap[position]]

        userSelectedAreaTypeMap = listHotelManager.getFilteredWorkspaceAreaTypes(context) as MutableMap<String, String>
        // The listener is detached before isChecked is set so that restoring saved state on a
        // recycled view does not fire the previous row's listener and rewrite preferences.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = userSelectedAreaTypeMap.containsKey(areaIdPositionMap[position])

        checkBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                userSelectedAreaTypeMap[areaIdPositionMap[position]!!] = areaTypesMapFromData[areaIdPositionMap[position]]!!
                AppSharedPreferences.setWorkspaceAreaTypes(context, userSelectedAreaTypeMap.toMap())
                // A new area type choice empties the narrower site and space-type filters.
                AppSharedPreferences.setHotelSiteFilter(context, emptySet())
                AppSharedPreferences.setWorkspaceSpaceTypes(context, emptySet())
                ListHotelManager.clearSelectedEquipmentFilter()
                listHotelManager.anyAreaTypeCheckBox?.isChecked = false
            } else {
                userSelectedAreaTypeMap.remove(areaIdPositionMap[position])
                AppSharedPreferences.setWorkspaceAreaTypes(context, userSelectedAreaTypeMap.toMap())
                if (userSelectedAreaTypeMap.isEmpty()) {
                    listHotelManager.anyAreaTypeCheckBox?.isChecked = true
                }
            }
        }
    }

    /**
     * Empties the list at once, then fills it when the area request succeeds. On failure the list
     * stays empty, the error is logged, and the same exception rejects the returned promise. Both
     * callbacks run on the UI thread, where notifyDataSetChanged is called.
     */
    fun updateData(): Promise<Unit, Exception> {
        val deferred: Deferred<Unit, Exception> = deferred()
        clearData()
        val promise = listHotelManager.getAssignedHotelAreas(context)
        promise successUi {
            setAreas(it)
            deferred.resolve()
        } failUi {
            clearData()
            Log.e(TAG, "Failed to get areas: ${it.message}")
            deferred.reject(it)
        }
        return deferred.promise
    }

    fun clearData() {
        setAreas(emptyMap())
    }

    private fun setAreas(areas: Map<String, String>) {
        areaTypes = areas.keys.toList()
        areaTypesMapFromData = areas
        // Rebinds every visible row, so each checkbox is reset from the saved selection.
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val areaTypeTitle: TextView = view.findViewById(R.id.space_type_title)
        val areaTypeCheckBox: CheckBox = view.findViewById(R.id.checkBox_space_type)
    }

    private fun applyBranding(holder: ViewHolder) {
        val onWhiteColor = BrandingManager.getInstance().onWhiteColor
        BrandingManager.setCheckboxColor(holder.areaTypeCheckBox, onWhiteColor)
    }
}
