/*
 * A RecyclerView adapter that lists meeting rooms sorted by distance, name or capacity, in
 * ascending or descending order. updateData keeps the raw list and hands it to a SortedList, whose
 * callback compares rooms with the comparator picked from sortType and swaps the operands when
 * sortAsc is false. Changing either sort setting calls updateData again with the kept list, so the
 * rows are re-sorted. Each bound row shows the name, the location and the capacity, uses italics
 * when the availability lookup failed, and routes taps to the info card or to the booking flow.
 * showSortDialog turns the current settings into dialog indices and writes the user's choice back
 * into them.
 */
package com.esri.indoors.adapter

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback

import com.esri.indoors.R
import com.esri.indoors.helpers.IndoorsReservationModelHelper
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.ListMeetingRoomsManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Poi

import java.util.Comparator

class AvailableMeetingRoomsListAdapter(val context: Context, val activity: Activity, private val listMeetingRoomsManager: ListMeetingRoomsManager) : RecyclerView.Adapter<AvailableMeetingRoomsListAdapter.ViewHolder>() {

    /**
     * Kept so the sort setters can re-sort it; if it is null, the setters change the setting but
     * skip the re-sort.
     */
    private var meetingRoomsList: List<IndoorsUnit>? = emptyList()

    // Changing the sort settings re-sorts the last data set
    var sortType: SortType = SortType.DISTANCE
        set(value) {
            // Assigning the same value does nothing, so no extra re-sort or rebind happens.
            if (field != value) {
                field = value
                updateData(meetingRoomsList ?: return)
            }
        }

    var sortAsc: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                updateData(meetingRoomsList ?: return)
            }
        }

    /**
     * The callback passes insert, remove, move and change events to this adapter. compare reads
     * sortAsc and comparator each time it runs, so the order always follows the current settings.
     */
    private val meetingRoomsSortedList: SortedList<IndoorsUnit> = SortedList(IndoorsUnit::class.java, object : SortedListAdapterCallback<IndoorsUnit>(this) {
        override fun compare(o1: IndoorsUnit, o2: IndoorsUnit): Int {
            return if(sortAsc) {
                o1.compare(o2, comparator)
            } else {
                // Descending order comes from swapping the operands: with a name sort, "B" against
                // "A" gives a positive value, so "B" is placed first.
                o2.compare(o1, comparator)
            }
        }

        // SortedList uses this after areItemsTheSame matches to decide whether the row must be
        // rebound.
        override fun areContentsTheSame(oldItem: IndoorsUnit, newItem: IndoorsUnit): Boolean {
            return oldItem.areContentsTheSame(newItem)
        }

        // Identity test that lets replaceAll match old and new entries as the same room instead of
        // a remove plus an insert.
        override fun areItemsTheSame(item1: IndoorsUnit, item2: IndoorsUnit): Boolean {
            return item1.areItemsTheSame(item2)
        }
    })

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_item_meeting_room, parent, false)
        return ViewHolder(view)
    }

    fun updateData(meetingRooms: List<IndoorsUnit>) {
        meetingRoomsList = meetingRooms
        meetingRoomsSortedList.replaceAll(meetingRooms)
        // Hides the manager's progress bar once data arrives; the safe call skips this when the
        // manager holds no bar.
        listMeetingRoomsManager.meetingRoomsListProgressBar?.visibility = View.GONE
        // Rebinds every row after the item-level events that replaceAll already sent.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return meetingRoomsSortedList.size()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val meetingRoom = meetingRoomsSortedList[position]
        // A room with no availability result is treated as having no error.
        val hasError = meetingRoom.availabilityResult?.hasError ?: false
        val meetingRoomName = holder.meetingRoomName
        val meetingRoomBldFloor = holder.meetingRoomBldFloor
        val meetingRoomCapacity = holder.meetingRoomCapacity
        val meetingRoomScheduleIcon = holder.meetingRoomScheduleIcon
        val meetingRoomInfoLayout = holder.meetingRoomInfoLayout
        applyBranding(holder)
        meetingRoomName?.text = meetingRoom?.name
        meetingRoomBldFloor?.text = meetingRoom?.getLevelFacilitySiteString(context) ?: ""

        // For a capacity of 8 the template is filled with "8"; a null capacity fills it with the
        // not-available string.
        meetingRoomCapacity?.text = meetingRoom?.capacity?.let { capacity ->
            String.format(context.getString(R.string.meeting_room_capacity), capacity.toString())
        } ?: String.format(context.getString(R.string.meeting_room_capacity), context.getString(R.string.capacity_not_available))

        // Rooms whose availability lookup failed are shown in italics
        listOf(meetingRoomName, meetingRoomBldFloor, meetingRoomCapacity).forEach {
            it?.let { textView ->
                val typefaceStyle = if (hasError) Typeface.ITALIC else Typeface.NORMAL
                // NORMAL is set explicitly because recycled views may still carry italics from an
                // earlier room.
                textView.setTypeface(Typeface.create(textView.typeface, typefaceStyle))
            }
        }

        meetingRoomInfoLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NavigationManager.instance.message = "true"
                // The cast throws if the room is not a Poi; the card uses the shared start and end
                // dates held by ListMeetingRoomsManager.
                NavigationManager.instance.showFeatureInfoCard(meetingRoom as Poi, context, ListMeetingRoomsManager.startDate, ListMeetingRoomsManager.endDate)
            }
        })

        meetingRoomScheduleIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                meetingRoom?.let { meetingRoom ->
                    val startDate = ListMeetingRoomsManager.startDate
                    val endDate = ListMeetingRoomsManager.endDate
                    // Which booking flow runs depends on the reservation model. Both flows get the
                    // same dates and the same conflict options: no list option, but a schedule
                    // option.
                    if (!MapManager.instance.useIndoorsReservationModel()) {
                        listMeetingRoomsManager.handleCreateMeetingButtonOnClick(meetingRoom as Poi, activity, startDate, endDate, showListOptionOnConflict = false, showScheduleOptionOnConflict = true)
                    } else {
                        IndoorsReservationModelHelper.instance.showMeetingRoomConfirmationDialog(activity, startDate, endDate, meetingRoom as Poi, listMeetingRoomsManager, showListOptionOnConflict = false, showScheduleOptionOnConflict = true )
                    }
                }
            }
        })
    }

    fun showSortDialog(actContext: Activity?) {
        actContext?.let { context ->
            val sortOptions = listOf(context.getString(R.string.distance_sort_mtg_room), context.getString(R.string.name_sort_mtg_room), context.getString(R.string.mtg_room_capacity_filter_title))
            // These indices must follow the order of sortOptions: distance 0, name 1, capacity 2.
            val index = when (sortType) {
                SortType.DISTANCE -> 0
                SortType.NAME -> 1
                SortType.CAPACITY -> 2
            }
            MessageHelper.showSortOptions(
                context,
                sortOptions,
                index,
                sortAsc
            ) {
                // sortAsc is set before sortType, and each setter can re-sort on its own, so
                // changing both runs updateData twice.
                this.sortAsc = it.asc
                // An index outside 0 to 2 falls back to distance.
                this.sortType = when(it.selectedOptionIndex){
                    0 ->  SortType.DISTANCE
                    1 -> SortType.NAME
                    2 -> SortType.CAPACITY
                    else -> SortType.DISTANCE
                }
            }
        }
    }

    private fun applyBranding(holder: ViewHolder) {
        val colorOnWhite = BrandingManager.instance.onWhiteColor
        // A single empty state set matches every view state, so the icon gets the brand colour in
        // all states. The tint is applied again on each bind.
        holder.meetingRoomScheduleIcon?.imageTintList = ColorStateList(arrayOf(intArrayOf()), intArrayOf(colorOnWhite))
    }

    /**
     * A new comparator is built from sortType on each access, including every compare call.
     */
    private val comparator: Comparator<IndoorsUnit>
        get() {
            return when (sortType) {
                SortType.NAME -> IndoorsUnit.NameComparator()
                SortType.CAPACITY -> IndoorsUnit.CapacityComparator()
                SortType.DISTANCE -> IndoorsUnit.DistanceComparator()
            }
        }

    enum class SortType {
        DISTANCE, NAME, CAPACITY
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The safe cast gives null when the id is missing or the view has another type, and
         * binding then skips that field through safe calls.
         */
        val meetingRoomName: TextView? = itemView.findViewById<View>(R.id.meeting_room_title) as? TextView
        val meetingRoomBldFloor: TextView? = itemView.findViewById<View>(R.id.meeting_room_level_bld_title) as? TextView
        val meetingRoomCapacity: TextView? = itemView.findViewById<View>(R.id.meeting_room_capacity) as? TextView
        val meetingRoomInfoLayout: RelativeLayout? = itemView.findViewById<View>(R.id.meeting_room_list_info_layout) as? RelativeLayout
        val meetingRoomScheduleIcon: ImageView? = itemView.findViewById<View>(R.id.meeting_room_schedule_btn_icon) as? ImageView
    }
}
