/*
 * Manages a device-tracking schedule made of selected weekdays plus a start and stop time, and
 * answers whether the current moment falls inside that schedule. The companion's checks read the
 * stored schedule from AppSharedPreferences and compare clock times placed on a common base day.
 * The singleton instance binds views under deviceTrackingLayout, fills them from preferences, and
 * keeps the working selection in shared companion fields (selectedDays, startTime24HrString,
 * endTime24HrString). Listeners on the day buttons, time pickers and switch update those fields,
 * refresh the summary text and write changes back through saveAndUpdateSchedule.
 * deviceTrackingLayout must be set before initializeDayTimePicker, and configureScheduler attaches
 * the picker listeners only once the chevron is tapped.
 */
package com.esri.indoors.helpers

import android.app.TimePickerDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.esri.indoors.R
import com.esri.indoors.managers.BrandingManager

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * DayTimePickerHelper assists with:
 * 1. selecting time and days of the week using a time picker dialog and day buttons.
 * 2. saving the schedule settings after changing the time picker settings.
 */
class DayTimePickerHelper  {

    internal val TAG = javaClass.simpleName

    /**
     * Companion state is shared by every instance, so the selection edited through the singleton
     * is the same one that saveAndUpdateSchedule and scheduleSetDisplayTextString read.
     */
    companion object {

        //lazily created shared instance
        val instance: DayTimePickerHelper by lazy { Holder.INSTANCE }

        //Days of the week:
        //1 = Sunday
        //2 = Monday
        //3 = Tuesday
        //4 = Wednesday
        //5 = Thursday
        //6 = Friday
        //7 = Saturday
        fun defaultWeekDays(context: Context): Set<String> {
            // These strings match the java.util.Calendar DAY_OF_WEEK numbering (SUNDAY = 1 to
            // SATURDAY = 7), which is how days are stored and compared throughout.
            return setOf("2", "3", "4", "5", "6")
        }

        /**
         * Decides which calendar day a moment in the schedule belongs to: the current day for an
         * ordinary window, or for an overnight window either the current day (before midnight) or
         * the previous day (after midnight). Times are compared only within the overnight branch.
         */
        fun isCurrentDayValid(context: Context): Boolean {
            var currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
            val scheduledWeekdays = AppSharedPreferences.getTrackerScheduleSelectedDays(context)
            val stopTime = AppSharedPreferences.getTrackerScheduleEndTime(context)
            val stopTimeMillis = Calendar.getInstance().apply {
                // Parsing with only a time pattern puts each value on the same base date, so the
                // timeInMillis comparisons below compare clock times alone.
                SimpleDateFormat("HH:mm:ss").parse(stopTime)?.let { time = it }
            }
            // The current time is formatted and then parsed again so that it lands on the same
            // base date as the stored start and stop times; a fresh helper is built here only to
            // read timeStorageFormat.
            val timeMillis = SimpleDateFormat(DayTimePickerHelper().timeStorageFormat).format(Date())
            val currentTimeMillis = Calendar.getInstance().apply {
                SimpleDateFormat("HH:mm:ss").parse(timeMillis)?.let { time = it }
            }

            val startTime = AppSharedPreferences.getTrackerScheduleStartTime(context)
            val startTimeMillis = Calendar.getInstance().apply {
                SimpleDateFormat("HH:mm:ss").parse(startTime)?.let { time = it }
            }

            // A start later than the stop means the window crosses midnight and belongs to the day
            // on which it started.
            if (startTimeMillis.timeInMillis > stopTimeMillis.timeInMillis) { //reverse start and stop time schedule. examples: 19:00 - 7:00 | 21:00 - 6:00 | 23:59 - 0:00
                val endOfDay = Calendar.getInstance().apply {
                    SimpleDateFormat("HH:mm:ss").parse("23:59:59")?.let { time = it }
                }
                val startOfDay = Calendar.getInstance().apply {
                    SimpleDateFormat("HH:mm:ss").parse("00:00:00")?.let { time = it }
                }
                //current time is between the start time and midnight: check the current day
                //current time is between midnight and the stop time: check the previous day
                if ((currentTimeMillis.timeInMillis >= startTimeMillis.timeInMillis &&
                            currentTimeMillis.timeInMillis <= endOfDay.timeInMillis)) {
                    return scheduledWeekdays.contains(currentDay.toString())
                } else if ((currentTimeMillis.timeInMillis >= startOfDay.timeInMillis &&
                            currentTimeMillis.timeInMillis < stopTimeMillis.timeInMillis)) {
                    // Sunday (1) has no day 0, so the previous day wraps to Saturday (7).
                    if (currentDay.toString() == "1") {
                        return scheduledWeekdays.contains("7")
                    }
                    // Example: window 19:00 to 07:00, now Wednesday (4) at 03:00; the window began
                    // Tuesday, so "3" is looked up.
                    currentDay -= 1
                    return scheduledWeekdays.contains(currentDay.toString())
                } else {
                    // In an overnight window this covers times from the stop time up to the start,
                    // such as 12:00 for a 19:00 to 07:00 window, and also a current time exactly
                    // equal to the stop time.
                    return false
                }
            } else {
                // For a same-day window only the day is checked here; whether the clock is inside
                // the window is left to isCurrentTimeBetweenStartAndStopTime.
                return scheduledWeekdays.contains(currentDay.toString())
            }
        }

        /**
         * Returns true only when the current clock time lies in the half-open window [start,
         * stop), including windows that cross midnight, by moving times forward one day so that
         * start, current and stop come out in order.
         */
        fun isCurrentTimeBetweenStartAndStopTime(context: Context):Boolean {
            var isCurrentTimeBetweenStartAndStop = false
            var startTime: Date?
            var currentTime: Date?
            var stopTime: Date?
            val regex = Regex("^([0-1][0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9])$")
            var startTimeString = AppSharedPreferences.getTrackerScheduleStartTime(context)
            var stopTimeString = AppSharedPreferences.getTrackerScheduleEndTime(context)
            val timeString = SimpleDateFormat(DayTimePickerHelper().timeStorageFormat).format(Date())
            // The anchored pattern accepts only complete HH:mm:ss values with hours 00 to 23; if
            // any of the three strings fails it, the result stays false.
            if (regex.containsMatchIn(startTimeString) && regex.containsMatchIn(stopTimeString) && regex.containsMatchIn(timeString)) {
                currentTime = Utilities.getTimeFromString(timeString)
                var currentTimeMillis = Calendar.getInstance().apply {
                    currentTime?.let { time = it } }
                stopTime = Utilities.getTimeFromString(stopTimeString)
                var stopTimeMillis = Calendar.getInstance().apply {
                    stopTime?.let { time = it }  }
                startTime = Utilities.getTimeFromString(startTimeString)
                var startTimeMillis = Calendar.getInstance().apply {
                    startTime?.let { time = it } }
                //add a day when the schedule crosses midnight (e.g. 11:00 PM -> 6:00 AM)
                if (currentTime != null && startTime != null && stopTime != null) {
                    // A current time before the stop time is treated as falling on the following
                    // day.
                    if (currentTime.compareTo(stopTime) < 0) {
                        currentTimeMillis.add(Calendar.DAY_OF_MONTH, 1)
                        currentTime = currentTimeMillis.time
                    }

                    // For a same-day window the start is moved forward too, keeping it on the same
                    // day as a current time that was just moved.
                    if (startTime.compareTo(stopTime) < 0) {
                        startTimeMillis.add(Calendar.DAY_OF_MONTH, 1)
                        startTime = startTimeMillis.time
                    }
                    if (currentTime != null && !currentTime.before(startTime)) {
                        // Trace for 09:00 to 17:00 at 10:00: current and start both move to the
                        // next day, current is after the day-zero stop, so the stop moves as well
                        // and 10:00 is before 17:00, giving true. For 23:00 to 06:00 at 02:00:
                        // current moves forward, start stays, and the stop moves forward, giving
                        // true. At 12:00 current is before 23:00, giving false.
                        if (currentTime.after(stopTime)) {
                            stopTimeMillis.add(Calendar.DAY_OF_MONTH, 1)
                            stopTime = stopTimeMillis.time
                        }
                        isCurrentTimeBetweenStartAndStop = currentTime.before(stopTime)
                    }
                }
            }
            return isCurrentTimeBetweenStartAndStop
        }

        /**
         * Fallback used when no start time string is available, in the storage format.
         */
        fun defaultStartTime(): String {
            return "09:00:00"
        }

        /**
         * Fallback used when no stop time string is available, in the storage format.
         */
        fun defaultStopTime(): String {
            return "17:00:00"
        }

        /**
         * Reset to false by saveAndUpdateSchedule whenever a changed schedule is written.
         */
        var checkCurrentDayInModifiedDaysList: Boolean = false
        /**
         * Working start and stop times in HH:mm:ss form. They stay null until updateTimeFormat
         * runs, and while they are null the time pickers do not open.
         */
        internal var startTime24HrString: String? = null
        internal var endTime24HrString: String? = null
        /**
         * Working set of selected day numbers ("1" to "7"), loaded in initializeDayTimePicker and
         * edited by the day button listeners.
         */
        private var selectedDays: MutableSet<String> = mutableSetOf<String>()
        /**
         * Mirrors the system 12- or 24-hour setting and picks the display pattern for buttons,
         * summary text and pickers.
         */
        var is24HourTimeFormat:Boolean = false
    }

    /**
     * View references resolved by setUserControls; any that are not found stay null, and every use
     * goes through safe calls.
     */
    private var sundayButton: ToggleButton? = null
    private var mondayButton: ToggleButton? = null
    private var tuesdayButton: ToggleButton? = null
    private var wednesdayButton: ToggleButton? = null
    private var thursdayButton: ToggleButton? = null
    private var fridayButton: ToggleButton? = null
    private var saturdayButton: ToggleButton? = null
    internal var startTimeButton: Button? = null
    internal var endTimeButton: Button? = null
    private var dayLayout: LinearLayout? = null
    private var startTimeLayout: LinearLayout? = null
    private var endTimeLayout: LinearLayout? = null
    private var chevronButton: ImageButton? = null
    internal var scheduleSetDisplayText: TextView? = null
    var scheduleManagerSwitch: SwitchCompat? = null
    private var scheduleTrackerGrouper: LinearLayout? = null
    private var startTimeTextView: TextView? = null
    private var endTimeTextView: TextView? = null

    /**
     * Must be assigned before initializeDayTimePicker; while it is null every lookup in
     * setUserControls yields null.
     */
    var deviceTrackingLayout: RelativeLayout? = null

    /**
     * Holds the day buttons in Sunday-to-Saturday order, so index i stands for day number i + 1.
     */
    private val weekdaysButtonArray: MutableList<ToggleButton?> = mutableListOf<ToggleButton?>()

    /**
     * The down and up angles are swapped for right-to-left layouts so the chevron points the
     * correct way.
     */
    private val chevronRotationDown = if (Utilities.isPhoneSetToRTL()) 270F else 90F
    private val chevronRotationUp = if (Utilities.isPhoneSetToRTL()) 90F else 270F

    internal val timeDisplay12Format = "hh:mm aa"
    internal val timeDisplay24Format = "HH:mm"
    /**
     * The form used to store times and to compare them with the stored schedule.
     */
    internal val timeStorageFormat = "HH:mm:ss"
    internal val timeDelimiter = ":"

    /**
     * Creates the singleton lazily, behind the companion's instance property.
     */
    private object Holder { val INSTANCE = DayTimePickerHelper() }

    /**
     * Instantiate UI components
     */
    fun initializeDayTimePicker(activity: FragmentActivity) {
        // Views are bound first because the steps below write to them; branding comes last because
        // it styles the buttons collected here.
        setUserControls(activity)
        // The stored day set becomes the shared working selection that the day listeners change in
        // place.
        selectedDays = AppSharedPreferences.getTrackerScheduleSelectedDays(activity) as MutableSet<String>
        is24HourTimeFormat = DateFormat.is24HourFormat(activity)
        updateTimeFormat(is24HourTimeFormat, activity)
        // Sets the chevron angle without animation, based on the panel's current visibility.
        rotateChevron(false)
        applyBranding(activity)
    }

    /**
    * Update the time format
    *
    * @param activity - the [FragmentActivity] view
    */
    fun updateTimeFormat(isTimeFormat24Hour: Boolean, activity: FragmentActivity) {
        // Reads the stored start and stop strings, which must contain at least hour and minute
        // parts, writes them to the buttons in the chosen display pattern, and normalizes the
        // working strings to HH:mm:ss. Example: "09:00:00" shows as 09:00 in 24-hour mode and as
        // 09:00 AM in 12-hour mode in an English locale.
        val splitTime = AppSharedPreferences.getTrackerScheduleStartTime(activity).split(timeDelimiter)
        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, splitTime[0].toInt())
            set(Calendar.MINUTE, splitTime[1].toInt())
            // Seconds are optional in the stored string; when they are absent, the calendar keeps
            // its existing seconds.
            if (splitTime.size > 2) {
                set(Calendar.SECOND, splitTime[2].toInt())
            }
        }
        is24HourTimeFormat = isTimeFormat24Hour
        val timeFormatStyle = if (is24HourTimeFormat) { timeDisplay24Format } else { timeDisplay12Format }
        startTimeButton?.text = SimpleDateFormat(timeFormatStyle).format(calendar.time)
        // Overwrites any working start time with the stored value.
        startTime24HrString = SimpleDateFormat(timeStorageFormat).format(calendar.time)

        val splitEndTime = AppSharedPreferences.getTrackerScheduleEndTime(activity).split(timeDelimiter)
        calendar.set(Calendar.HOUR_OF_DAY, splitEndTime[0].toInt())
        calendar.set(Calendar.MINUTE, splitEndTime[1].toInt())
        if (splitEndTime.size > 2) {
            calendar.set(Calendar.SECOND, splitEndTime[2].toInt())
        }
        endTimeButton?.text = SimpleDateFormat(timeFormatStyle).format(calendar.time)
        endTime24HrString = SimpleDateFormat(timeStorageFormat).format(calendar.time)

        // Runs last because the summary reads the working strings and the format flag set above.
        scheduleSetDisplayText?.text = scheduleSetDisplayTextString(activity)
    }

    /**
    * Sets up the time and day picker on click listeners
    *
    * @param activity - the parent container
    */
    fun configureScheduler(activity: FragmentActivity) {
        // Each tap repopulates the day buttons, toggles the panel, reattaches the time picker
        // listeners (a new click listener replaces the old one) and then turns the chevron.
        chevronButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setWeekDaysView(activity)
                setLayoutVisibility()
                setStartTimeListener(activity)
                setEndTimeListener(activity)
                // Runs after the visibility toggle so that the angle matches the new state: up
                // when open, down when closed.
                rotateChevron()

                Log.d(TAG, "Configuring days of the week and time picker")
            }
        })
    }

    /**
     * Instantiate layout components
     */
    private fun setUserControls(activity: FragmentActivity) {
        // Resolves the views from deviceTrackingLayout and records the day buttons in day order.
        chevronButton = deviceTrackingLayout?.findViewById(R.id.down_chevron)
        scheduleSetDisplayText = deviceTrackingLayout?.findViewById(R.id.schedule_set_display_text)

        scheduleManagerSwitch = deviceTrackingLayout?.findViewById(R.id.device_tracking_schedule_switch)
        scheduleManagerSwitch?.visibility = View.VISIBLE
        // The checked state is applied before the listener is attached, so restoring it does not
        // trigger the listener's writes and side effects.
        scheduleManagerSwitch?.isChecked = AppSharedPreferences.getDeviceTrackingScheduleChecked(activity)
        setScheduleSwitchListener(activity)

        dayLayout = deviceTrackingLayout?.findViewById(R.id.tracker_schedule_day_settings)
        startTimeLayout = deviceTrackingLayout?.findViewById(R.id.tracker_schedule_start_time_settings)
        endTimeLayout = deviceTrackingLayout?.findViewById(R.id.tracker_schedule_end_time_settings)
        scheduleTrackerGrouper = deviceTrackingLayout?.findViewById(R.id.tracker_schedule_grouper)
        startTimeButton = deviceTrackingLayout?.findViewById(R.id.pickStartTimeBtn)
        endTimeButton = deviceTrackingLayout?.findViewById(R.id.pickEndTimeBtn)
        startTimeTextView = deviceTrackingLayout?.findViewById(R.id.tracker_schedule_start_time_tv)
        endTimeTextView = deviceTrackingLayout?.findViewById(R.id.tracker_schedule_end_time_tv)

        sundayButton = dayLayout?.findViewById(R.id.schedule_tracker_day_1)
        mondayButton = dayLayout?.findViewById(R.id.schedule_tracker_day_2)
        tuesdayButton = dayLayout?.findViewById(R.id.schedule_tracker_day_3)
        wednesdayButton = dayLayout?.findViewById(R.id.schedule_tracker_day_4)
        thursdayButton = dayLayout?.findViewById(R.id.schedule_tracker_day_5)
        fridayButton = dayLayout?.findViewById(R.id.schedule_tracker_day_6)
        saturdayButton = dayLayout?.findViewById(R.id.schedule_tracker_day_7)

        // The order of these calls sets each button's index and therefore its day number.
        weekdaysButtonArray.add(sundayButton)
        weekdaysButtonArray.add(mondayButton)
        weekdaysButtonArray.add(tuesdayButton)
        weekdaysButtonArray.add(wednesdayButton)
        weekdaysButtonArray.add(thursdayButton)
        weekdaysButtonArray.add(fridayButton)
        weekdaysButtonArray.add(saturdayButton)
    }

    /**
     * Points the chevron up while the day panel is visible and down otherwise, either animated or
     * set directly.
     */
    private fun rotateChevron(animate: Boolean = true) {
        var targetRot = chevronRotationDown
        if (dayLayout?.visibility == View.VISIBLE) { targetRot = chevronRotationUp }

        if (animate) {
            chevronButton?.animate()?.rotation(targetRot)?.interpolator
        } else {
            chevronButton?.rotation = targetRot
        }
    }

    /**
    * Toggle visibility of layouts that instantiate days of the week and time picker selections
    */
    private fun setLayoutVisibility() {
        // Expands only when all three sections are hidden; any other combination collapses all of
        // them.
        if (dayLayout?.visibility == View.GONE &&
                startTimeLayout?.visibility == View.GONE &&
                endTimeLayout?.visibility == View.GONE) {
            dayLayout?.visibility = View.VISIBLE
            startTimeLayout?.visibility = View.VISIBLE
            endTimeLayout?.visibility = View.VISIBLE
        } else {
            dayLayout?.visibility = View.GONE
            startTimeLayout?.visibility = View.GONE
            endTimeLayout?.visibility = View.GONE
        }
    }

    /**
     * Creates and sets text for the weekday button layouts using the calendar's week day date pattern
     * Send toggle button at current iteration, weekday integer and a set of selected days*
     * To configureWeekDayButton
     *
     * @param activity - the [FragmentActivity] view
     */
    fun setWeekDaysView(activity: FragmentActivity) {
        // Localized full day names, passed to the day listener only for its log message.
        val daysOfWeek = arrayListOf(activity.getString(R.string.sunday_text), activity.getString(R.string.monday_text), activity.getString(R.string.tuesday_text),
        activity.getString(R.string.wednesday_text), activity.getString(R.string.thursday_text), activity.getString(R.string.friday_text),
        activity.getString(R.string.saturday_text))

        // Index 0 to 6 picks the button, and index + 1 is the day number that the button stores.
        for (dayOfWeek in 0..6) {
            configureWeekDayButtons(weekdaysButtonArray[dayOfWeek], dayOfWeek, selectedDays)
            setWeekDayListener(activity, weekdaysButtonArray[dayOfWeek], daysOfWeek[dayOfWeek].toString(), dayOfWeek + 1)
        }
    }

    /**
     * @param weekdayButton - the toggle button to configure
     * @param dayOfWeek - zero-based index of the day, starting with Sunday
     * @param selectedWeekdays - a set of selected days, by default monday - friday
     *
     * Called by setWeekDaysView
     * Updates textOff and textOn properties of the weekday buttons in sunday - saturday order
    */
    private fun configureWeekDayButtons(weekdayButton: ToggleButton?, dayOfWeek: Int, selectedWeekdays: Set<String>) {
        // Labels the button with the locale's narrow day name and checks it when its day number is
        // in the selection. Buttons whose day is not selected are left in whatever checked state
        // they already had.
        var dayInt = dayOfWeek

        // The "EEEEE" pattern yields the narrow form of the day name.
        val formatter = SimpleDateFormat("EEEEE", Locale.getDefault())
        val calendar = Calendar.getInstance().apply {
            firstDayOfWeek = Calendar.SUNDAY
            set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
        }
        // Starting from Sunday and adding one day per slot gives seven names in Sunday-to-Saturday
        // order; the whole array is rebuilt on every call.
        val daysOfWeek = Array<String?>(7) { formatter.format(calendar.time).also {
            calendar.add(Calendar.DAY_OF_MONTH, 1) } }

        weekdayButton?.text = daysOfWeek[dayInt]
        weekdayButton?.textOff = daysOfWeek[dayInt]
        weekdayButton?.textOn = daysOfWeek[dayInt]

        // Converts the zero-based index to the stored day number, for example index 0 becomes "1"
        // (Sunday).
        dayInt++
        if ((selectedWeekdays.contains(dayInt.toString()) && weekdayButton != null)) {
            weekdayButton.isChecked = true
        }
    }

    //constructs the text for the Schedule Set display text view
    internal fun scheduleSetDisplayTextString(activity: FragmentActivity) : String {
        // Builds the one-line summary from the switch state, the working day set and the working
        // times. When the switch is off or no day is selected, a fixed message is returned and no
        // times are shown.
        val weekdaysText: String
        //do not show schedule if switch is off
        if (scheduleManagerSwitch?.isChecked == false) {
            return activity.getString(R.string.schedule_off)
        }
        //do not show schedule on when user chooses ON and no days are selected
        if (selectedDays.isEmpty()) {
            return activity.getString(R.string.schedule_off_no_day_selected)
        }
        // Sorting single-digit strings gives day order, and Set equality compares contents, so the
        // named cases match whatever order the selection was built in.
        val sortedWeekdays = selectedDays.toSortedSet()
        //If weekdays show 'Weekdays' else if Sat and Sun, show 'Weekends' else if every weekday, show 'Everyday' else show the days selected
        when {
            sortedWeekdays == setOf("2", "3", "4", "5", "6") -> weekdaysText = activity.getString(R.string.weekdays)
            sortedWeekdays == setOf("1", "7") -> weekdaysText = activity.getString(R.string.weekends)
            sortedWeekdays == setOf("1", "2", "3", "4", "5", "6", "7") -> weekdaysText = activity.getString(R.string.everyday)
            else -> {
                val weekdaysSelected = mutableListOf<String>()
                for (day in sortedWeekdays) {
                    val min3DaysString = 3
                    // Each selected day contributes the first three characters of its localized
                    // name. Example: {"6","2","4"} gives Mon, Wed, Fri in English.
                    if (day == "1") weekdaysSelected.add(activity.getString(R.string.sunday_text).substring(0, min3DaysString))
                    if (day == "2") weekdaysSelected.add(activity.getString(R.string.monday_text).substring(0, min3DaysString))
                    if (day == "3") weekdaysSelected.add(activity.getString(R.string.tuesday_text).substring(0, min3DaysString))
                    if (day == "4") weekdaysSelected.add(activity.getString(R.string.wednesday_text).substring(0, min3DaysString))
                    if (day == "5") weekdaysSelected.add(activity.getString(R.string.thursday_text).substring(0, min3DaysString))
                    if (day == "6") weekdaysSelected.add(activity.getString(R.string.friday_text).substring(0, min3DaysString))
                    if (day == "7") weekdaysSelected.add(activity.getString(R.string.saturday_text).substring(0, min3DaysString))
                }
                weekdaysText = weekdaysSelected.joinToString(", ")
            }
        }
        //Format the chosen start and end times for display
        val timeFormatStyle = if (is24HourTimeFormat) { timeDisplay24Format } else { timeDisplay12Format }
        // If the working strings are null, the raw defaults in storage form appear instead;
        // otherwise only the hour and minute are formatted.
        var startTime = defaultStartTime()
        val timeList1 = startTime24HrString?.split(timeDelimiter)
        if (timeList1 != null) {
            startTime = SimpleDateFormat(timeFormatStyle).format(Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, timeList1[0].toInt()); set(Calendar.MINUTE, timeList1[1].toInt())  }.time)
        }
        var endTime = defaultStopTime()
        val timeList2 = endTime24HrString?.split(timeDelimiter)
        if (timeList2 != null) {
            endTime = SimpleDateFormat(timeFormatStyle).format(Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, timeList2[0].toInt()); set(Calendar.MINUTE, timeList2[1].toInt())  }.time)
        }

        //Example of the string returned: Weekdays  09:00 - 17:00
        return "$weekdaysText  $startTime - $endTime"
    }

    //Enable or disable day or time spinner function and change button colors for better visual feedback
    fun enableDisableScheduleView(activity: FragmentActivity, enabled: Boolean) {
        // The non-null cast requires dayLayout and its day_picker child to exist; otherwise it
        // throws.
        val weekdayBtnsLayout = dayLayout?.findViewById<View>(R.id.day_picker) as LinearLayout
        val layouts = listOf(weekdayBtnsLayout, startTimeLayout, endTimeLayout)

        for (layout in layouts) {
            if (layout == null || layout.childCount == 0) {
                continue
            }
            val lastViewIndex = layout.childCount - 1
            for (index in 0..lastViewIndex) {
                val view = layout.getChildAt(index)
                // Enables or disables each child of the day row and of both time sections.
                view.setEnabled(enabled)

                //set text color for time buttons and textviews
                if (layout != weekdayBtnsLayout ) {
                    if (enabled == false) {
                        startTimeButton?.setTextColor(Color.parseColor("#cccccc"))
                        endTimeButton?.setTextColor(Color.parseColor("#cccccc"))
                        startTimeTextView?.setTextColor(Color.parseColor("#cccccc"))
                        endTimeTextView?.setTextColor(Color.parseColor("#cccccc"))
                    } else {
                        startTimeButton?.setTextColor(Color.parseColor("#6E6E6E"))
                        endTimeButton?.setTextColor(Color.parseColor("#6E6E6E"))
                        startTimeTextView?.setTextColor(Color.parseColor("#6E6E6E"))
                        endTimeTextView?.setTextColor(Color.parseColor("#6E6E6E"))
                    }
                }
            }
        }
    }

    /**
     * Persists the working days and times only while location sharing is allowed and the schedule
     * switch is on, and only when at least one of them differs from what is stored. Otherwise,
     * changes stay in memory.
     */
    internal fun saveAndUpdateSchedule(activity: FragmentActivity) {
        //User must be sharing location. If the schedule setting has changed then save to settings.
        if (AppSharedPreferences.getAllowLocationSharing(activity) && AppSharedPreferences.getDeviceTrackingScheduleChecked(activity)) {
            val savedSelectedDays =AppSharedPreferences.getTrackerScheduleSelectedDays(activity)
            val savedStartTime = AppSharedPreferences.getTrackerScheduleStartTime(activity)
            val savedEndTime = AppSharedPreferences.getTrackerScheduleEndTime(activity)
            if (savedSelectedDays != selectedDays || savedStartTime != startTime24HrString || savedEndTime != endTime24HrString) {
                AppSharedPreferences.setTrackerScheduleSelectedDays(activity, selectedDays)
                // Cleared together with the write, so that any consumer of this flag sees a
                // changed schedule.
                DayTimePickerHelper.checkCurrentDayInModifiedDaysList = false
                // A null working time falls back to the default rather than being written as null.
                AppSharedPreferences.setTrackerScheduleStartTime(activity, startTime24HrString ?: defaultStartTime())
                AppSharedPreferences.setTrackerScheduleEndTime(activity, endTime24HrString ?: defaultStopTime())
            }
        }
    }

    private fun setScheduleSwitchListener(activity: FragmentActivity) {
        // The switch state is stored, the summary text and enabled state are refreshed, and
        // all-time tracking is set to the opposite of the switch.
        scheduleManagerSwitch?.setOnCheckedChangeListener { compoundButton, isChecked ->
            AppSharedPreferences.setDeviceTrackingScheduleChecked(activity, isChecked)
            Log.d(TAG, "setScheduleSwitchListener - location sharing schedule set to " + isChecked)

            scheduleSetDisplayText?.setText(scheduleSetDisplayTextString(activity))
            enableDisableScheduleView(activity, isChecked)

            //If the schedule switch is active, allowAllTime switch needs to turn off
            if (isChecked) {
                AppSharedPreferences.setAllowAllTimeTracking(activity, false)
            } else {
                AppSharedPreferences.setAllowAllTimeTracking(activity, true)
                // When the schedule is turned off with the panel open (chevron up), a simulated
                // chevron tap collapses the panel and turns the chevron back.
                if (chevronButton?.rotation == chevronRotationUp) {
                    chevronButton?.performClick()
                }
            }
        }
    }

    /*
    * Timepicker dialog
    *
    */
    private fun setStartTimeListener(activity: FragmentActivity) {
        startTimeButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The picker opens at the working start time; the calendar only carries the chosen
                // hour and minute, with seconds set to zero so the value matches the storage
                // format.
                val startTimeCalendar = Calendar.getInstance()

                val timePickerSetTimeListener = TimePickerDialog.OnTimeSetListener { view, hour, minute ->
                    startTimeCalendar.set(Calendar.HOUR_OF_DAY, hour)
                    startTimeCalendar.set(Calendar.MINUTE, minute)
                    startTimeCalendar.set(Calendar.SECOND, 0)
                    val timeFormat24string = SimpleDateFormat(timeStorageFormat).format(startTimeCalendar.time)

                    val savedStopTime = AppSharedPreferences.getTrackerScheduleEndTime(activity)
                    // The choice is compared with the stored stop time, not the working one.
                    // Example: stored stop "17:00:00" and picking 17:00 shows the toast and
                    // changes nothing.
                    if (timeFormat24string == savedStopTime) {
                        MessageHelper.showToast(activity, activity.getString(R.string.tracker_schedule_same_start_stop_time_message))
                    } else {
                        // The working value and the button change even if saveAndUpdateSchedule's
                        // conditions then prevent a write.
                        startTime24HrString = timeFormat24string
                        val timeFormatStyle = if (is24HourTimeFormat) { timeDisplay24Format } else { timeDisplay12Format }
                        if (startTimeButton != null) {
                            startTimeButton?.text = SimpleDateFormat(timeFormatStyle).format(startTimeCalendar.time)
                        }
                        //User must be sharing location. If the schedule setting has changed then save to settings.
                        saveAndUpdateSchedule(activity)
                        Log.d(TAG, "setStartTimeListener - setting schedule start time to " + startTimeButton?.text)
                        scheduleSetDisplayText?.setText(scheduleSetDisplayTextString(activity))
                    }
                }

                // The dialog opens only once the working start time has been set, starting at its
                // hour and minute.
                val splitTime = startTime24HrString?.split(timeDelimiter)
                if (splitTime != null) {
                    val timePickerDialog = TimePickerDialog(activity, timePickerSetTimeListener, splitTime[0].toInt(), splitTime[1].toInt(), is24HourTimeFormat)
                    timePickerDialog.show()
                }
            }
        })
    }

    private fun setEndTimeListener(activity: FragmentActivity) {
        endTimeButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Mirrors the start-time listener for the stop time, rejecting a choice equal to
                // the stored start time.
                val endTimeCalendar = Calendar.getInstance()

                val timePickerSetTimeListener = TimePickerDialog.OnTimeSetListener { view, hour, minute ->
                    endTimeCalendar.set(Calendar.HOUR_OF_DAY, hour)
                    endTimeCalendar.set(Calendar.MINUTE, minute)
                    endTimeCalendar.set(Calendar.SECOND, 0)
                    val timeFormat24string = SimpleDateFormat(timeStorageFormat).format(endTimeCalendar.time)

                    val savedStartTime = AppSharedPreferences.getTrackerScheduleStartTime(activity)
                    if (timeFormat24string == savedStartTime) {
                        MessageHelper.showToast(activity, activity.getString(R.string.tracker_schedule_same_start_stop_time_message))
                    } else {
                        // The working value and the button change even if saveAndUpdateSchedule's
                        // conditions then prevent a write.
                        endTime24HrString = timeFormat24string
                        val timeFormatStyle = if (is24HourTimeFormat) { timeDisplay24Format } else { timeDisplay12Format }
                        if (endTimeButton != null) {
                            endTimeButton?.text = SimpleDateFormat(timeFormatStyle).format(endTimeCalendar.time)
                        }
                        //User must be sharing location. If the schedule setting has changed then save to settings.
                        saveAndUpdateSchedule(activity)
                        Log.d(TAG, "setStartTimeListener - setting schedule end time to " + endTimeButton?.text)
                        scheduleSetDisplayText?.setText(scheduleSetDisplayTextString(activity))
                    }
                }

                // The dialog opens only once the working stop time has been set, starting at its
                // hour and minute.
                var splitTime = endTime24HrString?.split(timeDelimiter)
                if (splitTime != null) {
                    val timePickerDialog = TimePickerDialog(activity, timePickerSetTimeListener, splitTime[0].toInt(), splitTime[1].toInt(), is24HourTimeFormat)
                    timePickerDialog.show()
                }
            }
        })
    }

    /**
     * Adds or removes this button's day number in the shared selection on each tap, then refreshes
     * the summary and tries to save. Does nothing when the button was not found.
     */
    private fun setWeekDayListener(activity: FragmentActivity, weekdayButton: ToggleButton?, day: String, dayInt: Int) {
        if (weekdayButton != null) {
            weekdayButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {

                    // By the time onClick runs, the toggle has already flipped, so isChecked is
                    // the new state.
                    if (weekdayButton.isChecked) {
                        selectedDays.add(dayInt.toString())
                    } else {
                        selectedDays.remove(dayInt.toString())
                    }

                    Log.d(TAG, "setWeekDayListener - weekday button clicked for $day")
                    scheduleSetDisplayText?.setText(scheduleSetDisplayTextString(activity))

                    saveAndUpdateSchedule(activity)
                }
            })
        }
    }

    private fun applyBranding(context: Context) {
        // Applies the branding colors from BrandingManager to the switch and to every bound day
        // button; it must run after setUserControls fills weekdaysButtonArray.
        val onWhiteColor = BrandingManager.instance.getOnWhiteColor()
        val notOnWhiteColor = BrandingManager.instance.getNotOnWhiteColor()
        val toggleButtonTextOff = ContextCompat.getColor(context, R.color.colorText)

        BrandingManager.setSwitchColor(scheduleManagerSwitch, onWhiteColor, context)

        //update onWhiteColor for weekday buttons when checked
        val toggleColorStateList: ColorStateList = BrandingManager.getCheckedColorStateList(onWhiteColor, Color.TRANSPARENT)
        // Background tint uses the branded color against transparent, while the text uses the
        // other branded color against the app's text color, split by checked state through
        // BrandingManager.
        val toggleBtnColorStateList: ColorStateList = BrandingManager.getCheckedColorStateList(notOnWhiteColor, toggleButtonTextOff, false)
        for (day in weekdaysButtonArray) {
            day?.let {
                it.backgroundTintList = toggleColorStateList
                it.setTextColor(toggleBtnColorStateList)
            }
        }
    }
}
