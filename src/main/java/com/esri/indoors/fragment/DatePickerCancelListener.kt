/*
 * Dialog button listener that closes the date picker without changing the selected date or any
 * schedule data.
 */
package com.esri.indoors.fragment

import android.app.DatePickerDialog
import android.content.DialogInterface

internal class DatePickerCancelListener(
    private val dateDialog: DatePickerDialog
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dateDialog.dismiss()
    }
}
