package com.esri.indoors.managers

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.esri.indoors.R
import com.esri.indoors.customComponents.DateTimePicker
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Site
import com.google.android.material.tabs.TabLayout
import java.util.Calendar

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class ListHotelManager {

    private var availableHotelsExtraLayout: RelativeLayout? = null

    private var allDaySwitch: SwitchCompat? = null

    private var checkInDatePicker: DateTimePicker? = null
    private var checkInTimePicker: DateTimePicker? = null
    private var checkOutDatePicker: DateTimePicker? = null
    private var checkOutTimePicker: DateTimePicker? = null
    private var doneHotelRequirementButton: Button? = null
    private var anyAreaTypeCheckBox: CheckBox? = null
    private var anySpaceTypeCheckBox: CheckBox? = null
    private var anyEquipmentCheckBox: CheckBox? = null
    private var durationFilterButton: ImageView? = null
    private var sortDistanceFilter: ImageView? = null
    private var filterButtonHotelsList: ImageView? = null

    private var hotelAreaListProgressBar: ProgressBar? = null
    private var hotelSpaceListProgressBar: ProgressBar? = null
    private var hotelListProgressBar: ProgressBar? = null
    private var bookedHotelsProgressBar: ProgressBar? = null
    internal var hotelOptionsProgressBar: ProgressBar? = null
    private var hotelSiteListProgressBar: ProgressBar? = null
    private var hotelEquipmentProgressBar: ProgressBar? = null

    internal var hotelOptionsScrollView: ScrollView? = null
    private var noAssignedHotelAreasText: TextView? = null
    private var bookedHotelsDatePicker: DateTimePicker? = null
    private var hotelTabLayout: TabLayout? = null

    /**
     * Fills in the empty-areas label and then always hides the options and extra layouts, so the
     * label is all that shows in either branch.
     */
    private fun showNoHotelAreasMessage(activity: Activity?) {
        val isPeopleLayerExternal = MapManager.instance.indoorsMap?.peopleLayer?.isExternalFeatureLayer ?: false
        val isAreasTableExternal = MapManager.instance.indoorsMap?.areasTable?.isExternalFeatureLayer ?: false
        // Offline with external layers means the assignments could not be read at all, so only a
        // short label is shown and no reportable error is raised.
        if ((isPeopleLayerExternal || isAreasTableExternal) && !Utilities.isNetworkAvailable(activity)) {
            this.noAssignedHotelAreasText?.text = activity?.getString(R.string.no_assigned_hotel_areas_no_network)
        } else {
            val userInfo = PortalManager.instance.getIndoorsUserInfo(activity)
            val message = activity?.getString(R.string.no_assigned_hotel_areas_dialog)
            // A missing name or email, or a missing format string, becomes an empty string so the
            // details still build.
            val detailMessage = "${activity?.getString(R.string.no_assigned_hotel_areas_details)}\n\n" +
                                String.format(activity?.getString(R.string.no_assigned_hotel_areas_details_full_name) ?: "", userInfo.fullName ?: "") + '\n' +
                                String.format(activity?.getString(R.string.no_assigned_hotel_areas_details_email) ?: "", userInfo.email ?: "")
            MessageHelper.showReportableErrorMessage(activity, message, detailMessage,
                null, null, activity?.getString(R.string.ok), true, false, null, null)
            this.noAssignedHotelAreasText?.text = activity?.getString(R.string.no_assigned_hotel_areas)
        }
        this.hotelOptionsScrollView?.visibility = View.GONE
        this.availableHotelsExtraLayout?.visibility = View.GONE
        this.noAssignedHotelAreasText?.visibility = View.VISIBLE
    }

    private fun applyBranding(activity: Context) {
        val primaryColor = BrandingManager.instance.onWhiteColor
        val primaryColorText = BrandingManager.instance.notOnWhiteColor
        val colorStateList = BrandingManager.getColorStateList(primaryColor)
        val basicColorStateList = BrandingManager.getBasicColorStateList(BrandingManager.getProgressBarColor(primaryColor))

        BrandingManager.setSwitchColor(allDaySwitch, primaryColor, activity)
        checkInDatePicker?.setValueTextColor(primaryColor)
        checkInTimePicker?.setValueTextColor(primaryColor)
        checkOutDatePicker?.setValueTextColor(primaryColor)
        checkOutTimePicker?.setValueTextColor(primaryColor)
        doneHotelRequirementButton?.backgroundTintList = colorStateList
        doneHotelRequirementButton?.setTextColor(primaryColorText)
        BrandingManager.setCheckboxColor(anyAreaTypeCheckBox, primaryColor)
        BrandingManager.setCheckboxColor(anySpaceTypeCheckBox, primaryColor)
        BrandingManager.setCheckboxColor(anyEquipmentCheckBox, primaryColor)

        BrandingManager.setIconTint(durationFilterButton, primaryColor)
        BrandingManager.setIconTint(sortDistanceFilter, primaryColor)
        BrandingManager.setIconTint(filterButtonHotelsList, primaryColor)

        hotelAreaListProgressBar?.indeterminateTintList = basicColorStateList
        hotelSpaceListProgressBar?.indeterminateTintList = basicColorStateList
        hotelListProgressBar?.indeterminateTintList = basicColorStateList
        bookedHotelsProgressBar?.indeterminateTintList = basicColorStateList
        hotelOptionsProgressBar?.indeterminateTintList = basicColorStateList
        hotelSiteListProgressBar?.indeterminateTintList = basicColorStateList
        hotelEquipmentProgressBar?.indeterminateTintList = basicColorStateList

        bookedHotelsDatePicker?.setValueTextColor(primaryColor)
        hotelTabLayout?.setSelectedTabIndicatorColor(primaryColor)
        // Unselected tabs use the plain text colour and the selected tab uses the brand colour.
        hotelTabLayout?.setTabTextColors(ContextCompat.getColor(activity, R.color.colorText), primaryColor)
    }

    /**
     * Shared state for every instance. Check-in and check-out are first set from the clock when
     * the class loads.
     */
    companion object {
        var defaultSite: Site? = null

        private var isDefaultCheckInOutTimeSet = false
        private var hotelCheckInDate: Calendar = defaultCheckInTime()
        private var hotelCheckOutDate: Calendar = defaultCheckOutTime()
        private var isAllDay = true
        var selectedEquipment: Set<String> = setOf()

        /**
         * Get the Indoors hotels from the Units layer.
         */
        fun getHotelsFromUnitsLayerAndAddDistances(activity: Context): Promise<List<IndoorsUnit>, Exception> {
            val deferred = deferred<List<IndoorsUnit>, Exception>()
            val unitsLayer = MapManager.instance.indoorsMap?.unitsLayer

            // With no units layer the promise is rejected at once, so callers always get a settled
            // result.
            if (unitsLayer == null) {
                deferred.reject(Exception("Unable to get hotels from units layer."))
            } else {
                // The result or error is passed on from the UI-thread callbacks.
                unitsLayer.getHotelsFromUnits()
                    .successUi { hotels ->
                        deferred.resolve(hotels)
                    }
                    .failUi { error ->
                        deferred.reject(error)
                    }
            }
            return deferred.promise
        }

        /**
         * Returns a copy, so callers can change it without touching the stored time. In all-day
         * mode it starts at the beginning of the day, and the stored time of day is kept for when
         * all-day is turned off.
         */
        val checkInDate: Calendar
            get() {
                val checkInDate = Utilities.copyCalendar(hotelCheckInDate)
                return if (isAllDay) {
                    Utilities.setCalendarTimeToBeginningOfDay(checkInDate)
                    checkInDate
                } else {
                    checkInDate
                }
            }

        /**
         * Also a copy. In all-day mode it is moved to the end of the day.
         */
        val checkOutDate: Calendar
            get() {
                val checkOutDate = Utilities.copyCalendar(hotelCheckOutDate)
                return if (isAllDay) {
                    Utilities.setCalendarTimeToEndOfDay(checkOutDate)
                    checkOutDate
                } else {
                    checkOutDate
                }
            }

        /**
         * Resets both times from the current clock and reads the all-day choice from saved
         * preferences.
         */
        fun setDefaultCheckInOutTimes(activity: Context) {
            isDefaultCheckInOutTimeSet = true
            hotelCheckInDate = defaultCheckInTime()
            hotelCheckOutDate = defaultCheckOutTime()
            isAllDay = AppSharedPreferences.getAllDayBookHotel(activity)
        }

        fun defaultCheckInTime(): Calendar {
            val checkInDate = Calendar.getInstance()
            val hour = checkInDate.get(Calendar.HOUR_OF_DAY)
            val minutes = checkInDate.get(Calendar.MINUTE)
            // Between 23:00 and 23:30 the time is moved 30 minutes ahead before rounding, so the
            // start is not set at a half hour late in the same evening.
            if (hour == 23 && minutes <= 30) {
                checkInDate.add(Calendar.MINUTE, 30)
            }
            Utilities.roundToNextHalfHour(checkInDate)
            return checkInDate
        }

        fun defaultCheckOutTime(): Calendar {
            // Built from a new call to the check-in default, then one hour later. For example, a
            // check-in of 10:30 gives a check-out of 11:30.
            val checkOutDate = defaultCheckInTime()
            checkOutDate.add(Calendar.HOUR_OF_DAY, 1)
            return checkOutDate
        }

        fun removeSiteFilterPreferences(activity: Context) {
            AppSharedPreferences.removeHotelsSiteFilterPreferences(activity)
        }

        fun clearSelectedEquipmentFilter() {
            // Replaces the set with a new empty one, and nothing else is cleared.
            selectedEquipment = setOf()
        }
    }
}
