/*
 * Handles a click on the create-meeting button for one poi and time range, taking one of two paths
 * depending on MapManager's reservation-model setting. Without that model it asks the fragment's
 * meetingRoomsManager to create the meeting directly. With it, a confirmation dialog is shown and
 * its answer goes to a MeetingConfirmedHandler built from this listener.
 */
package com.esri.indoors.fragment

import android.view.View
import androidx.fragment.app.FragmentActivity

import com.esri.indoors.helpers.IndoorsReservationModelHelper
import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.Poi

import java.util.Calendar

/**
 * These fields are public because MeetingConfirmedHandler reads fragment, poi and activityContext
 * back from this listener.
 */
class CreateMeetingClickListener(val fragment: MapFragment,
                                 val poi: Poi,
                                 val activityContext: FragmentActivity,
                                 val startDate: Calendar,
                                 val endDate: Calendar) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (!MapManager.getInstance().useIndoorsReservationModel()) {
            this.fragment.meetingRoomsManager.handleCreateMeetingButtonOnClick(
                this.poi, this.activityContext, this.startDate, this.endDate, true, true)
            // for IndoorsReservationModel
        } else {
            val indoorsReservationModelHelper = IndoorsReservationModelHelper.getInstance()
            indoorsReservationModelHelper.showMeetingRoomConfirmationDialog(
                this.activityContext, this.startDate, this.endDate, this.poi,
                this.fragment.meetingRoomsManager, false, true, true,
                MeetingConfirmedHandler(this))
        }
    }
}
