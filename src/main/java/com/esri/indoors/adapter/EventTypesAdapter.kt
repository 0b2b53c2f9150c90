/*
 * Lists the event type names known to CalendarManager, each with a tappable indicator that shows
 * whether the type is active. The list starts empty, so updateData must be called to load the keys
 * of getAvailableEventTypes. Tapping an indicator flips the stored value through CalendarManager
 * and reloads the list, and getView then reads the new state. Rows reuse the calendar settings
 * layout, with the account name line cleared and hidden.
 */
package com.esri.indoors.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.esri.indoors.R
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.CalendarManager
import com.esri.indoors.models.DBCalendar

class EventTypesAdapter(private val context: Context) : BaseAdapter() {
    private var dataSource: List<String> = listOf()
    private val inflater : LayoutInflater
            = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    private class ViewHolder {
        var calendarDisplayNameTextView: TextView? = null
        var activeImageView: ImageView? = null
        var accountNameTextView: TextView? = null
    }

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val eventType = dataSource[position]
        // This value is read once per bind, and the click listener below captures it, so a tap
        // writes its opposite.
        val isEventTypeActive = CalendarManager.getInstance().getValueForType(eventType)

        var view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_calendar_settings, parent, false)
            holder = ViewHolder()
            holder.activeImageView = view.findViewById(R.id.active_image) as ImageView
            holder.calendarDisplayNameTextView = view.findViewById(R.id.calendar_display_name) as TextView
            holder.accountNameTextView = view.findViewById(R.id.account_name) as TextView
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val activeImageView = holder.activeImageView
        val calendarDisplayNameTextView = holder.calendarDisplayNameTextView
        val accountNameTextView = holder.accountNameTextView
        // The account name is emptied and hidden on every bind, so no leftover text from a
        // recycled row shows.
        accountNameTextView?.text = ""
        accountNameTextView?.visibility = View.GONE
        calendarDisplayNameTextView?.text = eventType

        if (isEventTypeActive) {
            activeImageView?.setImageResource(R.drawable.ic_checkbox_marked_circle)
        } else {
            activeImageView?.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp)
        }
        activeImageView?.setColorFilter(BrandingManager.getInstance().onWhiteColor)

        // A new listener replaces the old one on each bind, so a recycled row toggles its current
        // event type rather than the one it showed before.
        activeImageView?.setOnClickListener {
            CalendarManager.getInstance().setValueForType(eventType, !isEventTypeActive)
            updateData()
        }

        return view
    }


    /**
     * Rebuilds the list from the map's keys, so each name appears once and the order follows the
     * map's key iteration; notifyDataSetChanged makes the list rebind its visible rows.
     */
    fun updateData() {
        dataSource = CalendarManager.getInstance().getAvailableEventTypes().keys.toList()
        notifyDataSetChanged()
    }

    private fun isFirstItemInAccount(pos: Int): Boolean {
        if (pos == 0) {
            return true
        }
        else {
            val calendar = getItem(pos) as DBCalendar
            val prevCalendar = getItem(pos - 1) as DBCalendar
            if(calendar.accountName != prevCalendar.accountName) {
                return true
            }
        }
        return false
    }
}
