package com.esri.indoors.managers

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.TextView
import com.esri.indoors.R
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.MicrosoftGraphHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Poi
import java.util.Calendar
import java.util.Locale
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

/**
 * Holds the meeting room list, its status labels and its filter labels. The equipment selection
 * lives in the companion object, so every instance shares it.
 */
class ListMeetingRoomsManager {

  companion object {
    // equipment selected in the meeting room filter
    private var selectedEquipment: Set<String> = emptySet()
  }

  private val TAG = ListMeetingRoomsManager::class.java.simpleName // Name to use in log statements

  // this field holds the list of meeting rooms
  private var meetingRoomsList: List<IndoorsUnit>? = null

  private var emptyMeetingRoomsListText: TextView? = null
  private var meetingRoomsListErrorDisplay: TextView? = null

  // time of the last Microsoft authentication problem, used to hold back repeated queries
  private var microsoftAuthenticationErrorTime: Long? = null

  // site, floor, building and equipment filter labels
  private var siteFilterCount: TextView? = null
  private var bldFilterCount: TextView? = null
  private var floorFilterCount: TextView? = null
  private var equipmentFilterCount: TextView? = null

  /**
   * Gets the free/busy status of multiple email addresses for a given date/time range and
   * keeps the meeting rooms that are available or whose status could not be checked.
   *
   * @param emails            list of email addresses that this method will use to get free/busy status.
   * @param queryStartDate    starting date/time to search for respective free/busy status of each email.
   * @param queryEndDate      ending date/time to search for respective free/busy status of each email.
   * @param activityContext   Activity used for the query and for showing the results.
   */
  private fun queryOffice365AndSetData(emails: List<String>, queryStartDate: Calendar, queryEndDate: Calendar, activityContext: Activity) {

    // Don't query again within a second of an authentication problem
    if (microsoftAuthenticationErrorTime != null && (Calendar.getInstance().timeInMillis - microsoftAuthenticationErrorTime!!) < 1000) {
      // Returns without touching the list or the labels, so the screen keeps what it showed until
      // a query runs after the one-second window.
      return
    }

    // make sure we don't have a bunch of null values in our list of emails
    val cleanEmails = emails.filterNotNull()

    // Start async task to query email address status for schedule dates
    MicrosoftGraphHelper.getInstance().areEmailsAvailable(activityContext, cleanEmails, queryStartDate, queryEndDate)
      .successUi { result ->

        // map from email addresses to the availability results
        val availabilityResultsByEmail = result.associateBy { it.email?.toLowerCase(Locale.ROOT) }

        // set the availability results for each unique room
        getMeetingRoomsList()?.forEach { room: IndoorsUnit ->
          val email = room.scheduleEmail?.toLowerCase(Locale.ROOT)
          // Both sides are lowercased with Locale.ROOT so addresses that differ only in case still
          // match. If two results share an address, the last one wins. A room with no schedule
          // email looks up the null key, so it only gets a result when some result also has no
          // email.
          val availabilityResult = availabilityResultsByEmail[email]
          room.availabilityResult = availabilityResult
        }

        // Rooms with no matching result have a null availabilityResult and are dropped. Rooms
        // whose check failed are kept, so they can still be listed.
        setMeetingRoomsList(getMeetingRoomsList()?.filter {
          it.availabilityResult?.let {
            it.isAvailable || it.hasError
          } ?: false
        })
        // all() is true for an empty list. The empty case is handled first below, so this flag
        // only matters when rooms remain.
        val allErrors = getMeetingRoomsList()?.all {
          it.availabilityResult?.hasError ?: false
        } ?: false

        // if there are no results print message to user
        val list = getMeetingRoomsList()
        if (list == null || list.isEmpty()) {
          showEmptyMeetingRoomsListText(activityContext)
        } else if (allErrors && !Utilities.isNetworkAvailable(activityContext)) {
          // When every remaining room failed and there is no network, the rooms are cleared rather
          // than listed with errors.
          setMeetingRoomsList(listOf())
          showEmptyMeetingRoomsListText(activityContext)
        }

        // Runs on every branch, including after the list was just cleared.
        addDistancesAndSetMtgRoomsListInAdapter(getMeetingRoomsList(), activityContext)
      }
      .failUi { error ->

        Log.e(TAG, "Unable to get available meeting rooms: ${error.problem.message}")

        // Authentication problems are shown on screen and hold back further queries for a moment
        var isAuthProblem = true

        // Stays null for a cancelled sign-in and for a missing network, so those cases show no
        // reportable error.
        var errorReportDetails: String? = null

        // The network is checked when the failure arrives, not when the query started.
        val errorMessage = if (Utilities.isNetworkAvailable(activityContext)) {

          if (error.isAuthCancelled) {
            activityContext.getString(R.string.unable_to_find_mtg_rooms_not_logged_in)

          } else if (error.isAuthError) {
            errorReportDetails = error.problem.message.toString()
            activityContext.getString(R.string.unable_to_sign_into_microsoft)

          } else {

            // Unable to get meeting room(s) status information for the current user account:
            val currentUserAccount = MicrosoftGraphHelper.getInstance().username ?: ""

            val errorMsgTemplate = activityContext.getString(R.string.unable_to_find_mtg_rooms_with_email)

            // For example, with two rooms this gives "a@x, b@x" and the signed-in account, then
            // the problem message on a new line. The account is empty when no one is signed in.
            errorReportDetails = String.format(errorMsgTemplate, emails.joinToString(separator = ", "), currentUserAccount) + "\n" + error.problem.message

            isAuthProblem = false
            activityContext.getString(R.string.unable_to_find_mtg_rooms)
          }
        } else {
          isAuthProblem = false
          activityContext.getString(R.string.unable_to_find_mtg_rooms_no_network)
        }

        // Only a cancelled sign-in or a sign-in error with the network up starts the one-second
        // hold checked at the top.
        if (isAuthProblem) {
          microsoftAuthenticationErrorTime = Calendar.getInstance().timeInMillis
        }

        // show a reportable error when there are details about it
        errorReportDetails?.let {

          // For a sign-in error, this dialog is shown and the on-screen error below is set as
          // well.
          MessageHelper.showReportableErrorMessage(activityContext, errorMessage, it)

          // clear meeting rooms list
          setMeetingRoomsList(listOf())
          setAvailableMeetingRoomsListInAdapter(getMeetingRoomsList() ?: listOf(), activityContext)
        }

        // display authentication errors on screen
        if (isAuthProblem) {
          setLayoutInMapFragment(activityContext, getMeetingRoomsHeader(), getMeetingRoomsLayout())

          meetingRoomsListErrorDisplay?.let {
            it.text = errorMessage
            it.visibility = View.VISIBLE
          }

          // clear meeting rooms list
          setMeetingRoomsList(listOf())
          setAvailableMeetingRoomsListInAdapter(getMeetingRoomsList() ?: listOf(), activityContext)
        } else {
          // Show the empty list message instead
          showEmptyMeetingRoomsListText(activityContext)

          // clear meeting rooms list
          setMeetingRoomsList(listOf())
          setAvailableMeetingRoomsListInAdapter(getMeetingRoomsList() ?: listOf(), activityContext)
        }
      }
  }


  /**
   * Display text message when meetingRoomsList is empty.
   *
   * @param activity Activity context.
   */
  private fun showEmptyMeetingRoomsListText(activity: Activity) {
    // Nothing is shown if the label was never set.
    emptyMeetingRoomsListText?.let {
      val statusMessage = if (Utilities.isNetworkAvailable(activity)) {
        activity.getString(R.string.no_mtg_rooms_available_for_details)
      } else {
        // If the network is unavailable, say so instead
        activity.getString(R.string.unable_to_find_mtg_rooms_no_network)
      }

      it.text = statusMessage
      it.visibility = View.VISIBLE
    }
  }


  /**
   * Set the floors, buildings, sites and equipment selected in meeting room filter
   *
   * @param activity Activity context.
   */
  fun setBuildingFloorSiteCountLabel(activity: Activity) {

    val sitesSelected = AppSharedPreferences.getMeetingRoomSiteFilter(activity.applicationContext)
    val bldSelected = AppSharedPreferences.getMeetingRoomBuildingFilter(activity.applicationContext)
    val floorsSelected = AppSharedPreferences.getMeetingRoomFloorFilter(activity.applicationContext)

    // Set text for buildings filter
    bldFilterCount?.text =
      if (bldSelected.isNotEmpty()) {
        // Only the first selected building is shown, while all selected floors are joined, for
        // example "1, 2".
        bldSelected.first()
      } else {
        activity.applicationContext.getString(R.string.any)
      }

    // Set text for floors filter
    floorFilterCount?.text =
      if (floorsSelected.isNotEmpty()) {
        floorsSelected.joinToString(", ")
      } else {
        activity.applicationContext.getString(R.string.any)
      }

    // Set text for sites filter
    siteFilterCount?.text =
      if (sitesSelected.isNotEmpty()) {
        sitesSelected.firstOrNull()
      } else {
        activity.applicationContext.getString(R.string.any)
      }

    equipmentFilterCount?.text = ""
    equipmentFilterCount?.text =
      when {
        selectedEquipment.isEmpty() -> activity.applicationContext.getString(R.string.any)
        selectedEquipment.size == 1 -> selectedEquipment.first()
        // With several items the label shows only their count, for example three items give "3".
        selectedEquipment.size > 1  -> "${selectedEquipment.size}"
        else                        -> activity.applicationContext.getString(R.string.any)
      }

  }

  /**
   * Returns whether the single specified meeting room is available.
   * - resolves to `true` when the meeting room has no email to check
   *
   * @param mtgRoomEmail    email of the hotel about to be checked
   * @param startDate       starting date/time to search for free/busy
   * @param endDate         ending date/time for free/busy query
   */
  private fun isMeetingRoomAvailable(activity: Activity, mtgRoomEmail: String?, startDate: Calendar, endDate: Calendar): Promise<Boolean, MicrosoftGraphHelper.MicrosoftGraphError> {

    // This will be the mechanism to return the results of the async request to the caller
    val deferred = deferred<Boolean, MicrosoftGraphHelper.MicrosoftGraphError>()

    // A room without an email resolves to true with no query, so callers treat it as available.
    if (mtgRoomEmail.isNullOrBlank()) {
      // Without an email address there is nothing to query for availability.
      deferred.resolve(true)
    } else {
      // Uses success/fail rather than the UI variants. The caller's successUi and failUi move the
      // result to the UI thread.
      MicrosoftGraphHelper.getInstance()
        .areEmailsAvailable(activity, listOf(mtgRoomEmail), startDate, endDate)
        .success (isMeetingRoomAvailableSuccess(deferred))
        .fail    (isMeetingRoomAvailableFailure(deferred))
    }

    // Return the "promise" to eventually return the status
    return deferred.promise
  }


  /**
   * When the action bar's create meeting menu item gets clicked, this method is invoked to
   * check if the destination room can be queried and is still available before the meeting is created.
   *
   * @param poi                           The object model for the destination room.
   * @param activityContext               Activity used for the query and for showing messages.
   * @param startDate                     Default meeting start date/time.
   * @param endDate                       Default meeting end date/time.
   * @param showListOptionOnConflict      Whether to offer the meeting room list when the room is not available
   * @param showScheduleOptionOnConflict  Whether to offer scheduling when the room is not available
   */
  fun handleCreateMeetingButtonOnClick(poi: Poi, activityContext: Activity, startDate: Calendar, endDate: Calendar, showListOptionOnConflict: Boolean, showScheduleOptionOnConflict: Boolean) {

    // Don't check for hotel availability if there's already information describing why email availability
    // cannot even be requested...
    getErrorDetailsForPoiAsMeetingRoom(poi)?.takeUnless { it.isNullOrEmpty() }?.let {

      // an error occurred when searching POI items just for the meeting room(s)...
      val officeAccountEmailAddress = MicrosoftGraphHelper.getInstance().username ?: ""

      // Add an error message to the selected room
      var errorMsgBase = activityContext.getString(R.string.cannot_check_avail_mtg_room)

      // say which room POI has the error
      val errorAlertTitle = String.format(errorMsgBase, poi.name)

      // Declare 2 "levels" of description of the error
      // 1) Include the email address that could not be queried
      val errorMsgTemplate_IncludeRoomName = activityContext.getString(R.string.cannot_check_avail_mtg_room_with_account)
      // The room name fills the first placeholder and the signed-in account the second. The
      // account is empty when no one is signed in.
      val errorAlertMessage_IncludeRoomName = String.format(errorMsgTemplate_IncludeRoomName, poi.name, officeAccountEmailAddress)

      // 2) Include more lower-level details describing the root cause of the error
      errorMsgBase = activityContext.getString(R.string.error_details_hotel_mtg_room)
      // Puts the room and account message first, then the stored error details.
      val errorMsgTemplate_IncludeReasonDetails = String.format(errorMsgBase, errorAlertMessage_IncludeRoomName, getErrorDetailsForPoiAsMeetingRoom(poi))
      val errorAlertMessage_IncludeReasonDetails = errorMsgTemplate_IncludeReasonDetails

      MessageHelper.showReportableErrorMessage(activityContext, errorAlertTitle, errorAlertMessage_IncludeReasonDetails)

    } ?: run {

      // ...nope, so continue with the free/busy query
      val isAllDayEvent = Utilities.isAllDay(startDate, endDate)
      // Whether the event is all day is worked out before the query and passed on. A failed check
      // is only logged, and the user sees no message.
      isMeetingRoomAvailable(activityContext, poi.scheduleEmail, startDate, endDate)
      .successUi(handleCreateMeetingButtonOnClickSuccess(poi, activityContext, startDate, endDate, isAllDayEvent, showListOptionOnConflict, showScheduleOptionOnConflict))
      .failUi { error ->

        Log.w(TAG, "Unable to check if hotel is still available: ${error.problem.message}")
      }
    }
  }

}
