/*
 * Error callback that ignores the exception it receives and shows a fixed calendar reservation
 * error message on the activity.
 */
package com.esri.indoors.helpers

import android.app.Activity
import com.esri.indoors.R

class ShowCalendarErrorMessage(private val activity: Activity) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        val message = activity.getString(R.string.reservation_in_calendar_error)
        MessageHelper.showMessage(activity, message)
    }

}
