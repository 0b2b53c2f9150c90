/*
 * Shows the building's floors as a picker list and turns taps and location heights into
 * floor-change events. updateFloors rebuilds the data list from the given levels. It sizes the
 * fragment and list to at most three rows, with scroll overlays, and scrolls the current floor
 * into view. The adapter holds that same list, so calling notifyDataSetChanged is enough to
 * refresh it. Taps post a sticky FLOOR_CHANGED_MANUAL event, while adjustFloors clamps a location
 * level to the listed range and posts FLOOR_CHANGED. Both public update methods return early until
 * the fragment is added.
 */
package com.esri.indoors.fragment

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.ListFragment
import com.esri.indoors.R
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.Level
import org.greenrobot.eventbus.EventBus

/**
 * UI Fragment representing the floors the user can select from or user location.
 * Also can adjust the [Map] currently displayed level based on the z value of the user's location
 *
 * To create a new instance of a fragment (best practice is to use
 * [com.esri.indoors.fragment.FloorsFragment.newInstance])
 *
 * @constructor blank constructor
 */
class FloorsFragment : ListFragment() {

    private val TAG: String = FloorsFragment::class.java.simpleName
    /**
     * Shared by reference with FloorListAdapter; it is cleared and refilled in place, so the
     * adapter never has to be replaced.
     */
    private var data = ArrayList<FloorListWrapper>()
    private var arrayAdapter: FloorListAdapter? = null

    /**
     * Fade overlays at the top and bottom of the list, made visible only when there are more
     * floors than fit in the three visible rows.
     */
    private var overlayTop: View? = null
    private var overlayBottom: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_floors, container, false)
        overlayTop = v?.findViewById(R.id.overlay_top)
        overlayBottom = v?.findViewById(R.id.overlay_bottom)
        return v
    }

    override fun onStart() {
        super.onStart()
        if (context != null) {
            // The adapter is created in onStart, so an updateFloors call before this fills data
            // but has no adapter to notify.
            arrayAdapter = FloorListAdapter(context!!, data)
            listAdapter = arrayAdapter
        }

        listView.isTextFilterEnabled = true
        // The position indexes data directly, in the adapter's row order. The floor number travels
        // as a string in the event message, and postSticky keeps the event for subscribers that
        // register later.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            Log.d(TAG, "Floor change to: ${data[position].floor}")
            val event = UIEvent("FLOOR_CHANGED_MANUAL")
            event.message = data[position].floor.toString()
            EventBus.getDefault().postSticky(event)
        }

    }

    /**
     * Updates the list of floors based on the new map level
     *
     * @param subTypeCode vertical order of the displayed floor, or [NO_FLOOR_SET]
     * @param levels list of any [Level] objects to display
     */
    fun updateFloors(subTypeCode: Int, levels: List<Level>) {
        // Before attachment, view, listView and context are unavailable, so the call is dropped
        // rather than queued.
        if (!isAdded) {
            return
        }

        data.clear()
        overlayTop?.visibility = View.INVISIBLE
        overlayBottom?.visibility = View.INVISIBLE

        for (level in levels) {
            // A row is marked displayed only when its vertical order equals subTypeCode, so
            // passing NO_FLOOR_SET marks none.
            data.add(
                FloorListWrapper(
                    level.verticalOrder,
                    level.shortName,
                    level.verticalOrder == subTypeCode
                )
            )
        }

        // toggle the overlay visibility if more than 3 floors to display
        val headerHeight = when (levels.size) {
            // Extra dp for padding: one floor gives 2, two floors give (2+2)*2 = 8, and four or
            // more are capped at (3+2)*2 = 10. An empty list gives 4, but its height is forced to
            // 0 below.
            1 -> 2
            else -> (if (levels.size < 4) levels.size + 2 else MAX_DISPLAY_FLOORS + 2) * 2
        }

        if (levels.size > MAX_DISPLAY_FLOORS) {
            // Caps the height at three rows: five floors give 10 + 42*3 = 136 dp, and the rest
            // scroll beneath the overlays.
            val dpHeight = headerHeight + 42 * MAX_DISPLAY_FLOORS
            Utilities.setLayoutHeight(view, Utilities.dpToPx(context, dpHeight)) // general layout
            Utilities.setLayoutHeight(listView, Utilities.dpToPx(context, dpHeight)) // listview
            Utilities.setLayoutHeight(
                overlayTop,
                Utilities.dpToPx(context, OVERLAY_HEIGHT)
            ) // overlay top
            Utilities.setLayoutHeight(
                overlayBottom,
                Utilities.dpToPx(context, OVERLAY_HEIGHT)
            ) // overlay bottom
            overlayTop?.visibility = View.VISIBLE
            overlayBottom?.visibility = View.VISIBLE
        } else {
            // Fits every row: two floors give 8 + 42*2 = 92 dp, and an empty list collapses the
            // picker to 0.
            val dpHeight = if (levels.isNotEmpty()) headerHeight + FLOOR_DISPLAY_HEIGHT * levels.size else 0
            Utilities.setLayoutHeight(view, Utilities.dpToPx(context, dpHeight)) // general layout
            Utilities.setLayoutHeight(listView, Utilities.dpToPx(context, dpHeight)) // listview
        }

        // set to the top most floor
        if (subTypeCode == NO_FLOOR_SET && data.size > 0) {
            // With no floor chosen, the map is pointed at the last entry in the order the levels
            // were passed.
            MapManager.getInstance().displayedFloor = data[data.size - 1].floor
        }

        // update
        arrayAdapter?.notifyDataSetChanged()

        // scroll to entry if out of view
        if (data.isNotEmpty()) {
            val indexTop = listView.firstVisiblePosition
            val indexNeeded = getPositionForFloor(subTypeCode)
            // Rows indexTop to indexTop+2 are the three visible ones. Outside them, the list
            // scrolls so the needed row sits second, below its neighbour. For example, needed 5
            // from top 0 scrolls to 4, showing rows 4, 5 and 6; index 0 is placed at the top.
            if (indexNeeded != NO_FLOOR_SET && (indexNeeded < indexTop || indexNeeded > indexTop + 2)) {
                listView.setSelectionFromTop(if (indexNeeded > 0) indexNeeded - 1 else indexNeeded, 0)
            }
        }

    }

    /**
     * Returns the first matching index, or NO_FLOOR_SET when no row holds that floor.
     */
    private fun getPositionForFloor(floor: Int): Int =
        data.indices.firstOrNull { data[it].floor == floor } ?: NO_FLOOR_SET

    /**
     * Checks the users Z coordinate to determine if the [Map] needs to be
     * moved to the same z as the user
     *
     * @param level corresponds to [Level]'s vertical order property
     */
    fun adjustFloors(level: Int) {
        if (!isAdded) {
            return
        }

        // get a distinct list sorted by descending floor
        val distinctList = data.distinct().sortedByDescending { it.floor }
        // After the descending sort, top takes the last entry, the lowest floor, and bottom takes
        // the first, the highest. Both fall back to NO_FLOOR_SET when no floors are listed.
        val top = if (distinctList.isNotEmpty()) distinctList[distinctList.size - 1].floor else NO_FLOOR_SET
        val bottom = if (distinctList.isNotEmpty()) distinctList[0].floor else NO_FLOOR_SET
        // A single listed floor skips the comparison below and stays the target, whatever level
        // is.
        var selectedFloor: Int = top

        // determine whether the level lies above or below the listed floors; with a single valid floor, use that floor
        if (!(distinctList.size == 1 && top != NO_FLOOR_SET)) {
            // A level above the highest floor clamps to it, a level below the lowest clamps to it,
            // and a level inside the range asks for no change. With floors 0, 1 and 2: level 5
            // gives 2, level 1 gives NO_FLOOR_SET and level -2 gives 0. An empty list always gives
            // NO_FLOOR_SET.
            selectedFloor = if (level > bottom && bottom != NO_FLOOR_SET)
                bottom
            else if (level >= top || top == NO_FLOOR_SET)
                NO_FLOOR_SET
            else
                top
        }

        // With a single floor 3, level 3 posts nothing, while level 1 posts "3".
        if (selectedFloor != NO_FLOOR_SET && selectedFloor != level) {
            val uiEventObject = UIEvent("FLOOR_CHANGED")
            uiEventObject.message = selectedFloor.toString()
            EventBus.getDefault().postSticky(uiEventObject)
        }
    }

    /**
     * One picker row: floor is the level's vertical order and also serves as the item id, and
     * displayed marks the map's current floor.
     */
    private class FloorListWrapper(val floor: Int, val displayFloorName: String, val displayed: Boolean)

    private class FloorListAdapter(val context: Context, val data: ArrayList<FloorListWrapper>) : BaseAdapter() {

        private val inflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        /**
         * The ordinals are returned as view type ids, which ListView needs in the range 0 until
         * getViewTypeCount.
         */
        enum class ItemType {
            NORMAL,
            HIGHLIGHTED,
            DITHERED,
        }


        /**
         * The current floor is HIGHLIGHTED only when showing the user position is enabled and the
         * indoor positioning floor matches it. Otherwise it is DITHERED, and every other row is
         * NORMAL. The preference is read again on each call.
         */
        override fun getItemViewType(position: Int): Int {
            val showUserPosition = AppSharedPreferences.getShowUserPosition(context)
            return if (data[position].displayed && showUserPosition) {
                val floor = data[position].floor
                val currentIPSFloor = MapManager.getInstance().currentIPSFloor
                if (currentIPSFloor != null && floor == currentIPSFloor) {
                    ItemType.HIGHLIGHTED.ordinal
                } else {
                    ItemType.DITHERED.ordinal
                }
            } else if (data[position].displayed && !showUserPosition) {
                ItemType.DITHERED.ordinal
            } else {
                ItemType.NORMAL.ordinal
            }
        }

        override fun getViewTypeCount(): Int {
            return ItemType.values().size
        }

        // for holding a reference to the views
        internal class ViewHolder {
            var textFloorLevel: TextView? = null
            var type: ItemType? = null
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = data[position]
            val type = ItemType.values()[getItemViewType(position)]
            val result: View
            val viewHolder: ViewHolder

            // A recycled view is reused only if its holder was built for the same type, because
            // each type inflates a different layout.
            if (convertView == null || (convertView.tag as ViewHolder).type != type) {
                // inflate a new view when none of the matching type can be recycled
                result = inflater.inflate(getItemLayout(type), parent, false)
                viewHolder = ViewHolder()
                viewHolder.textFloorLevel = result.findViewById<View>(R.id.text_floor_level) as TextView
                viewHolder.type = type

                result.tag = viewHolder
            } else {
                result = convertView
                viewHolder = convertView.tag as ViewHolder
            }

            // Text and colours are set on every bind, because a recycled view still holds the
            // values of its previous row.
            viewHolder.textFloorLevel?.text = item.displayFloorName
            applyBranding(viewHolder, type)

            return result
        }

        private fun getItemLayout(type: ItemType): Int =
            when (type) {
                ItemType.NORMAL -> R.layout.list_item_floors
                ItemType.HIGHLIGHTED -> R.layout.list_item_floors_highlighted
                ItemType.DITHERED -> R.layout.list_item_floors_dithered
            }

        private fun applyBranding(holder: ViewHolder, type: ItemType) {
            val color: Int
            val textColor: Int

            when (type) {
                ItemType.NORMAL -> {
                    color = ContextCompat.getColor(context, R.color.colorWhite)
                    textColor = ContextCompat.getColor(context, R.color.colorTextDark)
                }
                ItemType.HIGHLIGHTED -> {
                    color = BrandingManager.getInstance().onWhiteColor
                    textColor = BrandingManager.getInstance().notOnWhiteColor
                }
                ItemType.DITHERED -> {
                    color = ContextCompat.getColor(context, R.color.colorFloorPickerGray)
                    textColor = BrandingManager.getInstance().onWhiteColor
                }
            }

            // The colour is applied as a background tint, so the shape from the item layout is
            // kept.
            holder.textFloorLevel?.backgroundTintList = BrandingManager.getColorStateList(color)
            holder.textFloorLevel?.setTextColor(textColor)
        }

        override fun getCount() = data.size

        override fun getItem(position: Int) = data[position]

        override fun getItemId(position: Int): Long {
            // The floor number doubles as the row id.
            return data[position].floor.toLong()
        }

    }

    companion object {

        /**
         * Sentinel for no floor, accepted by updateFloors and returned by getPositionForFloor; it
         * is public so callers can pass it.
         */
        const val NO_FLOOR_SET = -1000
        private const val MAX_DISPLAY_FLOORS = 3
        /**
         * Row height in dp, matching the literal 42 used for the capped height.
         */
        private const val FLOOR_DISPLAY_HEIGHT = 42
        private const val OVERLAY_HEIGHT = 24

        /**
         * @return a new instance of the [FloorsFragment]
         */
        fun newInstance() = FloorsFragment()
    }

}
