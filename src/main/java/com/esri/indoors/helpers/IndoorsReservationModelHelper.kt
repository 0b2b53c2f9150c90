/*
 * Holds the reservation logic for the indoor map: it finds free meeting rooms and hotel units,
 * books a unit in the reservations feature table, syncs reservations with the device calendar, and
 * drives the meeting-room confirmation dialog. Every operation reads the shared reservations and
 * units layers from MapManager.instance.indoorsMap, so the map must be loaded before results are
 * meaningful. Asynchronous work returns Kovenant promises built from a deferred that is resolved
 * or rejected exactly once on each branch. Booking runs in order: network check, layer
 * availability, layer ready for query, then ReservePoiTableCallback. That callback checks the unit
 * is still free and calls doReserveUnit, which adds a pending feature, re-queries overlaps, and
 * then either marks the feature reserved or removes it as a conflict.
 */
package com.esri.indoors.helpers

import android.app.Activity
import android.content.Context
import android.text.InputFilter
import android.util.Log
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.esri.arcgisruntime.data.ArcGISFeature
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.portal.PortalPrivilege
import com.esri.arcgisruntime.portal.PortalUser
import com.esri.indoors.R
import com.esri.indoors.customComponents.DateTimePicker
import com.esri.indoors.customComponents.DayAgendaEvent
import com.esri.indoors.helpers.Utilities.CalendarStatus
import com.esri.indoors.helpers.Utilities.createEvent
import com.esri.indoors.helpers.Utilities.formatDate
import com.esri.indoors.helpers.Utilities.formatDateRange
import com.esri.indoors.helpers.Utilities.isAllDay
import com.esri.indoors.helpers.Utilities.isNetworkAvailable
import com.esri.indoors.helpers.Utilities.setCalendarDate
import com.esri.indoors.helpers.Utilities.setCalendarTime
import com.esri.indoors.indoorsModel.IndoorsSchema.ReservationAllDay
import com.esri.indoors.indoorsModel.IndoorsSchema.ReservationState
import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.CalendarManager
import com.esri.indoors.managers.ListHotelManager
import com.esri.indoors.managers.ListMeetingRoomsManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.PortalManager
import com.esri.indoors.models.CalendarEvent
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Poi
import com.esri.indoors.models.Reservation
import io.realm.Realm
import java.text.DateFormat
import java.util.Calendar
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.task
import nl.komponents.kovenant.then
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import nl.komponents.kovenant.unwrap

/**
 * Stateless apart from the companion flag; callers share one instance obtained through the
 * companion.
 */
class IndoorsReservationModelHelper {

    companion object {
        /**
         * Log tag used by the calendar lookup when reading calendar ids fails.
         */
        internal val TAG: String = IndoorsReservationModelHelper::class.java.simpleName
        /**
         * Lazily created from Holder.INSTANCE, so the first access builds the single shared helper
         * and later accesses reuse it.
         */
        val instance: IndoorsReservationModelHelper by lazy { Holder.INSTANCE }
        /**
         * Exposes the same singleton to Java callers under the name sharedInstance.
         */
        @JvmName("sharedInstance") fun getInstance() = instance

        var isBroughtToForegroundAfterAddHotelCalendar = false
    }

    internal object Holder { val INSTANCE = IndoorsReservationModelHelper() }

    /**
     * Rejection value for booking promises; the boolean flags let the UI tell a missing network,
     * an unreachable service and a booking conflict apart from other failures, each defaulting to
     * false.
     */
    data class IndoorsReservationError(
        val problem: Exception,
        val isNetworkError: Boolean = false,
        val isServiceUnreachableError: Boolean = false,
        val isConflictError: Boolean = false,
        val errorCode: String? = null
    )

    /**
     * Returns true when the reservations table's fields carry the data types listed in
     * ReservationsLayer.reservationsFieldsDataTypeMap, and otherwise shows a reportable error
     * dialog before returning false.
     */
    fun reservationsLayerHasValidDataTypes(activity: Activity): Boolean {
        val popUpFeatureTable = MapManager.instance.indoorsMap?.reservationsLayer?.featureTable
        val itemName = MapManager.instance.indoorsMap?.itemName
        /**
         * When there is no reservations feature table, the elvis yields true, so a map without
         * that layer passes; when the table exists but indoorsMap is null, the inner elvis yields
         * false.
         */
        val reservationsLayerIsValid = popUpFeatureTable?.let {
            MapManager.instance.indoorsMap?.hasDataTypesForFields(it, ReservationsLayer.reservationsFieldsDataTypeMap.keys.toMutableList(), ReservationsLayer.reservationsFieldsDataTypeMap) ?: false
        } ?: true
        if (!reservationsLayerIsValid) {
            val messageTitle = activity.getString(R.string.cannot_book_workspace_no_configuration)
            // The third format argument is the data-type mismatch text and the fourth is an empty
            // string, so the message names the map item and the mismatch reason only.
            val details = String.format(activity.getString(R.string.reportable_message_no_workspace_configuration), itemName, activity.getString(R.string.reportable_message_resevations_datatype_mismatch), "")
            MessageHelper.showReportableErrorMessage(activity,
                messageTitle,
                details,
                activity.getString(R.string.info))
        }
        return reservationsLayerIsValid
    }

    /**
     * Resolves with every meeting room in the venue whose unitId is absent from the ids returned
     * for active reservations that overlap the check-in/check-out range.
     */
    fun getAvailableMeetingRooms(checkInDate: Calendar, checkOutDate: Calendar): Promise<List<IndoorsUnit>, Exception> {
        val deferredAvailableMeetingRooms = deferred<List<IndoorsUnit>, Exception>()
        val unitsLayer = MapManager.instance.indoorsMap?.unitsLayer
        val reservationsLayer = MapManager.instance.indoorsMap?.reservationsLayer
        // Without both layers the promise resolves with an empty list rather than rejecting, so
        // callers see "no rooms free" instead of an error.
        if (unitsLayer != null && reservationsLayer != null) {
            // The two queries run in sequence: rooms first, then overlapping reservations; a
            // failure in either rejects the result.
            unitsLayer.getMeetingRoomsFromUnitsLayer().success { allMeetingRoomsInVenue ->
                reservationsLayer.getOverlappingActiveReservations(checkInDate, checkOutDate)
                    .success { reservedRooms ->
                        deferredAvailableMeetingRooms.resolve(allMeetingRoomsInVenue.filterNot { allMeetingRoom ->
                            reservedRooms.contains(allMeetingRoom.unitId)
                        })
                    }.fail { ex ->
                        deferredAvailableMeetingRooms.reject(ex)
                    }
            }.fail {
                deferredAvailableMeetingRooms.reject(it)
            }
        } else {
            deferredAvailableMeetingRooms.resolve(emptyList())
        }
        return deferredAvailableMeetingRooms.promise
    }

    /**
     * Same filtering as getAvailableMeetingRooms, but the candidates come from ListHotelManager,
     * which needs the activity to compute distances.
     */
    fun getAvailableHotelUnits(checkInDate: Calendar, checkOutDate: Calendar, activity: Activity?) : Promise<List<IndoorsUnit>, Exception> {
        val deferredAvailableHotelUnits = deferred<List<IndoorsUnit>, Exception>()
        val unitsLayer = MapManager.instance.indoorsMap?.unitsLayer
        val reservationsLayer = MapManager.instance.indoorsMap?.reservationsLayer
        // Unlike the meeting-room lookup, a missing layer or a null activity rejects here instead
        // of resolving empty.
        if (unitsLayer != null && reservationsLayer != null && activity != null) {
            ListHotelManager.getHotelsFromUnitsLayerAndAddDistances(activity).success { allHotels ->
                reservationsLayer.getOverlappingActiveReservations(checkInDate, checkOutDate).success { reservedHotels ->
                    // get hotels which do not have overlapped time ranges with the selected check in/out date
                    deferredAvailableHotelUnits.resolve(
                        allHotels.filterNot { allHotel ->
                            reservedHotels.contains(allHotel.unitId)
                        }
                    )
                }.fail { ex ->
                    deferredAvailableHotelUnits.reject(ex)
                }
            }.fail {
                deferredAvailableHotelUnits.reject(it)
            }
        } else {
            deferredAvailableHotelUnits.reject(Exception("Could not get available hotels. Reservations layer or units layer is null."))
        }
        return deferredAvailableHotelUnits.promise
    }

    /**
     * Covers the whole calendar day by widening the given date to its beginning and end before
     * querying.
     */
    fun getDayAgendaEventsForDay(unitId: String?, day: Calendar): Promise<List<DayAgendaEvent>, Exception> {
        val dayStartMidnight = Utilities.getCalendarAtBeginningOfDay(day)
        val dayEndMidnight = Utilities.getCalendarAtEndOfDay(day)
        return getDayAgendaEvents(unitId, dayStartMidnight, dayEndMidnight)
    }

    /**
     * Covers the whole month containing the given date, from its first day's start to its last
     * day's end.
     */
    fun getDayAgendaEventsForMonth(unitId: String?, month: Calendar): Promise<List<DayAgendaEvent>, Exception> {
        val monthBeginningMidnight = Utilities.getCalendarAtBeginningOfMonth(month)
        val monthEndMidnight = Utilities.getCalendarAtEndOfMonth(month)
        return getDayAgendaEvents(unitId, monthBeginningMidnight, monthEndMidnight)
    }

    /**
     * Turns the unit's reservations between startDate and endDate into DayAgendaEvent items,
     * keeping each source Reservation on its event.
     */
    private fun getDayAgendaEvents(unitId: String?, startDate: Calendar, endDate: Calendar): Promise<List<DayAgendaEvent>, Exception> {
        val deferredDayAgendaEvents = deferred<List<DayAgendaEvent>, Exception>()
        val reservationsLayer = MapManager.instance.indoorsMap?.reservationsLayer
        if (reservationsLayer != null) {
            reservationsLayer.getReservationsForUnit(unitId, startDate, endDate, false).success { roomReservations ->
                val dayAgendaEvents = mutableListOf<DayAgendaEvent>()
                for (reservation in roomReservations) {
                    // A reservation missing a start or end time falls back to the query's
                    // startDate, so it still produces an event instead of being dropped.
                    val reservationLegitStartTime: Calendar = reservation.startTime ?: startDate
                    val reservationLegitEndTime: Calendar = reservation.endTime ?: startDate
                    val reservationDayAgendaEvent = DayAgendaEvent(reservation.title, reservationLegitStartTime, reservationLegitEndTime, reservation)
                    dayAgendaEvents.add(reservationDayAgendaEvent)
                }
                deferredDayAgendaEvents.resolve(dayAgendaEvents)
            }.fail {
                deferredDayAgendaEvents.reject(it)
            }
        } else {
            deferredDayAgendaEvents.reject(Exception("Could not get day agenda events for unit. Reservations layer is null."))
        }
        return deferredDayAgendaEvents.promise
    }

    /**
     * Books the poi for the given range and resolves with Unit on success; every failure path
     * rejects with an IndoorsReservationError whose flags describe the cause.
     */
    fun reservePoi(
        startDate: Calendar,
        endDate: Calendar,
        poi: Poi?,
        allDay: ReservationAllDay,
        context: Context?,
        state: ReservationState,
        title: String? = null)
    : Promise<Unit, IndoorsReservationError> {
        val deferredReservePoiResults = deferred<Unit, IndoorsReservationError>()
        val reservationsLayer = MapManager.instance.indoorsMap?.reservationsLayer
        if (reservationsLayer != null && context != null) {
            // Checks run from the cheapest upward: a missing network is reported before service
            // reachability, and both are reported before any query is attempted.
            if (isNetworkAvailable(context)) {
                if (reservationsLayer.isAvailable) {
                    // The then/unwrap pair turns the readiness promise into a promise of the layer
                    // itself, so the success block below runs only once the layer can be queried.
                    FeatureHelper.getLayerReadyForQuery(reservationsLayer, null).then {
                        Promise.ofSuccess<ReservationsLayer, Exception>(reservationsLayer)
                    }.unwrap().success {
                        // the table step checks the unit is still free, reserves it and sets the hotel reminders
                        ReservePoiTableCallback(this, startDate, endDate, allDay, poi, context, state, title,
                                reservationsLayer, deferredReservePoiResults)(reservationsLayer.featureTable as FeatureTable)
                    }.fail {
                        // Readiness failures carry no network, unreachable or conflict flag.
                        deferredReservePoiResults.reject(IndoorsReservationError(it, false))
                    }
                } else {
                    // isAvailable false means the reservations service is treated as unreachable;
                    // the message comes from resources so it is shown to the user as is.
                    deferredReservePoiResults.reject(IndoorsReservationError(Exception(context.getString(R.string.service_unreachable_book_hotel_indoors_model_error)), isServiceUnreachableError = true))
                }
            } else {
                deferredReservePoiResults.reject(IndoorsReservationError(Exception(context.getString(R.string.no_network_book_hotel_indoors_model_error)), isNetworkError = true))
            }
        } else {
            // Also reached when context is null, even if the layer exists.
            deferredReservePoiResults.reject(IndoorsReservationError(Exception("Could not reserve hotel: reservations layer is null")))
        }

        return deferredReservePoiResults.promise
    }

    /**
     * Opens the reservation in the calendar app when a matching event is found and otherwise
     * creates a new event for it; null arguments do nothing.
     */
    fun addNewOrViewExistingReservationInCalendarApp(activity: Activity?, reservation: Reservation?, reservationType: ReservationsLayer.ReservationType) {
        if (reservation != null && activity != null) {
            checkIfReservationExistsInCalendarApp(reservation, activity) successUi {
                // reservation already exists in the calendar, so show it there
                viewExistingReservationInCalendarApp(activity, reservation)
            } failUi {
                // The lookup's rejection, whatever its cause, is treated as "not in the calendar",
                // so a failed calendar query also leads to creating an event.
                addNewPoiToCalendarApp(activity, reservation, reservation.startTime, reservation.endTime, reservationType)
            }
        }
    }

    /**
     * Builds the title, location and free/busy status for a calendar event and hands them to
     * createEvent; all-day is inferred from the start and end dates.
     */
    fun addNewPoiToCalendarApp(activity: Activity?, poi: Poi?, startDate: Calendar?, endDate: Calendar?, reservationType: ReservationsLayer.ReservationType?) {
        var title: String?
        val unitName: String
        // Hotel bookings are marked free and everything else busy, so a desk booking does not
        // block the user's calendar.
        val availability: CalendarStatus
        // Reservations take their unit name and title from the reservation record; a null
        // reservationType falls into the busy branch.
        if (poi is Reservation) {
            unitName = poi.unitName ?: ""
            title = poi.getTitle(activity)
            // treat the meeting room reservations to have busy status, but hotel reservations to have free status
            availability = if (reservationType == ReservationsLayer.ReservationType.HOTEL) {
                CalendarStatus.AVAILABILITY_FREE
            } else {
                CalendarStatus.AVAILABILITY_BUSY
            }
        } else {
            // For a plain poi, its title is used as the location, and for a hotel unit also inside
            // the formatted "booked workspace" title.
            unitName = poi?.getTitle(activity) ?: ""
            if (poi is IndoorsUnit && poi.isHotel) {
                title = String.format(activity?.getString(R.string.booked_workspace_event_title_with_name) ?: "", unitName)
                availability = CalendarStatus.AVAILABILITY_FREE
            } else {
                title = poi?.getTitle(activity) ?: ""
                availability = CalendarStatus.AVAILABILITY_BUSY
            }
        }
        // The event description embeds the SmartLaunch link for the poi, or an empty link when
        // none is generated.
        val smartLaunchLink: String = SmartLaunch.generateLink(poi) ?: ""
        val calendarEventDescription = String.format(activity?.getString(R.string.mtg_room_reserve_description) ?: "", smartLaunchLink)
        createEvent(startDate, endDate, unitName, null, activity, isAllDay(startDate, endDate), calendarEventDescription, title, availability)
    }

    /**
     * Shows the calendar event matching the reservation; when no match is found an error message
     * is shown instead of creating an event.
     */
    fun viewExistingReservationInCalendarApp(activity: Activity?, reservation: Reservation?) {
        if (reservation != null && activity != null) {
            checkIfReservationExistsInCalendarApp(reservation, activity).success { calendarEvent ->
                // reservation exists in the calendar
                ViewReservationInCalendar(activity)(calendarEvent)
            } failUi {
                // reservation does not exist in the calendar
                ShowCalendarErrorMessage(activity)(it)
            }
        }
    }

    /**
     * Offers to cancel or view the matching calendar event; collapsePanel is passed unchanged to
     * both callbacks.
     */
    fun cancelOrViewExistingReservationInCalendarApp(activity: Activity?, reservation: Reservation?, collapsePanel: Boolean = true) {
        if (reservation != null && activity != null) {
            checkIfReservationExistsInCalendarApp(reservation, activity) successUi { calendarEvent ->
                // reservation exists in the calendar
                CancelOrViewCalendarEventCallback(activity, reservation, collapsePanel)(calendarEvent)
            } failUi {
                // reservation does not exist in the calendar
                CancelFromCalendarErrorCallback(activity, reservation, collapsePanel)(it)
            }
        }
    }

    /**
     * Searches the user's enabled synced calendars for an event matching the reservation's time
     * range and resolves with that event, or rejects when none matches or the lookup fails.
     */
    fun checkIfReservationExistsInCalendarApp(reservation: Reservation?, activity: Activity?): Promise<CalendarEvent, Exception> {
        val deferredCalendarEvent = deferred<CalendarEvent, Exception>()
        if (reservation == null || activity == null) {
            deferredCalendarEvent.reject(Exception("Unable to check if reservation exists in calendar."))
        } else {
            try {
                // Realm.use closes the instance after reading, so only plain calendar ids leave
                // the block; calendars with useCalendar false are skipped.
                val realm = Realm.getDefaultInstance()
                val validCalendarIds = realm?.use { r ->
                    CalendarManager.instance.getAllSyncedCalendars(r)
                        .filter { it.useCalendar }
                        .mapNotNull { it.calendarId }
                } ?: emptyList()
                // Missing start or end times fall back to the current moment, which narrows the
                // search to events around now.
                val reservationStartTime = reservation.startTime ?: Calendar.getInstance()
                val reservationEndTime = reservation.endTime ?: Calendar.getInstance()
                // The calendar content query runs in a Kovenant background task;
                // CalendarEventMatchCallback then resolves or rejects the deferred with the
                // matching event.
                task {
                    CalendarEventsQuery(
                        activity, validCalendarIds,
                        reservationStartTime,
                        reservationEndTime)()
                } success {
                    CalendarEventMatchCallback(reservation, deferredCalendarEvent)(it)
                } fail {
                    deferredCalendarEvent.reject(it)
                }
            } catch (ex: Exception) {
                deferredCalendarEvent.reject(ex)
                Log.e(TAG, "Unable to get calendar ID and reservation event from calendar app" + ex.message + ".")
            }
        }
        return deferredCalendarEvent.promise
    }

    /**
     * Checks whether the unit has no active reservations overlapping the given time range.
     *
     * @param startDate The reservation start date
     * @param endDate The reservation end date
     * @param unitId The unit id of the unit being reserved
     * @return The promise wrapper for the boolean result about unit availability
     */
    fun isSingleUnitAvailable(
        startDate: Calendar, endDate: Calendar,
        unitId: String?)
    : Promise<Boolean, Exception> {
        // Resolves true only when the overlap query returns no features; a null or blank unitId
        // produces an empty result and so reads as available.
        val deferredIsSingleUnitAvailable = deferred<Boolean, Exception>()
        getExistingActiveReservationFeatures(unitId, startDate, endDate) success { existingActiveReservationFeatures ->
            deferredIsSingleUnitAvailable.resolve(existingActiveReservationFeatures.isEmpty())
        } fail {
            deferredIsSingleUnitAvailable.reject(it)
        }
        return deferredIsSingleUnitAvailable.promise
    }

    /**
     * Adds the pending reservation feature, applies edits, then re-queries the unit's overlapping
     * active reservations to detect a booking that landed at the same time.
     */
    internal fun doReserveUnit(
        agsFeatureTable: ServiceFeatureTable,
        reservationFeature: Feature,
        startDate: Calendar,
        endDate: Calendar,
        context: Context?,
        poi: Poi?)
    : Promise<ArcGISFeature, IndoorsReservationError> {
        // Each path settles deferredDoReserve exactly once, wrapping plain exceptions in
        // IndoorsReservationError.
        val deferredDoReserve = deferred<ArcGISFeature, IndoorsReservationError>()
        // adding reservation feature
        FeatureHelper.addFeature(agsFeatureTable, reservationFeature).then {
            FeatureHelper.applyEdits(agsFeatureTable)
        }.unwrap().success {
            // look for active reservations of the unit that overlap the new one
            getExistingActiveReservationFeatures(poi?.unitId, startDate, endDate) success { existingActiveReservationFeatures ->
                if (existingActiveReservationFeatures.size == 1) {
                    updateFeatureToReservedStateInReservationsLayer(agsFeatureTable, existingActiveReservationFeatures, context) success { reservedFeature ->
                        deferredDoReserve.resolve(reservedFeature)
                    } fail { ex ->
                        deferredDoReserve.reject(IndoorsReservationError(ex))
                    }
                } else {
                    // another reservation overlaps, so remove the pending one that was just added
                    if (context != null && existingActiveReservationFeatures.isNotEmpty()) {
                        // Removes the current user's pending feature among the overlaps; the
                        // result of that delete is not awaited, and the conflict is reported
                        // immediately.
                        deleteFeatureInReservationsLayer(agsFeatureTable, existingActiveReservationFeatures, context)
                    }
                    // A result of zero overlaps also lands here and is reported as a conflict,
                    // without any deletion.
                    deferredDoReserve.reject(IndoorsReservationError(Exception("The unit is already reserved for the selected time."), isConflictError = true))
                }
            } fail { ex ->
                deferredDoReserve.reject(IndoorsReservationError(ex))
            }
        }.fail { exception ->
            deferredDoReserve.reject(IndoorsReservationError(exception))
        }

        return deferredDoReserve.promise
    }

    /**
     * Builds the attribute map for a new reservation feature keyed by the reservations layer's
     * field names and creates it with the poi's geometry.
     */
    internal fun createFeature(agsFeatureTable: FeatureTable, startDate: Calendar, endDate: Calendar, allDay: ReservationAllDay, poi: Poi?, context: Context, state: ReservationState, title: String? = null): Feature {
        val reservationsLayer = MapManager.instance.indoorsMap?.reservationsLayer
        val attributeMap = linkedMapOf<String, Any>()
        // The reserved-for username and full name come from the signed-in portal user; null parts
        // are stored as empty strings.
        val username = PortalManager.instance.getIndoorsUserInfo(context)
        attributeMap.put(reservationsLayer?.startTimeField?.name ?: "", startDate)
        attributeMap.put(reservationsLayer?.endTimeField?.name ?: "", endDate)
        attributeMap.put(reservationsLayer?.allDayField?.name ?: "", allDay.raw)
        attributeMap.put(reservationsLayer?.reservedForUsernameField?.name ?: "", username.username ?: "")
        attributeMap.put(reservationsLayer?.reservedForFullNameField?.name ?: "", username.fullName ?: "")
        // Without an explicit title, the "booked workspace" title is formatted with the poi name.
        attributeMap.put(reservationsLayer?.titleField?.name ?: "", title ?: String.format(context.getString(R.string.booked_workspace_event_title_with_name), poi?.name))
        attributeMap.put(reservationsLayer?.descriptionField?.name ?: "", String.format(context.getString(R.string.mtg_room_reserve_description), SmartLaunch.generateLink(poi) ?: ""))
        // The state comes from the caller; doReserveUnit later switches it to reserved once no
        // conflict is found.
        attributeMap.put(reservationsLayer?.stateField?.name ?: "", state.raw)
        attributeMap.put(reservationsLayer?.unitIdField?.name ?: "", poi?.unitId ?: "")
        attributeMap.put(reservationsLayer?.levelIdField?.name ?: "", poi?.levelId ?: "")
        attributeMap.put(reservationsLayer?.unitNameField?.name ?: "", poi?.name ?: "")
        return agsFeatureTable.createFeature(attributeMap, poi?.geometry)
    }

    /**
     * Sets the state of the first feature to reserved and applies the edit to the service.
     */
    internal fun updateFeatureToReservedStateInReservationsLayer(
        agsFeatureTable: ServiceFeatureTable,
        features: List<ArcGISFeature>,
        context: Context?): Promise<ArcGISFeature, Exception> {
        val deferredUpdateFeature = deferred<ArcGISFeature, Exception>()
        val reservationsLayer = MapManager.instance.indoorsMap?.reservationsLayer
        // Precondition: features must be non-empty, since first() throws on an empty list; only
        // the first feature is updated.
        val reservationFeature = features.first()
        val stateAttribute = reservationFeature.attributes
        // The state is changed in place on the feature's attribute map before updateFeature stages
        // it.
        stateAttribute.put(reservationsLayer?.stateField?.name, ReservationState.RESERVED.raw)

        // Skipped with an error when the table does not allow updating this feature.
        if (agsFeatureTable.canUpdate(reservationFeature)) {
            FeatureHelper.updateFeature(agsFeatureTable, reservationFeature).then {
                FeatureHelper.applyEdits(agsFeatureTable)
            }.unwrap().success { updateResults ->
                if (updateResults) {
                    deferredUpdateFeature.resolve(reservationFeature)
                } else {
                    deferredUpdateFeature.reject(Exception("Failed updating records"))
                }
            }.fail {
                deferredUpdateFeature.reject(it)
            }
        } else {
            deferredUpdateFeature.reject(Exception(context?.getString(R.string.reservations_service_update_delete_add_features_error_short)))
        }
        return deferredUpdateFeature.promise
    }

    /**
     * Deletes a pending reservation of the current user from the given features and applies the
     * edit, resolving true on success.
     */
    internal fun deleteFeatureInReservationsLayer(
        agsFeatureTable: ServiceFeatureTable,
        features: List<ArcGISFeature>,
        context: Context): Promise<Boolean, Exception> {
        val deferredDeleteFeature = deferred<Boolean, Exception>()
        var reservationFeatureToDelete: ArcGISFeature? = null
        val reservationsLayer = MapManager.instance.indoorsMap?.reservationsLayer
        // pending reservations of the current user
        val reservationFeaturesToDelete = features.mapNotNull { reservation ->
            val reservationFor = reservation.attributes[reservationsLayer?.reservedForUsernameField?.name ?: "RESERVED_FOR_USERNAME"].toString()
            val username = PortalManager.instance.getUsername(context) ?: ""
            if (reservationFor.equals(username, true)) {
                // A state that is not stored as an Int is treated as not pending.
                val reservationState = reservation.attributes[reservationsLayer?.stateField?.name ?: "STATE"] as? Int
                if (reservationState == ReservationState.PENDING.raw) {
                    reservationFeatureToDelete = reservation
                }
            }
            // Features before the first match map to null and are dropped; after a match each
            // later feature maps to the latest match, so the list's first element is the first
            // matching feature.
            reservationFeatureToDelete
        }

        // When no feature matches, or the table does not allow the delete, the promise rejects
        // with the generic edit error.
        if (reservationFeatureToDelete != null && agsFeatureTable.canDelete(reservationFeatureToDelete)) {
            FeatureHelper.deleteFeature(agsFeatureTable, reservationFeaturesToDelete.first()).then {
                FeatureHelper.applyEdits(agsFeatureTable)
            }.unwrap().success {
                if (it) {
                    deferredDeleteFeature.resolve(true)
                } else {
                    deferredDeleteFeature.reject(Exception("Failed deleting records"))
                }
            }.fail {
                deferredDeleteFeature.reject(it)
            }
        } else {
            deferredDeleteFeature.reject(Exception(context.getString(R.string.reservations_service_update_delete_add_features_error_short)))
        }
        return deferredDeleteFeature.promise
    }

    /**
     * Gets all the existing reservation features that overlap in time with the start and end date
     * of the reservation of the passed unit Id
     *
     * @param unitId The unit id of the unit being reserved
     * @param startDate The reservation start date
     * @param endDate The reservation end date
     * @return The promise wrapper for the list of existing reservation features that overlap in time
     */
    internal fun getExistingActiveReservationFeatures(unitId: String?, startDate: Calendar, endDate: Calendar): Promise<List<ArcGISFeature>, Exception> {
        // Resolves with the active reservation features of one unit whose time range overlaps
        // startDate to endDate.
        val deferredFeatureQueryResults = deferred<List<ArcGISFeature>, Exception>()
        val reservationsLayer = MapManager.instance.indoorsMap?.reservationsLayer
        // A missing layer or a null or blank unitId resolves with an empty list without querying.
        if (reservationsLayer != null && !unitId.isNullOrBlank()) {
            val queryParamsToGetAllReservationsForSpaceOverlappingGivenStartAndEndDate = QueryParameters().apply {
                // The where clause ANDs three parts: the unit-id match, the layer's active
                // time-overlap condition, and its filter excluding invalid reservations.
                whereClause = "(${MapManager.instance.composeUidsWhereClause(reservationsLayer, listOf(unitId), reservationsLayer.unitIdField)} " +
                        "AND (${reservationsLayer.getActiveTimeOverlapQuery(startDate, endDate)}) " +
                        "AND ${reservationsLayer.filterInvalidReservationsWhereClause})"
            }
            FeatureHelper.queryAllFeaturesWithoutDefinitionExpression(reservationsLayer,
                queryParamsToGetAllReservationsForSpaceOverlappingGivenStartAndEndDate,
                true).success { featuresFoundMatchingWhereClause ->
                deferredFeatureQueryResults.resolve(featuresFoundMatchingWhereClause.filterIsInstance<ArcGISFeature>())
            } fail { ex ->
                deferredFeatureQueryResults.reject(ex)
            }
        } else {
            deferredFeatureQueryResults.resolve(emptyList())
        }
        return deferredFeatureQueryResults.promise
    }

    /**
     * Shows a dialog with Retry and OK options and returns a promise that
     * RetryMessageOrReportableErrorHandler settles from the user's choice.
     */
    fun showRetryMessageOrReportableErrorMessage(activity: Activity?, startDate: Calendar, endDate: Calendar, poi: Poi?, allDay: ReservationAllDay): Promise<Unit, Exception> {
        val errorMessageDeferred = deferred<Unit, Exception>()
        val reservationsLayer = MapManager.instance.indoorsMap?.reservationsLayer
        if (activity != null && reservationsLayer != null) {
            MessageHelper.showMessageWithMultipleOptions(activity,
                activity.getString(R.string.info),
                when {
                    !isNetworkAvailable(activity) -> activity.getString(R.string.no_network_book_hotel_indoors_model_error)
                    !reservationsLayer.isAvailable -> activity.getString(R.string.service_unreachable_book_hotel_indoors_model_error)
                    else -> activity.getString(R.string.cannot_book_hotel_indoors_model_error)
                },
                activity.getString(R.string.retry),
                activity.getString(R.string.ok),
                "",
                RetryMessageOrReportableErrorHandler(this, startDate, endDate, poi, allDay, activity, errorMessageDeferred))

        } else {
            // Without an activity or reservations layer no dialog is shown and the promise rejects
            // at once.
            errorMessageDeferred.reject(Exception("Could not book hotels."))
        }
        return errorMessageDeferred.promise
    }

    /**
     * Collects every reason booking is not possible for the given reservation type and returns
     * (true, null) when there are none, or (false, reasons joined by newlines).
     */
    fun checkPrivilegesAndGiveErrorDetails(activity: Activity, reservationType: ReservationsLayer.ReservationType): Pair<Boolean, String?> {
        val errorDetails = mutableListOf<String>()
        val reservationsLayer = MapManager.instance.indoorsMap?.reservationsLayer
        // A missing layer records only the "not from a feature service" reason, since the
        // remaining checks need the layer.
        if (reservationsLayer == null) {
            errorDetails.add(getReservationsNotFromFSErrorString(reservationType, activity))
        } else {
            if (!reservationsLayer.isExternalFeatureLayer) {
                errorDetails.add(getReservationsNotFromFSErrorString(reservationType, activity))
            }
            if (!reservationsLayer.isFeatureServiceEditable) {
                errorDetails.add(getReservationsFSNotEditableErrorString(reservationType, activity))
            }
            if (!isValidUserRole()) {
                errorDetails.add(getReservationsInvalidRoleErrorString(reservationType, activity))
            }
            // The add/update/delete capability is checked only while online, so offline users are
            // not told about it.
            if (isNetworkAvailable(activity) && !reservationsLayer.canAddUpdateDeleteFeatures()) {
                errorDetails.add(getCanAddUpdateDeleteFeaturesErrorString(reservationType, activity))
            }
        }
        // Example: a layer that is not editable plus an invalid user role gives two reasons on two
        // lines.
        val errorDetailsString = if (errorDetails.isNotEmpty()) { errorDetails.joinToString("\n") } else { null }
        return if (errorDetails.isEmpty()) Pair(true, null) else Pair(false, errorDetailsString)
    }

    /**
     * Accepts publishers and administrators, or any user holding an EDIT or FULL_EDIT privilege;
     * with no portal user the result is false.
     */
    private fun isValidUserRole(): Boolean {
        val userRole = PortalManager.instance.arcGISPortal?.user?.role
        val userPrivileges = PortalManager.instance.arcGISPortal?.user?.privileges?.filter { it?.type == PortalPrivilege.Type.EDIT || it?.type == PortalPrivilege.Type.FULL_EDIT }
                ?: emptyList()
        val isPublisherOrAdminRole = userRole == PortalUser.Role.PUBLISHER || userRole == PortalUser.Role.ADMIN
        return isPublisherOrAdminRole || userPrivileges.isNotEmpty()
    }

    /**
     * Each error-string helper formats one resource template with the lower-case name of the
     * booking type.
     */
    private fun getReservationsNotFromFSErrorString(reservationType: ReservationsLayer.ReservationType, activity: Activity): String {
        return when (reservationType) {
            ReservationsLayer.ReservationType.HOTEL -> String.format(activity.getString(R.string.reservations_not_from_fs_error_details), activity.getString(R.string.hotel_booking_lower_case))
            ReservationsLayer.ReservationType.MEETING_ROOM -> String.format(activity.getString(R.string.reservations_not_from_fs_error_details), activity.getString(R.string.meeting_room_booking_lower_case))
        }
    }

    private fun getReservationsFSNotEditableErrorString(reservationType: ReservationsLayer.ReservationType, activity: Activity): String {
        return when (reservationType) {
            ReservationsLayer.ReservationType.HOTEL -> String.format(activity.getString(R.string.reservations_service_editable_error_details), activity.getString(R.string.hotel_booking_lower_case))
            ReservationsLayer.ReservationType.MEETING_ROOM -> String.format(activity.getString(R.string.reservations_service_editable_error_details), activity.getString(R.string.meeting_room_booking_lower_case))
        }
    }

    private fun getReservationsInvalidRoleErrorString(reservationType: ReservationsLayer.ReservationType, activity: Activity): String {
        return when (reservationType) {
            ReservationsLayer.ReservationType.HOTEL -> String.format(activity.getString(R.string.reservations_user_role_error_details), activity.getString(R.string.hotel_booking_lower_case))
            ReservationsLayer.ReservationType.MEETING_ROOM -> String.format(activity.getString(R.string.reservations_user_role_error_details), activity.getString(R.string.meeting_room_booking_lower_case))
        }
    }

    private fun getCanAddUpdateDeleteFeaturesErrorString(reservationType: ReservationsLayer.ReservationType, activity: Activity): String {
        return when (reservationType) {
            ReservationsLayer.ReservationType.HOTEL -> String.format(activity.getString(R.string.reservations_service_update_delete_add_features_error_details), activity.getString(R.string.hotel_booking_lower_case))
            ReservationsLayer.ReservationType.MEETING_ROOM -> String.format(activity.getString(R.string.reservations_service_update_delete_add_features_error_details), activity.getString(R.string.meeting_room_booking_lower_case))
        }
    }

    /**
     * Builds and wires the meeting-room confirmation dialog: title entry, optional date/time
     * pickers, equipment summary, and the confirm, dismiss, add-to-calendar and later buttons.
     */
    fun showMeetingRoomConfirmationDialog(
        activity: Activity?, 
        startDate: Calendar, 
        endDate: Calendar, 
        poi: Poi?,
        listMeetingRoomsManager: ListMeetingRoomsManager? = null,
        showDateTimePicker:Boolean = false,
        showListOptionOnConflict: Boolean,
        showScheduleOptionOnConflict: Boolean,
        callback: ((Boolean) -> Unit)? = null
    ) {
        // Nothing is shown without an activity, and the method also returns when the dialog cannot
        // be created.
        if (activity == null) return

        val brandedColorAccent = activity.getColor(R.color.colorDialogButtonGreen)
        val bookMeetingDialog = MessageHelper.showDialogWithLayout(activity, R.layout.dialog_book_mtg_room_indoors_model, false, activity.getString(R.string.confirm_meeting_details)) ?: return
        var meetingRoomEquipmentList: List<String>? = null
        val meetingTitleEditText = bookMeetingDialog?.findViewById<EditText>(R.id.mtg_editText)
        // A mutable holder shared by the confirm and calendar listeners, so both refer to the same
        // title value.
        val dialogEventTitle = kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = "" }
        val dialogConfirmedTextView = bookMeetingDialog?.findViewById<LinearLayout>(R.id.mtg_confirmed_layout)
        val progressBarView = bookMeetingDialog?.findViewById<ProgressBar>(R.id.book_mtg_progress_bar)
        val confirmationDialogButtonLayout = bookMeetingDialog?.findViewById<LinearLayout>(R.id.mtg_booking_summary_layout)
        val confirmationDialogDismissButton = bookMeetingDialog?.findViewById<TextView>(R.id.book_mtg_dismiss_btn)
        val confirmationDialogConfirmButton = bookMeetingDialog?.findViewById<TextView>(R.id.book_mtg_confirm_btn)
        val addCalendarButton = bookMeetingDialog?.findViewById<TextView>(R.id.book_mtg_add_calendar_btn)
        val addLaterButton = bookMeetingDialog?.findViewById<TextView>(R.id.book_mtg_later_btn)
        val confirmMtgIcon = bookMeetingDialog?.findViewById<ImageView>(R.id.mtg_confirm_date_icon)
        val mtgEquipmentLayout = bookMeetingDialog?.findViewById<RelativeLayout>(R.id.mtg_equipment_layout)

        // Initial state: the progress bar and the confirmed section are hidden, while the calendar
        // buttons are INVISIBLE so they keep their space in the layout.
        progressBarView?.visibility = GONE
        dialogConfirmedTextView?.visibility = GONE
        confirmationDialogDismissButton?.visibility = VISIBLE
        addCalendarButton?.visibility = INVISIBLE
        addLaterButton?.visibility = INVISIBLE

        // Titles are limited to the title field's length in the reservations layer, or 500
        // characters when that is unknown.
        val meetingTitlePermissibleNumberOfCharacters = MapManager.instance.indoorsMap?.reservationsLayer?.titleField?.length ?: 500
        meetingTitleEditText?.filters = arrayOf(InputFilter.LengthFilter(meetingTitlePermissibleNumberOfCharacters))

        val disabledButtonTextColor = BrandingManager.getDisabledColor(brandedColorAccent)
        // Confirm starts disabled and greyed while the title is empty; MeetingTitleTextWatcher
        // switches it as the text changes.
        if (meetingTitleEditText?.text.toString().isEmpty()) {
            confirmationDialogConfirmButton?.setTextColor(disabledButtonTextColor)
            confirmationDialogConfirmButton?.isEnabled = false
        }
        meetingTitleEditText?.addTextChangedListener(
            MeetingTitleTextWatcher(
                confirmationDialogConfirmButton,
                disabledButtonTextColor,
                brandedColorAccent
            )
        )

        confirmationDialogDismissButton?.setOnClickListener(
            MeetingRoomDismissListener(
                callback,
                bookMeetingDialog,
                listMeetingRoomsManager,
                activity
            )
        )

        // The confirm listener receives the same startDate and endDate objects that the pickers
        // edit, so times changed in the dialog are the ones booked.
        confirmationDialogConfirmButton?.setOnClickListener(
            MeetingRoomConfirmListener(
                helper = this,
                activity = activity,
                meetingRoomDialog = bookMeetingDialog,
                meetingTitle = dialogEventTitle,
                meetingTitleEditText = meetingTitleEditText,
                progressBar = progressBarView,
                bookingSummary = confirmationDialogButtonLayout,
                mtgConfirmBtn = confirmationDialogConfirmButton,
                dismissBtn = confirmationDialogDismissButton,
                startDate = startDate,
                endDate = endDate,
                poi = poi,
                confirmedLayout = dialogConfirmedTextView,
                mtgAddCalendarNowBtn = addCalendarButton,
                mtgLaterCalendarBtn = addLaterButton,
                callback = callback,
                showListOptionOnConflict = showListOptionOnConflict,
                showScheduleOptionOnConflict = showScheduleOptionOnConflict
            )
        )

        addCalendarButton?.setOnClickListener(
            MeetingRoomCalendarListener(
                poi = poi,
                activity = activity,
                startDate = startDate,
                endDate = endDate,
                meetingTitle = dialogEventTitle,
                meetingRoomDialog = bookMeetingDialog
            )
        )

        addLaterButton?.setOnClickListener(
            MeetingRoomConfirmationClickListener(
                bookMeetingDialog,
                activity,
                listMeetingRoomsManager
            )
        )

        // set equipment and equipment labels here
        val durationTextView = bookMeetingDialog?.findViewById<TextView>(R.id.mtg_duration_label)
        // Remaining views are looked up only after the listeners are wired; they fill the summary
        // and time sections.
        val meetingRoomNameTextView = bookMeetingDialog?.findViewById<TextView>(R.id.mtg_location_label)
        val startTimePicker = bookMeetingDialog?.findViewById<DateTimePicker>(R.id.start_time_picker)
        val endTimePicker = bookMeetingDialog?.findViewById<DateTimePicker>(R.id.end_time_picker)
        val startEndTimeSeparator = bookMeetingDialog?.findViewById<TextView>(R.id.start_time_separator)
        val timeBookingIcon = bookMeetingDialog?.findViewById<ImageView>(R.id.mtg_time_icon)
        val equipmentSummaryTextView = bookMeetingDialog?.findViewById<TextView>(R.id.mtg_equipment_label)
        meetingRoomNameTextView?.text = poi?.name
        // With pickers shown, the header holds just the date with a calendar icon; otherwise it
        // holds the full time range with a clock icon.
        if (showDateTimePicker) {
            durationTextView?.text = formatDate(startDate, DateFormat.MEDIUM)
            confirmMtgIcon?.setImageResource(R.drawable.ic_calendar_blank)
            timeBookingIcon?.visibility = VISIBLE
        } else {
            durationTextView?.text = formatDateRange(activity, startDate, endDate, false)
            confirmMtgIcon?.setImageResource(R.drawable.ic_clock_32)
            timeBookingIcon?.visibility = GONE
        }
        if (poi is IndoorsUnit) {
            meetingRoomEquipmentList = poi.allEquipments
        }

        // The equipment row appears only when the map's units carry equipment and this poi is an
        // IndoorsUnit with a non-empty equipment list.
        if (MapManager.instance.doesUnitsHaveMeetingEquipment() && meetingRoomEquipmentList?.isNotEmpty() == true) {
            mtgEquipmentLayout?.visibility = VISIBLE
            // joinToString uses its default comma-and-space separator, for example "Projector,
            // Whiteboard".
            val unitEquipmentSummary = meetingRoomEquipmentList.joinToString()
            equipmentSummaryTextView?.text = unitEquipmentSummary
            setUpTimePickerForConfirmMeetingDialog(
                startDate,
                endDate,
                startTimePicker,
                endTimePicker,
                startEndTimeSeparator,
                showDateTimePicker
            )
            applyBrandingToMtgConfirmationPrompt(startTimePicker, endTimePicker, progressBarView)
        } else {
            // Both branches set up the pickers and branding the same way; only the equipment row's
            // visibility differs.
            mtgEquipmentLayout?.visibility = GONE
            setUpTimePickerForConfirmMeetingDialog(
                startDate,
                endDate,
                startTimePicker,
                endTimePicker,
                startEndTimeSeparator,
                showDateTimePicker
            )
            applyBrandingToMtgConfirmationPrompt(startTimePicker, endTimePicker, progressBarView)
        }
    }

    /**
     * Shows or hides the pickers and loads them with the given times; picker changes write into
     * startDate and endDate in place.
     */
    private fun setUpTimePickerForConfirmMeetingDialog(
        startDate: Calendar,
        endDate: Calendar,
        startTimePicker: DateTimePicker?,
        endTimePicker: DateTimePicker?,
        startEndTimeSeparator: TextView?,
        showDateTimePicker:Boolean
    ) {
        if (showDateTimePicker) {
            startTimePicker?.visibility = VISIBLE
            endTimePicker?.visibility = VISIBLE
            startEndTimeSeparator?.visibility = VISIBLE
        } else {
            startTimePicker?.visibility = GONE
            endTimePicker?.visibility = GONE
            startEndTimeSeparator?.visibility = GONE
}
        // The pickers get their initial values even when hidden.
        startTimePicker?.timeValue = startDate
        endTimePicker?.timeValue = endDate

        startTimePicker?.onDateTimeChange = {
            if (it != null) {
                // After either picker changes, the end is checked against the start so the range
                // never becomes empty or reversed.
                setCalendarTime(startDate, it)
                verifyEndDateIsAfterStartDate(startDate, endDate, endTimePicker)
            }
        }
        endTimePicker?.onDateTimeChange = {
            if (it != null) {
                setCalendarTime(endDate, it)
                verifyEndDateIsAfterStartDate(startDate, endDate, endTimePicker)
            }
        }
    }

    /**
     * Pushes the end one hour past the start when the end is not strictly later than it.
     */
    private fun verifyEndDateIsAfterStartDate(startDate: Calendar, endDate: Calendar, endTimePicker: DateTimePicker?) {
        // verify end is after start
        val beforeOrEqualStart = startDate.compareTo(endDate) >= 0
        // Example: start 10:00 and end 09:30 on the same day make the end 11:00 on the start's
        // date, and the end picker is updated to show it; an equal end is moved too.
        if (beforeOrEqualStart) {
            setCalendarTime(endDate, startDate)
            setCalendarDate(endDate, startDate)
            endDate.add(Calendar.HOUR_OF_DAY, 1)
            endTimePicker?.timeValue = endDate
        }
    }

    /**
     * Uses the branding's on-white color for the picker text and derives the progress bar tint
     * from it.
     */
    private fun applyBrandingToMtgConfirmationPrompt(startTimePicker: DateTimePicker?, endTimePicker: DateTimePicker?, progressBar: ProgressBar?) {
        val onWhiteColor = BrandingManager.instance.onWhiteColor
        val progressBarColor = BrandingManager.getProgressBarColor(onWhiteColor)
        val colorStateList = BrandingManager.getBasicColorStateList(progressBarColor)
        startTimePicker?.setValueTextColor(onWhiteColor)
        endTimePicker?.setValueTextColor(onWhiteColor)
        progressBar?.indeterminateTintList = colorStateList
    }

    /**
     * Splits reservations into (valid, invalid) keeping input order; a reservation is invalid when
     * its start or end time is missing.
     */
    fun filterInvalidReservations(reservations: List<Reservation>): Pair<MutableList<Reservation>, MutableList<Reservation>> {
        val validReservations = mutableListOf<Reservation>()
        val invalidReservations = mutableListOf<Reservation>()
        for (reservation in reservations) {
            // Example: [r1 with both times, r2 without an end] returns ([r1], [r2]).
            if (reservation.startTime == null || reservation.endTime == null) {
                invalidReservations.add(reservation)
            } else {
                validReservations.add(reservation)
            }
        }
        return Pair(validReservations, invalidReservations)
    }

    /**
     * Shows one reportable error listing every reservation with missing dates; null or empty input
     * shows nothing.
     */
    fun showInvalidReservationsPopup(invalidReservations: MutableList<Reservation>?, activity: Activity?) {
        if (invalidReservations != null && invalidReservations.isNotEmpty()) {
            val reservationsLayer = MapManager.instance.indoorsMap?.reservationsLayer
            // pop up dialog error message
            val invalidReservationsErrorTitle = activity?.getString(R.string.reservations_invalid_dates_error) ?: ""
            val invalidReservationsErrorPopupStr = activity?.getString(R.string.reservations_invalid_dates_details) ?: ""
            // The header names the layer's start and end field aliases so the user knows which
            // fields to fix.
            val invalidReservationsErrorPopupDetails = String.format(invalidReservationsErrorPopupStr, reservationsLayer?.startTimeField?.alias.toString(), reservationsLayer?.endTimeField?.alias.toString())
            val reservationsLayerObjectIdAlias = reservationsLayer?.objectIdField?.alias
            val reservationsLayerUnitNameAlias = reservationsLayer?.unitNameField?.alias
            // Each invalid reservation becomes one line giving its object id and unit name, each
            // labelled with the layer's field aliases.
            val invalidReservationsRecordsList = invalidReservations.map { invalidReservation ->
                val invalidReservationsErrorStr = activity?.getString(R.string.reservations_invalid_dates_records) ?: ""
                String.format(invalidReservationsErrorStr, reservationsLayerObjectIdAlias.toString(), invalidReservation.objectId.toString(), reservationsLayerUnitNameAlias.toString(), invalidReservation.unitName.toString())
            }
            // The header and the records are separated by blank lines.
            val invalidReservationsErrorPopupDetailsMessage = invalidReservationsErrorPopupDetails + "\n\n" + invalidReservationsRecordsList.joinToString("\n\n")
            MessageHelper.showReportableErrorMessage(activity, invalidReservationsErrorTitle, invalidReservationsErrorPopupDetailsMessage)
        }
    }

    /**
     * Special definition expression management for set/filter operations performed when
     * the reservations layer visibility panel is opened
     *
     * Reservations layer definition expression is used for filtering results related only to time
     *
     */
    fun setReservationsLayerWhenPanelOpened() {
        // Visibility is turned on before the time filter is applied.
        turnVisibilityOn()
        filterReservationsLayerWithTime()
    }

    /**
     * Forces the reservations layer visible while the panel is open.
     */
    private fun turnVisibilityOn() {
        val reservationsLayer = MapManager.instance.indoorsMap?.reservationsLayer
        MapManager.instance.indoorsMap?.setLayerVisibility(reservationsLayer, true)
    }

    /**
     * Restores the layer's starting visibility: a layer that began visible stays visible, and one
     * that began hidden, or whose starting state is unknown, is hidden again.
     */
    private fun turnVisibilityOff() {
        val reservationsLayer = MapManager.instance.indoorsMap?.reservationsLayer
        val reservationsLayerInitialVisibility  = MapManager.instance.reservationsLayerInitialVisibility ?: false
        if (!reservationsLayerInitialVisibility) {
            MapManager.instance.indoorsMap?.setLayerVisibility(reservationsLayer, reservationsLayerInitialVisibility)
        }
    }

    /**
     * Special definition expression management for reset/filter operations performed when
     * the reservations layer visibility panel is closed
     *
     * Reservations layer definition expression is used for filtering results related only to time
     *
     */
    fun setReservationsLayerVisibilityWhenPanelClosed() {
        // Visibility is restored first, then the time filter is reapplied, the same order as on
        // opening.
        turnVisibilityOff()
        filterReservationsLayerWithTime()
    }

    /**
     * Replaces the reservations layer's definition expression with its time query; this does
     * nothing when the layer is missing.
     */
    fun filterReservationsLayerWithTime() {
        val reservationsLayer = MapManager.instance.indoorsMap?.reservationsLayer
        reservationsLayer?.definitionExpression = reservationsLayer?.getTimeQuery()
    }

}
