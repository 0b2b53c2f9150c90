package com.esri.indoors.helpers

import android.app.Activity
import android.app.Dialog
import android.view.View
import com.esri.indoors.managers.ListMeetingRoomsManager

/**
 * Used to handle when the user presses the dismiss button in both the dialog that asks for a title before reserving a
 * meeting room, or scheduling a meeting room, and the dialog which asks whether to add an event to the calendar,
 * after successfully scheduling or reserving a meeting room.
 */
internal class MeetingRoomDismissListener(private val callback: ((Boolean) -> Unit)?,
                                          private val meetingRoomDialog: Dialog,
                                          private val listMeetingRoomsManager: ListMeetingRoomsManager?,
                                          private val activity: Activity) : View.OnClickListener {
    /**
     * Reports false to the caller before the dialog closes, then refreshes the available meeting
     * rooms for the activity.
     */
    override fun onClick(p0: View?) {
        callback?.invoke(false)
        meetingRoomDialog.dismiss()

        // Runs after dismiss, and is skipped when no manager was given.
        listMeetingRoomsManager?.initializeAvailableMeetingRooms(activity)
    }
}
