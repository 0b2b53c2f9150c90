/*
 * Click handler that closes the meeting-room dialog and then shows an informational confirm
 * message. Only when that message reports a true result does it ask the manager, if one was given,
 * to reload the available meeting rooms.
 */
package com.esri.indoors.helpers

import android.app.Activity
import android.app.Dialog
import android.view.View
import com.esri.indoors.R
import com.esri.indoors.managers.ListMeetingRoomsManager

class MeetingRoomConfirmationClickListener(private val meetingRoomDialog: Dialog, private val activity: Activity, private val listMeetingRoomsManager: ListMeetingRoomsManager?) : View.OnClickListener {

    override fun onClick(view: View) {
        // The dialog is dismissed before the message is requested.
        meetingRoomDialog.dismiss()
        MessageHelper.showConfirmMessage(
                activity,
                activity.getString(R.string.select_meeting_from_booked_tab),
                activity.getString(R.string.info),
                activity.getString(R.string.ok),
                "",
                { result ->
                    if (result) {
                        // With a null manager, confirming does nothing further.
                        listMeetingRoomsManager?.initializeAvailableMeetingRooms(activity)
                    }
                }
        )
    }
}
