/*
 * Handles the dialog's today button by passing the device's current year, month and day to the
 * setup's date-set listener, as if the user had picked today.
 */
package com.esri.indoors.fragment

import android.app.DatePickerDialog
import android.content.DialogInterface
import java.util.Calendar

internal class DatePickerTodayListener(
    private val setup: DateButtonClickListener,
    private val dateDialog: DatePickerDialog
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Calendar.MONTH and the picker's month are both zero-based, so the values pass through
        // unchanged.
        with(Calendar.getInstance()) {
            setup.dateSelectedListener.onDateSet(
                dateDialog.datePicker,
                get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH)
            )
        }
    }
}
