package com.esri.indoors.managers

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.esri.indoors.R
import com.esri.indoors.adapter.AvailableMeetingRoomsListAdapter
import com.esri.indoors.fragment.MapFragment
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.IndoorsReservationModelHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Site
import java.util.Calendar
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class ListMeetingRoomsManager {
    private val TAG: String = ListMeetingRoomsManager::class.java.simpleName

    private var meetingRoomsListAdapter: AvailableMeetingRoomsListAdapter? = null

    private var meetingRoomsRecyclerView: RecyclerView? = null
    private var meetingRoomsListProgressBar: ProgressBar? = null

    private var bldFloorFilterBackBtn: ImageView? = null
    private var sortButton: ImageView? = null

    private var siteFilterLayout: RelativeLayout? = null
    private var equipmentRowLayout: RelativeLayout? = null

    private var meetingRoomsList: List<IndoorsUnit>? = null

    private lateinit var mapFragment: MapFragment

    /**
     * The selected control gets the primary background. Both others go back to the outlined
     * drawable tinted onWhite. A null control is skipped.
     */
    private fun doUpdateCapacitySectionColorsOnSelected(context: Context, controlSelected: RadioButton?, firstControlUnselected: RadioButton?, secondControlUnselected: RadioButton?) {
        controlSelected?.setTextColor(BrandingManager.getInstance().secondaryColor)
        controlSelected?.setBackgroundColor(BrandingManager.getInstance().primaryColor)

        firstControlUnselected?.setTextColor(BrandingManager.getInstance().onWhiteColor)
        firstControlUnselected?.setBackground(ContextCompat.getDrawable(context, R.drawable.button_outlined_no_radius))
        firstControlUnselected?.backgroundTintList = BrandingManager.getColorStateList(BrandingManager.getInstance().onWhiteColor)

        secondControlUnselected?.setTextColor(BrandingManager.getInstance().onWhiteColor)
        secondControlUnselected?.setBackground(ContextCompat.getDrawable(context, R.drawable.button_outlined_no_radius))
        secondControlUnselected?.backgroundTintList = BrandingManager.getColorStateList(BrandingManager.getInstance().onWhiteColor)
    }

    private fun setBldFloorFilterBackButtonListener() {
        bldFloorFilterBackBtn?.setOnClickListener {
            mapFragment.showMeetingRooms()
        }
    }

    private fun getAvailabilityText(activity: Activity, startDate: Calendar, endDate: Calendar): String? {
        return Utilities.formatDateRange(activity, startDate, endDate, isAllDayMtg)
    }

    private fun setAvailableMeetingRoomsListInAdapter(meetingRooms: List<IndoorsUnit>, activity: Activity) {
        // Map graphics are drawn only while the meeting rooms panel is open and booked rooms are
        // not shown. The list below is rebuilt either way.
        if (!isBookedMeetingRoomsShown() && NavigationManager.getInstance().isMeetingRoomsPanelShown()) {
            if (MapManager.getInstance().useIndoorsReservationModel()) {
                mapFragment.initializeAvailableUnitsGraphics(meetingRoomsList)
                IndoorsReservationModelHelper.getInstance().setReservationsLayerWhenPanelOpened()
            } else {
                // With the older model, only units whose availability result is present and
                // error-free get map graphics. Units with no result are left off the map.
                mapFragment.initializeAvailableUnitsGraphics(meetingRoomsList?.filter {unit ->
                    val availabilityResult = unit.availabilityResult
                    availabilityResult != null && !availabilityResult.hasError})
            }
        }

        // Each call builds a new adapter. The sort listener reads the field when clicked, so it
        // always targets the latest adapter.
        meetingRoomsListAdapter = AvailableMeetingRoomsListAdapter(activity.applicationContext, activity, this)

        meetingRoomsListAdapter?.updateData(meetingRooms)

        meetingRoomsRecyclerView?.let {
            it.adapter = meetingRoomsListAdapter
        }

        sortButton?.setOnClickListener {
            meetingRoomsListAdapter?.showSortDialog(activity)
        }
    }

    private fun addDistancesAndSetMtgRoomsListInAdapter(meetingRooms: List<IndoorsUnit>?, activity: Activity) {
        MapManager.getInstance().getMeetingRoomsWithDistances(meetingRooms, activity.applicationContext) successUi {mtgRoomsWithDistance ->
            if (mtgRoomsWithDistance == null || mtgRoomsWithDistance.isEmpty()) {
                getMeetingRoomsListProgressBar()?.visibility = View.GONE
                showEmptyMeetingRoomsListText(activity)
                // An empty distance result still replaces the adapter, using the rooms passed in.
                setAvailableMeetingRoomsListInAdapter(meetingRooms ?: emptyList(), activity)
            } else {
                // Stored first so that getMeetingRoomsList returns the rooms with distances when
                // the adapter is filled.
                setMeetingRoomsList(mtgRoomsWithDistance)
                setAvailableMeetingRoomsListInAdapter(getMeetingRoomsList() ?: emptyList(), activity)
            }
        } failUi {
            Log.e(TAG, "Unable to add distance to meeting rooms")
            setAvailableMeetingRoomsListInAdapter(meetingRooms ?: emptyList(), activity)
        }
    }

    private fun setSiteFilterVisibility(activity: Activity?, mtgRoomsWithDistance: List<IndoorsUnit>?) {
        // Without rooms, an activity, a sites layer or floor awareness, the stored site filter is
        // reset so a stale choice is not applied later.
        if (mtgRoomsWithDistance == null || activity == null || MapManager.getInstance().indoorsMap?.sitesLayer == null || !MapManager.getInstance().isFloorAware) {
            activity?.let { AppSharedPreferences.removeMeetingsSiteFilterPreferences(it) } // reset site filter preferences
            siteFilterLayout?.visibility = View.GONE

            return
        }

        val sites = mutableListOf<Site?>()

        // Rooms missing either a site id or a site name add no site, so they never make the filter
        // visible.
        mtgRoomsWithDistance.forEach {mtgRoom ->
            val site = if (!mtgRoom.siteId.isNullOrBlank() && !mtgRoom.siteName.isNullOrBlank()) {
                Site(mtgRoom.siteId, mtgRoom.siteName, mtgRoom.attributes, mtgRoom.geometry)
            } else { null }

            site?.let { sites.add(it) }
        }

        // Counts distinct site names, so rooms in sites "A", "A" and "B" give 2. Nulls never reach
        // this list, so a null name is never counted. With zero sites the row is hidden and the
        // saved site filter is cleared. One or more sites shows the row.
        when (sites.map { it?.siteName }.distinct().count()) {
            0 -> {
                siteFilterLayout?.visibility = View.GONE
                AppSharedPreferences.removeMeetingsSiteFilterPreferences(activity) // reset site filter preferences
            }
            1 -> {
                siteFilterLayout?.visibility = View.VISIBLE
            }
            else -> {
                siteFilterLayout?.visibility = View.VISIBLE
            }
        }
    }

    private fun setEquipmentFilterVisibility(context: Context?) {
        val unitsLayer = MapManager.getInstance().indoorsMap?.unitsLayer

        if (unitsLayer == null || context == null) {
            equipmentRowLayout?.visibility = View.GONE

            if (context != null) {
                clearSelectedEquipment()
            }
        }

        // When unitsLayer is null, both checks are true, so the row ends up hidden.
        val isMeetingEquipmentPresent: Boolean =
        if (unitsLayer?.meetingRoomEquipmentFields.isNullOrEmpty() && unitsLayer?.commonHotelMeetingsEquipmentField.isNullOrEmpty()) {
            false
        } else {
            true
        }

        equipmentRowLayout?.visibility = if (isMeetingEquipmentPresent) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * Shared by every instance of this manager, not held per instance.
         */
        private var isAllDayMtg: Boolean = false
    }
}
