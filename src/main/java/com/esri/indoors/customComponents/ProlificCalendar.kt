package com.esri.indoors.customComponents

import android.app.Activity
import android.app.AlertDialog
import com.esri.indoors.R
import com.esri.indoors.helpers.Utilities
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import java.util.Calendar

/**
 * A date picker dialog around a month calendar. Days of the shown month can be marked as fully or
 * partly booked.
 */
class ProlificCalendar private constructor(activity: Activity, date: Calendar) {

    private val calendarView = MaterialCalendarView(activity)
    private val fullyBookedDecorator = BookedDecorator(activity, BookedDecoratorType.FULL, emptyList())
    private val partlyBookedDecorator = BookedDecorator(activity, BookedDecoratorType.PARTIAL, emptyList())

    private var okPressedListener: ((Calendar?) -> Unit)? = null
    private var cancelPressedListener: (() -> Unit)? = null
    private var monthChangedListener: ((Calendar?) -> Unit)? = null

    init {
        calendarView.setSelectedDate(CalendarDay.from(date))
        calendarView.setCurrentDate(CalendarDay.from(date))
        calendarView.addDecorators(fullyBookedDecorator, partlyBookedDecorator)
        calendarView.setOnMonthChangedListener { _, month -> monthChangedListener?.invoke(month?.calendar) }

        AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
            .setView(calendarView)
            .setPositiveButton(activity.getString(R.string.ok)) { _, _ ->
                okPressedListener?.invoke(calendarView.selectedDate?.calendar)
            }
            .setNegativeButton(activity.getString(R.string.cancel)) { dialog, _ -> dialog.cancel() }
            // Back, a tap outside and the cancel button all end here.
            .setOnCancelListener { cancelPressedListener?.invoke() }
            .create()
            .show()
    }

    fun setOkPressedListener(listener: (Calendar?) -> Unit) {
        okPressedListener = listener
    }

    fun setCancelPressedListener(listener: () -> Unit) {
        cancelPressedListener = listener
    }

    fun setMonthChangedListener(listener: (Calendar?) -> Unit) {
        monthChangedListener = listener
    }

    /**
     * Marks the days of the month that the events cover: a day covered from start to end is
     * fully booked, a day with any event on it partly booked. Events without a start or end are
     * left out; an empty list clears the marks.
     */
    fun setScheduledEvents(events: List<Pair<Calendar?, Calendar?>>, month: Calendar) {
        val bookings = events.mapNotNull { (start, end) ->
            if (start != null && end != null) ProlificCalendarEvent(start, end) else null
        }

        val fullDays = mutableListOf<CalendarDay>()
        val partialDays = mutableListOf<CalendarDay>()
        val day = Utilities.getCalendarAtBeginningOfMonth(month)
        val endOfMonth = Utilities.getCalendarAtEndOfMonth(month).timeInMillis

        while (day.timeInMillis <= endOfMonth) {
            val dayStart = day.timeInMillis
            val nextDay = Utilities.copyCalendar(day).apply { add(Calendar.DAY_OF_MONTH, 1) }
            val dayEnd = nextDay.timeInMillis

            // Events on this day, cut to the day and ordered by start.
            val parts = bookings
                .map { Pair(maxOf(it.startTime.timeInMillis, dayStart), minOf(it.endTime.timeInMillis, dayEnd)) }
                .filter { it.first < it.second }
                .sortedBy { it.first }

            if (parts.isNotEmpty()) {
                var coveredUntil = dayStart
                for ((start, end) in parts) {
                    if (start > coveredUntil) break
                    coveredUntil = maxOf(coveredUntil, end)
                }
                if (coveredUntil >= dayEnd) fullDays.add(CalendarDay.from(day)) else partialDays.add(CalendarDay.from(day))
            }
            day.timeInMillis = dayEnd
        }

        fullyBookedDecorator.days = fullDays
        partlyBookedDecorator.days = partialDays
        calendarView.invalidateDecorators()
    }

    companion object {
        /**
         * Shows the dialog with the date selected. Without an activity nothing is shown and null is
         * returned.
         */
        fun asDialog(activity: Activity?, date: Calendar): ProlificCalendar? {
            return activity?.let { ProlificCalendar(it, date) }
        }
    }
}
