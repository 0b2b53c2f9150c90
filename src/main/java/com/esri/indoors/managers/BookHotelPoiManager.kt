/*
 * Runs the booking panel for a single bookable space: it binds header and detail views, fills them
 * from a Poi, keeps the check-in and check-out pickers in order, and submits a reservation through
 * one of two backends. Every view field is nullable and is only set by setHeaderView and
 * setDetailsView, so calls made before binding do nothing visible. A confirm tap runs
 * createReservation, which checks the dates, enters a busy state and then picks the Microsoft
 * Graph path or the indoors reservation model path. Each branch shown ends in
 * doneCreatingReservation, run through Kovenant UI callbacks. The picker values are copied into
 * the companion's shared filter dates whenever they change.
 */
package com.esri.indoors.managers

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.esri.indoors.R
import com.esri.indoors.customComponents.DateTimePicker
import com.esri.indoors.helpers.IndoorsReservationModelHelper
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.MicrosoftGraphHelper
import com.esri.indoors.helpers.SmartLaunch
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.IndoorsSchema
import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Poi

import java.util.Calendar

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class BookHotelPoiManager {

    private var currentPoi: Poi? = null
    private var headerLayout: View? = null
    private var headerBackBtn: ImageView? = null
    private var headerTitle: TextView? = null
    private var headerSubtitle: TextView? = null
    private var headerProgressBar: ProgressBar? = null
    private var confirmBtn: Button? = null
    private var formLayout: View? = null
    private var spaceTypeValue: TextView? = null
    private var areaLabel: TextView? = null
    private var areaValue: TextView? = null
    private var equipmentLabel: TextView? = null
    private var equipmentValue: TextView? = null
    private var checkInPicker: DateTimePicker? = null
    private var checkOutPicker: DateTimePicker? = null
    /**
     * Set by startCreatingReservation and cleared by doneCreatingReservation; it blocks a second
     * submit while a request is in flight and decides whether hideConfirmedLayout shows the
     * confirm button.
     */
    private var isCreatingReservation: Boolean = false
    private var laterBtn: TextView? = null
    private var nowBtn: TextView? = null

    companion object {
        private val TAG = "${BookHotelPoiManager::class.java.simpleName}"

        /**
         * Companion fields, so every instance shares them and any code can read them; only
         * setMapFilterDates writes them in this class, and they are null until the first setPoi or
         * picker change.
         */
        var mapFilterStartDate: Calendar? = null
        var mapFilterEndDate: Calendar? = null
    }

    /**
     * Shows a "-" placeholder wherever the poi or the map lookup gives no value; the pickers take
     * the given dates only when both are present.
     */
    fun setPoi(poi: Poi, startDate: Calendar?, endDate: Calendar?, context: Context?) {
        currentPoi = poi
        headerTitle?.text = poi.getTitle(context)
        headerSubtitle?.text = poi.getLevelFacilitySiteString(context)
        spaceTypeValue?.text = poi.poiType ?: "-"
        areaValue?.let {
            // The area name is looked up by the poi's area id in the current map's areas table; a
            // missing map, table or match all fall back to "-".
            val areaName = MapManager.getInstance().indoorsMap?.areasTable?.getAreaNameForAreaId(poi.areaId)
            it.text = areaName ?: "-"
        }
        val unit = poi as? IndoorsUnit
        // The equipment label and value are hidden together unless the poi is an IndoorsUnit that
        // reports hotel equipment, so a plain Poi never shows this row.
        equipmentLabel?.visibility = if (unit?.hasHotelEquipments() == true) View.VISIBLE else View.GONE
        equipmentValue?.visibility = if (unit?.hasHotelEquipments() == true) View.VISIBLE else View.GONE
        equipmentValue?.let {
            // Lists the unit's hotel equipment followed by the common meeting room equipment; a
            // non-IndoorsUnit or a null hotel list gives "-".
            it.text = unit?.hotelEquipments?.plus(unit.commonHotelMeetingRoomEquipments)?.joinToString() ?: "-"
        }

        // If only one date is known, both pickers fall back to the defaults, so the pair is never
        // a mix of given and default times.
        if (startDate == null || endDate == null) {
            checkInPicker?.dateTimeValue = ListHotelManager.defaultCheckInTime()
            checkOutPicker?.dateTimeValue = ListHotelManager.defaultCheckOutTime()
        } else {
            checkInPicker?.dateTimeValue = startDate
            checkOutPicker?.dateTimeValue = endDate
        }
        // Runs after both values are set so that the check-out minimum follows the check-in time
        // that was actually applied.
        checkOutPicker?.minSelectableDate = checkInPicker?.dateTimeValue
        setMapFilterDates()
    }

    /**
     * The Microsoft path calls this with indoorsModel false and gets a plain "booked" notice; the
     * indoors path passes true and is offered a calendar entry.
     */
    fun showConfirmedDialog(indoorsModel: Boolean = false, activity: Activity?) {
        formLayout?.visibility = View.GONE
        confirmBtn?.visibility = View.INVISIBLE
        // Navigation goes back to explore mode before the message appears, so the dialog is shown
        // over the map and not over the form.
        NavigationManager.getInstance().popPanelNavigationTo(NavigationManager.MapMode.EXPLORE)

        if (indoorsModel) {
            MessageHelper.showMessageWithMultipleOptions(activity,
                    activity?.getString(R.string.booking_confirmed),
                    activity?.getString(R.string.add_booking_to_calendar),
                    activity?.getString(R.string.now),
                    activity?.getString(R.string.later),
                    "") {
                // Now: sets the foreground flag before handing the poi and the current picker
                // times to the calendar helper.
                if (it == MessageHelper.ButtonType.POSITIVE) {
                    IndoorsReservationModelHelper.isBroughtToForegroundAfterAddHotelCalendar = true
                    IndoorsReservationModelHelper.getInstance().addNewPoiToCalendarApp(activity, currentPoi, checkInPicker?.dateTimeValue, checkOutPicker?.dateTimeValue, null)
                }

                // Later: only shows a hint on where to find the booking afterwards.
                if (it == MessageHelper.ButtonType.NEGATIVE) {
                    MessageHelper.showMessage(activity, activity?.getString(R.string.select_meeting_from_booked_tab))
                }
            }
        } else {
            MessageHelper.showMessage(activity,activity?.getString(R.string.booked_message), activity?.getString(R.string.booking_requested))
        }
    }

    /**
     * Restores the form hidden by showConfirmedDialog; doneCreatingReservation re-enables the
     * confirm button but does not make it visible again, so its visibility is restored here unless
     * a request is still running.
     */
    fun hideConfirmedLayout() {
        if (isCreatingReservation) {
            confirmBtn?.visibility = View.INVISIBLE
        } else {
            confirmBtn?.visibility = View.VISIBLE
        }
        formLayout?.visibility = View.VISIBLE
    }

    /**
     * The confirm listener captures the activity passed here, and that activity is used for every
     * message and reservation call it triggers.
     */
    fun setHeaderView(header: View?, activity: Activity?) {
        headerLayout = header
        headerBackBtn = header?.findViewById(R.id.book_hotel_poi_back_button)
        headerTitle = header?.findViewById(R.id.book_hotel_poi_title)
        headerSubtitle = header?.findViewById(R.id.book_hotel_poi_subtitle)
        headerProgressBar = header?.findViewById(R.id.book_hotel_poi_progress_bar)
        confirmBtn = header?.findViewById(R.id.book_hotel_poi_confirm_btn)

        headerBackBtn?.setOnClickListener { NavigationManager.getInstance().popPanelNavigation() }
        confirmBtn?.setOnClickListener { createReservation(activity) }
        // Called from both view setters, so whichever binding happens last colours all views bound
        // so far; views not yet bound are skipped.
        applyBranding()
    }

    fun setDetailsView(detailsView: View?) {
        formLayout = detailsView?.findViewById(R.id.book_hotel_poi_form_layout)
        checkInPicker = detailsView?.findViewById(R.id.book_hotel_poi_check_in_picker)
        checkOutPicker = detailsView?.findViewById(R.id.book_hotel_poi_check_out_picker)
        spaceTypeValue = detailsView?.findViewById(R.id.book_hotel_poi_space_type_value)
        areaValue = detailsView?.findViewById(R.id.book_hotel_poi_area_value)
        areaLabel = detailsView?.findViewById(R.id.book_hotel_poi_area_label)
        equipmentValue = detailsView?.findViewById(R.id.book_hotel_poi_equipment_value)
        equipmentLabel = detailsView?.findViewById(R.id.book_hotel_poi_equipment_label)

        checkInPicker?.allowPastDates = false

        // Order matters: check-out is pushed forward first, then its minimum is raised, so the
        // published filter dates and the layer refresh already see a valid range. Null values are
        // ignored.
        checkInPicker?.onDateTimeChange = {
            if (it != null) {
                verifyCheckOutIsAfterCheckIn()
                checkOutPicker?.minSelectableDate = it
                setMapFilterDates()
                IndoorsReservationModelHelper.getInstance().filterReservationsLayerWithTime()
            }
        }
        // Check-out changes also pass through the ordering check, since a user can pick a time at
        // or before check-in.
        checkOutPicker?.onDateTimeChange = {
            if (it != null) {
                verifyCheckOutIsAfterCheckIn()
                setMapFilterDates()
                IndoorsReservationModelHelper.getInstance().filterReservationsLayerWithTime()
            }
        }

        applyBranding()
    }

    private fun setMapFilterDates() {
        mapFilterStartDate = checkInPicker?.dateTimeValue
        mapFilterEndDate = checkOutPicker?.dateTimeValue
    }

    /**
     * Only acts when check-out is at or before check-in. Example: check-in 10:00 and check-out
     * 09:30, not all day, moves check-out to 11:00; an all-day pair moves it to the end of
     * check-in's day.
     */
    private fun verifyCheckOutIsAfterCheckIn() {
        val start = checkInPicker?.dateTimeValue
        var end = checkOutPicker?.dateTimeValue

        if (start != null && end != null) {
            if (start >= end) {
                if (Utilities.isAllDay(start, end)) {
                    end = Utilities.getCalendarAtEndOfDay(start)
                    checkOutPicker?.dateTimeValue = end
                } else {
                    end = Utilities.copyCalendar(start)
                    end.add(Calendar.HOUR_OF_DAY, 1)
                    checkOutPicker?.dateTimeValue = end
                }
            }
        }
    }

    /**
     * Ignores taps while busy; otherwise validates before any network work so that bad dates never
     * enter the busy state.
     */
    private fun createReservation(activity: Activity?) {
        if (isCreatingReservation) {
            return
        }
        val start = checkInPicker?.dateTimeValue
        val end = checkOutPicker?.dateTimeValue
        val hotelEmail = currentPoi?.scheduleEmail
        // The title falls back to an empty string so that later formatting of the unavailable
        // message still works; the email is only used by the Microsoft path.
        val hotelName = currentPoi?.getTitle(activity) ?: ""

        // Equal times are rejected as well as reversed ones, matching the >= test used when the
        // pickers adjust each other.
        if (start == null
                || end == null
                || start.timeInMillis >= end.timeInMillis) {
            MessageHelper.showMessage(activity, activity?.getString(R.string.start_date_greater_than_end_date))
            return
        }

        startCreatingReservation()

        if (MapManager.getInstance().useIndoorsReservationModel()) {
            bookHotelWithIndoorsModel(activity, start, end, currentPoi, hotelName)
        } else {
            bookHotelWithMicrosoft(activity, currentPoi, hotelEmail, hotelName, start, end)
        }
    }

    /**
     * Availability is checked first. Only a definite "not available" stops the booking with a
     * message naming the space.
     */
    private fun bookHotelWithMicrosoft(activity: Activity?, poi: Poi?, hotelEmail: String?, hotelName: String, startDate: Calendar, endDate: Calendar) {
        isHotelAvailable(activity, hotelEmail, startDate, endDate)
                .successUi { hotelIsAvailable ->
                    if (hotelIsAvailable) {
                        continueCreateReservationWithMicrosoft(activity, poi, hotelEmail, hotelName, startDate, endDate)
                    } else {
                        doneCreatingReservation()
                        val noLongerAvailableMsg = activity?.getString(R.string.hotel_not_available)?:""
                        val errMsg = String.format(noLongerAvailableMsg, hotelName)
                        MessageHelper.showMessage(activity, errMsg)
                    }
                }
                .failUi { err ->
                    Log.w(TAG, "Unable to check if hotel is still available: ${err.problem.message}")
                    // With showOnlyIfAuthError true, a no-network, cancelled-sign-in or sign-in
                    // error is shown and the attempt ends; any other lookup error is not shown and
                    // the booking goes ahead without an availability answer.
                    val didntShowErrorMsg = showErrorMessage(activity, hotelEmail, err, true)
                    if (didntShowErrorMsg) {
                        doneCreatingReservation()
                    } else {
                        continueCreateReservationWithMicrosoft(activity, poi, hotelEmail, hotelName, startDate, endDate)
                    }
                }
    }

    /**
     * The reservation description is a link generated for the poi. alwaysUi resets the busy state
     * after either success or failure, so neither callback has to do it.
     */
    private fun continueCreateReservationWithMicrosoft(activity: Activity?, poi: Poi?, hotelEmail: String?, hotelName: String, startDate: Calendar, endDate: Calendar) {
        val reservationDescription = SmartLaunch.generateLink(poi)
        MicrosoftGraphHelper.getInstance().reserveHotel(activity, startDate, endDate, hotelEmail, hotelName, reservationDescription)
                .successUi {
                    this.showConfirmedDialog(activity = activity)
                }
                .failUi { err -> showErrorMessage(activity, hotelEmail, err) }
                .alwaysUi { doneCreatingReservation() }
    }

    /**
     * The reservations layer is read once before the async calls; the all-day flag computed here
     * is only used by the retry path on failure.
     */
    private fun bookHotelWithIndoorsModel(activity: Activity?, startDate: Calendar, endDate: Calendar, poi: Poi?, hotelName: String) {
        val reservationsLayer = MapManager.getInstance().indoorsMap?.reservationsLayer
        val allDay = if (Utilities.isAllDay(startDate, endDate)) {
                    IndoorsSchema.ReservationAllDay.ALL_DAY
                } else {
                    IndoorsSchema.ReservationAllDay.NOT_ALL_DAY
                }

        // Three checks in order: the unit is free, a reservations layer exists, and the user has
        // no overlapping hotel reservation in the range; only then is
        // continueCreateReservationWithIndoorsModel called.
        IndoorsReservationModelHelper.getInstance().isSingleUnitAvailable(startDate, endDate, poi?.unitId)
                .successUi { hotelIsAvailable ->
                    if (hotelIsAvailable) {
                        if (reservationsLayer == null) {
                            doneCreatingReservation()
                            MessageHelper.showMessage(activity, activity?.getString(R.string.no_reservations_layer_message))
                        } else {
                            reservationsLayer.checkOverlappingUserReservationsForStartEndDate(startDate, endDate, activity, ReservationsLayer.ReservationType.HOTEL)
                                    .successUi { reservationItemsList ->
                                        if(reservationItemsList.any()) {
                                            val msg = activity?.getString(R.string.select_different_duration_message)?:""
                                            MessageHelper.showMessage(activity, String.format(msg, reservationItemsList.firstOrNull()?.unitName), activity?.getString(R.string.info))
                                            doneCreatingReservation()
                                        }
                                        else {
                                            continueCreateReservationWithIndoorsModel(activity, poi, startDate, endDate)
                                        }
                                    }
                                    .failUi {
                                        MessageHelper.showMessage(activity, activity?.getString(R.string.could_not_book_hotel_reservations_overlap_failed))
                                        doneCreatingReservation()
                                    }
                        }
                    } else {
                        doneCreatingReservation()
                        val noLongerAvailableMsg = activity?.getString(R.string.hotel_not_available)?:""
                        val errMsg = String.format(noLongerAvailableMsg, hotelName)
                        MessageHelper.showMessage(activity, errMsg)
                    }
                }.failUi {
                    // If the availability query fails, the retry helper takes over; its success is
                    // treated as a completed booking and shows the confirmation.
                    IndoorsReservationModelHelper.getInstance().showRetryMessageOrReportableErrorMessage(activity, startDate, endDate, poi, allDay)
                            .successUi {
                                showConfirmedDialog(true, activity)
                                doneCreatingReservation()
                            }.failUi {
                                doneCreatingReservation()
                            }
                }
    }

    /**
     * Books the poi in the pending state, with the all-day flag derived from the range. A conflict
     * error means the space was taken, so a message is shown using the poi's name; other errors go
     * to the retry helper, whose success counts as booked.
     */
    internal fun continueCreateReservationWithIndoorsModel(activity: Activity?, poi: Poi?, bookStartDate: Calendar, bookEndDate: Calendar) {
        val allDay = if (Utilities.isAllDay(bookStartDate, bookEndDate)) {
            IndoorsSchema.ReservationAllDay.ALL_DAY
        } else {
            IndoorsSchema.ReservationAllDay.NOT_ALL_DAY
        }

        IndoorsReservationModelHelper.getInstance().reservePoi(bookStartDate, bookEndDate, poi, allDay, activity, IndoorsSchema.ReservationState.PENDING)
                .successUi {
                    showConfirmedDialog(true, activity)
                    doneCreatingReservation()
                }
                .failUi { error ->
                    if (error.isConflictError) {
                        val noLongerAvailableMsg = activity?.getString(R.string.hotel_not_available)?:""
                        val errMsg = String.format(noLongerAvailableMsg, poi?.name)
                        MessageHelper.showMessage(activity, errMsg)
                        doneCreatingReservation()
                    } else {
                        IndoorsReservationModelHelper.getInstance().showRetryMessageOrReportableErrorMessage(activity, bookStartDate, bookEndDate, poi, allDay)
                                .successUi {
                                    showConfirmedDialog(true, activity)
                                    doneCreatingReservation()
                                }
                                .failUi {
                                    doneCreatingReservation()
                                }
                    }
                }
    }

    /**
     * Wraps the Graph availability lookup into a yes/no promise. The inner callbacks are not
     * UI-bound; the caller switches to the UI thread with successUi.
     */
    private fun isHotelAvailable(activity: Activity?, hotelEmail: String?, startDate: Calendar, endDate: Calendar) : Promise<Boolean, MicrosoftGraphHelper.MicrosoftGraphError> {
        val deferred = deferred<Boolean, MicrosoftGraphHelper.MicrosoftGraphError>()

        // No hotel booking email. Booking is allowed because availability can't be checked.
        if (hotelEmail.isNullOrBlank()) {
            // No hotel booking email.  Allow booking since there is no way to check for availability.
            deferred.resolve(true)
        } else {
            MicrosoftGraphHelper.getInstance().areEmailsAvailable(activity, listOf(hotelEmail), startDate, endDate)
                    .success { availabilityResultList: List<MicrosoftGraphHelper.EmailAvailabilityResult> ->
                        val availabilityResult = availabilityResultList.firstOrNull()
                        // Only a present result that is marked unavailable and carries no error
                        // gives false; an empty list or a result with an error counts as
                        // available.
                        if (availabilityResult != null && !availabilityResult.isAvailable && !availabilityResult.hasError) {
                            deferred.resolve(false)
                        } else {
                            deferred.resolve(true)
                        }
                    }
                    .fail { err ->
                        deferred.reject(err)
                    }
        }

        return deferred.promise
    }

    /**
     * The return value is true for a null activity or no network, a cancelled sign-in and a
     * sign-in error, and in those cases the message is always shown; any other error returns false
     * and is shown only when showOnlyIfAuthError is false.
     */
    private fun showErrorMessage(activity: Activity?, hotelEmail: String?, err: MicrosoftGraphHelper.MicrosoftGraphError, showOnlyIfAuthError: Boolean = false): Boolean {
        val isAuthCancelled: Boolean
        val title: String?
        var fullErrorMessage: String? = null

        if (activity == null || !Utilities.isNetworkAvailable(activity)) {
            isAuthCancelled = true
            title = activity?.getString(R.string.unable_to_reserve_hotel_no_network)
        } else if (err.isAuthCancelled) {
            isAuthCancelled = true
            title = activity.getString(R.string.unable_to_reserve_hotel_not_logged_in)
        } else if (err.isAuthError) {
            isAuthCancelled = true
            // Sign-in errors include the raw problem text so that the message can be reported.
            fullErrorMessage = err.problem.message.toString()
            title = activity.getString(R.string.unable_to_sign_into_microsoft)
        } else {
            isAuthCancelled = false
            title = activity.getString(R.string.unable_to_reserve_hotel)
            val username = MicrosoftGraphHelper.getInstance().username?:""
            val hotelReservationErrorMsg = activity.getString(R.string.unable_to_reserve_hotel_with_account)
            // For other errors, the format string takes the hotel email and the signed-in user
            // name (empty when unknown), and the problem text is added on a new line.
            fullErrorMessage = String.format(hotelReservationErrorMsg, hotelEmail, username)
            fullErrorMessage += "\n${err.problem.message}"
        }

        // A message with detail text uses the reportable dialog; a title-only case, such as no
        // network or a cancelled sign-in, uses the plain message.
        if (isAuthCancelled || !showOnlyIfAuthError) {
            if (fullErrorMessage == null) {
                MessageHelper.showMessage(activity, title)
            } else {
                MessageHelper.showReportableErrorMessage(activity, title, fullErrorMessage)
            }
        }

        return isAuthCancelled
    }

    /**
     * Hides and disables the confirm button and shows the header spinner for the time a request
     * runs.
     */
    private fun startCreatingReservation() {
        isCreatingReservation = true
        headerProgressBar?.visibility = View.VISIBLE
        confirmBtn?.isEnabled = false
        confirmBtn?.visibility = View.INVISIBLE
    }

    /**
     * Re-enables the confirm button and hides the spinner, but leaves the button's visibility for
     * hideConfirmedLayout to restore.
     */
    internal fun doneCreatingReservation() {
        isCreatingReservation = false
        headerProgressBar?.visibility = View.INVISIBLE
        confirmBtn?.isEnabled = true
    }

    /**
     * The primary colour fills the header and the confirm text, the secondary colour tints the
     * header text, the back icon and the confirm background, and the on-white colour is used for
     * the picker values and the now/later text; the spinner colour is derived from primary.
     */
    private fun applyBranding() {
        val primary = BrandingManager.getInstance().primaryColor
        val progressColor = BrandingManager.getProgressBarColor(primary)
        val progressColorStateList = BrandingManager.getBasicColorStateList(progressColor)
        val secondary = BrandingManager.getInstance().secondaryColor
        val secondaryColorStateList = BrandingManager.getColorStateList(secondary)
        val accent = BrandingManager.getInstance().onWhiteColor
        headerLayout?.setBackgroundColor(primary)
        headerTitle?.setTextColor(secondary)
        headerSubtitle?.setTextColor(secondary)
        BrandingManager.setIconTint(headerBackBtn, secondary)
        headerProgressBar?.indeterminateTintList = progressColorStateList
        checkInPicker?.setValueTextColor(accent)
        checkOutPicker?.setValueTextColor(accent)
        confirmBtn?.backgroundTintList = secondaryColorStateList
        confirmBtn?.setTextColor(primary)
        laterBtn?.setTextColor(accent)
        nowBtn?.setTextColor(accent)
    }
}
