/*
 * Shows either plain points of interest or workorders in a RecyclerView, kept in a SortedList
 * whose order depends on the current mode and sort settings. updateData stores the list it is
 * given and loads it into the SortedList, which sorts it with the comparator in effect at that
 * moment. Changing the workorder sort type or direction calls updateData again with the stored
 * list, which is how the rows get re-sorted. The isShowingWorkorders flag chooses the comparator,
 * the view type and the row layout. showWorkorderSortDialog writes the sort fields from the user's
 * choice.
 */
package com.esri.indoors.adapter

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback

import com.esri.indoors.R
import com.esri.indoors.customComponents.PoiListView
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.Poi
import com.esri.indoors.models.Workorder

import org.greenrobot.eventbus.EventBus

class CategoryPoiListAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The SortedListAdapterCallback passes SortedList changes on to this adapter as notifications,
     * using areItemsTheSame and areContentsTheSame to tell moves and changes apart.
     */
    private val poisSortedList = SortedList<Poi>(Poi::class.java, object: SortedListAdapterCallback<Poi>(this) {
        override fun compare(item1: Poi, item2: Poi): Int {
            // The workorder comparator is used only in workorder mode and only when both items are
            // workorders; any other pair is ordered with Poi.distanceCompare.
            return if (this@CategoryPoiListAdapter.isShowingWorkorders && item1 is Workorder && item2 is Workorder) {
                // Descending order comes from swapping the operands rather than from negating the
                // result.
                if (this@CategoryPoiListAdapter.workorderSortAsc)
                    item1.compare(item2, workorderComparator)
                else
                    item2.compare(item1, workorderComparator)
            }
            else
                Poi.distanceCompare(item1, item2)
        }

        override fun areContentsTheSame(oldItem: Poi, newItem: Poi): Boolean {
            return oldItem.areContentsTheSame(newItem)
        }

        override fun areItemsTheSame(item1: Poi, item2: Poi): Boolean {
            return item1.areItemsTheSame(item2)
        }
    })

    /**
     * This is the last list passed to updateData. It stays null until the first call, so sort
     * changes made before any data arrives only store the new value.
     */
    private var allPois: List<Poi>? = null
    var isShowingWorkorders = false
    var workorderSortType = WorkorderSortType.DISTANCE
        set(value)
        {
            // Re-sorting only when the value changes means a dialog that returns the current
            // setting does not trigger a reload.
            if (field != value)
            {
                field = value
                // A SortedList does not re-sort items it already holds when the comparator
                // changes, so the whole list is loaded again.
                allPois?.let { updateData(it) }
            }
        }

    var workorderSortAsc = true
        set(value)
        {
            if (field != value)
            {
                field = value
                allPois?.let { updateData(it) }
            }
        }

    override fun getItemCount(): Int {
        return poisSortedList.size()
    }

    override fun getItemViewType(position: Int): Int {
        // Every row shares one type, taken from the mode flag.
        return if (isShowingWorkorders) ItemType.WORKORDER.ordinal else ItemType.POI.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        // This branches on the same flag as getItemViewType instead of reading viewType; the two
        // stay in step while the flag is unchanged.
        if (isShowingWorkorders) {
            val view = LayoutInflater.from(context).inflate(R.layout.list_item_workorder, parent, false)
            viewHolder = WorkorderViewHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.list_item_category_nearby, parent, false)
            viewHolder = PoiViewHolder(view)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val poi = poisSortedList.get(position)

        val cat = NavigationManager.getInstance().displayedCategory
        // Picks the first category of the item that is found within the displayed category,
        // otherwise the item's first category, or null when it has none.
        val poiCategory = poi?.categories?.firstOrNull { cat?.findCategory(it.name) != null } ?: poi?.categories?.firstOrNull()

        if (holder is WorkorderViewHolder) {
            val workorder = poi as? Workorder
            
            val listItemLayout = holder.listItem
            val iconImageView = holder.iconImageView
            val iconTextView = holder.iconBackupText
            val titleTextView = holder.titleTextView
            val subtitleTextView = holder.subtitleTextView
            val createdTextView = holder.createdTextView
            val statusTextView = holder.statusTextView
            val assignedToTextView = holder.assignedToTextView
            val priorityTextView = holder.priorityTextView
            val etaTextView = holder.etaTextView
            val routeButton = holder.routeButton

            val catIcon = poiCategory?.icon

            // A bitmap icon is shown untinted so it keeps its own colours, and the fallback letter
            // is cleared.
            if (catIcon != null)
            {
                iconImageView.imageTintList = null
                iconImageView.setImageBitmap(catIcon)
                iconTextView.text = ""
            }
            else if (poiCategory != null)
            {
                // Without a bitmap, the default colour for the category's layer is applied and the
                // first letter of the category name is shown as the icon.
                MapManager.getInstance().setDefaultPoiIconColor(poiCategory.layerName, iconImageView, iconTextView)
                iconTextView.text = poiCategory.name.substring(0, 1)
            }

            //set workorder title
            titleTextView.text = workorder?.getTitle(context, poiCategory)
            // The subtitle comes from the workorder's category-based text when categories come
            // from CIM; otherwise the workorder id is shown.
            if (MapManager.getInstance().areCategoriesFromCIM()) {
                subtitleTextView.text = workorder?.getSubtitle(context, poiCategory)
            }
            else {
                subtitleTextView.text = workorder?.workorderId
            }

            // Gives relative text such as "3 days ago", or an empty string when there is no
            // created date.
            val createdText: CharSequence = workorder?.createdDate?.timeInMillis?.let { DateUtils.getRelativeTimeSpanString(it) } ?: ""
            // When a creator is present, the created text and the creator name are combined
            // through the string resource.
            if (workorder?.createdBy.isNullOrEmpty())
                createdTextView.text = createdText
            else
                createdTextView.text = String.format(context.getString(R.string.workorder_created_on_by), createdText, workorder?.createdBy ?: "")

            statusTextView.text = workorder?.status
            assignedToTextView.text = workorder?.assignedTo
            priorityTextView.text = workorder?.priorityLabel
            // The ETA is cleared first so a recycled row does not keep a previous distance when
            // none applies.
            etaTextView.text = ""

            // Network distance is preferred, with distanceFromSource as the fallback.
            val distance = workorder?.networkDistanceFromSource ?: workorder?.distanceFromSource
            if (Utilities.shouldShowEtaDistance(context) && distance != null)
                etaTextView.text = Utilities.formatRouteLength(distance, context)

            // Routing is offered only when a transportation network exists and the workorder
            // geometry is valid. Otherwise the listener is removed so a recycled row cannot start
            // a route to a workorder it showed earlier.
            if (MapManager.getInstance().hasTransportationNetwork && Utilities.isValidGeometry(workorder?.geometry))
            {
                BrandingManager.getInstance().setRouteButtonEnabled(true, routeButton)
                routeButton.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View)
                    {
                        MapManager.getInstance().destinationPoi = workorder
                        // The event carries only its name, so the destination is set on MapManager
                        // before it is posted.
                        EventBus.getDefault().post(UIEvent("CALCULATE_ROUTE"))
                    }
                })
            }
            else {
                BrandingManager.getInstance().setRouteButtonEnabled(false, routeButton)
                routeButton.setOnClickListener(null)
            }

            //on click, set destination poi and open feature card
            listItemLayout.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View)
                {
                    MapManager.getInstance().destinationPoi = workorder
                    NavigationManager.getInstance().message = "true"
                    // The feature card is opened for this workorder after it has been set as the
                    // destination.
                    NavigationManager.getInstance().showFeatureInfoCard(workorder, this@CategoryPoiListAdapter.context)
                }
            })
        }
        else if (holder is PoiViewHolder)
        {
            // poiView is null when the layout's view is not a PoiListView, and then nothing is
            // bound.
            holder.poiView?.setPoi(poi, poiCategory)
        }
    }

    /**
     * replaceAll sorts the list with the current comparator and dispatches diff updates.
     * notifyDataSetChanged then rebinds every row, including rows whose look depends on the mode.
     */
    fun updateData(pois: List<Poi>)
    {
        allPois = pois
        poisSortedList.replaceAll(pois)
        notifyDataSetChanged()
    }

    /**
     * A new comparator is built on each access, so it always matches the current
     * workorderSortType.
     */
    private val workorderComparator: Comparator<Workorder>
        get()
    {
        return when (workorderSortType) {
            WorkorderSortType.DISTANCE -> Workorder.DistanceComparator()
            WorkorderSortType.DAYS_OPEN -> Workorder.DaysOpenedComparator()
            WorkorderSortType.PRIORITY -> Workorder.PriorityComparator()
        }
    }

    class PoiViewHolder(view: View): RecyclerView.ViewHolder(view)
    {
        /**
         * The safe cast yields null instead of throwing when the view is missing or of another
         * class.
         */
        val poiView: PoiListView? = view.findViewById<View>(R.id.category_poi_view) as? PoiListView
    }

    class WorkorderViewHolder(view: View): RecyclerView.ViewHolder(view)
    {
        /**
         * These hard casts throw when the inflated layout lacks one of these ids or has a view of
         * another class there.
         */
        val listItem: RelativeLayout = view.findViewById<View>(R.id.workorder_list_layout) as RelativeLayout
        val iconImageView: ImageView = view.findViewById<View>(R.id.workorder_icon) as ImageView
        val iconBackupText: TextView = view.findViewById<View>(R.id.workorder_icon_backup) as TextView
        val titleTextView: TextView = view.findViewById<View>(R.id.workorder_title) as TextView
        val subtitleTextView: TextView = view.findViewById<View>(R.id.workorder_subtitle) as TextView
        val createdTextView: TextView = view.findViewById<View>(R.id.workorder_created) as TextView
        val statusTextView: TextView = view.findViewById<View>(R.id.workorder_status) as TextView
        val assignedToTextView: TextView = view.findViewById<View>(R.id.workorder_assigned_to) as TextView
        val priorityTextView: TextView = view.findViewById<View>(R.id.workorder_priority) as TextView
        val etaTextView: TextView = view.findViewById<View>(R.id.workorder_eta) as TextView
        val routeButton: ImageView = view.findViewById<View>(R.id.workorder_btn_route) as ImageView
    }

    enum class WorkorderSortType
    {
        DISTANCE,
        DAYS_OPEN,
        PRIORITY
    }

    /**
     * The ordinals serve as RecyclerView view type values.
     */
    enum class ItemType
    {
        POI,
        WORKORDER
    }

    /**
     * Does nothing without an activity. Otherwise it opens the sort options with the current type
     * and direction preselected.
     */
    fun showWorkorderSortDialog(actContext: FragmentActivity?)
    {
        if (actContext != null)
        {
            val options = listOf<String>(
                    actContext.getString(R.string.sort_by_distance),
                    actContext.getString(R.string.sort_by_days_open),
                    actContext.getString(R.string.sort_by_priority)
            )

            // These indices must match the order of the options list above.
            val selectedIndex = when (workorderSortType) {
                WorkorderSortType.DISTANCE -> 0
                WorkorderSortType.DAYS_OPEN -> 1
                WorkorderSortType.PRIORITY -> 2
            }

            // The callback sets the direction and then the type. Each setter re-sorts only if its
            // value changed, so changing both reloads the list twice.
            MessageHelper.showSortOptions(
                actContext,
                options,
                selectedIndex,
                workorderSortAsc
            ) { result ->
                workorderSortAsc = result.asc
                // Any index outside 0 to 2 falls back to distance sorting.
                workorderSortType = when (result.selectedOptionIndex)
                {
                    0 -> WorkorderSortType.DISTANCE
                    1 -> WorkorderSortType.DAYS_OPEN
                    2 -> WorkorderSortType.PRIORITY
                    else -> WorkorderSortType.DISTANCE
                }
            }
        }
    }
}
