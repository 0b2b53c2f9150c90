package com.esri.indoors.managers

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.esri.arcgisruntime.data.Field
import com.esri.indoors.R
import com.esri.indoors.adapter.AreaTypeListAdapter
import com.esri.indoors.customComponents.DateTimePicker
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.models.Site
import java.util.Calendar
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi

class ListHotelManager {
    private var allDaySwitch: SwitchCompat? = null
    private var hotelEquipmentRowLayout: RelativeLayout? = null
    private var equipmentFilterCount: TextView? = null
    private var equipmentChevron: ImageView? = null
    private var checkInDatePicker : DateTimePicker? = null
    private var checkInTimePicker : DateTimePicker? = null
    private var checkOutDatePicker : DateTimePicker? = null
    private var checkOutTimePicker : DateTimePicker? = null
    private var siteCountProgressBar: ProgressBar? = null
    private var siteFilterCount: TextView? = null
    private var hotelAreaListProgressBar: ProgressBar? = null
    private var hotelAreaListErrorView: TextView? = null
    internal var areaTypeListAdapter: AreaTypeListAdapter? = null

    private fun setSiteFilterCountLabel(activity: Activity?) {
        // Results are filtered by site name.
        activity ?: return
        val sites = AppSharedPreferences.getHotelSiteFilter(activity)
        siteCountProgressBar?.visibility = View.VISIBLE
        siteFilterCount?.text = ""
        if (sites.isNotEmpty()) {
            siteCountProgressBar?.visibility = View.GONE
            // Shows the first selected site.
            siteFilterCount?.text = sites.firstOrNull()
        }
        else {
            siteCountProgressBar?.visibility = View.GONE
            // With no stored site filter, the default site's name is shown instead.
            siteFilterCount?.text = defaultSite?.siteName
        }
    }

    private fun setEquipmentFilterCountLabel(activity: Activity?) {
        // Results are filtered by equipment in building.
        activity ?: return
        val indoorsMap = MapManager.getInstance().indoorsMap
        val unitsLayer = indoorsMap?.unitsLayer
        val equipmentNameValues = mutableListOf<Field>()

        equipmentNameValues.addAll(unitsLayer?.hotelEquipmentFields ?: listOf())
        equipmentNameValues.addAll(unitsLayer?.commonHotelMeetingsEquipmentField ?: listOf())

        equipmentFilterCount?.text = ""
        // Label precedence: one selected item shows its name, several show their count, and with
        // nothing selected a single available field shows that field's name. Otherwise the label
        // shows "any".
        equipmentFilterCount?.text = when {
            selectedEquipment.size == 1 -> {
                selectedEquipment.first()
            }
            selectedEquipment.size > 1 -> {
                // A count of the items selected.
                selectedEquipment.size.toString()
            }
            equipmentNameValues.size == 1 -> {
                equipmentNameValues.first().name
            }
            else -> {
                activity.getString(R.string.any)
            }
        }
        // A single equipment field leaves nothing to choose, so the row is shown disabled. With no
        // fields the row is hidden.
        when (equipmentNameValues.size) {
            1 -> {
                setFiltersRowLayoutAsEnabledOrDisabled(activity, false, hotelEquipmentRowLayout, equipmentFilterCount, equipmentChevron)
            }
            0 -> {
                hotelEquipmentRowLayout?.visibility = View.GONE
            }
            else -> {
                setFiltersRowLayoutAsEnabledOrDisabled(activity, true, hotelEquipmentRowLayout, equipmentFilterCount, equipmentChevron)
            }
        }
    }

    internal fun initializeEquipmentFilter(context: Context?) {
        context ?: run {
            // Without a context the row is hidden.
            hotelEquipmentRowLayout?.visibility = View.GONE
            return
        }
        if (MapManager.getInstance().doesUnitsHaveHotelEquipment()) {
            hotelEquipmentRowLayout?.visibility = View.VISIBLE
        }
        else {
            hotelEquipmentRowLayout?.visibility = View.GONE
            // The stored selection is dropped when the units have no hotel equipment, so an old
            // choice cannot keep filtering.
            clearSelectedEquipmentFilter()
        }
    }

    /**
     * The returned promise is always resolved and never rejected. A missing layer or context, an
     * empty result or a failed query each give an empty list, so callers only need a success
     * handler.
     */
    fun getHotelEquipments(context: Context?): Promise<List<String>, Exception> {
        val hotelEquipmentDeferred = deferred<List<String>, Exception>()
        val unitsLayer = MapManager.getInstance().indoorsMap?.unitsLayer
        if (unitsLayer != null && context != null) {
            val queryBuilderEquipment = unitsLayer.getHotelsFromUnits(getAreaSpaceTypeFilterExpression(context))
            queryBuilderEquipment.success {
                val locations = AppSharedPreferences.getHotelSiteFilter(context)
                if (it.isNotEmpty() && locations.isNotEmpty()) {
                    hotelEquipmentDeferred.resolve(it)
                } else if (it.isNotEmpty() && locations.isEmpty()) {
                    hotelEquipmentDeferred.resolve(it)
                }
                else {
                    hotelEquipmentDeferred.resolve(listOf())
                }
            }.failUi {
                hotelEquipmentDeferred.resolve(listOf())
            }
        }
        else {
            hotelEquipmentDeferred.resolve(listOf())
        }
        return hotelEquipmentDeferred.promise
    }

    // Builds a where clause from the filtered area ids and the workspace space types.
    private fun getAreaSpaceTypeFilterExpression(context: Context): String? {
        val unitsLayer = MapManager.getInstance().indoorsMap?.unitsLayer ?: return null
        val filteredAreaTypes = getFilteredWorkspaceAreaTypes(context).keys
        val workspaceSpaceTypes = AppSharedPreferences.getWorkspaceSpaceTypes(context)

        val areaIdField = unitsLayer.areaIdField
        val useTypeField = unitsLayer.useTypeField

        val expressionBuilder = mutableListOf<String>()
        // Each clause is wrapped in its own parentheses so that any OR inside it cannot bind
        // across the AND. With both filters present the result has the form "((area clause) AND
        // (use-type clause))".
        if (filteredAreaTypes.isNotEmpty() && areaIdField != null)
            expressionBuilder.add("(${
                MapManager.getInstance().composeUidsWhereClause(unitsLayer, filteredAreaTypes.toList(), areaIdField)})")

        if (!workspaceSpaceTypes.isNullOrEmpty() && useTypeField != null)
            expressionBuilder.add("(${
                MapManager.getInstance().composeUidsWhereClause(unitsLayer, workspaceSpaceTypes.toList(), useTypeField)})")

        // Gives null, not an empty string, when neither filter applies.
        return if (expressionBuilder.isNotEmpty()) "(${expressionBuilder.joinToString(" AND ")})" else null
    }

    private fun setCheckInCheckOutDateListener(context: Context) {
        // The switch is set before its listener is attached, so restoring the state does not write
        // the preference again.
        allDaySwitch?.isChecked = isAllDay
        if (allDaySwitch?.isChecked == true) {
            checkInTimePicker?.visibility = View.GONE
            checkOutTimePicker?.visibility = View.GONE
        }
        else {
            checkInTimePicker?.visibility = View.VISIBLE
            checkOutTimePicker?.visibility = View.VISIBLE
        }
        checkInDatePicker?.setDateValue(hotelCheckInDate)
        checkOutDatePicker?.setDateValue(hotelCheckOutDate)
        checkInDatePicker?.setAllowPastDates(false)
        checkOutDatePicker?.setAllowPastDates(false)

        allDaySwitch?.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) {
                checkInTimePicker?.visibility = View.GONE
                checkOutTimePicker?.visibility = View.GONE
                AppSharedPreferences.setAllDayBookHotel(context, true)
                isAllDay = true
            }
            else {
                checkInTimePicker?.visibility = View.VISIBLE
                checkOutTimePicker?.visibility = View.VISIBLE
                AppSharedPreferences.setAllDayBookHotel(context, false)
                isAllDay = false
                // Default times are reapplied only while the user has not edited a time, because a
                // time edit clears this flag.
                if (isDefaultCheckInOutTimeSet)
                    setDefaultCheckInOutTimes(context)
                checkInTimePicker?.setTimeValue(hotelCheckInDate)
                checkOutTimePicker?.setTimeValue(hotelCheckOutDate)
            }
        }

        checkInDatePicker?.setOnDateChange { result ->
            result?.let {
                Utilities.setCalendarDate(hotelCheckInDate, result)
                verifyCheckOutIsAfterCheckIn()
                // The check-out picker cannot go earlier than the new check-in date. This runs
                // after the check-out has been corrected.
                checkOutDatePicker?.setMinSelectableDate(it)
            }
        }
        checkOutDatePicker?.setOnDateChange { result ->
            result?.let {
                Utilities.setCalendarDate(hotelCheckOutDate, result)
                verifyCheckOutIsAfterCheckIn()
            }
        }
    }

    private fun setCheckInCheckOutTimeListener() {
        checkInTimePicker?.setTimeValue(hotelCheckInDate)
        checkOutTimePicker?.setTimeValue(hotelCheckOutDate)
        checkInTimePicker?.setOnDateTimeChange { result ->
            result?.let {
                Utilities.setCalendarTime(hotelCheckInDate, result)
                verifyCheckOutIsAfterCheckIn()
                // Clearing the flag keeps a manual time when all-day is switched off again.
                isDefaultCheckInOutTimeSet = false
            }
        }
        checkOutTimePicker?.setOnDateTimeChange { result ->
            result?.let {
                Utilities.setCalendarTime(hotelCheckOutDate, result)
                verifyCheckOutIsAfterCheckIn()
                isDefaultCheckInOutTimeSet = false
            }
        }
    }

    private fun verifyCheckOutIsAfterCheckIn() {
        // Checkout must be after checkin. If checkin is at or after checkout, make checkout date equal to checkin date and 1 hour later.
        if (hotelCheckInDate >= hotelCheckOutDate) {
            Utilities.setCalendarTime(hotelCheckOutDate, hotelCheckInDate)
            Utilities.setCalendarDate(hotelCheckOutDate, hotelCheckInDate)
            hotelCheckOutDate.add(Calendar.HOUR_OF_DAY, 1)

            // Both check-out pickers are refreshed so the shown values match the corrected
            // calendar.
            checkOutDatePicker?.setDateValue(hotelCheckOutDate)
            checkOutTimePicker?.setTimeValue(hotelCheckOutDate)
        }
    }

    internal fun updateHotelAreaList(activity: Activity?) {
        areaTypeListAdapter?.let { adapter ->
            if (activity != null && Utilities.isNetworkAvailable(activity)) {
                hotelAreaListErrorView?.visibility = View.GONE
                hotelAreaListProgressBar?.visibility = View.VISIBLE
                // alwaysUi hides the progress bar on both success and failure.
                adapter.updateData().alwaysUi { hotelAreaListProgressBar?.visibility = View.GONE }
                    .failUi { error ->
                        MessageHelper.showReportableErrorMessage(activity, activity.getString(R.string.category_item_list_service_unavailable), error.message.toString())
                    }
            } else {
                adapter.clearData()
                hotelAreaListErrorView?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * These values live in the companion object, so the dates, all-day flag, default site and
     * equipment selection are shared by every instance and outlast any one manager.
     */
    companion object {
        private var isDefaultCheckInOutTimeSet: Boolean = false
        internal var defaultSite: Site? = null

        internal var hotelCheckInDate : Calendar = defaultCheckInTime()
        private var hotelCheckOutDate : Calendar = defaultCheckOutTime()
        private var isAllDay = true
        private var selectedEquipment = setOf<String>()
    }
}
