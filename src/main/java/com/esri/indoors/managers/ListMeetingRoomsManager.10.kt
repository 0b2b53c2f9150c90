package com.esri.indoors.managers

import android.app.Activity
import com.esri.indoors.R
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.models.Poi
import com.esri.indoors.models.Site
import java.util.Calendar

class ListMeetingRoomsManager {

    // Holds the meeting room start and end times, the all-day flag, the selected equipment
    // and the default site, and shows the meeting room conflict dialog.
    companion object {
        var defaultSite: Site? = null
        var isAllDayMtg = false
        private var mtgRoomStartDate: Calendar
        private var mtgRoomEndDate: Calendar
        var selectedEquipment: Set<String> = emptySet()

        init {
            mtgRoomStartDate = defaultStartTime()
            mtgRoomEndDate = defaultEndTime()
        }

        /**
         * Default start time: If now is Nov 29 at 11:12, we start at Nov 29 at 11:30.
         * If now is Nov 29 at 23:45, we start at Nov 30 at 00:00.
         */
        fun defaultStartTime(): Calendar {
            val startDate = Calendar.getInstance()
            val hour = startDate.get(Calendar.HOUR_OF_DAY)
            val min = startDate.get(Calendar.MINUTE)
            // Only between 23:00 and 23:30 is the time moved 30 minutes forward before rounding,
            // e.g. 23:10 becomes 23:40.
            if (hour == 23 && min <= 30) {
                startDate.add(Calendar.MINUTE, 30)
            }
            Utilities.roundToNextHalfHour(startDate, true)
            return startDate
        }

        /**
         * Default end time: one hour after start time.
         */
        fun defaultEndTime(): Calendar {
            // This takes its own clock reading and does not read the stored start time.
            val endTime = defaultStartTime()
            endTime.add(Calendar.HOUR_OF_DAY, 1)
            return endTime
        }

        fun getStartDate(): Calendar {
            // A copy is returned and widened to the start of the day for all-day meetings, so the
            // stored start is never changed here.
            val startDate = Utilities.copyCalendar(mtgRoomStartDate)
            if (isAllDayMtg) {
                Utilities.setCalendarTimeToBeginningOfDay(startDate)
            }
            return startDate
        }

        fun getEndDate(): Calendar {
            // Same as the start date, but widened to the end of the day.
            val endDate = Utilities.copyCalendar(mtgRoomEndDate)
            if (isAllDayMtg) {
                Utilities.setCalendarTimeToEndOfDay(endDate)
            }
            return endDate
        }

        fun setDefaultStartEndTimes() {
            isAllDayMtg = false
            mtgRoomStartDate = defaultStartTime()
            mtgRoomEndDate = defaultEndTime()
        }

        fun setStartEndTimes(startTime: Calendar, endTime: Calendar) {
            // the all-day flag follows from the given times, the times themselves are kept exactly
            isAllDayMtg = Utilities.isAllDay(startTime, endTime)
            // The caller's Calendar objects are stored by plain assignment, so later changes to
            // them by the caller also change the stored times.
            mtgRoomStartDate = startTime
            mtgRoomEndDate = endTime
        }

        /**
         * Shows that the meeting room is not available, with options to view the list
         * and/or the room's schedule depending on the given flags.
         */
        fun showMeetingRoomConflictDialog(
            activityContext: Activity,
            poi: Poi?,
            startDate: Calendar,
            endDate: Calendar,
            showListOption: Boolean,
            showScheduleOption: Boolean
        ) {
            val message = String.format(
                activityContext.getString(R.string.mtg_room_not_available_message),
                poi?.name,
                Utilities.formatTime(startDate),
                Utilities.formatTime(endDate)
            )

            // Choosing the list option adopts the conflicting times as the current meeting room
            // times.
            val showListHandler: () -> Unit = {
                setStartEndTimes(startDate, endDate)
            }
            val showScheduleHandler: () -> Unit = {}
            val okHandler: () -> Unit = {}

            var positiveButtonText = activityContext.getString(R.string.mtg_room_show_list_title)
            var positiveHandler: () -> Unit = showListHandler
            // Empty texts and null handlers are kept unless one of the branches below fills them.
            var neutralButtonText = ""
            var neutralHandler: (() -> Unit)? = null
            var negativeButtonText = ""
            var negativeHandler: (() -> Unit)? = null

            // The positive button is always set, either here or by its initial value.
            if (showListOption && showScheduleOption) {
                // with both options, three buttons are presented
                neutralButtonText = activityContext.getString(R.string.mtg_room_see_schedule_title)
                neutralHandler = showScheduleHandler
                negativeButtonText = activityContext.getString(R.string.ok)
                negativeHandler = okHandler
            } else if (showListOption) {
                // option to view list, plus ok
                neutralButtonText = activityContext.getString(R.string.ok)
                neutralHandler = okHandler
            } else if (showScheduleOption) {
                // option to see the meeting room's schedule, plus ok
                positiveButtonText = activityContext.getString(R.string.mtg_room_see_schedule_title)
                positiveHandler = showScheduleHandler
                neutralButtonText = activityContext.getString(R.string.ok)
                neutralHandler = okHandler
            } else {
                // only ok
                positiveButtonText = activityContext.getString(R.string.ok)
                positiveHandler = okHandler
            }

            MessageHelper.showMessageWithMultipleOptions(
                activityContext,
                activityContext.getString(R.string.info),
                message,
                positiveButtonText,
                neutralButtonText,
                negativeButtonText
            ) { option: Int ->
                when (option) {
                    // The callback index maps 0, 1 and 2 to the positive, neutral and negative
                    // buttons, and any other index is ignored.
                    0 -> positiveHandler()
                    1 -> neutralHandler?.invoke()
                    2 -> negativeHandler?.invoke()
                }
            }
        }

        fun clearSelectedEquipment() {
            // Only the equipment is reset, and the times and default site stay as they are.
            selectedEquipment = emptySet()
        }
    }
}
