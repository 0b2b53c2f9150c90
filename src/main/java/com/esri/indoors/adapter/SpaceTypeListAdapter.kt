/*
 * Lists the distinct space types from ListHotelManager as checkboxes, and the checked state is
 * saved as the workspace space types in AppSharedPreferences. updateData clears the rows, loads
 * the types asynchronously, and resolves its promise on the UI thread after the rows are set. Each
 * bind re-reads the saved selection. Each checkbox change writes the set back and keeps the
 * manager's "any space type" checkbox in step: checking a type unchecks it, and unchecking the
 * last type checks it.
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
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class SpaceTypeListAdapter(val context: Context, private val listHotelManager: ListHotelManager) :
    RecyclerView.Adapter<SpaceTypeListAdapter.ViewHolder>() {

    companion object {
        private val TAG = SpaceTypeListAdapter::class.java.simpleName
    }

    private var spaceTypes: List<String> = ArrayList()
    /**
     * Working copy of the saved selection. It is reloaded from preferences on every bind and after
     * every checkbox change, so preferences stay authoritative.
     */
    var spaceTypeSet = mutableSetOf<String>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val spaceTypeTitle: TextView
        var spaceTypeCheckBox: CheckBox

        init {
            spaceTypeTitle = view.findViewById<View>(R.id.space_type_title) as TextView
            spaceTypeCheckBox = view.findViewById<View>(R.id.checkBox_space_type) as CheckBox
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.list_item_space_type, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return spaceTypes.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val spaceTypeTitle = holder.spaceTypeTitle
        val spaceTypeCheckBox = holder.spaceTypeCheckBox

        applyBranding(holder)

        val spaceType: String? = spaceTypes[position]

        spaceTypeTitle.text = spaceType

        spaceTypeSet = AppSharedPreferences.getWorkspaceSpaceTypes(context).toMutableSet()

        // If there's only one space type, select that by default
        if (spaceTypes.size == 1 && spaceType != null) {
            spaceTypeSet.add(spaceType)
            AppSharedPreferences.setWorkspaceSpaceTypes(context, spaceTypeSet.toSet())
            listHotelManager.anySpaceTypeCheckBox?.isChecked = false
        }

        // The old listener is removed before isChecked is set, so a recycled row's listener for a
        // different space type cannot fire and rewrite preferences.
        spaceTypeCheckBox.setOnCheckedChangeListener(null)

        spaceTypeCheckBox.isChecked = spaceTypeSet.contains(spaceType)

        // Unchecking a type also clears the selected equipment filter; checking one leaves that
        // filter as it is.
        spaceTypeCheckBox.setOnCheckedChangeListener { _, isChecked ->
            if (spaceType != null) {
                if (isChecked) {
                    spaceTypeSet.add(spaceType)
                    AppSharedPreferences.setWorkspaceSpaceTypes(context, spaceTypeSet.toSet())
                    listHotelManager.anySpaceTypeCheckBox?.isChecked = false
                } else {
                    spaceTypeSet.remove(spaceType)
                    AppSharedPreferences.setWorkspaceSpaceTypes(context, spaceTypeSet.toSet())
                    ListHotelManager.clearSelectedEquipmentFilter()
                    if (spaceTypeSet.isEmpty()) {
                        listHotelManager.anySpaceTypeCheckBox?.isChecked = true
                    }
                }
            }
            // The set is reloaded from preferences so that the working copy matches what was just
            // saved.
            spaceTypeSet = AppSharedPreferences.getWorkspaceSpaceTypes(context).toMutableSet()
        }
    }

    /**
     * The list is cleared before the request, so it shows empty while loading, and it is cleared
     * again on failure. The promise resolves or rejects only inside the UI-thread callbacks.
     */
    fun updateData(context: Context): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        clearData()
        listHotelManager.getSpaceTypes(context).successUi {
            setSpaceTypes(it)
            deferred.resolve()
        }.failUi {
            clearData()
            Log.e(TAG, "Failed to get space types: ${it.message}")
            deferred.reject(it)
        }

        return deferred.promise
    }

    fun clearData() {
        setSpaceTypes(emptyList())
    }

    private fun setSpaceTypes(unitsUseTypes: List<String>) {
        // distinct keeps the first occurrence of each name in order; for example, [Desk, Office,
        // Desk] becomes [Desk, Office].
        spaceTypes = unitsUseTypes.distinct()
        notifyDataSetChanged()
    }

    /**
     * Every bind tints the checkbox with the branding's on-white colour, so a recycled row picks
     * up the current branding.
     */
    private fun applyBranding(holder: ViewHolder) {
        val brandingManager = BrandingManager.getInstance()
        val onWhiteColor = brandingManager.onWhiteColor
        BrandingManager.setCheckboxColor(holder.spaceTypeCheckBox, onWhiteColor)
    }
}
