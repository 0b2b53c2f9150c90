/*
 * Applies the date chosen in the picker when its confirm button is pressed. The shared calendar is
 * reset to that day and its cached data cleared, the fragment's day label is reformatted from the
 * updated calendar, and the schedule list is refreshed.
 */
package com.esri.indoors.fragment

import android.app.DatePickerDialog
import android.content.DialogInterface
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.CalendarManager

internal class DatePickerOkListener(
    private val setup: DateButtonClickListener,
    private val dateDialog: DatePickerDialog
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        with(CalendarManager.getInstance()) {
            setCalendarAndClearCachedData(
                dateDialog.datePicker.year, dateDialog.datePicker.month,
                dateDialog.datePicker.dayOfMonth
            )
            setup.fragment.schedulesDayDisplayText?.text =
                Utilities.formatDayDatePickerText(setup.context, calendar)
        }
        // Runs after the calendar change, so the list is rebuilt for the newly selected day.
        setup.fragment.updateSchedulesCalendarList()
    }
}
