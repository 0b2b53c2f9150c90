/*
 * Binds a list of calendar records to list rows. Each row shows an optional account header, a
 * title and a tinted check or empty-circle icon. Rows are inflated once and then recycled, with
 * their child views cached in a ViewHolder kept in the row's tag. The account header appears only
 * on the first row of each run of calendars that share an account name, so the list must be
 * grouped by account for each account to get one header.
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
import com.esri.indoors.models.DBCalendar

class CalendarSettingsAdapter(private val context: Context, private val dataSource: List<DBCalendar>) : BaseAdapter() {

    private val inflater: LayoutInflater

    init {
        this.inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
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
        val calendar = dataSource[position]

        // Reuse the view if possible, otherwise inflate
        var rowView = convertView
        val holder: ViewHolder
        // A new row looks up its three child views once and stores them in the tag, so later reuse
        // of this row skips findViewById.
        if (null == rowView) {
            rowView = inflater.inflate(R.layout.list_item_calendar_settings, parent, false)

            holder = ViewHolder()
            holder.activeImageView = rowView.findViewById(R.id.active_image) as ImageView
            holder.calendarDisplayNameTextView = rowView.findViewById(R.id.calendar_display_name) as TextView
            holder.accountNameTextView = rowView.findViewById(R.id.account_name) as TextView
            rowView.tag = holder
        } else {
            holder = rowView.tag as ViewHolder
        }

        val activeImageView = holder.activeImageView
        val calendarDisplayNameTextView = holder.calendarDisplayNameTextView
        val accountNameTextView = holder.accountNameTextView

        // Always hide account name unless calendar is first child of account
        if (isFirstItemInAccount(position)) {
            accountNameTextView?.text = calendar.accountName?.toUpperCase()
            accountNameTextView?.visibility = View.VISIBLE
        } else {
            // The text is cleared and the view hidden because a recycled row may still hold the
            // header from the position it showed before.
            accountNameTextView?.text = ""
            accountNameTextView?.visibility = View.GONE
        }

        // Display name can be null, so be explicit about title for events
        if (calendar.displayName == calendar.accountName) {
            calendarDisplayNameTextView?.text = context.resources.getString(R.string.calendar_events)
        } else if (calendar.displayName.isNullOrEmpty()) {
            calendarDisplayNameTextView?.text = context.resources.getString(R.string.calendar)
        }
        else {
            calendarDisplayNameTextView?.text = calendar.displayName
        }

        // Set active indicator and colour
        if (calendar.useCalendar) {
            activeImageView?.setImageResource(R.drawable.ic_checkbox_marked_circle)
        } else {
            activeImageView?.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp)
        }

        // A missing colour becomes 0, so the filter below gets 0 - 0x1000000, which is 0xFF000000
        // as an Int: opaque black.
        val colour = calendar.color ?: 0
        // Subtracting 0x1000000 turns a zero alpha byte into a fully opaque one
        activeImageView?.setColorFilter(colour - 0x1000000)

        return rowView
    }

    /**
     * Compares the account name with the row just above. Two adjacent null names count as the same
     * account, and position 0 always starts a group. For example, accounts A, A, B give true,
     * false, true.
     */
    private fun isFirstItemInAccount(pos: Int): Boolean {

        if (pos == 0) {
            return true
        }

        val calendarCurr = getItem(pos) as DBCalendar
        val calendarPrev = getItem(pos - 1) as DBCalendar

        return calendarCurr?.accountName != calendarPrev?.accountName
    }

    private class ViewHolder {
        var activeImageView: ImageView? = null
        var calendarDisplayNameTextView: TextView? = null
        var accountNameTextView: TextView? = null
    }
}
