/*
 * Lists the distinct site names of the current map's meeting rooms as radio rows and stores the
 * chosen site in shared preferences. updateData empties the list, asks the units layer for its
 * meeting rooms, binds the sorted names and then settles the returned promise. Each bind rereads
 * the saved site filter to decide which button shows checked. The checked-change listener writes
 * the new choice back and resets the dependent filters held by the manager.
 */
package com.esri.indoors.adapter

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.esri.indoors.R
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.ListMeetingRoomsManager
import com.esri.indoors.managers.MapManager

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

/**
 * The manager is optional; when it is null the listener still writes preferences but skips the
 * any-site button, label and capacity updates.
 */
class MeetingsSiteFilterAdapter(val activity: Activity, private val listMeetingRoomsManager: ListMeetingRoomsManager? = null)
  : RecyclerView.Adapter<MeetingsSiteFilterAdapter.ViewHolder>() {

  private var meetingsSitesList: List<String> = emptyList()
  /**
   * A working copy of the saved filter, reloaded from preferences on every bind and after every
   * change, so preferences stay the source of truth.
   */
  private var savedMeetingsSiteSet: MutableSet<String> = mutableSetOf()

  private var lastMeetingButtonChecked: RadioButton? = null

  class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val siteTitle: TextView = view.findViewById(R.id.bld_site_filter_title)
    val siteRadioButton: RadioButton = view.findViewById(R.id.radioButton_bld_site_filter)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val view = LayoutInflater.from(activity)
      .inflate(R.layout.list_item_mtg_room_bld_site_filter, parent, false)
    return ViewHolder(view)
  }

  override fun getItemCount(): Int {
    return meetingsSitesList.size
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val siteTitle = holder.siteTitle
    val siteRadioButton = holder.siteRadioButton

    val siteName = meetingsSitesList[position]

    siteTitle.text = siteName

    // Check for saved site preference
    savedMeetingsSiteSet =
      AppSharedPreferences.getMeetingRoomSiteFilter(activity).toMutableSet()
    // The listener is detached before isChecked is set, so restoring the saved state while binding
    // does not run the handler and rewrite preferences or reset filters.
    siteRadioButton.setOnCheckedChangeListener(null)
    siteRadioButton.isChecked = savedMeetingsSiteSet.contains(siteName)
    if (savedMeetingsSiteSet.contains(siteName)) {
      lastMeetingButtonChecked = siteRadioButton
    }

    siteRadioButton.setOnCheckedChangeListener { _, isChecked ->
      if (lastMeetingButtonChecked != siteRadioButton) {
        // Unchecking the previous button fires its own listener with isChecked false, which
        // removes that site from preferences before this row's site is added.
        lastMeetingButtonChecked?.isChecked = false
      }
      if (isChecked) {
        listMeetingRoomsManager?.anySiteFilterRadioButton?.isChecked = false

        // Clearing before adding keeps at most one saved site: with {"North"} saved, checking
        // "South" stores {"South"}.
        savedMeetingsSiteSet.clear()
        lastMeetingButtonChecked = siteRadioButton
        savedMeetingsSiteSet.add(siteName)
        AppSharedPreferences.setMeetingRoomSiteFilter(activity, savedMeetingsSiteSet.toSet())

        // If set is now empty, reset to Any Site
        if (savedMeetingsSiteSet.isEmpty()) {
          listMeetingRoomsManager?.anySiteFilterRadioButton?.isChecked = true
        }
        // Clear downstream filters
        AppSharedPreferences.setMeetingRoomBuildingFilter(activity, emptySet())
        AppSharedPreferences.setMeetingRoomFloorFilter(activity, emptySet())
        ListMeetingRoomsManager.clearSelectedEquipment()

        listMeetingRoomsManager?.setBuildingFloorSiteCountLabel(activity)
        listMeetingRoomsManager?.selectedCapacity = 0
        listMeetingRoomsManager?.setCapacitySeekBarListener(activity)

      } else {
        // An uncheck, whether from the user or from another row at the line above, drops only this
        // site and leaves the building and floor filters unchanged.
        savedMeetingsSiteSet.remove(siteName)
        AppSharedPreferences.setMeetingRoomSiteFilter(activity, savedMeetingsSiteSet.toSet())

        listMeetingRoomsManager?.selectedCapacity = 0
        listMeetingRoomsManager?.setCapacitySeekBarListener(activity)
      }
      // Reload the saved site filter
      savedMeetingsSiteSet = AppSharedPreferences.getMeetingRoomSiteFilter(activity).toMutableSet()
    }

    applyBranding(holder)
  }

  /**
   * Loads the sorted site names of the meeting rooms in the units layer.
   */
  fun updateData(): Promise<Unit, Exception> {
    val deferred = deferred<Unit, Exception>()
    // The list is emptied before loading. A map without a units layer resolves the promise with
    // the list still empty instead of rejecting it.
    clearData() // clear existing

    val indoorsMap = MapManager.getInstance().indoorsMap
    val unitsLayer = indoorsMap?.unitsLayer
    if (unitsLayer == null) {
      deferred.resolve()
      return deferred.promise
    }

    unitsLayer.getMeetingRoomsFromUnitsLayer() successUi { list ->
      val siteNames = list?.mapNotNull { it.siteName }?.toSortedSet()?.toList() ?: emptyList()
      setMeetingsSiteFilterList(siteNames)
      deferred.resolve()
    } failUi { ex ->
      clearData()
      Log.e(TAG, "Failed to get sites: ${ex.message}")
      deferred.reject(ex)
    }
    return deferred.promise
  }

  private fun setMeetingsSiteFilterList(sites: List<String>) {
    meetingsSitesList = sites.distinct()
    notifyDataSetChanged()
  }

  fun clearData() {
    meetingsSitesList = emptyList()
    notifyDataSetChanged()
  }

  private fun applyBranding(holder: ViewHolder) {
    // The tint is applied on every bind, so recycled rows also take the branding's on-white color.
    with(holder) {
      val onWhiteColor = BrandingManager.getInstance().onWhiteColor
      BrandingManager.setRadioButtonColor(siteRadioButton, onWhiteColor)
    }
  }

  companion object {
    private val TAG = MeetingsSiteFilterAdapter::class.java.simpleName
  }
}
