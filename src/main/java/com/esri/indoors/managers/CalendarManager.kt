/*
 * CalendarManager is a shared singleton that loads the events for one scheduled day from two
 * sources: the device calendar provider and an events layer in the indoor map. Calendar events go
 * through getAllAvailableEvents, which queries the provider's instances in a background task. They
 * then go through updateEventsWithMappedLocations, which asks MapManager for a POI per event and
 * for distances before caching the list. Map events go through getAllFeatureEvents, which queries
 * the EventsLayer, converts the features, adds distances, caches the raw list and rebuilds the
 * event-type filter that getCurrentMappedMapEvents applies on each read. Callers take ids from
 * getNextRequestId, and only the newest id may write a cache. Separately, syncAvailableCalendars
 * mirrors the provider's calendars into Realm DBCalendar rows, and updateCalendarUsage toggles
 * whether one of them is used.
 */
package com.esri.indoors.managers

import android.content.ContentUris
import android.content.Context
import android.provider.CalendarContract
import android.util.Log

import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.FeatureQueryResult
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.EventsLayer
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.models.CalendarEvent
import com.esri.indoors.models.DBCalendar
import com.esri.indoors.models.Poi

import io.realm.Realm
import io.realm.exceptions.RealmException

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.task
import nl.komponents.kovenant.then
import nl.komponents.kovenant.unwrap

import java.util.Calendar
import java.util.TimeZone

/**
 * The shared object comes from the companion's lazy instance. All state below belongs to that
 * object, so another CalendarManager created with the public constructor would see none of it.
 */
class CalendarManager {

    /**
     * Creates the shared instance the first time the companion's lazy instance property is read.
     */
    private object Holder {
        val INSTANCE = CalendarManager()
    }

    /**
     * Id of the newest calendar-events request. getAllAvailableEvents sets it, and
     * updateEventsWithMappedLocations rejects any id that no longer matches, so superseded results
     * are not cached.
     */
    private var currentCalendarEventsRequestId: Int = 0
    /**
     * Id of the newest map-events request. getAllFeatureEvents sets it, and only the matching
     * request writes currentMappedMapEvents and the type map.
     */
    private var currentMapEventsRequestId: Int = 0
    /**
     * Calendar events with their POI and distance data. Null means they were never loaded, were
     * cleared, or the last mapping failed.
     */
    internal var currentMappedCalendarEvents: List<CalendarEvent>? = null
    /**
     * Unfiltered map events for the scheduled day. getCurrentMappedMapEvents applies the day, type
     * and time filters each time it is read.
     */
    internal var currentMappedMapEvents: List<CalendarEvent>? = null
    /**
     * Day whose events are shown. It stays null until initCalendar or
     * setCalendarAndClearCachedData runs, and until then getCalendar falls back to the current
     * moment.
     */
    private var scheduleCalendar: Calendar? = null
    /**
     * Optional time filter. Map events that ended before this instant are hidden, and null turns
     * the filter off.
     */
    var startTimeCalendar: Calendar? = null
    /**
     * Maps each event type to whether it is shown. setAvailableMapEventTypes rebuilds it from the
     * loaded map events, so its keys follow the last load.
     */
    private var availableMapEventTypes = mutableMapOf<String, Boolean>()
    /**
     * Counter behind getNextRequestId.
     */
    private var nextRequestId: Int = 1

    /**
     * An empty type map counts as no type filter, because the check only looks for a false entry.
     */
    fun noMapEventsFilterSet(): Boolean {
        return startTimeCalendar == null && !isEventTypeFilterSet
    }

    private val isEventTypeFilterSet: Boolean
        get() = availableMapEventTypes.any { !it.value }

    /**
     * A type missing from the map reads as false, even though types found in newly loaded events
     * start as true.
     */
    fun getValueForType(type: String): Boolean {
        return getAvailableEventTypes()[type] ?: false
    }

    /**
     * Writes into the live map, so this can add a type that no loaded event has. The next rebuild
     * drops such a key unless an event of that type is loaded.
     */
    fun setValueForType(type: String, value: Boolean) {
        getAvailableEventTypes()[type] = value
    }

    /**
     * Turns every known type back on without adding or removing keys.
     */
    fun resetAllAvailableEventTypes() {
        availableMapEventTypes.forEach { (k, _) ->
            availableMapEventTypes[k] = true
        }
    }

    /**
     * Returns the live map, not a copy. A caller's writes change filtering at once, until
     * setAvailableMapEventTypes replaces the map.
     */
    fun getAvailableEventTypes(): MutableMap<String, Boolean> {
        return availableMapEventTypes
    }

    /**
     * When no day is scheduled, each call returns a new Calendar for now, so changes made to it
     * are lost.
     */
    fun getCalendar(): Calendar {
        return scheduleCalendar ?: Calendar.getInstance()
    }
    /**
     * Exposes getCalendar to Java callers under the getter name calendar.
     */
    val calendar: Calendar @JvmName("calendar") get() = getCalendar()

    /**
     * Sets the scheduled day to now only when none is set, so an earlier choice is kept.
     */
    fun initCalendar() {
        scheduleCalendar = scheduleCalendar ?: Calendar.getInstance()
    }

    /**
     * Month is zero-based as in java.util.Calendar, so 0 is January, and the time of day is left
     * unchanged. Passing true on clear also drops the time and type filters, which were built for
     * the previous day's events.
     */
    fun setCalendarAndClearCachedData(year: Int, month: Int, dayOfMonth: Int) {
        scheduleCalendar = scheduleCalendar ?: Calendar.getInstance()
        scheduleCalendar?.set(Calendar.YEAR, year)
        scheduleCalendar?.set(Calendar.MONTH, month)
        scheduleCalendar?.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        clearCachedData(true)
    }

    /**
     * With the default false only the two event caches are dropped, so the next load queries again
     * while the filters remain.
     */
    fun clearCachedData(clearMapEventFilters: Boolean = false) {
        currentMappedMapEvents = null
        currentMappedCalendarEvents = null
        if (clearMapEventFilters) {
            startTimeCalendar = null
            // An empty list leaves the type map empty, so every type starts enabled when events
            // next load.
            setAvailableMapEventTypes(emptyList())
        }
    }

    /**
     * Stores requestId as the newest before the query starts, which lets
     * updateEventsWithMappedLocations reject older ids. The query runs in a Kovenant task and
     * covers 00:00:00 to 23:59:59 of the given day in the default time zone; this method does not
     * check the id when the task finishes.
     */
    fun getAllAvailableEvents(context: Context, day: Calendar, calendarIds: List<Long>, requestId: Int): Promise<List<CalendarEvent>, Exception> {
        val deferred = deferred<List<CalendarEvent>, Exception>()
        currentCalendarEventsRequestId = requestId
        task { getAllEvents(context, calendarIds, getBeginTime(day), getEndTime(day)) }
                .success {
                    deferred.resolve(it)
                }
                .fail {
                    deferred.reject(it)
                }

        return deferred.promise
    }

    /**
     * Flips useCalendar: the value written is the opposite of what the passed object holds now. A
     * null calendar rejects at once.
     */
    fun updateCalendarUsage(realm: Realm, calendar: DBCalendar?): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        if (calendar == null) {
            deferred.reject(Exception("Calendar must not be null"))
            return deferred.promise
        }
        // Values are copied out before the asynchronous transaction, which runs with its own Realm
        // on another thread and so looks the row up again by calendarId.
        val inUse = !calendar.useCalendar
        val calendarId = calendar.calendarId
        realm.executeTransactionAsync(
                Realm.Transaction { privateRealm ->
                    val currentCalendar = privateRealm.where(DBCalendar::class.java).equalTo("calendarId", calendarId).findFirst() ?: throw RealmException("Calendar does not exist anymore")
                    currentCalendar.apply {
                        useCalendar = inUse
                    }
                    privateRealm.copyToRealmOrUpdate(currentCalendar)
                },
                Realm.Transaction.OnSuccess {
                    deferred.resolve()
                },
                Realm.Transaction.OnError {
                    deferred.reject(Exception(it.message))
                }
        )
        return deferred.promise
    }

    /**
     * Mirrors all provider calendars, hidden ones included, into DBCalendar rows. Rows for
     * vanished ids are deleted and new ids are inserted. Existing rows get their name, account and
     * color refreshed while useCalendar keeps its stored value.
     */
    fun syncAvailableCalendars(context: Context, realm: Realm): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        try {
            realm.executeTransactionAsync(
                    Realm.Transaction { privateRealm ->
                        val availableCalendars = getCalendars(context, false)
                        val calIds = availableCalendars.mapNotNull { it.calendarId }
                        // Deletion runs first and removes only ids that the provider no longer
                        // reports.
                        clearMissingCalendars(privateRealm, calIds)

                        availableCalendars.forEach { availableCalendar ->
                            val calendar = privateRealm.where(DBCalendar::class.java).equalTo("calendarId", availableCalendar.calendarId).findFirst()
                            if (calendar == null) {
                                Log.d(TAG, "Save imported calendar ${availableCalendar.calendarId}")
                                privateRealm.copyToRealmOrUpdate(availableCalendar)
                            } else {
                                calendar.displayName = availableCalendar.displayName
                                calendar.accountName = availableCalendar.accountName
                                calendar.accountType = availableCalendar.accountType
                                calendar.color = availableCalendar.color
                                Log.d(TAG, "Update existing calendar ${calendar.calendarId}")
                                privateRealm.copyToRealmOrUpdate(calendar)
                            }
                        }
                    },
                    Realm.Transaction.OnSuccess {
                        deferred.resolve()
                    },
                    Realm.Transaction.OnError {
                        deferred.reject(Exception(it.message))
                    })
        } catch (securityException: SecurityException) {
            deferred.reject(securityException)
        }
        return deferred.promise
    }

    private fun clearMissingCalendars(realm: Realm, calIds: List<Long>) {
        // Set difference through List minus. For example, cached ids [1, 2, 3] and provider ids
        // [1, 3] leave [2] to delete.
        val cachedCalendarIds = realm.where(DBCalendar::class.java).findAll().mapNotNull { it.calendarId }
        val missingCalendarIds = cachedCalendarIds - calIds
        missingCalendarIds.forEach {
            val calendar = realm.where(DBCalendar::class.java).equalTo("calendarId", it).findFirst()
            Log.d(TAG, "Delete calendar with id $it")
            calendar?.deleteFromRealm()
        }
    }

    /**
     * A null or closed Realm gives an empty list instead of an error. The returned objects stay
     * managed by that Realm and are only valid while it is open.
     */
    fun getAllSyncedCalendars(realm: Realm?): List<DBCalendar> {
        return if (realm != null && !realm.isClosed()) {
            realm.where(DBCalendar::class.java)
                    ?.findAll()
                    ?.filterNotNull()
                    ?: emptyList()
        } else {
            emptyList()
        }
    }

    /**
     * Columns are read by position, so the indexes below must follow the order of projection. By
     * default only visible calendars are returned, while syncAvailableCalendars passes false to
     * get all of them. A null cursor gives an empty list.
     */
    private fun getCalendars(context: Context, selectOnlyVisibleCalendars: Boolean = true): List<DBCalendar> {
        val projection = arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.Calendars.CALENDAR_COLOR)
        val selection = if (selectOnlyVisibleCalendars) CalendarContract.Calendars.VISIBLE + " = ?" else null
        val selectionArgs = if (selectOnlyVisibleCalendars) arrayOf("1") else null
        val cursor = context.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, projection, selection, selectionArgs, CalendarContract.Calendars._ID + " ASC")
                ?: return listOf()
        val calendars = mutableListOf<DBCalendar>()
        if (cursor.moveToFirst()) {
            do {
                val calID: Long = cursor.getLong(0)
                val displayNameIndex = 1
                val displayName = cursor.getString(displayNameIndex)
                val accountNameIndex = 2
                val accountName = cursor.getString(accountNameIndex)
                val accountTypeIndex = 3
                val accountType = cursor.getString(accountTypeIndex)
                val colorIndex = 4
                val color: Int = cursor.getInt(colorIndex)
                Log.d(TAG, "id: $calID, Name: $displayName - AccountName: $accountName")
                val calendar = DBCalendar()
                calendar.calendarId = calID
                calendar.displayName = displayName
                calendar.accountName = accountName
                calendar.accountType = accountType
                calendar.color = color
                calendars.add(calendar)
            } while (cursor.moveToNext())
        } else {
            Log.d(TAG, "No calendars available")
        }
        cursor?.close()
        return calendars
    }

    /**
     * Queries CalendarContract.Instances, so each occurrence of a recurring event inside beginTime
     * to endTime is its own row, sorted by start. The calendar filter ORs one bound argument per
     * id, and checkAllDayEvent then filters all-day rows.
     */
    fun getAllEvents(context: Context, calendarIds: List<Long>, beginTime: Long, endTime: Long): List<CalendarEvent> {
        if (calendarIds.isEmpty()) {
            Log.w(TAG, "No calendar ids set.")
            return listOf()
        }
        val projection = arrayOf(CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.EVENT_TIMEZONE, CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.CALENDAR_COLOR)
        val builder = CalendarContract.Instances.CONTENT_URI.buildUpon()
        ContentUris.appendId(builder, beginTime)
        ContentUris.appendId(builder, endTime)
        val selection = buildSelectionQueryString(calendarIds.size)
        val selectionArgs: Array<String> = calendarIds.map { it.toString() }.toTypedArray()
        val cursor = context.contentResolver.query(builder.build(), projection, selection, selectionArgs, CalendarContract.Instances.DTSTART + " ASC")
                ?: return listOf()
        val events = mutableListOf<CalendarEvent>()
        if (cursor.moveToFirst()) {
            do {
                // Indexes 0 to 7 follow the order of projection above.
                val id = cursor.getString(0)
                val title = cursor.getString(1)
                val start = cursor.getLong(2)
                val end = cursor.getLong(3)
                val location = cursor.getString(4)
                val timezone = cursor.getString(5)
                val isAllDay = cursor.getInt(6) > 0
                val color = cursor.getInt(7)
                val isOnSameDayOrStartedBefore = this.checkAllDayEvent(isAllDay, start, end, beginTime, timezone)
                if (isOnSameDayOrStartedBefore) {
                    events.add(CalendarEvent(id, title, start, end, timezone, isAllDay, location, null, null, color))
                }
            } while (cursor.moveToNext())
        } else {
            Log.d(TAG, "No events available")
        }
        cursor?.close()
        return events
    }

    /**
     * All-day events are kept only if they start on or before the requested day and end after it,
     * comparing dates (year and day of year). The requested day is read in the default time zone, and start
     * and end are read in the event's own zone. Example: an event stored as 5th 00:00 to 6th 00:00
     * passes for day 5 (5 ≤ 5, 6 > 5) but not for day 6 (end 6 ≤ 6). Timed events always pass.
     */
    private fun checkAllDayEvent(eventAllDay: Boolean, startDate: Long, endDate: Long, beginTime: Long, eventTimezone: String): Boolean {
        if (!eventAllDay) {
            return true
        }
        val calDate = Calendar.getInstance()
        calDate.timeInMillis = beginTime
        // Builds a sortable day key from year times 1000 plus day of year. This works because day
        // of year never exceeds 366; for example, year 10, day 45 gives 10045.
        val calDateDay = calDate.get(Calendar.YEAR) * 1000 + calDate.get(Calendar.DAY_OF_YEAR)
        calDate.timeZone = TimeZone.getTimeZone(eventTimezone)
        calDate.timeInMillis = startDate
        val startDateDay = calDate.get(Calendar.YEAR) * 1000 + calDate.get(Calendar.DAY_OF_YEAR)
        calDate.timeInMillis = endDate
        val endDateDay = calDate.get(Calendar.YEAR) * 1000 + calDate.get(Calendar.DAY_OF_YEAR)
        return !(startDateDay > calDateDay || endDateDay <= calDateDay)
    }

    /**
     * For 3 ids this gives ( (calendar_id = ?) OR (calendar_id = ?) OR (calendar_id = ?) ), and
     * for 1 id a single clause without outer parentheses. For 0 ids it gives an empty string,
     * which getAllEvents never passes because it returns early.
     */
    private fun buildSelectionQueryString(calendarIdsSize: Int): String {
        var result = ""
        for (i in 0 until calendarIdsSize) {
            if (i == 0) {
                result += " (calendar_id = ?) "
            } else {
                result += " OR (calendar_id = ?) "
            }
        }
        if (calendarIdsSize > 1) {
            return "( $result )"
        }
        return result
    }

    private fun getBeginTime(day: Calendar): Long {
        val beginTime = Calendar.getInstance()
        beginTime.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
        return beginTime.timeInMillis
    }

    /**
     * Upper bound is 23:59:59 on the same day, in the default time zone.
     */
    private fun getEndTime(day: Calendar): Long {
        val endTime = Calendar.getInstance()
        endTime.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 23, 59, 59)
        return endTime.timeInMillis
    }

    /**
     * The request id is checked twice: before starting, and again after the POI lookups, because a
     * newer getAllAvailableEvents call may have arrived in between. Once the id passes, the
     * promise resolves with the events whether or not the distance update succeeds.
     */
    fun updateEventsWithMappedLocations(context: Context?, events: List<CalendarEvent>, requestId: Int): Promise<List<CalendarEvent>, Exception> {
        val deferred = deferred<List<CalendarEvent>, Exception>()
        if (requestId != currentCalendarEventsRequestId) {
            deferred.reject(Exception("Old request for events."))
            return deferred.promise
        }
        updateEvents(events)
                .success { e ->
                    if (requestId != currentCalendarEventsRequestId) {
                        deferred.reject(Exception("Old request for events."))
                        return@success
                    }
                    // The cache holds the same objects that updateCalendarEventsDistance fills
                    // with distances afterwards.
                    currentMappedCalendarEvents = e
                    updateCalendarEventsDistance(context, e)
                            .always { deferred.resolve(e) }
                }
                .fail {
                    currentMappedCalendarEvents = null
                    deferred.reject(it)
                }
        return deferred.promise
    }

    /**
     * Requests a POI for each event and, once the combined promise settles, resolves with the
     * input list whether it succeeded or failed. This method never rejects. The empty check is
     * needed because with no events there is nothing to wait for.
     */
    private fun updateEvents(events: List<CalendarEvent>): Promise<List<CalendarEvent>, Exception> {
        val deferred = deferred<List<CalendarEvent>, Exception>()
        val poisPromise = events.map { event -> MapManager.instance.getPoiForEventLocation(event) }
        if (poisPromise.isEmpty()) {
            deferred.resolve(events)
        } else {
            poisPromise.all().always { deferred.resolve(events) }
        }
        return deferred.promise
    }

    fun getCurrentMappedCalendarEvents(): List<CalendarEvent> {
        return currentMappedCalendarEvents ?: listOf()
    }

    /**
     * Filters on every read using the current day, type map and time filter, so changing a filter
     * needs no reload. An event from 23:00 on the day before to 01:00 on the scheduled day passes
     * the day check through its end. Events with no type are hidden.
     */
    fun getCurrentMappedMapEvents(): List<CalendarEvent> {
        val mapEvents = currentMappedMapEvents ?: listOf()
        val currentDayCalendar = getCalendar()
        return mapEvents.filter {
            isEventAtSameDay(currentDayCalendar, it.startTime, it.endTime) &&
                    isEventTypeInFilter(it.eventType) &&
                    isEventTimeInFilter(it.endTime)
        }
    }

    private fun isEventTypeInFilter(type: String?): Boolean {
        // Null or unknown types count as disabled.
        return type?.let { availableMapEventTypes[it] } ?: false
    }

    private fun isEventTimeInFilter(endTime: Long): Boolean {
        val startTime = startTimeCalendar?.timeInMillis
        // Events still running at or after the filter instant stay; only events that have already
        // ended are hidden.
        return startTime == null || endTime >= startTime
    }

    /**
     * True only if the start or the end falls on the given day. An event that covers the day but
     * starts before it and ends after it returns false.
     */
    private fun isEventAtSameDay(day: Calendar, start: Long, end: Long): Boolean {
        val currentCal = Calendar.getInstance()
        currentCal.timeInMillis = start
        val isOn = Utilities.isSameDay(day, currentCal)
        currentCal.timeInMillis = end
        val isOnAgain = Utilities.isSameDay(day, currentCal)
        return isOn || isOnAgain
    }

    /**
     * A non-empty cache is returned, filtered, without querying; an empty cached list, as left by
     * a failed load, queries again. An outdated request skips feature conversion (a null layer
     * yields an empty list) and still resolves with the current filtered cache.
     */
    fun getAllFeatureEvents(requestId: Int, context: Context?): Promise<List<CalendarEvent>, Exception> {
        val deferred = deferred<List<CalendarEvent>, Exception>()
        currentMapEventsRequestId = requestId
        if (!currentMappedMapEvents.isNullOrEmpty()) {
            deferred.resolve(getCurrentMappedMapEvents())
            return deferred.promise
        }

        val eventsLayer = MapManager.instance.indoorsMap?.getLayerForRole(IndoorsLayer.Role.EVENTS) as? EventsLayer ?:
        run {
            Log.w(TAG, "Cannot query for events because there is no events layer in the map.")
            deferred.reject(Exception("There is no events layer in the map."))
            return deferred.promise
        }

        // Only the newest request converts features. An outdated one passes a null layer and gets
        // an empty list without any conversion work.
        eventsLayer.queryEventsOnDay(getCalendar(), context)
                .then { if (currentMapEventsRequestId == requestId) it.mapFeaturesToCalendarEvents(eventsLayer) else it.mapFeaturesToCalendarEvents(null) }
                .unwrap()
                .success { mappedEvents ->
                    updateCalendarEventsDistance(context, mappedEvents)
                            .always {
                                // Only the newest request writes the cache and rebuilds the type
                                // map. An outdated request still resolves with whatever the cache
                                // holds now.
                                if (currentMapEventsRequestId == requestId) {
                                    currentMappedMapEvents = mappedEvents
                                    setAvailableMapEventTypes(mappedEvents)
                                }
                                deferred.resolve(getCurrentMappedMapEvents())
                            }
                }
                .fail {
                    // For the newest request a failure leaves an empty list, so the next
                    // getAllFeatureEvents call queries again instead of using the cache.
                    if (currentMapEventsRequestId == requestId) {
                        currentMappedMapEvents = emptyList()
                        setAvailableMapEventTypes(emptyList())
                    }
                    deferred.reject(it)
                }
        return deferred.promise
    }

    /**
     * Example: the map holds talk false and demo true, and events of types talk and workshop give
     * talk false and workshop true; demo is dropped.
     */
    private fun setAvailableMapEventTypes(calendarEvents: List<CalendarEvent>) {
        // keep the filter value of known types, drop types no longer present and enable new ones
        val currentEntries = availableMapEventTypes

        val newEntries = calendarEvents.mapNotNull { it.eventType }
                .distinct()
                .associate {
                    it to (currentEntries[it] ?: true)
                }
        // This installs a new map object, so a reference taken earlier from getAvailableEventTypes
        // no longer affects filtering.
        availableMapEventTypes = newEntries.toMutableMap()
    }

    /**
     * Collects the events' mapped POIs and asks MapManager to update their distances. Each event
     * then gets the network distance when set, otherwise the plain distance, and the travel time;
     * events without a POI get nulls. It resolves even if the update fails, so callers never see a
     * rejection from here.
     */
    private fun updateCalendarEventsDistance(context: Context?, events: List<CalendarEvent>, mapView: MapView? = null, panelOffsetHeight: Double = 0.0): Promise<List<CalendarEvent>, Exception> {
        val deferred = deferred<List<CalendarEvent>, Exception>()
        if (events.isEmpty()) {
            deferred.resolve(events)
            return deferred.promise
        }
        val poisToUpdate = ArrayList<Poi>()
        events.forEach { event ->
            event.mappedPoi?.let { poisToUpdate.add(it) } }
        MapManager.instance.updatePoisDistance(context, poisToUpdate, mapView, panelOffsetHeight).always {
            events.forEach {
                val distance: Double? = it.mappedPoi?.networkDistanceFromSource ?: it.mappedPoi?.distanceFromSource
                it.distanceToEventLocation = distance
                it.timeToEventLocation = it.mappedPoi?.totalTimeFromSource
            }
            deferred.resolve(events)
        }
        return deferred.promise
    }

    /**
     * Converts the features in a background task and skips those for which featureToCalendarEvent
     * returns null. A null layer resolves at once with an empty list.
     */
    private fun FeatureQueryResult.mapFeaturesToCalendarEvents(eventsLayer: EventsLayer?): Promise<List<CalendarEvent>, Exception> {
        val mapEventsDeferred = deferred<List<CalendarEvent>, Exception>()
        if (eventsLayer == null) {
            mapEventsDeferred.resolve(emptyList())
            return mapEventsDeferred.promise
        }
        task {
            val mappedEvents = mutableListOf<CalendarEvent>()
            this.forEach { feature: Feature ->
                eventsLayer.featureToCalendarEvent(feature)?.let {
                    mappedEvents.add(it)
                }
            }
            mapEventsDeferred.resolve(mappedEvents)
        }
        return mapEventsDeferred.promise
    }

    companion object {
        private val TAG = CalendarManager::class.java.simpleName
        /**
         * Lazy, so the Holder instance is created on first access only.
         */
        val instance: CalendarManager by lazy { Holder.INSTANCE }
        @JvmName("sharedInstance") fun getInstance() = instance
    }

    /**
     * Returns 1 through 500 in turn, then starts again at 1.
     */
    fun getNextRequestId(): Int {
        if (nextRequestId > 500) {
            nextRequestId = 1
        }
        return nextRequestId++
    }
}
