package com.esri.indoors.managers

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.esri.indoors.R
import com.esri.indoors.adapter.EquipmentFilterListAdapter
import com.esri.indoors.adapter.SpaceTypeListAdapter
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.MicrosoftGraphHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.models.IndoorsUnit
import java.util.Calendar
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class ListHotelManager {

    private var hotelEquipmentErrorView: TextView? = null
    private var microsoftAuthenticationErrorTime: Long? = null
    private var doneHotelRequirementButton: Button? = null

    internal var hotelEquipmentListAdapter: EquipmentFilterListAdapter? = null
    internal var spaceTypeListAdapter: SpaceTypeListAdapter? = null
    private var hotelSpaceListProgressBar: ProgressBar? = null
    private var hotelSpaceListErrorView: TextView? = null
    private var hotelEquipmentProgressBar: ProgressBar? = null

    // Hotel variables
    var hotelsList: List<IndoorsUnit>? = null

    internal fun updateSpaceTypeList(activity: Activity?) {
        spaceTypeListAdapter?.let { adapter ->
            if (activity == null || !Utilities.isNetworkAvailable(activity)) {
                adapter.clearData()
                hotelSpaceListErrorView?.visibility = View.VISIBLE
                return
            }

            hotelSpaceListErrorView?.visibility = View.GONE
            hotelSpaceListProgressBar?.visibility = View.VISIBLE

            adapter.updateData(activity)
                .alwaysUi {
                    // alwaysUi runs on both success and failure, so the spinner cannot stay
                    // visible.
                    hotelSpaceListProgressBar?.visibility = View.GONE
                }
                .failUi { err ->
                    MessageHelper.showReportableErrorMessage(
                        activity, activity.getString(R.string.category_item_list_service_unavailable), err.message.toString())
                }
        }
    }

    internal fun updateEquipmentsList(activity: Activity?) {
        hotelEquipmentListAdapter?.let { adapter ->
            if (activity == null || !Utilities.isNetworkAvailable(activity)) {
                adapter.clearData()
                hotelEquipmentErrorView?.visibility = View.VISIBLE
                return
            }

            hotelEquipmentErrorView?.visibility = View.GONE
            hotelEquipmentProgressBar?.visibility = View.VISIBLE

            adapter.updateData(activity)
                .alwaysUi {
                    hotelEquipmentProgressBar?.visibility = View.GONE
                }
                .failUi { err ->
                    MessageHelper.showReportableErrorMessage(
                        activity, activity.getString(R.string.category_item_list_service_unavailable), err.message.toString())
                }
        }
    }

    private fun setDoneHotelRequirementsListener(activity: Activity) {
        doneHotelRequirementButton?.setOnClickListener {
            // Without the Indoors reservation model, navigation happens with no overlap check.
            if (MapManager.getInstance().useIndoorsReservationModel()) {
                checkForExistingReservationsAndShowPrompt(activity)
                    .successUi { hasExistingReservations ->
                        if (!hasExistingReservations) {
                            NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.AVAILABLE_WORKSPACES_SHOWN)
                        }
                    }
                    .failUi { err ->
                        Log.e(TAG, "Unable to check existing reservations: ${err.message}")
                    }
            } else {
                NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.AVAILABLE_WORKSPACES_SHOWN)
            }
        }
    }

    /**
     * Resolves false when there is no reservations layer, so the caller still navigates after the
     * message. A rejection only logs, with no navigation.
     */
    private fun checkForExistingReservationsAndShowPrompt(activity: Activity?): Promise<Boolean, Exception> {
        val deferred = deferred<Boolean, Exception>()
        var existing = false

        val reservationsLayer = MapManager.getInstance().indoorsMap?.reservationsLayer
        if (reservationsLayer == null) {
            val msg = activity?.getString(R.string.no_reservations_layer_message)
            MessageHelper.showMessage(activity, msg)
            deferred.resolve(false)
            return deferred.promise
        }

        reservationsLayer.checkOverlappingUserReservationsForStartEndDate(
            checkInDate, checkOutDate, activity, ReservationsLayer.ReservationType.HOTEL)
            .successUi { hasOverlappingReservations ->
                existing = hasOverlappingReservations
                deferred.resolve(existing)
            }
            .failUi { err ->
                deferred.reject(err)
            }
        return deferred.promise
    }

    private fun getAvailabilityText(activity: Activity, checkInDate: Calendar, checkOutDate: Calendar) =
        Utilities.formatDateRange(activity, checkInDate, checkOutDate, isAllDay)

    private fun queryMicrosoft365AndSetData(
        emailAddresses: List<String>,
        workspaces: List<IndoorsUnit>?,
        checkInDate: Calendar,
        checkOutDate: Calendar,
        activity: Activity
    ) {
        // Don't overwhelm the user with alerts if they fail to authenticate on first try, etc.
        if (microsoftAuthenticationErrorTime != null) {
            // Throttles retries after a sign-in failure. If the last one was recorded at 5000 ms
            // and this call comes at 5600 ms, the gap is 600 ms, under 1000, so the query is
            // skipped entirely.
            val timeSinceLastError = Calendar.getInstance().timeInMillis - microsoftAuthenticationErrorTime!!
            if (timeSinceLastError < 1000 /*ms*/) {
                return
            }
        }

        MicrosoftGraphHelper.getInstance().areEmailsAvailable(activity, emailAddresses, checkInDate, checkOutDate)
        .successUi { dateAvailabilityList: List<MicrosoftGraphHelper.EmailAvailabilityResult> ->
            val emailAvailabilityResults =
                dateAvailabilityList.map { it.email?.lowercase() to it }.toMap()

            workspaces?.forEach { it.availabilityResult = emailAvailabilityResults[it.scheduleEmail?.lowercase()] }
            // Keeps workspaces that are available or whose check errored. Those with no matching
            // result are dropped.
            hotelsList = workspaces?.filter { it.availabilityResult?.let {
                    dateAvailability -> dateAvailability.isAvailable || dateAvailability.hasError
                } ?: false
            }

            // all() is true for an empty list, but the empty case is handled first by the branch
            // below.
            val onlyShowingErroredWorkspaces = hotelsList?.all {it.availabilityResult?.hasError ?: false} ?: false

            if (hotelsList.isNullOrEmpty()) {
                // No scheduleEmails/rooms are available to reserve for these dates.
                showEmptyWorkspacesListText(activity)
            }
            else if (onlyShowingErroredWorkspaces && !Utilities.isNetworkAvailable(activity)) {
                // No network availability makes our available workspace list unknown anyway.
                hotelsList = emptyList()
                showEmptyWorkspacesListText(activity)
            }

            // The adapter is always refreshed, even with an empty list, so stale workspaces are
            // not left on screen.
            setWorkspacesListInAdapter(hotelsList ?: emptyList(), activity)
        }
        .failUi { error : MicrosoftGraphHelper.MicrosoftGraphError ->
            Log.e(TAG, "Unable to get available workspaces: ${error.problem.message}")
            var detailedErrorMessage : String? = null
            val showTryAgainButton : Boolean
            var errorText = ""

            if (Utilities.isNetworkAvailable(activity)) {
                if (error.isAuthCancelled) {
                    errorText = activity.getString(R.string.unable_to_find_workspaces_not_logged_in)
                    showTryAgainButton = true
                }
                else if (error.isAuthError) {
                    detailedErrorMessage = error.problem.message.toString()
                    errorText = activity.getString(R.string.unable_to_sign_into_microsoft)
                    showTryAgainButton = true
                }
                else {
                    // Microsoft account is usable, but something unexpected happened.
                    val email = MicrosoftGraphHelper.getInstance().username ?: ""
                    // The account-specific text only feeds the detailed message; errorText is then
                    // replaced with the generic string shown to the user.
                    errorText = String.format(
                        activity.getString(R.string.unable_to_find_workspaces_with_account),
                        emailAddresses.joinToString(", "),
                        email)
                    detailedErrorMessage = errorText + "\n" + error.problem.message
                    errorText = activity.getString(R.string.unable_to_find_workspaces)
                    showTryAgainButton = false
                }
            }
            else {
                errorText = activity.getString(R.string.unable_to_find_workspaces_no_network)
                showTryAgainButton = false
            }

            if (showTryAgainButton) {
                // Only the sign-in paths (cancelled or auth error) stamp the time, so the
                // one-second throttle above never applies after network or unexpected Graph
                // failures.
                microsoftAuthenticationErrorTime = Calendar.getInstance().timeInMillis
            }

            // A null detail means cancelled sign-in or no network, which get a plain message
            // rather than a reportable one.
            if (detailedErrorMessage == null) {
                MessageHelper.showMessage(activity, errorText)
            }
            else {
                MessageHelper.showReportableErrorMessage(activity, errorText, detailedErrorMessage)
            }

            if (showTryAgainButton) {
                goBackToShowWorkspaces(activity)
            }
            else {
                showEmptyWorkspacesListText(activity)
                hotelsList = emptyList()
                setWorkspacesListInAdapter(hotelsList ?: emptyList(), activity)
            }
        }
    }

    companion object {
        private val TAG = ListHotelManager::class.java.simpleName

        /**
         * Shared by every instance. Nothing in this class changes it, so ranges are always
         * formatted as all-day.
         */
        private var isAllDay: Boolean = true

        /**
         * Companion state, so the dates are shared by all ListHotelManager instances.
         */
        var checkInDate: Calendar? = null // defines the start date of the reservation
        var checkOutDate: Calendar? = null // defines the end date of the reservation
    }

}
