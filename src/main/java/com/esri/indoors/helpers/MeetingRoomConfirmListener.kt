package com.esri.indoors.helpers

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.esri.indoors.R
import com.esri.indoors.indoorsModel.IndoorsSchema.ReservationAllDay
import com.esri.indoors.indoorsModel.IndoorsSchema.ReservationState
import com.esri.indoors.managers.ListMeetingRoomsManager
import com.esri.indoors.models.Poi
import java.util.Calendar
import kotlin.jvm.internal.Ref
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

/**
 * Used to handle when the user presses the confirm button, in the dialog that asks for a title before reserving a
 * meeting room, or scheduling a meeting room. The [confirmedLayout], [mtgAddCalendarNowBtn], and [mtgLaterCalendarBtn]
 * refer to the elements of the dialog that appear after the user successfully reserves or schedules a meeting room,
 * and the add to calendar button and later button are used to handle whether to add an event to the user's calendar
 * by pressing yes, or no respectively.
 */
internal class MeetingRoomConfirmListener(private val helper: IndoorsReservationModelHelper,
                                          private val activity: Activity,
                                          private val meetingRoomDialog: Dialog,
                                          private val meetingTitle: Ref.ObjectRef<String>,
                                          private val meetingTitleEditText: EditText?,
                                          private val progressBar: ProgressBar?,
                                          private val bookingSummary: LinearLayout?,
                                          private val mtgConfirmBtn: TextView,
                                          private val dismissBtn: TextView?,
                                          private val startDate: Calendar,
                                          private val endDate: Calendar,
                                          private val poi: Poi?,
                                          private val confirmedLayout: LinearLayout?,
                                          private val mtgAddCalendarNowBtn: TextView?,
                                          private val mtgLaterCalendarBtn: TextView?,
                                          private val callback: ((Boolean) -> Unit)?,
                                          private val showListOptionOnConflict: Boolean,
                                          private val showScheduleOptionOnConflict: Boolean) : View.OnClickListener {

    // Puts the dialog into a progress state, submits a PENDING reservation, then switches to the
    // confirmation view or the error handling on the UI thread.
    override fun onClick(v: View?) {
        // Hide the keyboard.
        Utilities.hideKeyboard(activity, meetingRoomDialog)

        // Get the meeting title from the EditText.
        meetingTitle.element = meetingTitleEditText?.text.toString()

        // Show the ProgressBar, clear the dialog title, and hide the booking summary.
        progressBar?.visibility = View.VISIBLE
        meetingRoomDialog.setTitle("")
        bookingSummary?.visibility = View.GONE

        // Hide the confirm and dismiss buttons while the reservation is in progress.
        mtgConfirmBtn.visibility = View.INVISIBLE
        dismissBtn?.visibility = View.INVISIBLE

        // The all-day status is derived from the dates themselves. The same value is reused for
        // the retry message if the reservation fails.
        val allDayStatus = if (Utilities.isAllDay(startDate, endDate)) {
            ReservationAllDay.ALL_DAY
        } else {
            ReservationAllDay.NOT_ALL_DAY
        }

        // meetingTitle.element is set above, before this call, and the reservation uses that
        // stored text.
        helper
                .reservePoi(startDate, endDate, poi, allDayStatus, activity,
                        ReservationState.PENDING, meetingTitle.element)
                .successUi {
                    // update UI after reservation successfully created...
                    progressBar?.visibility = View.GONE
                    meetingRoomDialog.setTitle(activity.getString(R.string.booking_confirmed))
                    confirmedLayout?.visibility = View.VISIBLE

                    // Offer to add the meeting to the calendar.
                    mtgAddCalendarNowBtn?.visibility = View.VISIBLE
                    // The confirm and dismiss buttons stay hidden after success, and these
                    // calendar buttons take their place.
                    mtgLaterCalendarBtn?.visibility = View.VISIBLE

                    // Notify the caller of the result.
                    callback?.invoke(true)
                }
                .failUi {
                    // Something went wrong, close the dialog, and let the user know what happened.
                    meetingRoomDialog.dismiss()

                    // Conflicts open the conflict dialog with the caller's list and schedule
                    // options. Any other error goes to the retry or reportable error message.
                    if (it.isConflictError) {
                        ListMeetingRoomsManager
                                .showMeetingRoomConflictDialog(activity, poi, startDate, endDate, showListOptionOnConflict,
                                        showScheduleOptionOnConflict)
                    } else {
                        // Call the error helper in case of other errors.
                        helper
                                .showRetryMessageOrReportableErrorMessage(activity, startDate, endDate, poi, allDayStatus)
                    }

                    // Notify the caller of the result.
                    callback?.invoke(false)
                }
    }

}
