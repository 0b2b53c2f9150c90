/*
 * Shows calendar events in a RecyclerView, kept in a SortedList whose order comes from the
 * selected sort mode. updateData stores the full event list and replaces the sorted contents.
 * changeSortType switches the mode and re-runs updateData on the stored list so the rows are
 * re-sorted. Each bound row shows times, location, optional distance text, a route button and a
 * colour strip. Taps set MapManager's destinationPoi, then either post a CALCULATE_ROUTE UIEvent
 * on EventBus or open a feature info card through NavigationManager, and only when the event has a
 * non-empty location and a mapped POI.
 */
package com.esri.indoors.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback

import com.esri.indoors.R
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.CalendarEvent

import java.util.Comparator

import org.greenrobot.eventbus.EventBus

class CalendarEventsListAdapter(val context: Context) : RecyclerView.Adapter<CalendarEventsListAdapter.ViewHolder>() {

    enum class SortType { DISTANCE_ASC, DISTANCE_DESC, TIME_ASC, TIME_DESC }

    /**
     * The callback reads the comparator property on each compare, so it always sorts by the
     * current sortType. Items with the same eventId count as the same row, and equals decides
     * whether that row's contents changed.
     */
    private val eventsSortedList: SortedList<CalendarEvent> = SortedList(
        CalendarEvent::class.java,
        object : SortedListAdapterCallback<CalendarEvent>(this) {
            override fun compare(item1: CalendarEvent, item2: CalendarEvent): Int {
                return comparator.compare(item1, item2)
            }

            override fun areContentsTheSame(oldItem: CalendarEvent, newItem: CalendarEvent): Boolean {
                return oldItem == newItem
            }

            override fun areItemsTheSame(oldItem: CalendarEvent, newItem: CalendarEvent): Boolean {
                return oldItem.eventId == newItem.eventId
            }
        })

    /**
     * Null until the first updateData call; before then, changeSortType only records the new mode
     * and re-sorts nothing.
     */
    private var allEvents: List<CalendarEvent>? = null
    private var sortType: SortType = SortType.TIME_ASC

    override fun getItemCount(): Int {
        return eventsSortedList.size()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_item_calendar_event, parent, false)
        return ViewHolder(view)
    }

    /**
     * A new comparator instance is built on every access, including each compare call the
     * SortedList makes.
     */
    private val comparator: Comparator<CalendarEvent>
        get() {
            return when (sortType) {
                SortType.DISTANCE_ASC -> DistanceAscComparator()
                SortType.DISTANCE_DESC -> DistanceDescComparator()
                SortType.TIME_ASC -> TimeAscComparator()
                SortType.TIME_DESC -> TimeDescComparator()
            }
        }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val event = eventsSortedList.get(position)
        val startTime = holder.startEventTimeTextView
        val endTime = holder.endEventTimeTextView
        val title = holder.eventTitleTextView
        val location = holder.eventLocationTextView
        val etaTextView = holder.etaTextView
        val routeButton = holder.routeButton
        val calendarColor = holder.calendarColorView
        val leftLayoutItemClick = holder.leftLayoutItemClick

        title.text = event.title

        location.text = event.eventLocation

        // Rows are recycled, so both time fields are cleared first; all-day rows would otherwise
        // keep an old end time.
        startTime.text = ""
        endTime.text = ""

        val startCal = Utilities.getCalendarAtEpoc(event.startTime)
        val endCal = Utilities.getCalendarAtEpoc(event.endTime)

        // A row counts as all-day if the event is flagged so or if Utilities.isAllDay judges the
        // start and end calendars to span a full day.
        if (event.eventAllDay || Utilities.isAllDay(startCal, endCal)) {
            startTime.text = context.getString(R.string.all_day)
        } else {
            startTime.text = Utilities.formatEventTime(context, event.startTime)
            endTime.text = Utilities.formatEventTime(context, event.endTime)
        }

        // Cleared for recycled rows; distance text appears only when the setting allows it and the
        // event has both a mapped POI and a distance.
        etaTextView.setText("")
        if (Utilities.shouldShowEtaDistance(context) && event.mappedPoi != null && event.distanceToEventLocation != null) {
            etaTextView.setText(Utilities.formatRouteLength(event.distanceToEventLocation, context))
        }

        // The enabled look follows routingPossible, but the click listener below checks it again,
        // so a disabled-looking button does nothing when tapped.
        BrandingManager.getInstance().setRouteButtonEnabled(routingPossible(event), routeButton)

        // Without a transportation network the button is removed from layout entirely rather than
        // just disabled.
        if (MapManager.getInstance().hasTransportationNetwork) {
            routeButton.visibility = View.VISIBLE
            routeButton.setOnClickListener {
                if (routingPossible(event)) {
                    MapManager.getInstance().destinationPoi = event.mappedPoi
                    EventBus.getDefault().post(UIEvent("CALCULATE_ROUTE"))
                }
            }
        } else {
            routeButton.visibility = View.GONE
        }

        // Tapping the left area selects the event's POI as destination and sets the navigation
        // message to "true" before showing the feature info card.
        leftLayoutItemClick.setOnClickListener {
            if (routingPossible(event)) {
                MapManager.getInstance().destinationPoi = event.mappedPoi
                NavigationManager.getInstance().message = "true"
                NavigationManager.getInstance().showFeatureInfoCard(event.mappedPoi, context)
            }
        }

        if (event.color != null) {
            // Stored colours carry no alpha; subtracting 0x1000000 wraps them to fully opaque
            calendarColor.setBackgroundColor(event.color!!.toInt() - 0x1000000)
        } else {
            calendarColor.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite))
        }
    }

    private fun routingPossible(event: CalendarEvent): Boolean {
        // Null and empty locations are rejected alike; a location string with no mapped POI is
        // also not routable.
        return !event.eventLocation.isNullOrEmpty() && event.mappedPoi != null
    }

    /**
     * Views are looked up once per holder; each cast throws if the layout declares a different
     * view type for that id.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val startEventTimeTextView: TextView = view.findViewById<View>(R.id.start_event_time) as TextView
        val endEventTimeTextView: TextView = view.findViewById<View>(R.id.end_event_time) as TextView
        val eventTitleTextView: TextView = view.findViewById<View>(R.id.text_event_title) as TextView
        val eventLocationTextView: TextView = view.findViewById<View>(R.id.text_event_location) as TextView
        val etaTextView: TextView = view.findViewById<View>(R.id.text_event_eta) as TextView
        val routeButton: ImageView = view.findViewById<View>(R.id.btn_route) as ImageView
        val calendarColorView: View = view.findViewById<View>(R.id.cal_color)
        val leftLayoutItemClick: RelativeLayout = view.findViewById<View>(R.id.left_layout) as RelativeLayout
    }

    fun updateData(events: List<CalendarEvent>) {
        allEvents = events
        // notifyDataSetChanged is called after replaceAll, so every visible row is rebound even if
        // the SortedList reported finer changes.
        eventsSortedList.replaceAll(events)
        notifyDataSetChanged()
    }

    /**
     * Maps a menu index to a mode, for example 3 gives TIME_DESC; any index outside 0 to 3 falls
     * back to TIME_ASC.
     */
    fun changeSortType(type: Int) {
        sortType = when (type) {
            0 -> SortType.DISTANCE_ASC
            1 -> SortType.DISTANCE_DESC
            2 -> SortType.TIME_ASC
            3 -> SortType.TIME_DESC
            else -> SortType.TIME_ASC
        }

        allEvents?.let {
            updateData(it)
        }
    }

    /**
     * Returns true only when name equals the localized label of the active mode.
     */
    fun isDisplayTextForCurrentSortType(name: String): Boolean {
        return when (sortType) {
            SortType.DISTANCE_ASC -> name == context.getString(R.string.sort_event_distance_asc)
            SortType.DISTANCE_DESC -> name == context.getString(R.string.sort_event_distance_desc)
            SortType.TIME_ASC -> name == context.getString(R.string.sort_event_time_asc)
            SortType.TIME_DESC -> name == context.getString(R.string.sort_event_time_desc)
        }
    }

    class DistanceAscComparator : Comparator<CalendarEvent> {
        override fun compare(first: CalendarEvent, second: CalendarEvent): Int {
            // A missing distance counts as 0.0, so events without one sort first. For example,
            // null and 12.5 compare as 0.0 against 12.5, and the null one leads. Ties fall to
            // start time, then to the lower-cased title, which must be non-null once reached.
            var compare = (first.distanceToEventLocation ?: 0.0).compareTo(second.distanceToEventLocation ?: 0.0)
            if (compare == 0) {
                compare = first.startTime.compareTo(second.startTime)
            }
            if (compare == 0) {
                compare = first.title!!.toLowerCase().compareTo(second.title!!.toLowerCase())
            }
            return compare
        }
    }

    class DistanceDescComparator : Comparator<CalendarEvent> {
        override fun compare(first: CalendarEvent, second: CalendarEvent): Int {
            // Swapping the arguments reverses only the distance order, so events without a
            // distance (treated as 0.0) go last. The start-time and title tie-breaks stay
            // ascending.
            var compare = (second.distanceToEventLocation ?: 0.0).compareTo(first.distanceToEventLocation ?: 0.0)
            if (compare == 0) {
                compare = first.startTime.compareTo(second.startTime)
            }
            if (compare == 0) {
                compare = first.title!!.toLowerCase().compareTo(second.title!!.toLowerCase())
            }
            return compare
        }
    }

    class TimeAscComparator : Comparator<CalendarEvent> {
        override fun compare(first: CalendarEvent, second: CalendarEvent): Int {
            // Equal start times are broken by the lower-cased title; a null title throws only when
            // that tie-break is reached.
            var compare = first.startTime.compareTo(second.startTime)
            if (compare == 0) {
                compare = first.title!!.toLowerCase().compareTo(second.title!!.toLowerCase())
            }
            return compare
        }
    }

    class TimeDescComparator : Comparator<CalendarEvent> {
        override fun compare(first: CalendarEvent, second: CalendarEvent): Int {
            // Only the start time is reversed; titles still break ties alphabetically ascending.
            var compare = second.startTime.compareTo(first.startTime)
            if (compare == 0) {
                compare = first.title!!.toLowerCase().compareTo(second.title!!.toLowerCase())
            }
            return compare
        }
    }
}
