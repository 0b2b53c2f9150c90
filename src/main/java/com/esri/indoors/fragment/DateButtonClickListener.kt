/*
 * Click listener that opens a date picker with Today, OK and Cancel buttons. The picker starts on
 * the year, month and day of the shared CalendarManager calendar.
 */
package com.esri.indoors.fragment

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import com.esri.indoors.R
import com.esri.indoors.managers.CalendarManager
import java.util.Calendar

class DateButtonClickListener(
    internal val fragment: MapFragment,
    internal val dateSelectedListener: DatePickerDialog.OnDateSetListener,
    internal val context: Context
) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        val calendarInstance = CalendarManager.getInstance().calendar
        // fragment.activity is cast to Context without a null check, so a click while the fragment
        // is detached throws.
        val calendarDialog = DatePickerDialog(
            fragment.activity as Context, dateSelectedListener,
            calendarInstance[Calendar.YEAR],
            calendarInstance[Calendar.MONTH],
            calendarInstance[Calendar.DAY_OF_MONTH]
        )
        calendarDialog.apply {
            // The Today and OK listeners get both this listener and the dialog, which gives them
            // the fragment, the date-set listener and the context.
            setButton(
                DialogInterface.BUTTON_NEUTRAL,
                fragment.getString(R.string.today),
                DatePickerTodayListener(this@DateButtonClickListener, this)
            )
            setButton(
                DialogInterface.BUTTON_POSITIVE,
                fragment.getString(R.string.ok),
                DatePickerOkListener(this@DateButtonClickListener, this)
            )
            // The Cancel listener gets only the dialog.
            setButton(
                DialogInterface.BUTTON_NEGATIVE,
                fragment.getString(R.string.cancel),
                DatePickerCancelListener(this)
            )
            // All three buttons are set before show(), and each setButton replaces the dialog's
            // default button of the same kind.
            show()
        }
    }
}
