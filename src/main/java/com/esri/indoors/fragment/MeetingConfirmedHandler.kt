/*
 * When the confirmation dialog answers true, hands the listener's context and poi to the
 * fragment's handleBookScheduleAndCreateMeetingButtons; false does nothing.
 */
package com.esri.indoors.fragment

class MeetingConfirmedHandler(private val listener: CreateMeetingClickListener) : (Boolean) -> Unit {
    override fun invoke(confirmed: Boolean) {
        if (confirmed) {
            this.listener.fragment.handleBookScheduleAndCreateMeetingButtons(
                this.listener.activityContext, this.listener.poi, null)
        }
    }
}
