/*
 * Shows workspace units in a RecyclerView, backed by a SortedList whose order comes from the
 * current sort field and direction. updateData stores the latest list and replaces the sorted
 * contents. Changing sortType or sortAsc calls updateData again with that stored list, so the
 * order is recomputed. Each row shows the unit's name, level/facility/site text and use type, in
 * italics when its availability result reports an error. Tapping a row either shows a reportable
 * error message or opens the feature info card for the shared check-in and check-out dates.
 */
package com.esri.indoors.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import com.esri.indoors.R
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.ListHotelManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Poi

/**
 * Adapter that shows workspace units in a list, sorted by distance or space type.
 */
class WorkspaceListAdapter(val context: Context, val activity: Activity, private val listHotelManager: ListHotelManager) : RecyclerView.Adapter<WorkspaceListAdapter.ViewHolder>() {
    /**
     * showSortDialog maps DISTANCE to option index 0 and SPACE_TYPE to index 1.
     */
    enum class SortType {
        DISTANCE,
        SPACE_TYPE
    }

    /**
     * Each view is looked up once per holder; the as? casts give null when a view is missing or of
     * another type, so binding uses ?. on each one.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val listItem = itemView.findViewById(R.id.workspace_room_list_layout) as? RelativeLayout
        val workspaceTitle = itemView.findViewById(R.id.workspace_title) as? TextView
        val workspaceName = itemView.findViewById(R.id.workspace_room_title) as? TextView
        val workspaceType = itemView.findViewById(R.id.workspace_room_spacetype) as? TextView
    }

    /**
     * Holds the last list given to updateData, so the sort setters can rebuild the sorted list
     * from it.
     */
    private var workspacesList: List<IndoorsUnit>? = emptyList()

    var sortType: SortType = SortType.DISTANCE
        set(value) {
            // Assigning the current value does nothing, so no re-sort runs.
            if (field != value) {
                field = value
                workspacesList?.let { updateData(it) }
            }
        }

    var sortAsc: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                workspacesList?.let { updateData(it) }
            }
        }

    private val workspacesSortedList: SortedList<IndoorsUnit> = SortedList(IndoorsUnit::class.java, object : SortedListAdapterCallback<IndoorsUnit>(this) {
        // Descending order swaps the arguments instead of negating the result, so ascending
        // distance puts 10 before 20 and descending puts 20 first. getComparator is called on
        // every comparison and so always reads the current sortType.
        override fun compare(o1: IndoorsUnit, o2: IndoorsUnit) = if (sortAsc) o1.compare(o2, getComparator()) else o2.compare(o1, getComparator())
        override fun areItemsTheSame(item1: IndoorsUnit, item2: IndoorsUnit) = item1.areItemsTheSame(item2)
        override fun areContentsTheSame(oldItem: IndoorsUnit, newItem: IndoorsUnit) = oldItem.areContentsTheSame(newItem)
    })

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflate the custom layout
        val contactView = LayoutInflater.from(context).inflate(R.layout.list_room_workspace, parent, false)
        return ViewHolder(contactView)
    }

    fun updateData(workspaces: List<IndoorsUnit>) {
        this.workspacesList = workspaces
        // replaceAll orders the items with the callback's compare and reports changes to this
        // adapter through SortedListAdapterCallback.
        workspacesSortedList.replaceAll(workspaces)
        // Hides the manager's progress bar once data has arrived.
        listHotelManager.hotelListProgressBar?.visibility = View.GONE
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return workspacesSortedList.size()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val listItem = holder.listItem
        val hotelWorkspace = workspacesSortedList[position]

        // A missing availability result counts as no error.
        val hasError = hotelWorkspace.availabilityResult?.hasError ?: false
        val workspaceTitle = holder.workspaceTitle
        val workspaceName = holder.workspaceName
        val workspaceType = holder.workspaceType

        val typefaceStyle = if (hasError) Typeface.ITALIC else Typeface.NORMAL
        workspaceTitle.let { it?.text = hotelWorkspace.name }
        workspaceName.let { it?.text = hotelWorkspace.getLevelFacilitySiteString(context) ?: "" }
        workspaceType.let { it?.text = hotelWorkspace.useType }
        listOf(workspaceTitle, workspaceName, workspaceType)
                .forEach { view -> view?.apply { typeface = Typeface.create(typeface, typefaceStyle) } }
        listItem?.setOnClickListener {
            if (hasError) {
                val errorName = String.format(activity.getString(R.string.cannot_book_unit), hotelWorkspace.name)
                // The error name is built first and then placed into the details text, together
                // with the result's own error details.
                val errorDetails = String.format(activity.getString(R.string.error_details_hotel_mtg_room), errorName, hotelWorkspace.availabilityResult?.errorDetails)
                MessageHelper.showReportableErrorMessage(activity, errorName, errorDetails)
            } else {
                val start = Utilities.copyCalendar(ListHotelManager.checkInDate)
                val end = Utilities.copyCalendar(ListHotelManager.checkOutDate)
                // start and end are taken from the check-in and check-out dates held on
                // ListHotelManager.
                NavigationManager.instance.message = "true"
                NavigationManager.instance.showFeatureInfoCard(hotelWorkspace as Poi, context, start, end)
            }
        }
    }

    fun showSortDialog(actContext: Activity?) {
        actContext?.let {
            val selected = when (sortType) {
                SortType.DISTANCE -> 0
                SortType.SPACE_TYPE -> 1
            }
            MessageHelper.showSortOptions(actContext, listOf<String>(actContext.applicationContext.getString(R.string.sort_hotel_location), actContext.applicationContext.getString(R.string.sort_hotel_space_type)),
                    selected, sortAsc) {
                result ->
                sortAsc = result.asc
                // sortAsc is assigned before sortType, and each setter re-sorts on its own, so
                // changing both causes two re-sorts. Any index other than 0 or 1 falls back to
                // DISTANCE.
                sortType = when (result.selectedOptionIndex) {
                    0 -> SortType.DISTANCE
                    1 -> SortType.SPACE_TYPE
                    else -> SortType.DISTANCE
                }
            }
        }
    }

    /**
     * Builds a new comparator for the current sort type on each call.
     */
    private fun getComparator(): Comparator<IndoorsUnit> {
        return when (sortType) {
            SortType.SPACE_TYPE -> IndoorsUnit.UseTypeComparator()
            SortType.DISTANCE -> IndoorsUnit.DistanceComparator()
        }
    }
}
