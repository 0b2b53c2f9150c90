package com.esri.indoors.managers

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.esri.indoors.R
import com.esri.indoors.customComponents.DateTimePicker
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Poi
import com.google.android.material.tabs.TabLayout
import java.util.Calendar

// This file shows one part of the ListMeetingRoomsManager class: the helpers that
// handle the booked-rooms date filter, the quick-access duration buttons, their
// colours, and the branding of the screen. The rest of the class is in other parts.
//
// Members used here but declared elsewhere:
//   private fun updateBookedMeetingRoomsList(activity: Activity)
//   private fun doUpdateCapacitySectionColorsOnSelected(context: Context, controlSelected: RadioButton?, firstControlUnselected: RadioButton?, secondControlUnselected: RadioButton?)
//   the other members of the companion object (defaultStartTime(), defaultEndTime(), startDate, endDate)
class ListMeetingRoomsManager {

    companion object {
        /**
         * Companion state is shared by every instance of this class and outlives any one screen.
         */
        private var isAllDayMtg = false

        //default meeting start/end times
        private var mtgRoomStartDate: Calendar = defaultStartTime()
        private var mtgRoomEndDate: Calendar = defaultEndTime()
    }

    //selector buttons
    private var meetingRoomTabLayout : TabLayout? = null
    private var sortButton : ImageView? = null
    private var durationButton : ImageView? = null
    private var filterButton : ImageView? = null

    //date/time pickers
    private var startDatePicker : DateTimePicker? = null
    private var endDatePicker : DateTimePicker? = null
    private var startTimePicker : DateTimePicker? = null
    private var endTimePicker : DateTimePicker? = null
    private var bookedMeetingRoomsDatePicker : DateTimePicker? = null

    //quick access duration buttons
    private var thirtyMinButton : Button? = null
    private var oneHourButton : Button? = null
    private var twoHourButton : Button? = null
    private var allDayButton : Button? = null

    private var meetingRoomsList: List<IndoorsUnit>? = null
    private var meetingRoomsListProgressBar : ProgressBar? = null
    private var bookedMeetingRoomsProgressBar : ProgressBar? = null

    //filters
    private var bldFilterChevron : ImageView? = null
    private var floorFilterChevron : ImageView? = null
    private var siteFilterChevron : ImageView? = null
    private var equipmentChevron : ImageView? = null

    private var siteFilterListProgressBar : ProgressBar? = null
    private var bldFiltersListProgressBar : ProgressBar? = null
    private var equipmentProgressBar : ProgressBar? = null

    private var bldFilterCount : TextView? = null
    private var floorFilterCount : TextView? = null
    private var siteFilterCount : TextView? = null
    private var equipmentFilterCount : TextView? = null

    private var allDaySwitch: SwitchCompat? = null
    private var anyFloorFilterCheckBox: CheckBox? = null
    private var anyBldFilterRadioButton: RadioButton? = null
    private var anySiteFilterRadioButton: RadioButton? = null
    private var anyEquipmentCheckBox: CheckBox? = null

    //capacity section
    private var capacitySeekBar: SeekBar? = null
    private var minCapacitySelection: RadioButton? = null
    private var maxCapacitySelection: RadioButton? = null
    private var exactCapacitySelection: RadioButton? = null
    private var isMinCapacitySelected = false
    private var isExactCapacitySelected = false

    /**
     * Determine details for any error that occurred while checking the availability of the
     * the location as a meeting room
     */
    private fun getErrorDetailsForPoiAsMeetingRoom(poi: Poi): String? {
        // The property is read into a local so the null check below smart-casts; a mutable
        // property cannot be smart-cast.
        val meetingRoomsList = meetingRoomsList
        if (poi.scheduleEmail != null && meetingRoomsList != null) {
            for (u: IndoorsUnit in meetingRoomsList) {
                // The first unit with the same schedule email and an errored result wins. The
                // function returns null when the poi has no schedule email, the list is unset, or
                // no matching unit has an error.
                if (u.scheduleEmail == poi.scheduleEmail &&
                    u.availabilityResult != null &&
                    u.availabilityResult!!.hasError) {
                    return u.availabilityResult?.errorDetails
                }
            }
        }
        return null
    }



    /**
     * Refresh the booked rooms list when a meeting room booking date
     * is changed by the user from the Booked Rooms nav section
     */
    private fun setBookedMeetingRoomsDateFilterListener(activity: Activity) {
        // Past dates are blocked so the booked-rooms filter can only pick today or a later date.
        bookedMeetingRoomsDatePicker?.allowPastDates = false
        // The new date passed to the callback is ignored, and the list refresh runs on every
        // change.
        bookedMeetingRoomsDatePicker?.setOnDateChange { _: Calendar ->
            updateBookedMeetingRoomsList(activity)
        }
    }

    /**
     * Updates the selected quick-access button and the end time
     */
    private fun quickAccessButtonSelected(context: Context, button: Button?) {
        // When allDayButton is unset, a null button also equals it and takes the all-day branch;
        // otherwise a null button takes the timed branch.
        if (button == allDayButton) {
            //set to all day
            startTimePicker?.visibility = View.GONE
            endTimePicker?.visibility = View.GONE
            // This flag and the switch are set together so the switch matches the chosen mode.
            isAllDayMtg = true
            allDaySwitch?.isChecked = true

            //use date stamp only
            Utilities.getCalendarAtBeginningOfDay(Utilities.copyCalendar(mtgRoomStartDate))
        }
        else {
            //set to specific day
            startTimePicker?.visibility = View.VISIBLE
            endTimePicker?.visibility = View.VISIBLE
            isAllDayMtg = false
            allDaySwitch?.isChecked = false

            // A null button only switches back to timed mode. The end time and the pickers keep
            // their values, but the button styles are still refreshed below.
            if (button != null) {
                //add time interval to end time based on quick access selection
                val endCal = Utilities.copyCalendar(mtgRoomStartDate)
                // Each preset measures from the start time. For example, a 14:00 start with the
                // one-hour button gives a 15:00 end.
                when (button) {
                    thirtyMinButton -> endCal.add(Calendar.MINUTE, 30)
                    oneHourButton -> endCal.add(Calendar.HOUR, 1)
                    twoHourButton -> endCal.add(Calendar.HOUR, 2)
                }
                // The end time is stored before the pickers are updated, so all four pickers show
                // the same start and end.
                mtgRoomEndDate = endCal

                //update all date/time picker fields with same values
                startDatePicker?.setTimeValue(mtgRoomStartDate)
                endDatePicker?.setTimeValue(mtgRoomEndDate)
                startTimePicker?.setTimeValue(mtgRoomStartDate)
                endTimePicker?.setTimeValue(mtgRoomEndDate)
            }
        }

        //update text color and background highlighting
        updateSelectedQuickAccessButtonStyle(context)
    }

    /**
     * Highlight selected quick access button, reset the others
     */
    private fun updateSelectedQuickAccessButtonStyle(context: Context) {
        // Styles are reset first so only one button stays highlighted. The highlight comes from
        // the current start and end range, not from the button that was tapped, so a range that
        // matches no preset leaves every button in its default style.
        resetQuickAccessDurationColors(context)
        var selectedButton: Button? = null

        //determine selected time interval
        val startDate = startDate
        val endDate = endDate
        // For example, a 09:00 to 09:30 range gives a difference of 1,800,000 ms, and 09:00 to
        // 11:00 gives 7,200,000 ms.
        val diffInMillis = endDate.timeInMillis - startDate.timeInMillis

        // All-day is tested before the duration checks, so an all-day range is never shown as one
        // of the timed presets.
        if (Utilities.isAllDay(startDate, endDate))
            selectedButton = allDayButton
        else if (Utilities.isThirtyMinutes(diffInMillis))
            selectedButton = thirtyMinButton
        else if (Utilities.isOneHour(diffInMillis))
            selectedButton = oneHourButton
        else if (Utilities.isTwoHours(diffInMillis))
            selectedButton = twoHourButton

        selectedButton?.setTextColor(BrandingManager.instance.secondaryColor)
        selectedButton?.setBackgroundColor(BrandingManager.instance.primaryColor)
        // An empty state array matches every view state, so this single colour applies whether the
        // button is pressed, focused or idle.
        selectedButton?.backgroundTintList = ColorStateList(
            arrayOf(intArrayOf()), intArrayOf(BrandingManager.instance.primaryColor))
    }

    /**
     * Reset quick access buttons to default text colors and backgrounds
     */
    private fun resetQuickAccessDurationColors(context: Context) {
        val bgColor = context.getColor(R.color.colorTextLight)
        thirtyMinButton?.setTextColor(context.getColor(R.color.colorText))
        // The highlight call setBackgroundColor replaces the outlined drawable, so reset has to
        // restore the drawable as well as the text colour.
        thirtyMinButton?.background =
            ContextCompat.getDrawable(context, R.drawable.button_outlined_no_radius)
        thirtyMinButton?.backgroundTintList = ColorStateList(
            arrayOf(intArrayOf()), intArrayOf(bgColor))

        oneHourButton?.setTextColor(context.getColor(R.color.colorText))
        oneHourButton?.background =
            ContextCompat.getDrawable(context, R.drawable.button_outlined_no_radius)
        oneHourButton?.backgroundTintList = ColorStateList(
            arrayOf(intArrayOf()), intArrayOf(bgColor))

        twoHourButton?.setTextColor(context.getColor(R.color.colorText))
        twoHourButton?.background =
            ContextCompat.getDrawable(context, R.drawable.button_outlined_no_radius)
        twoHourButton?.backgroundTintList =
            ColorStateList(arrayOf(intArrayOf()), intArrayOf(bgColor))

        allDayButton?.setTextColor(context.getColor(R.color.colorText))
        allDayButton?.background =
            ContextCompat.getDrawable(context, R.drawable.button_outlined_no_radius)
        allDayButton?.backgroundTintList = ColorStateList(
            arrayOf(intArrayOf()), intArrayOf(bgColor))
    }

    /**
     * Sets/Updates the branding on frequently used views
     */
    private fun applyBranding(activity: Activity) {
        val whiteThemeColor = BrandingManager.instance.onWhiteColor
        // The progress bar colour is derived from the on-white brand colour and then wrapped in a
        // state list for the indeterminate tint.
        val progressBarColor = BrandingManager.getProgressBarColor(whiteThemeColor)
        val progressBarTintList = BrandingManager.getBasicColorStateList(progressBarColor)

        BrandingManager.setIconTint(sortButton, whiteThemeColor)
        BrandingManager.setIconTint(durationButton, whiteThemeColor)
        BrandingManager.setIconTint(filterButton, whiteThemeColor)
        BrandingManager.setIconTint(bldFilterChevron, whiteThemeColor)
        BrandingManager.setIconTint(floorFilterChevron, whiteThemeColor)
        BrandingManager.setIconTint(siteFilterChevron, whiteThemeColor)
        BrandingManager.setIconTint(equipmentChevron, whiteThemeColor)
        BrandingManager.setSwitchColor(allDaySwitch, whiteThemeColor, activity)
        startDatePicker?.setValueTextColor(whiteThemeColor)
        endDatePicker?.setValueTextColor(whiteThemeColor)
        startTimePicker?.setValueTextColor(whiteThemeColor)
        endTimePicker?.setValueTextColor(whiteThemeColor)
        siteFilterCount?.setTextColor(whiteThemeColor)
        floorFilterCount?.setTextColor(whiteThemeColor)
        bldFilterCount?.setTextColor(whiteThemeColor)
        equipmentFilterCount?.setTextColor(whiteThemeColor)

        // The selected quick-access button uses the brand colours, so it is restyled whenever
        // branding is applied.
        updateSelectedQuickAccessButtonStyle(activity)

        //update capacity section controls to current selection
        if (isMinCapacitySelected) {
            doUpdateCapacitySectionColorsOnSelected(activity, minCapacitySelection,
                maxCapacitySelection, exactCapacitySelection)
        }
        else if (isExactCapacitySelected) {
            doUpdateCapacitySectionColorsOnSelected(activity, exactCapacitySelection,
                minCapacitySelection, maxCapacitySelection)
        }
        else {
            doUpdateCapacitySectionColorsOnSelected(activity, maxCapacitySelection,
                minCapacitySelection, exactCapacitySelection)
        }

        BrandingManager.setCheckboxColor(anyFloorFilterCheckBox,
            BrandingManager.instance.onWhiteColor)
        BrandingManager.setRadioButtonColor(anyBldFilterRadioButton,
            BrandingManager.instance.onWhiteColor)
        BrandingManager.setRadioButtonColor(anySiteFilterRadioButton,
            BrandingManager.instance.onWhiteColor)
        BrandingManager.setCheckboxColor(anyEquipmentCheckBox,
            BrandingManager.instance.onWhiteColor)

        // The thumb and the track use the brand colour, while the progress part is hidden below so
        // the bar does not look filled.
        capacitySeekBar?.thumbTintList =
            BrandingManager.getColorStateList(BrandingManager.instance.onWhiteColor)
        capacitySeekBar?.progressBackgroundTintList =
            BrandingManager.getColorStateList(BrandingManager.instance.onWhiteColor)
        // LIGHTEN keeps the lighter of the tint and the track, so a dark brand colour does not
        // darken the track.
        capacitySeekBar?.progressBackgroundTintMode = PorterDuff.Mode.LIGHTEN

        //invisible tint to hide progress bar on seek bar
        capacitySeekBar?.progressTintList = ColorStateList(
            arrayOf(intArrayOf()), intArrayOf(Color.TRANSPARENT))

        meetingRoomsListProgressBar?.indeterminateTintList = progressBarTintList
        bldFiltersListProgressBar?.indeterminateTintList = progressBarTintList
        bookedMeetingRoomsProgressBar?.indeterminateTintList = progressBarTintList
        siteFilterListProgressBar?.indeterminateTintList = progressBarTintList
        equipmentProgressBar?.indeterminateTintList = progressBarTintList

        meetingRoomTabLayout?.setSelectedTabIndicatorColor(whiteThemeColor)
        // The first colour is for unselected tabs and the second is for the selected tab.
        meetingRoomTabLayout?.setTabTextColors(
            ContextCompat.getColor(activity, R.color.colorText),
            whiteThemeColor)

        bookedMeetingRoomsDatePicker?.setValueTextColor(whiteThemeColor)
    }
}
