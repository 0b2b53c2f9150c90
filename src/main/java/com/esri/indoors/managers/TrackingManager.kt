/*
 * Collects device positions and uploads them as features to a configured ArcGIS feature service,
 * with an optional second layer for one last-known-location feature per user.
 * startDeviceTrackingFeatureService checks the sharing permission and the network, loads the
 * tracking layer and tracking zones, and then starts a main-looper Handler loop. trackLocation
 * feeds in positions and keeps only those inside a tracking zone. Each loop tick calls
 * recordLocation, which applies the schedule, zone and stationary filters. Passing locations go
 * out through addLocationToFeatureService; when offline or on failure they go to Realm, capped at
 * maxStoreLocations. All state sits in fields of one shared instance, and
 * stopDeviceTrackingFeatureService resets it.
 */
package com.esri.indoors.managers

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.DatabaseUtils
import android.os.Handler
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.norlavik.library.IndoorsFactory
import com.norlavik.library.bridges.IndoorsDebugBridge
import com.esri.arcgisruntime.data.ArcGISFeature
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.geometry.AngularUnit
import com.esri.arcgisruntime.geometry.AngularUnitId
import com.esri.arcgisruntime.geometry.GeodeticCurveType
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.LinearUnit
import com.esri.arcgisruntime.geometry.LinearUnitId
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.DayTimePickerHelper
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.locationTracking.DBDeviceLocation
import com.esri.indoors.locationTracking.DeviceLocation
import com.esri.indoors.locationTracking.LocationTrackingSchema
import com.esri.indoors.locationTracking.TrackLocation
import com.esri.indoors.locationTracking.TrackingZone
import com.esri.indoors.models.IPSPosition
import com.esri.indoors.services.ActivityRecognizedIntentService
import com.google.android.gms.location.ActivityRecognitionClient
import io.realm.Realm
import io.realm.Sort
import java.net.HttpURLConnection
import java.util.GregorianCalendar
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.task
import nl.komponents.kovenant.then
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import nl.komponents.kovenant.unwrap

/**
 * Logic for tracking mobile device locations in either 'plain' feature services or in
 * Location Tracking services.
 */
class TrackingManager private constructor() : IndoorsDebugBridge.DebugInfoListener {
    /**
     * The JVM creates the single instance the first time Holder is touched; with the private
     * constructor, instance and getInstance are the only ways to reach it.
     */
    internal object Holder { val INSTANCE = TrackingManager() }

    /**
     * Assigned by startDeviceTrackingFeatureService and set back to null by
     * stopDeviceTrackingFeatureService.
     */
    private var arcGisMap: ArcGISMap? = null

    /**
     * Read from PortalManager once per start; recordLocation only sends or stores locations when
     * this is true, and anonymous users resolve without either.
     */
    private var isUserLoggedIn: Boolean = false
    /**
     * Becomes true only in startTracking when a feature service is configured. The record loop
     * checks it before every tick and stops rescheduling itself once it is false. A second start
     * call returns early while it is true.
     */
    private var isDeviceTrackingEnabled: Boolean = false
    var isAppInBackground: Boolean = false
    /**
     * Rewritten by trackLocation for every accepted position, even one outside all zones;
     * recordLocation refuses to send while it is false.
     */
    var isLastTrackedLocationInTrackingZone = false
        private set
    /**
     * Holds the last feature built from stored rows in addStoredDeviceLocationsToFeatureService.
     * Outside the schedule, createFeatureAndSendToFeatureService sends this feature to the
     * last-known-location layer instead of a new one.
     */
    internal var lastCachedDeviceLocationFeature: Feature? = null

    /**
     * Copied from preferences on each start and cleared on reset; trackLocation and recordLocation
     * both stop early while it is false.
     */
    private var allowLocationSharing = false
    private var usingFeatureService = false
    /**
     * Seconds between record ticks while the network is available; offlineFrequencySeconds is used
     * otherwise. Both are overwritten in startTracking and set back to 1 on reset.
     */
    private var onlineFrequencySeconds = 1
    private var offlineFrequencySeconds = 1
    private var retryFrequencySeconds = 1
    /**
     * Upper bound on rows in the Realm store; storeFeature and storeDeviceLocation delete the
     * oldest row before inserting once this count is reached.
     */
    private var maxStoreLocations = 1
    /**
     * When true, the stationary filter is switched off and the same position may be sent on every
     * tick.
     */
    private var reportLocationIfStationary: Boolean = false

    /**
     * Null before initTrackingZones has run, and an empty list after a failed load or a reset; in
     * all three cases no position counts as inside a zone.
     */
    private var trackingZones: List<TrackingZone>? = null
    private var pendingActivityUpdatesIntent: PendingIntent? = null
    private var activityRecognitionClient: ActivityRecognitionClient? = null
    /**
     * The most recent position that fell inside a tracking zone. recordLocation sends this value
     * on every tick rather than a live reading, so it is resent until a newer in-zone position
     * replaces it.
     */
    private var lastKnownLocation: IPSPosition? = null
    private var currentELSSSourceName: String? = null

    private var deviceTrackingFeatureLayer: FeatureLayer? = null
    private var lastKnownLocationFeatureLayer: FeatureLayer? = null
    /**
     * Positions closer than this geodetic distance to lastRecordedLocation are dropped when
     * reportLocationIfStationary is false.
     */
    private val stationaryThresholdMeters = 3.0 // in meters

    /**
     * Both battery values are copied into every DeviceLocation by createDeviceLocation; null
     * values end up as 0 in createFeature.
     */
    var batteryPercentage: Double? = null
    var batteryState: Int? = null
    /**
     * The property already produces a JVM setter named setBatteryState(Integer); without the
     * JvmName rename this function would clash with it, so Java callers see it as
     * updateBatteryState.
     */
    @JvmName("updateBatteryState") fun setBatteryState(state: Int?) { batteryState = state }

    /**
     * Created lazily on the main looper and reused, so each restart of the loop posts to the same
     * handler and can cancel what is already queued.
     */
    private var recordLocationHandler: Handler? = null
    private var runnableCode: Runnable? = null
    /**
     * Pair of (activity type, confidence) from the latest broadcast; it keeps its last value until
     * the next valid broadcast arrives.
     */
    var lastUserActivity: Pair<Int, Int>? = null
    /**
     * Reference point for the stationary check. recordLocation overwrites it on every tick that
     * gets past the null check, whether or not the location was sent.
     */
    private var lastRecordedLocation: IPSPosition? = null

    /**
     * Written only by checkIsNetworkAvailable. setupDeviceTrackingFeatureService skips layer
     * loading while it is false, and recordLocation uses it to decide whether a failed send is
     * stored.
     */
    private var isDeviceOnline: Boolean = false
    /**
     * Set once a location is stored because the device was offline; while it is set, ticks that
     * are filtered out still try to flush the stored rows.
     */
    internal var isStoringDeviceLocationInOfflineMode: Boolean = false
    private var updatingTrackingServiceTimer: TimerTask? = null
    /**
     * One Timer thread, created on first use and shared by every watchdog task that
     * startRuntimeResponseTimer schedules.
     */
    private val runtimeResponseTimer: Timer by lazy { Timer() }
    /**
     * Brackets each applyEditsAsync push. Setting it true arms a three-minute watchdog that clears
     * it again if the done listener never runs, so recordLocation does not stay blocked from
     * flushing stored rows.
     */
    internal var isUpdatingTrackingService: Boolean = false
        set(value) {
            field = value
            if (value) {
                startRuntimeResponseTimer()
            } else {
                stopRuntimeResponseTimer()
            }
        }
    /**
     * Guards the out-of-schedule last-known-location update so that a second update does not start
     * while one is still pending.
     */
    internal var isUpdatingLklService: Boolean = false
    /**
     * URL of layer 1 for Location Tracking services, or null for plain services.
     * loadLastKnownLocationFeatureLayer compares against it to discard stale loads, and
     * updateLklFeatureWithRest requires it.
     */
    private var lklServiceUrl: String? = null

    private val userActivityBroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only this action is handled; the receiver is registered with a filter for the same
            // action string in startActivityTracking.
            if (intent.action == "user_activity_intent") {
                val activityType = intent.getIntExtra("type", -1)
                val activityConfidence = intent.getIntExtra("confidence", 0)
                // A missing type extra yields the default -1 and is ignored, so the previous
                // activity stays; a missing confidence is stored as 0.
                if (activityType != -1) {
                    lastUserActivity = Pair(first = activityType, second = activityConfidence)
                }
            }
        }
    }

    private var indoorsDebugBridge: IndoorsDebugBridge? = null
    /**
     * Latest value per debug key from valueAdded; cleared by releaseDebugStream.
     */
    private val debugValues: HashMap<String, String> = hashMapOf()

    companion object {
        internal val TAG = TrackingManager::class.java.simpleName

        // Fallbacks used in startTracking when MapManager has no configured value: 10 s online, 30
        // s retry, 10 s offline, 1000 stored points, and sending while stationary.
        private const val DEFAULT_TRANSMISSION_FREQUENCY = 10
        private const val DEFAULT_TRANSMISSION_RETRY_FREQUENCY = 30
        private const val DEFAULT_STORE_AND_FORWARD_FREQUENCY = 10
        private const val DEFAULT_STORE_AND_FORWARD_MAX_POINTS = 1000
        private const val DEFAULT_TRANSMIT_IF_STATIONARY = true

        val instance: TrackingManager by lazy { Holder.INSTANCE }
        // Gives Java callers a sharedInstance() method for the same lazy instance.
        @JvmName("sharedInstance") fun getInstance() = instance
    }

    /**
     * Method to check if tracking service urls are configured in the webmap.
     * @return True if configured, otherwise false.
     */
    fun isDeviceTrackingConfigured(context: Context): Boolean {
        // Both a null and an empty endpoint count as not configured, and the result is written to
        // preferences on every call.
        val isConfigured = !MapManager.instance.getDeviceMonitorEndpointFeatureService(context).isNullOrEmpty()
        AppSharedPreferences.setDeviceTrackingConfigured(context, isConfigured)
        return isConfigured
    }

    /**
     * Registers broadcast receiver to receive user activities including the confidence index.
     * @param context The current Android context.
     */
    fun startActivityTracking(context: Context) {
        // Activity updates are requested first; if registering the receiver then fails, the
        // failure is only logged and the updates stay requested.
        requestActivityUpdatesHandler(context)
        try {
            LocalBroadcastManager.getInstance(context).registerReceiver(userActivityBroadcastReceiver, IntentFilter(
                "user_activity_intent"
            )
            )
        } catch (ex: Exception) {
            Log.e(TAG, "Could not register broadcast receiver. (${ex.message})")
        }
    }

    /**
     * Unregisters broadcast receiver and stops receiving user activities.
     * Cancels the Google Activity Recognition requests.
     * @param context The current Android context.
     */
    fun stopActivityTracking(context: Context) {
        // Unregistering is wrapped so that the activity updates are still removed below even if it
        // throws.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(userActivityBroadcastReceiver)
        } catch (ex: Exception) {
            Log.e(TAG, "stopActivityTracking: (${ex.message})")
        }
        removeActivityUpdatesHandler()
    }

    /**
     * Starts the Android Service to retrieve user activities including the confidence index
     * from Android Activity Recognition API every 3 seconds.
     * @param context The current Android context.
     */
    private fun requestActivityUpdatesHandler(context: Context) {
        // The client is created once and reused, so removeActivityUpdates is sent to the same
        // client that received the request.
        if (activityRecognitionClient == null) {
            activityRecognitionClient = ActivityRecognitionClient(context)
        }

        val intent = Intent(context, ActivityRecognizedIntentService::class.java)
        // Request code 1 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call,
        // with its extras replaced, which is what removeActivityUpdatesHandler later passes back.
        pendingActivityUpdatesIntent = PendingIntent.getService(
            context, 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Asks for activity detections about every 3000 ms, delivered to
        // ActivityRecognizedIntentService; the returned Task only gets logging listeners.
        val task =
            activityRecognitionClient?.requestActivityUpdates(3000, pendingActivityUpdatesIntent as PendingIntent)
        task?.addOnSuccessListener { Log.d(TAG, "Activity updates requested.") }
        task?.addOnFailureListener { Log.e(TAG, "Requesting activity updates failed: ${it.message}") }
    }

    /**
     * Stops the Android Service to receive user activities.
     */
    private fun removeActivityUpdatesHandler() {
        // Without a pending intent nothing was requested, so there is nothing to remove.
        if (pendingActivityUpdatesIntent != null) {
            val task = activityRecognitionClient?.removeActivityUpdates(pendingActivityUpdatesIntent as PendingIntent)
            task?.addOnSuccessListener { Log.d(TAG, "Activity updates removed.") }
            task?.addOnFailureListener { Log.e(TAG, "Removing activity updates failed: ${it.message}") }
        }
    }

    /**
     * Starts the handler to record the device location at regular intervals.
     * @param ctx The current Android context.
     */
    private fun startRecordLocationHandler(ctx: Context, realm: Realm) {
        // The handler is bound to the main looper, so every tick and every recordLocation call
        // starts on the main thread.
        if (recordLocationHandler == null) {
            recordLocationHandler = Handler(ctx.mainLooper)
        }

        // Clears anything already queued so that a restart does not leave two loops posting in
        // parallel.
        recordLocationHandler?.removeCallbacksAndMessages(null)

        runnableCode =
            object: Runnable {
                override fun run() {
                    // Check to ensure the device tracking is still enabled before continuing to record location
                    if (isDeviceTrackingEnabled) {
                        // Delay example: with onlineFrequencySeconds 5 and offlineFrequencySeconds
                        // 30, the next tick comes 5 s later while the network is available and 30
                        // s later while it is not.
                        val delaySeconds = if (Utilities.isNetworkAvailable(ctx)) onlineFrequencySeconds else offlineFrequencySeconds
                        Log.d(TAG, "Restart recordLocation() in $delaySeconds seconds.")
                        // The next tick is scheduled before recordLocation runs, so a rejected
                        // recordLocation, which is only logged, does not end the loop.
                        runnableCode?.let { recordLocationHandler?.postDelayed(it, delaySeconds * 1000L) }
                        recordLocation(ctx, realm).fail { Log.d(TAG, "recordLocation: ${it.message}") }
                    } else {
                        Log.d(TAG, "Stop record listener. Tracking not enabled anymore.")
                    }
                }
            }
        // The first tick runs as soon as the main looper handles it, without a delay.
        runnableCode?.let { recordLocationHandler?.post(it) }
    }

    private fun stopRecordLocationHandler() {
        // Removes every queued tick; because each tick reschedules itself, this together with
        // isDeviceTrackingEnabled is what ends the loop.
        recordLocationHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * The returned promise always resolves and never rejects: every failure is logged and followed
     * by a full stop, so callers have to check isDeviceTrackingEnabled or the stored flag to learn
     * the outcome.
     */
    fun startDeviceTrackingFeatureService(ctx: Context, map: ArcGISMap?, realm: Realm): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        // Makes repeated starts harmless: nothing is reloaded while tracking is already running.
        if (isDeviceTrackingEnabled) {
            Log.w(TAG, "Device tracking is already active.")
            deferred.resolve()
            return deferred.promise
        }

        this.allowLocationSharing = AppSharedPreferences.getAllowLocationSharing(ctx)

        val fsUrl = MapManager.instance.getDeviceMonitorEndpointFeatureService(ctx)
        // Any non-empty endpoint counts as a feature service; startTracking and trackLocation both
        // refuse to run without one.
        this.usingFeatureService = fsUrl != null && fsUrl.isNotEmpty()

        isUserLoggedIn = PortalManager.instance.isLoggedIn
        this.arcGisMap = map

        // Verify permission
        if (!this.allowLocationSharing) {
            Log.w(TAG, "User does not want to share location. Do not start DeviceTrackingFeatureService.")
            deferred.resolve()
            return deferred.promise
        }

        // The network check is soft, so an offline device continues. Setup then resolves without
        // loading a layer, and a later recordLocation tick loads it through its own setup call.
        checkIsNetworkAvailable(ctx)
            .then { setupDeviceTrackingFeatureService(ctx) }.unwrap()
            .then { initTrackingZones() }.unwrap()
            .successUi {
                // Tracking starts only if at least one zone enables tracking; a configuration with
                // only exclusion zones stops here.
                if (areTrackingZonesConfigured()) {
                    startTracking(ctx, realm)
                } else {
                    Log.d(TAG, "No tracking zone(s) defined. Stop device tracking.")
                    // Stopping here also resets all settings and deletes every stored location
                    // from Realm.
                    stopDeviceTrackingFeatureService(ctx, map, realm)
                }
                deferred.resolve()
            }
            .failUi {
                Log.e(TAG, "Tracking not started: ${it.message}")
                // Make sure tracking is turned off
                stopDeviceTrackingFeatureService(ctx, map, realm)
                deferred.resolve()
            }

        return deferred.promise
    }

    fun stopDeviceTrackingFeatureService(ctx: Context, map: ArcGISMap?, realm: Realm) {
        // Order matters: the layer is removed from the given map before deviceTrackingFeatureLayer
        // is nulled, because the removal needs that reference.
        releaseDebugStream()
        stopRecordLocationHandler()
        removeDeviceTrackingFeatureLayer(map)
        lastKnownLocationFeatureLayer = null
        deviceTrackingFeatureLayer = null
        // Clearing the URL makes any last-known-location load still in flight discard its layer
        // when it finishes.
        lklServiceUrl = null
        // Any stored locations not yet uploaded are deleted here as part of the reset.
        resetDeviceTrackingSettings(realm)
        AppSharedPreferences.setDeviceTrackingActive(ctx, false)
        this.isDeviceTrackingEnabled = false
        this.arcGisMap = null
    }

    private fun resetDeviceTrackingSettings(realm: Realm) {
        this.usingFeatureService = false
        this.onlineFrequencySeconds = 1
        this.offlineFrequencySeconds = 1
        this.reportLocationIfStationary = false
        this.allowLocationSharing = false
        this.trackingZones = listOf()
        this.lastRecordedLocation = null
        this.lastKnownLocation = null

        clearAllSavedDeviceLocationsFromDatabase(realm)
    }

    fun isDeviceTrackingActive(ctx: Context): Boolean {
        // Returns the flag persisted by startTracking and the stop method, not the in-memory
        // isDeviceTrackingEnabled.
        return AppSharedPreferences.getDeviceTrackingActive(ctx)
    }

    fun isWithinScheduledTime(ctx: Context): Boolean {
        // Set the tracking engine for if the device tracking is:
        // all-day tracking on OR between the start and stop times
        // AND
        // the current day is an active day (i.e. Monday, Tuesday, Wednesday)
        val canTrackAllDay = AppSharedPreferences.getAllowAllTimeTracking(ctx)
        // Outcomes: all-day on with schedule off gives true; schedule on inside the window on a
        // valid day gives true; schedule on outside the window gives false even when all-day is
        // on; both off gives false.
        val isScheduledTimeTrackingChecked = AppSharedPreferences.getDeviceTrackingScheduleChecked(ctx)

        if (!canTrackAllDay && !isScheduledTimeTrackingChecked) {
            Log.w(TAG, "Both all time device tracking and scheduled device tracking are off")
            return false
        }

        // Only verify the scheduled time if that setting is on
        if (isScheduledTimeTrackingChecked &&
            (!DayTimePickerHelper.isCurrentTimeBetweenStartAndStopTime(ctx) || !DayTimePickerHelper.isCurrentDayValid(ctx))) {
            Log.w(TAG, "Device tracking scheduled to be off")
            return false
        }

        return true
    }

    fun isCurrentlyTracking(ctx: Context?): Boolean {
        // A null context always counts as not tracking.
        return if (ctx == null) {
            false
        } else {
            // Both the persisted active flag and the schedule have to agree.
            isDeviceTrackingActive(ctx) && isWithinScheduledTime(ctx)
        }
    }

    private fun startTracking(ctx: Context, realm: Realm) {
        // Each value falls back to its companion-object default when MapManager returns null.
        this.onlineFrequencySeconds = MapManager.instance.locationTransmissionFrequency ?: DEFAULT_TRANSMISSION_FREQUENCY
        this.offlineFrequencySeconds = MapManager.instance.locationStoreAndForwardFrequency ?: DEFAULT_STORE_AND_FORWARD_FREQUENCY
        this.maxStoreLocations = MapManager.instance.locationMaxStorePoints ?: DEFAULT_STORE_AND_FORWARD_MAX_POINTS
        this.retryFrequencySeconds = MapManager.instance.locationTransmissionRetryFrequency ?: DEFAULT_TRANSMISSION_RETRY_FREQUENCY
        this.reportLocationIfStationary = MapManager.instance.locationTransmitIfStationary ?: DEFAULT_TRANSMIT_IF_STATIONARY

        // Clamping to at least 1 means a configured 0 or negative value becomes 1, so postDelayed
        // never runs with a zero delay and the store can always hold one row.
        this.onlineFrequencySeconds = Math.max(this.onlineFrequencySeconds, 1)
        this.offlineFrequencySeconds = Math.max(this.offlineFrequencySeconds, 1)
        this.maxStoreLocations = Math.max(this.maxStoreLocations, 1)
        this.retryFrequencySeconds = Math.max(this.retryFrequencySeconds, 1)

        // Without a feature service nothing is scheduled and isDeviceTrackingEnabled stays false,
        // so trackLocation ignores positions.
        if (this.usingFeatureService) {
            startRecordLocationHandler(ctx, realm)

            // Persisted so that isDeviceTrackingActive and initializeDebugStream see tracking as
            // active.
            AppSharedPreferences.setDeviceTrackingActive(ctx, true)

            this.isDeviceTrackingEnabled = true
        } else {
            Log.d(TAG, "startTracking: No use (dest layer) defined.")
        }
    }

    /**
     * Resolves without work while offline and when the layer is already loaded, so recordLocation
     * can call it on every tick; only the first successful online call actually loads the tracking
     * layer.
     */
    private fun setupDeviceTrackingFeatureService(ctx: Context): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        if (!isDeviceOnline) {
            Log.d(TAG, "Device is offline - do not setup feature layer.")
            deferred.resolve()
            return deferred.promise
        }

        if (deviceTrackingFeatureLayer != null) {
            Log.d(TAG, "deviceTrackingFeatureLayer already set up")
            // A known URL without a loaded layer means an earlier last-known-location load failed
            // or has not finished, so loading is retried here.
            if (lklServiceUrl != null && lastKnownLocationFeatureLayer == null) {
                loadLastKnownLocationFeatureLayer(lklServiceUrl)
            }
            deferred.resolve()
            return deferred.promise
        }

        val fsUrl = MapManager.instance.getDeviceMonitorEndpointFeatureService(ctx)

        if (fsUrl != null && fsUrl.isNotEmpty()) {
            // Url is configured
            val serviceUrlStr = prepareTrackingFeatureLayerURL(fsUrl)
            Log.d(TAG, "FS layer URL: $serviceUrlStr")

            // The callback runs from the runtime's load listener after loading completes, not on
            // the calling stack.
            loadServiceFeatureLayer(serviceUrlStr) { layer, error ->
                if (layer != null) {
                    addServiceFeatureLayer(layer)
                    // For Location Tracking services, layer 1 of the same endpoint is loaded as
                    // the last-known-location layer. That load runs in the background and the
                    // promise resolves without waiting for it.
                    if (MapManager.instance.isLocationTrackingServiceUrl(fsUrl, ctx)) {
                        lklServiceUrl = prepareLastKnownLocationFeatureLayerURL(fsUrl)
                        loadLastKnownLocationFeatureLayer(lklServiceUrl)
                    } else {
                        lklServiceUrl = null
                    }
                    deferred.resolve()
                } else {
                    // The table's load error is passed on when there is one; otherwise a generic
                    // message is used.
                    if (error != null) {
                        deferred.reject(error)
                    } else {
                        deferred.reject(Exception("Unable to load the tracking layer."))
                    }
                }
            }
        } else if (this.usingFeatureService) {
            deferred.reject(Exception("setupDeviceTrackingFeatureService: no fs endpoint url configured"))
        } else {
            deferred.reject(Exception("setupDeviceTrackingFeatureService: wrong configuration"))
        }

        return deferred.promise
    }

    private fun removeDeviceTrackingFeatureLayer(map: ArcGISMap?) {
        try {
            // Removal errors are swallowed so that a stop always completes.
            deviceTrackingFeatureLayer?.let { layer ->
                map?.operationalLayers?.remove(layer)
            }
        } catch (ignored: Exception) {

        }
    }

    /**
     *  Analyzes current device position and sets data needed by Runnable.
     */
    fun trackLocation(location: IPSPosition, ctx: Context) {
        // The gates run in order: tracking enabled, sharing allowed, feature service present,
        // inside the schedule. A position rejected by any of them changes neither the zone flag
        // nor lastKnownLocation.
        if (!this.isDeviceTrackingEnabled) {
            Log.d(TAG, "Tracking off")
            return
        }

        if (!this.allowLocationSharing) {
            Log.w(TAG, "Track: User does not want to share location")
            return
        }

        if (!this.usingFeatureService) {
            Log.w(TAG, "No tracking services are configured")
            return
        }

        if (!isWithinScheduledTime(ctx)) {
            return
        }

        // Rewritten on every accepted position, so one position outside the zones blocks sending
        // until an in-zone position arrives, even though lastKnownLocation keeps the older in-zone
        // value.
        isLastTrackedLocationInTrackingZone = isLocationInTrackingZone(location)

        if (this.isLastTrackedLocationInTrackingZone) {
            Log.d(TAG, "Update lastKnownLocation with current position.")
            this.lastKnownLocation = location
        }
    }

    fun hasLastKnownLocation(): Boolean {
        // True after the first in-zone position since start or reset; stop clears it through
        // resetDeviceTrackingSettings.
        return this.lastKnownLocation != null
    }

    /**
     *
     * Called by a Runnable Thread after the delay period. Checks for allowLocationSharing,
     * lastKnownLocation, if user logged-in, and record or update the position  (if stationary).
     */
    private fun recordLocation(context: Context, realm: Realm): Promise<Unit, Exception> {
        // Rejects at once without touching lastRecordedLocation when sharing is off or no in-zone
        // position exists yet; every other path records the position first.
        val deferred = deferred<Unit, Exception>()

        var failureReason: Exception? = null

        if (!this.allowLocationSharing) {
            deferred.reject(Exception("Record: User does not want to share location"))
            return deferred.promise
        }

        val lastLocation = this.lastKnownLocation
        if (lastLocation == null) {
            deferred.reject(Exception("Record: lastKnownLocation not set"))
            return deferred.promise
        }

        // Only the first failure reason is kept, checked in the order schedule, zone, stationary;
        // later checks do not overwrite it.
        if (!isWithinScheduledTime(context)) {
            failureReason = Exception("Not within the scheduled tracking time.")
        }

        if (!this.isLastTrackedLocationInTrackingZone && failureReason == null) {
            failureReason = Exception("Last tracked location is not in a valid tracking zone.")
        }

        // The stationary check runs before lastRecordedLocation is overwritten, so it compares
        // with the previous tick's position.
        if (shouldIgnoreStationaryLocation(lastLocation)) {
            if (failureReason == null)
                failureReason = Exception("Ignore stationary location")
        }

        // Set and save last position regardless of whether it was sent to feature service or not
        this.lastRecordedLocation = this.lastKnownLocation

        if (this.isUserLoggedIn) {
            Log.d(TAG, "User logged in ($usingFeatureService)")

            if (failureReason == null) {
                // Send the location to the feature service if configured and valid
                checkIsNetworkAvailable(context, false)
                    .then { setupDeviceTrackingFeatureService(context) }.unwrap()
                    .successUi {
                        // Runs on the UI thread; the send result is forwarded to this method's
                        // promise.
                        sendLocation(context, realm, lastLocation)
                            .success { deferred.resolve() }
                            .fail { deferred.reject(it) }
                    }
                    .failUi {
                        // If the device is currently offline
                        // Build the device location and store
                        // the device location for later transmission
                        if (!this.isDeviceOnline && Utilities.isValidGeometry(lastLocation.point)) {
                            // The stored timestamp is the time of this tick, not the time the
                            // position was produced.
                            val esriDate = GregorianCalendar()
                            val deviceLocation = createDeviceLocation(context, lastLocation, esriDate)

                            Log.d(TAG, "Device is offline. Storing device locations.")

                            storeDeviceLocation(realm, deviceLocation)

                            // Marks offline storing so that later filtered ticks try to flush the
                            // stored rows once the network is back.
                            this.isStoringDeviceLocationInOfflineMode = true
                        }

                        deferred.reject(it)
                    }
            } else {
                // Even a filtered tick tries to upload stored rows, but only while offline storing
                // is flagged and no applyEdits push is in flight, so two uploads do not overlap.
                if (this.isStoringDeviceLocationInOfflineMode && !this.isUpdatingTrackingService) { // Are we storing locations because service was offline?
                    checkIsNetworkAvailable(context, false)
                        .then { setupDeviceTrackingFeatureService(context) }.unwrap()
                        .successUi(SendStoredLocationsCallback(this, context, realm, lastLocation))
                        .failUi {
                            if (!this.isDeviceOnline) {
                                Log.d(TAG, "Record: Device seems to be offline. Failed to send the device locations.")
                            }
                        }
                }

                // Rejects with the filter reason whatever the flush attempt does; the record loop
                // only logs it.
                deferred.reject(failureReason)
            }
        } else {
            // Anonymous users resolve without sending or storing anything, although
            // lastRecordedLocation was still updated above.
            Log.d(TAG, "Anonymous user (${this.usingFeatureService})")
            deferred.resolve()
        }

        return deferred.promise
    }

    /**
     * Without a feature service this resolves without doing anything.
     */
    internal fun sendLocation(context: Context, realm: Realm, location: IPSPosition): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        if (this.usingFeatureService) {
            addLocationToFeatureService(context, realm, location)
                .success { deferred.resolve() }
                .fail { deferred.reject(it) }
        } else {
            deferred.resolve()
        }

        return deferred.promise
    }

    private fun addLocationToFeatureService(context: Context, realm: Realm, location: IPSPosition): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        Log.d(TAG, "Tracking: addLocationToFeatureService")

        val fsUrl = MapManager.instance.getDeviceMonitorEndpointFeatureService(context)
        if (fsUrl != null && !isSecuredRemoteEndpoint(fsUrl)) {
            deferred.reject(Exception("Cannot use unsecured feature service URL, must be https"))

            return deferred.promise
        }

        // Stored rows are uploaded first and the current location is built only after that
        // succeeds. If the stored upload rejects, this promise rejects without creating or storing
        // the current location.
        addStoredDeviceLocationsToFeatureService(realm)
            .success {
                // The timestamp is taken when the stored upload finishes, not when the position
                // was produced.
                val deviceLocation = createDeviceLocation(context, location, GregorianCalendar())
                createFeatureAndSendToFeatureService(context, realm, deviceLocation)
                    .success { deferred.resolve() }
                    .fail { deferred.reject(it) }
            }
            .fail { deferred.reject(it) }

        return deferred.promise
    }

    /**
     * Resolves false when nothing was uploaded (closed Realm, empty store or no service table) and
     * true after a successful push. The row deletion it starts is not awaited.
     */
    private fun addStoredDeviceLocationsToFeatureService(realm: Realm): Promise<Boolean, Exception> {
        val deferred = deferred<Boolean, Exception>()

        if (realm.isClosed) {
            Log.w(TAG, "Realm is not valid anymore. Unable to upload points.")
            deferred.resolve(false)
            return deferred.promise
        }

        // If there are any device locations that were not previously
        // uploaded to the feature service, do so
        val results = realm.where(DBDeviceLocation::class.java).findAll()

        Log.d(TAG, "addStoredDeviceLocationsToFeatureService: ${results.size} saved points -> try to upload!")

        val deviceTrackingFeatureTable = deviceTrackingFeatureLayer?.featureTable

        // The is-check also rules out null, so the null comparison before it adds nothing.
        if (deviceTrackingFeatureTable != null && deviceTrackingFeatureTable is ServiceFeatureTable) {
            if (!results.isEmpty()) {
                val locationTrackingServiceFeatures = mutableListOf<Feature>()
                results.forEach { deviceLocationDB ->
                    createFeature(deviceTrackingFeatureTable, deviceLocationDB)?.let {
                        locationTrackingServiceFeatures.add(it)
                    }
                }

                Log.d(TAG, "addStoredDeviceLocationsToFeatureService: " +
                        "${locationTrackingServiceFeatures.size} saved features -> try to upload!")

                // Save the last feature from the list
                lastCachedDeviceLocationFeature = locationTrackingServiceFeatures.last()

                // Features are first added to the local table and then pushed with
                // applyEditsAsync; setting the flag around the push arms the watchdog timer.
                addFeatures(deviceTrackingFeatureTable, locationTrackingServiceFeatures)
                    .then {
                        // Push the added features to the service
                        isUpdatingTrackingService = true
                        val applyEditsDeferred = deferred<Unit, Exception>()
                        val applyEditsFuture = deviceTrackingFeatureTable.applyEditsAsync()
                        // get() rethrows any failure from the push, which turns it into a
                        // rejection of the chained promise.
                        applyEditsFuture.addDoneListener {
                            isUpdatingTrackingService = false
                            try {
                                applyEditsFuture.get()
                                applyEditsDeferred.resolve()
                            } catch (e: Exception) {
                                applyEditsDeferred.reject(e)
                            }
                        }
                        applyEditsDeferred.promise
                    }.unwrap()
                    .successUi {
                        Log.d(TAG, "addStoredDeviceLocationsToFeatureService: ${locationTrackingServiceFeatures.size} features uploaded.")
                        // Ids come from every row read at the start, including rows skipped
                        // because conversion failed; mapNotNull drops rows without an id.
                        val uploadedIds = results.mapNotNull { it.deviceLocationId }
                        clearDeviceLocationsFromDatabase(realm, uploadedIds)
                        deferred.resolve(true)
                    }
                    .fail { deferred.reject(it) }
            } else {
                Log.w(TAG, "addStoredDeviceLocationsToFeatureService: Nothing uploaded.")
                deferred.resolve(false)
            }
        } else {
            Log.w(TAG, "addStoredDeviceLocationsToFeatureService: Nothing uploaded.")
            deferred.resolve(false)
        }

        return deferred.promise
    }

    /**
     * Deletes only rows whose deviceLocationId is in the list, in an async Realm transaction; the
     * returned promise follows that transaction.
     */
    internal fun clearDeviceLocationsFromDatabase(realm: Realm, allData: List<String>): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        // Check if realm is still valid, accessing a closed realm would crash the app
        if (realm.isClosed) {
            Log.w(TAG, "Realm is not valid anymore. Unable to clear cached points.")
            deferred.resolve()
            return deferred.promise
        }

        // Realm runs the transaction on a background thread and delivers OnSuccess or OnError on
        // the calling thread's looper.
        realm.executeTransactionAsync(
            Realm.Transaction { transactionRealm ->
                transactionRealm.where(DBDeviceLocation::class.java)
                    .`in`("deviceLocationId", allData.toTypedArray())
                    .findAll()
                    .deleteAllFromRealm()
            },
            Realm.Transaction.OnSuccess { deferred.resolve() },
            Realm.Transaction.OnError { error -> deferred.reject(Exception(error)) })

        return deferred.promise
    }

    /**
     * Deletes every stored row; a closed Realm resolves instead of rejecting, so callers cannot
     * tell that nothing was cleared.
     */
    private fun clearAllSavedDeviceLocationsFromDatabase(realm: Realm): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        // Check if realm is still valid, accessing a closed realm would crash the app
        if (realm.isClosed) {
            Log.w(TAG, "Realm is not valid anymore. Unable to clear cached points.")
            deferred.resolve()
            return deferred.promise
        }

        realm.executeTransactionAsync(
            Realm.Transaction { transactionRealm ->
                transactionRealm.where(DBDeviceLocation::class.java).findAll().deleteAllFromRealm()
            },
            Realm.Transaction.OnSuccess { deferred.resolve() },
            Realm.Transaction.OnError { error -> deferred.reject(Exception(error)) })

        return deferred.promise
    }

    /**
     * Updates feature table by creating a feature to be added to the featureTable and
     * sent to the feature layer for storage and retrieval by location tracking analysts/apps.
     * Outside the tracking schedule only the last known location feature table is updated
     * with the last cached device location feature.
     * @param context the current Android context.
     * @param realm the current database context.
     * @param agsDeviceLocation the position to convert to feature
     */
    internal fun createFeatureAndSendToFeatureService(context: Context, realm: Realm, agsDeviceLocation: DeviceLocation): Promise<Unit, Exception> {
        // The checks reject in order: no layer, not a ServiceFeatureTable, not editable, adds not
        // allowed. Only after all four pass does the schedule decide which path runs.
        val deferred = deferred<Unit, Exception>()

        val deviceTrackingFeatureTable = deviceTrackingFeatureLayer?.featureTable
        val lktFeatureTable = lastKnownLocationFeatureLayer?.featureTable

        if (deviceTrackingFeatureTable == null) {
            deferred.reject(Exception("createFeatureAndSendToFeatureService: deviceTrackingFeatureLayer must be initialized."))
            return deferred.promise
        }

        if (deviceTrackingFeatureTable !is ServiceFeatureTable) {
            deferred.reject(Exception("createFeatureAndSendToFeatureService: Failed to get ServiceFeatureTable"))
            return deferred.promise
        }

        if (!deviceTrackingFeatureTable.isEditable) {
            deferred.reject(Exception("createFeatureAndSendToFeatureService: ServiceFeatureTable must be editable."))
            return deferred.promise
        }

        if (!deviceTrackingFeatureTable.canAdd()) {
            deferred.reject(Exception("createFeatureAndSendToFeatureService: ServiceFeatureTable does not support adding features."))
            return deferred.promise
        }

        // This determines what tracking behavior to use
        val isScheduledTimeTrackingChecked = AppSharedPreferences.getDeviceTrackingScheduleChecked(context)
        // Repeats the schedule part of isWithinScheduledTime but ignores the all-day flag.
        // Example: schedule on and the current day not active gives true, so the cached feature is
        // used instead of building a new one.
        var isOutsideTrackingSchedule: Boolean = isScheduledTimeTrackingChecked && (!DayTimePickerHelper.isCurrentTimeBetweenStartAndStopTime(context) || !DayTimePickerHelper.isCurrentDayValid(context))

        val agsFeature: Feature?

        if (isOutsideTrackingSchedule) {
            // This cached feature may be null, for example before any stored rows were uploaded,
            // and then the call rejects below.
            agsFeature = lastCachedDeviceLocationFeature
        } else {
            val mapPoint = agsDeviceLocation.location?.point

            // A missing or invalid point rejects before any feature is built.
            if (mapPoint == null || !Utilities.isValidGeometry(mapPoint)) {
                deferred.reject(Exception("createFeatureAndSendToFeatureService: Location position must not be null."))
                return deferred.promise
            }

            // Returns null when the point cannot be converted to Web Mercator.
            agsFeature = createFeature(deviceTrackingFeatureTable, agsDeviceLocation, mapPoint)
        }

        if (agsFeature == null) {
            deferred.reject(Exception("createFeatureAndSendToFeatureService: agsFeature must not be null."))
            return deferred.promise
        }

        if (!isOutsideTrackingSchedule) {
            // Inside the schedule the feature goes into the tracking table and is pushed. After
            // success the last-known-location layer is updated if it is loaded; failures there are
            // logged and still resolve.
            addFeature(deviceTrackingFeatureTable, agsFeature)
                .then {
                    // Push the added feature to the service
                    isUpdatingTrackingService = true
                    val applyEditsDeferred = deferred<Unit, Exception>()
                    val applyEditsFuture = deviceTrackingFeatureTable.applyEditsAsync()
                    applyEditsFuture.addDoneListener {
                        isUpdatingTrackingService = false
                        try {
                            applyEditsFuture.get()
                            applyEditsDeferred.resolve()
                        } catch (e: Exception) {
                            applyEditsDeferred.reject(e)
                        }
                    }
                    applyEditsDeferred.promise
                }.unwrap()
                .successUi {
                    val lklFeatureTable = lktFeatureTable as? ServiceFeatureTable
                    if (lklFeatureTable != null) {
                        addLklFeature(lklFeatureTable, agsFeature)
                            .fail { Log.e(TAG, "createFeatureAndSendToFeatureService: Could not update last known location. (${it.message})") }
                            .always { deferred.resolve() }
                    } else {
                        deferred.resolve()
                    }
                }
                .failUi {
                    // Any failure in the add or the push stores the feature in Realm for a later
                    // upload; the outer promise then follows the store result.
                    Log.w(TAG, "createFeatureAndSendToFeatureService: Could not add feature. (${it.message}) Store to db.")
                    storeFeature(realm, agsFeature, deferred)
                }
        } else {
            // There might not be a lastKnownLocationFeatureTable if the
            // feature service is a plain feature service
            val last_known_feature_table = lktFeatureTable as? ServiceFeatureTable

            if (last_known_feature_table != null && !this.isUpdatingLklService) {
                Log.d(TAG, "createFeatureAndSendToFeatureService: Device tracking schedule enabled. Add or update feature for last known location layer")
                // Set before the async update and cleared in always, so the flag is released
                // whether the update succeeds or fails.
                isUpdatingLklService = true

                addLklFeature(last_known_feature_table, agsFeature)
                    .fail { Log.e(TAG, "createFeatureAndSendToFeatureService: Could not update last known location. (${it.message})") }
                    .always {
                        isUpdatingLklService = false
                        deferred.resolve()
                    }
            } else {
                deferred.resolve()
            }
        }

        return deferred.promise
    }

    internal fun storeFeature(realm: Realm, feature: Feature, deferred: Deferred<Unit, Exception>) {
        // Adapter that settles a caller's deferred with the result of the promise-returning
        // overload.
        storeFeature(realm, feature)
            .success { deferred.resolve() }
            .fail { deferred.reject(it) }
    }

    private fun storeFeature(realm: Realm, feature: Feature): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        // A closed Realm resolves instead of rejecting, so the feature is dropped without an
        // error.
        if (realm.isClosed) {
            Log.w(TAG, "Realm is not valid anymore. Unable to store feature.")
            deferred.resolve()
            return deferred.promise
        }

        realm.executeTransactionAsync(object: Realm.Transaction {
            override fun execute(realm: Realm) {
                // Each row gets a fresh UUID, so copyToRealmOrUpdate always inserts a new row and
                // never overwrites one.
                val deviceLocation = createDbDeviceLocationFromFeature(feature)
                // Sorting ascending by locationTimestamp puts the oldest row first, which is the
                // one deleteFirstFromRealm removes.
                val results = realm.where(DBDeviceLocation::class.java).findAll().sort("locationTimestamp", Sort.ASCENDING)
                val maxStoredLocationCount = maxStoreLocations

                Log.d(TAG, "storeFeature: maxStoreLocations = $maxStoredLocationCount")

                // Make sure the results of the current device location database are not at the max
                // If it is at the max, delete the first/oldest location before adding a new feature
                if (results.size < maxStoredLocationCount) {
                    Log.d(TAG, "storeFeature: ${results.size} features currently saved. Store feature to db.")
                    realm.copyToRealmOrUpdate(deviceLocation)
                } else {
                    if (results.deleteFirstFromRealm()) {
                        Log.d(TAG, "storeFeature: Deleted oldest entry. Store new feature to db.")
                        realm.copyToRealmOrUpdate(deviceLocation)
                    } else {
                        Log.e(TAG, "storeFeature: Could not delete oldest entry. Not added!")
                    }
                }
            }
        }, Realm.Transaction.OnSuccess { deferred.resolve() },
            Realm.Transaction.OnError { error -> deferred.reject(Exception(error)) })

        return deferred.promise
    }

    /**
     * Same capped, oldest-first storage as storeFeature, but the row is built from a
     * DeviceLocation instead of a Feature.
     */
    internal fun storeDeviceLocation(realm: Realm, deviceLocation: DeviceLocation): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        if (realm.isClosed) {
            Log.w(TAG, "Realm is not valid anymore. Unable to store device location.")
            deferred.resolve()
            return deferred.promise
        }

        realm.executeTransactionAsync(object: Realm.Transaction {
            override fun execute(realm: Realm) {
                val dbDeviceLocation = createDBDeviceLocation(deviceLocation)
                val results = realm.where(DBDeviceLocation::class.java).findAll().sort("locationTimestamp", Sort.ASCENDING)
                // The cap is read inside the transaction on Realm's background thread, so it is
                // the value at execution time, not at call time.
                val maxStoredLocationCount = maxStoreLocations

                Log.d(TAG, "storeDeviceLocation: maxStoreLocations = $maxStoredLocationCount")

                // Make sure the results of the current device location database are not at the max
                // If it is at the max, delete the first/oldest location before adding a device location
                if (results.size < maxStoredLocationCount) {
                    Log.d(TAG, "storeDeviceLocation: ${results.size} features currently saved. Store feature to db.")
                    realm.copyToRealmOrUpdate(dbDeviceLocation)
                } else {
                    if (results.deleteFirstFromRealm()) {
                        Log.d(TAG, "storeDeviceLocation: Deleted oldest entry. Store new feature to db.")
                        realm.copyToRealmOrUpdate(dbDeviceLocation)
                    } else {
                        Log.e(TAG, "storeDeviceLocation: Could not delete oldest entry. Not added!")
                    }
                }
            }
        }, Realm.Transaction.OnSuccess { deferred.resolve() },
            Realm.Transaction.OnError { error -> deferred.reject(Exception(error)) })

        return deferred.promise
    }

    // Thread-safe method to add a new feature to the feature layer
    private fun addFeature(featureTable: ServiceFeatureTable,
                           feature: Feature): Promise<Boolean, Exception> {
        val deferred = deferred<Boolean, Exception>()

        val schemaInfo = LocationTrackingSchema.getSchemaInfo(featureTable)
        // The feature is rebuilt through TrackLocation for the target table's schema before it is
        // added.
        val addFeatureFuture = featureTable.addFeatureAsync(TrackLocation(feature, schemaInfo).toFeature(featureTable, schemaInfo))

        addFeatureFuture?.addDoneListener {
            try {
                addFeatureFuture.get()
                deferred.resolve(true)
            } catch (e: Exception) {
                deferred.reject(e)
            }
        }

        return deferred.promise
    }

    // Thread-safe method to add new features to the feature layer
    private fun addFeatures(featureTable: ServiceFeatureTable,
                            features: List<Feature>): Promise<Boolean, Exception> {
        val deferred = deferred<Boolean, Exception>()

        val featuresToAdd = mutableListOf<Feature>()
        features.forEach {
            // The schema is looked up again for each feature, always from the same table.
            val schemaInfo = LocationTrackingSchema.getSchemaInfo(featureTable)
            featuresToAdd.add(TrackLocation(it, schemaInfo).toFeature(featureTable, schemaInfo))
        }

        val addFeatureFuture = featureTable.addFeaturesAsync(featuresToAdd)

        addFeatureFuture?.addDoneListener {
            try {
                addFeatureFuture.get()
                deferred.resolve(true)
            } catch (e: Exception) {
                deferred.reject(e)
            }
        }

        return deferred.promise
    }

    /**
     * The last-known-location layer keeps one feature per user. The lookup result goes to
     * LklFeatureAddOrUpdateHandler, a failed lookup goes to LklLookupFailure, and both settle the
     * deferred returned here.
     */
    internal fun addLklFeature(featureTable: ServiceFeatureTable, feature: Feature): Promise<Boolean, Exception> {
        val deferred = deferred<Boolean, Exception>()

        val schemaInfo = LocationTrackingSchema.getSchemaInfo(featureTable)
        val trackLocation = TrackLocation(feature, schemaInfo)

        // First query the feature table to see if there is a feature matching the userId.
        // An existing feature is updated, otherwise a new one is added.
        getCurrentLklFeature(trackLocation, schemaInfo, featureTable)
            .success(LklFeatureAddOrUpdateHandler(this, trackLocation, featureTable, schemaInfo, deferred))
            .fail(LklLookupFailure(deferred))

        return deferred.promise
    }

    internal fun updateLklFeatureWithRest(featureTable: ServiceFeatureTable, existingFeature: Feature, newFeature: Feature): Promise<Boolean, Exception> {
        val deferred = deferred<Boolean, Exception>()

        Log.d(TAG, "Update current last known location (lkl) feature (rest)")

        val serviceUrl = lklServiceUrl
        // Without a last-known-location URL, meaning a plain service or a stopped tracker, there
        // is nothing to update.
        if (serviceUrl == null) {
            deferred.reject(Exception("No last known location (lkl) service to update."))

            return deferred.promise
        }

        // The update runs in always, so it is attempted whether the portal reload succeeds or
        // fails.
        PortalManager.instance.reloadPortalIfNeeded()
            .always {
                existingFeature.geometry = newFeature.geometry
                // Every attribute of the new feature is copied onto the existing one, so
                // attributes the new feature does not have keep their old values.
                newFeature.attributes.forEach { (key, value) -> existingFeature.attributes[key] = value }
                val updateFuture = featureTable.updateFeatureAsync(existingFeature)
                updateFuture.addDoneListener {
                    try {
                        updateFuture.get()
                        deferred.resolve(true)
                    } catch (e: Exception) {
                        deferred.reject(e)
                    }
                }
            }

        return deferred.promise
    }

    private fun getCurrentLklFeature(trackLocation: TrackLocation, schema: LocationTrackingSchema.SchemaInfo, featureTable: ServiceFeatureTable): Promise<ArcGISFeature?, Exception> {
        val deferred = deferred<ArcGISFeature?, Exception>()

        val queryParameters = QueryParameters()

        // A null userId is queried as an empty string instead of being skipped.
        val userId = trackLocation.userId ?: ""

        // sqlEscapeString wraps the id in single quotes and doubles any quote inside it, for
        // example ab'c becomes 'ab''c'.
        queryParameters.whereClause = "${schema.creatorField?.name}=${DatabaseUtils.sqlEscapeString(userId)}"
        queryParameters.returnGeometry = true

        // Query for the top record sorted by descending timestamp
        if (schema.locationTimestampField != null) {
            // Newest first, so the first result is the user's latest feature; without a timestamp
            // field the order is left to the service.
            queryParameters.orderByFields.add(QueryParameters.OrderBy(schema.locationTimestampField?.name, QueryParameters.SortOrder.DESCENDING))
        }

        FeatureHelper.queryAllFeatures(featureTable,
                queryParameters,
                true)
            .success { features -> deferred.resolve(features.firstOrNull() as? ArcGISFeature) }
            .fail { deferred.reject(it) }

        return deferred.promise
    }

    /**
     * The callback gets a layer only when the table reaches LOADED; otherwise it gets the table's
     * load error.
     */
    private fun loadServiceFeatureLayer(url: String, callback: (FeatureLayer?, Exception?) -> Unit) {
        val serviceFeatureTable = ServiceFeatureTable(url)
        serviceFeatureTable.addDoneLoadingListener {
            if (serviceFeatureTable.loadStatus == LoadStatus.LOADED) {
                callback(FeatureLayer(serviceFeatureTable), null)
            } else {
                Log.e(TAG, "Unable to load feature table: $url")
                callback(null, serviceFeatureTable.loadError)
            }
        }
        serviceFeatureTable.loadAsync()
    }

    private fun loadLastKnownLocationFeatureLayer(lklTrackingUrl: String?) {
        // The url is compared with lklServiceUrl when the layer is loaded.
        if (lklTrackingUrl != null) {
            Log.d(TAG, "FS last known location layer URL: ${lklTrackingUrl}")

            loadServiceFeatureLayer(lklTrackingUrl) { layer, _ ->
                if (layer != null) {
                    // Only use the layer if the URL is still the current one.
                    if (lklServiceUrl == lklTrackingUrl && lastKnownLocationFeatureLayer == null) {
                        lastKnownLocationFeatureLayer = layer
                    }
                } else {
                    // Leaves the layer null so that the next setupDeviceTrackingFeatureService
                    // call retries the load.
                    lastKnownLocationFeatureLayer = null

                    Log.e(TAG, "Unable to load last known location feature layer.")
                }
            }
        }
    }

    /**
     * Configures the given feature layer and keeps it as the device tracking layer.
     * @param featureLayer the current feature layer.
     */
    private fun addServiceFeatureLayer(featureLayer: FeatureLayer) {
        // set the display definition query
        featureLayer.definitionExpression = " "

        // Hide the layer
        featureLayer.isVisible = false

        // Set the device check in layer
        this.deviceTrackingFeatureLayer = featureLayer

        // The last known location layer is set up separately in loadLastKnownLocationFeatureLayer.
    }

    /**
     * Query the tracking zone table to create a list of tracking zones.
     *
     * Used to determine when the device tracking is on (inside trackingZones)
     * and when it's off (outside)
     * Atleast one trackingZones must be defined to enable device tracking
     */
    private fun initTrackingZones(): Promise<Unit, Exception> {
        // Always resolves: a failed zone query becomes an empty list, which then makes
        // startDeviceTrackingFeatureService stop tracking.
        val deferred = deferred<Unit, Exception>()

        MapManager.instance.getTrackingZones()
            .success {
                val zones = mutableListOf<TrackingZone>()

                // Every returned feature becomes a zone, including zones that disable tracking;
                // isTrackingZone tells them apart later.
                it.forEach { feature ->
                    zones.add(TrackingZone(feature))
                }

                this.trackingZones = zones

                deferred.resolve()
            }
            .fail {
                Log.e(TAG, "Failed to init TrackingZones: ${it.message} - resolve with empty list.")
                this.trackingZones = listOf()

                deferred.resolve()
            }

        return deferred.promise
    }

    /**
     * Check if at least one tracking zone is configured.
     * Otherwise, no tracking is possible.
     */
    private fun areTrackingZonesConfigured(): Boolean {
        val zones = this.trackingZones

        // An unset or empty list counts as not configured.
        if (zones == null || zones.isEmpty()) {
            return false
        }

        // Exclusion zones alone are not enough; at least one zone has to enable tracking.
        return zones.any { it.isTrackingZone }
    }

    private fun prepareTrackingFeatureLayerURL(url: String): String {
        // Case-insensitive: .../featureserver becomes .../featureserver/0, while
        // .../FeatureServer/ with a trailing slash is left unchanged.
        return if (url.endsWith("/FeatureServer", ignoreCase = true)) {
            "$url/0"
        } else {
            url
        }
    }

    private fun prepareLastKnownLocationFeatureLayerURL(url: String): String {
        // Same rule as the tracking URL, but with layer 1 for the last-known-location layer.
        return if (url.endsWith("/FeatureServer", ignoreCase = true)) {
            "$url/1"
        } else {
            url
        }
    }

    private fun isSecuredRemoteEndpoint(remoteEndpoint: String): Boolean {
        return remoteEndpoint.contains("https://")
    }

    /**
     * Used to determine whether a location is too close to the last recorded one to be recorded.
     * Returns true if the distance is less than 3 meters.
     */
    private fun shouldIgnoreStationaryLocation(location: IPSPosition?): Boolean {
        if (reportLocationIfStationary) {
            // Never ignore the location just because it is stationary
            return false
        }

        val currentLocation = location?.point
        val previousLocation = this.lastRecordedLocation?.point

        // If the distance is under (stationaryThresholdMeters) meters away from the last location, ignore the location.
        // If we didn't record a location yet we can not ignore the current location.
        if (currentLocation != null && previousLocation != null) {
            // Geodesic distance in meters between the two points. Example: 2.5 m is under the 3.0
            // m threshold and the location is ignored; exactly 3.0 m is not, because the
            // comparison is strict.
            val distance = GeometryEngine.distanceGeodetic(currentLocation, previousLocation, LinearUnit(LinearUnitId.METERS), AngularUnit(AngularUnitId.DEGREES), GeodeticCurveType.GEODESIC)
            // A null distance result falls through and the location is not ignored.
            distance?.let {
                Log.d(TAG, "stationary check: geodetic distance = ${it.distance}")
                return it.distance < stationaryThresholdMeters
            }
        }

        return false
    }

    /**
     * Loops through trackingZones to determine whether the current position is in a tracking zone
     * and not in a zone that disables tracking.
     *
     * @param location current position
     */
    private fun isLocationInTrackingZone(location: IPSPosition): Boolean {
        // The zones are tested against the Web Mercator version of the point, so a failed
        // conversion means not in a zone.
        val tracking_zones = this.trackingZones
        val wgsPosition = location.point

        // Convert from WGS84 to Web Mercator
        // If more than one of the zones intersect, then assume tracking is on
        // if one or more of the tracking zones == true and no zones have
        // tracking off
        val webMercatorPositionWebMercator = MapManager.instance.convertWgs84PointToWebMercator(wgsPosition)
        if (tracking_zones == null || webMercatorPositionWebMercator == null) {
            Log.d(TAG, "Tracking: no tracking zones read (${tracking_zones?.size}) or location invalid ($webMercatorPositionWebMercator)")
            return false
        }

        // An exclusion zone always wins, whatever the order: with a tracking zone and an exclusion
        // zone both containing the point, the loop either returns false at the exclusion zone or
        // sets the flag first and still returns false there.
        var isTrackingZoneValue = false
        tracking_zones.forEach {
            val contains = it.contains(webMercatorPositionWebMercator)

            // It's not on until at least one zone returns true
            if (contains && it.isTrackingZone) {
                isTrackingZoneValue = true
            } else if (contains && !it.isTrackingZone) {
                // Allow a tracking "exclusion" zone to override other zones and disable tracking
                Log.d(TAG, "Position inside a 'DoNotTrack' zone.")
                return false
            }
        }

        Log.d(TAG, "Position isInTrackingZone: $isTrackingZoneValue")

        return isTrackingZoneValue
    }

    /**
     * Creates a feature in the given feature table from the device location.
     * @param agsFeatureTable table containing metadata and attributes to be sent to either tracking or feature layer.
     * @param deviceLocation attributes for the current location feature.
     * @param position the WGS84 position of the feature.
     * @return the created feature, or null if the position could not be converted.
     */
    private fun createFeature(
        agsFeatureTable: FeatureTable,
        deviceLocation: DeviceLocation,
        position: Point
    ): Feature? {
        // Null values become "" or 0 so that every field has a value; altitude comes from the
        // point's z, and the timestamp falls back to the current time.
        val attributes = mutableMapOf<String, Any?>(
            "app_id" to "ArcGIS Indoors",
            "device_id" to (deviceLocation.deviceId ?: ""),
            "device_type" to (deviceLocation.deviceType ?: ""),
            "user_id" to (deviceLocation.userId ?: ""),
            "created_user" to (deviceLocation.userId ?: ""), // Use the same creator id here as for userId - Creator is used by lklServices (one feature per user)
            "activity" to (deviceLocation.userActivity ?: 0),
            "longitude" to Utilities.checkNullInfiniteAndNan(deviceLocation.location?.longitude),
            "latitude" to Utilities.checkNullInfiniteAndNan(deviceLocation.location?.latitude),
            "altitude" to position.z,
            "floor" to (deviceLocation.location?.floor ?: 0),
            "location_timestamp" to (deviceLocation.locationTimestamp ?: GregorianCalendar()),
            "location_source" to (deviceLocation.location?.source ?: ""),
            "signal_strength" to (deviceLocation.signalStrength ?: 0.0),
            "horizontal_accuracy" to Utilities.checkNullInfiniteAndNan(deviceLocation.location?.horizontalAccuracy),
            "vertical_accuracy" to Utilities.checkNullInfiniteAndNan(deviceLocation.location?.verticalAccuracy),
            "speed" to Utilities.checkNullInfiniteAndNan(deviceLocation.location?.velocity),
            "course" to Utilities.checkNullInfiniteAndNan(deviceLocation.location?.course),
            "session_id" to (deviceLocation.sessionId ?: ""),
            "battery_state" to (deviceLocation.batteryState ?: 0),
            "battery_percentage" to (deviceLocation.batteryPercentage ?: 0.0),
            "background_mode" to deviceLocation.backgroundMode
        )

        // Set the location as a Map point in WebMercator
        // so that it displays correctly in ArcGIS Online
        val mapPoint = MapManager.instance.convertWgs84PointToWebMercator(position)
        // The attributes carry WGS84 longitude and latitude, while the geometry is the Web
        // Mercator point; a failed conversion yields no feature.
        if (mapPoint != null) {
            return agsFeatureTable.createFeature(attributes, mapPoint)
        }

        return null
    }

    // Create a feature from a stored device location to be added to the featureTable and sent to the feature layer
    private fun createFeature(agsFeatureTable: FeatureTable, deviceLocation: DBDeviceLocation): Feature? {

        // Stored values are passed on as they are, nulls included; the millisecond timestamp is
        // turned back into a calendar, using the current time when it is missing.
        val attributes = mutableMapOf<String, Any?>(
                "app_id" to deviceLocation.appId,
                "device_id" to deviceLocation.deviceId,
                "device_type" to deviceLocation.deviceType,
                "user_id" to deviceLocation.userId,
                "created_user" to deviceLocation.userId,
                "activity" to deviceLocation.userActivity,
                "longitude" to deviceLocation.longitude,
                "latitude" to deviceLocation.latitude,
                "altitude" to deviceLocation.altitude,
                "floor" to deviceLocation.floor,
                "location_timestamp" to (GregorianCalendar().apply { timeInMillis = (deviceLocation.locationTimestamp ?: System.currentTimeMillis()) }),
                "location_source" to deviceLocation.locationSource,
                "signal_strength" to deviceLocation.signalStrength,
                "horizontal_accuracy" to deviceLocation.horizontalAccuracy,
                "vertical_accuracy" to deviceLocation.verticalAccuracy,
                "speed" to deviceLocation.speed,
                "course" to deviceLocation.course,
                "session_id" to deviceLocation.sessionId,
                "battery_state" to deviceLocation.batteryState,
                "battery_percentage" to deviceLocation.batteryPercentage,
                "background_mode" to deviceLocation.backgroundMode
        )

        // Set the location as a Map point in WebMercator
        // so that it displays correctly in ArcGIS Online
        val longitude = deviceLocation.longitude ?: 0.0
        val latitude = deviceLocation.latitude ?: 0.0
        val altitude = deviceLocation.altitude ?: 0.0

        val mapPoint = MapManager.instance.convertWgs84PointToWebMercator(Point(longitude, latitude, altitude, SpatialReferences.getWgs84()))

        mapPoint?.let {
            return agsFeatureTable.createFeature(attributes, it)
        }

        return null
    }

    /**
     * Reverses createFeature's attribute mapping for offline storage. Each as? cast turns a
     * missing or differently typed value into null, and a fresh UUID makes the row a new entry.
     */
    private fun createDbDeviceLocationFromFeature(feature: Feature): DBDeviceLocation {
        val deviceLocation = DBDeviceLocation()
        deviceLocation.deviceLocationId = UUID.randomUUID().toString()
        deviceLocation.appId = feature.attributes["app_id"] as? String
        deviceLocation.deviceId = feature.attributes["device_id"] as? String
        deviceLocation.deviceType = feature.attributes["device_type"] as? String
        deviceLocation.userId = feature.attributes["user_id"] as? String
        deviceLocation.userActivity = feature.attributes["activity"] as? Int
        deviceLocation.longitude = feature.attributes["longitude"] as? Double
        deviceLocation.latitude = feature.attributes["latitude"] as? Double
        deviceLocation.altitude = feature.attributes["altitude"] as? Double
        deviceLocation.floor = feature.attributes["floor"] as? Int
        // A missing or non-calendar timestamp is stored as the current time.
        deviceLocation.locationTimestamp = (feature.attributes["location_timestamp"] as? GregorianCalendar)?.timeInMillis ?: System.currentTimeMillis()
        deviceLocation.locationSource = feature.attributes["location_source"] as? String
        deviceLocation.signalStrength = feature.attributes["signal_strength"] as? Double
        deviceLocation.horizontalAccuracy = feature.attributes["horizontal_accuracy"] as? Double
        deviceLocation.verticalAccuracy = feature.attributes["vertical_accuracy"] as? Double
        deviceLocation.speed = feature.attributes["speed"] as? Double
        deviceLocation.course = feature.attributes["course"] as? Double
        deviceLocation.sessionId = feature.attributes["session_id"] as? String
        deviceLocation.batteryState = feature.attributes["battery_state"] as? Int
        deviceLocation.batteryPercentage = feature.attributes["battery_percentage"] as? Double
        deviceLocation.backgroundMode = feature.attributes["background_mode"] as? Short

        return deviceLocation
    }

    /**
     * Device fields come from setCurrentDeviceData and battery fields from this manager; the
     * caller supplies the timestamp.
     */
    internal fun createDeviceLocation(
        context: Context,
        location: IPSPosition,
        esriDate: GregorianCalendar
    ): DeviceLocation {
        val deviceLocation = DeviceLocation()
        deviceLocation.setCurrentDeviceData(context)
        deviceLocation.batteryPercentage = this.batteryPercentage
        deviceLocation.batteryState = this.batteryState
        deviceLocation.location = location
        deviceLocation.locationTimestamp = esriDate

        Log.d(TAG, "createDeviceLocation: floor ${location.floor} - position: ${location.point}")

        return deviceLocation
    }

    private fun createDBDeviceLocation(deviceLocation: DeviceLocation): DBDeviceLocation {
        val dbDeviceLocation = DBDeviceLocation()
        // A new UUID for every row, so repeated stores of the same location create separate rows.
        dbDeviceLocation.deviceLocationId = UUID.randomUUID().toString()
        dbDeviceLocation.appId = "ArcGIS Indoors"
        dbDeviceLocation.deviceId = deviceLocation.deviceId
        dbDeviceLocation.deviceType = deviceLocation.deviceType
        dbDeviceLocation.userId = deviceLocation.userId
        dbDeviceLocation.userActivity = deviceLocation.userActivity
        val mapPoint = deviceLocation.location?.point // The point is always in WGS84
        // The WGS84 x, y and z become longitude, latitude and altitude; infinite or NaN values go
        // through Utilities.checkNullInfiniteAndNan.
        dbDeviceLocation.longitude = Utilities.checkNullInfiniteAndNan(mapPoint?.x)
        dbDeviceLocation.latitude = Utilities.checkNullInfiniteAndNan(mapPoint?.y)
        dbDeviceLocation.altitude = Utilities.checkNullInfiniteAndNan(mapPoint?.z)
        dbDeviceLocation.floor = deviceLocation.location?.floor ?: 0
        // The timestamp is stored in epoch milliseconds, with the current time when none is set.
        dbDeviceLocation.locationTimestamp = deviceLocation.locationTimestamp?.timeInMillis ?: System.currentTimeMillis()
        dbDeviceLocation.locationSource = deviceLocation.location?.source ?: ""
        dbDeviceLocation.signalStrength = deviceLocation.signalStrength
        dbDeviceLocation.horizontalAccuracy = Utilities.checkNullInfiniteAndNan(deviceLocation.location?.horizontalAccuracy)
        dbDeviceLocation.verticalAccuracy = Utilities.checkNullInfiniteAndNan(deviceLocation.location?.verticalAccuracy)
        dbDeviceLocation.speed = Utilities.checkNullInfiniteAndNan(deviceLocation.location?.velocity)
        dbDeviceLocation.course = Utilities.checkNullInfiniteAndNan(deviceLocation.location?.course)
        dbDeviceLocation.sessionId = deviceLocation.sessionId
        dbDeviceLocation.batteryState = deviceLocation.batteryState
        dbDeviceLocation.batteryPercentage = deviceLocation.batteryPercentage
        dbDeviceLocation.backgroundMode = deviceLocation.backgroundMode

        return dbDeviceLocation
    }

    // Determines the location source from the debug values
    private fun setELSSSource(flipValue: String, localizationSourceValue: String) {
        // The source is compared case-insensitively. Example: flip a with source Radio gives
        // ELSS_A; any other source gives ELSS_GPS.
        val lsv = localizationSourceValue.lowercase(Locale.US)
        if (lsv == "radio") {
            this.currentELSSSourceName = "ELSS_${flipValue.uppercase(Locale.US)}"
        } else {
            this.currentELSSSourceName = "ELSS_GPS"
        }
    }

    fun getELSSSource(): String {
        Log.d(TAG, "getELSSSource: currentELSSSourceName: ${this.currentELSSSourceName}")

        // Returns ELSS_GPS unless both config values are present and a source name has already
        // been derived from the debug stream.
        var elssSource: String = "ELSS_GPS"
        val elssStr = MapManager.instance.elssApiKeyFromConfig()

        // Return the found ELSSSource if ELSS is configured, otherwise the generic ELSS source name
        if ((elssStr != null) && (MapManager.instance.elssBuildingId() != null)) {
            this.currentELSSSourceName?.let {
                elssSource = it
            }
        }

        return elssSource
    }

    /**
     * Initializes the Indoors debug bridge to receive the debug stream and registers this object as listener.
     */
    fun initializeDebugStream(context: Context) {
        // Only when the persisted tracking flag is on and no bridge exists yet, so calling this
        // before tracking starts, or twice, does nothing.
        val isInTrackingMode = AppSharedPreferences.getDeviceTrackingActive(context)

        if (isInTrackingMode && this.indoorsDebugBridge == null) {
            val indoors = IndoorsFactory.getInstance()

            // Set up the Indoors_Debug object to listen and receive the parameters
            this.indoorsDebugBridge = IndoorsDebugBridge()
            // The bridge is attached to the IndoorsFactory instance and reports each debug value
            // to valueAdded.
            this.indoorsDebugBridge?.initialize(indoors)
            this.indoorsDebugBridge?.registerDebugInfoListener(this)
        } else {
            Log.d(TAG, "initializeDebugStream: do not init (${!isInTrackingMode} - ${this.indoorsDebugBridge != null})")
        }
    }

    private fun releaseDebugStream() {
        this.indoorsDebugBridge?.unregisterDebugInfoListener(this)
        // The values are cleared with the listener so that an old flip value cannot combine with a
        // new source after a restart.
        this.debugValues.clear()
        this.currentELSSSourceName = null
        this.indoorsDebugBridge = null
    }

    /**
     * Stores debug values and updates the ELSS source once flip and localization source are known.
     */
    override fun valueAdded(key: String?, value: String?) {
        // Each key keeps its latest value, and the source name is recomputed whenever both flip
        // and localization_source are known.
        if (key != null && value != null) {
            debugValues[key] = value

            val flipStr = debugValues["flip"]
            val localizationSourceStr = debugValues["localization_source"]

            if ((flipStr != null) && (localizationSourceStr != null)) {
                setELSSSource(flipStr, localizationSourceStr)
            }
        }
    }

    /**
     * The check runs on a background task and always updates isDeviceOnline. With soft, an offline
     * device still resolves; without it, both a negative check and a failed check reject with the
     * same message.
     */
    private fun checkIsNetworkAvailable(ctx: Context, soft: Boolean = true): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        task { Utilities.isNetworkAvailable(ctx) }
            .success {
                if (it) {
                    this.isDeviceOnline = true
                    deferred.resolve()
                } else {
                    this.isDeviceOnline = false
                    if (soft) {
                        Log.w(TAG, "Device is offline or host not reachable. Continue.")
                        deferred.resolve()
                    } else {
                        deferred.reject(Exception("Device is offline or host not reachable."))
                    }
                }
            }
            .fail {
                this.isDeviceOnline = false
                if (soft) {
                    Log.w(TAG, "Device is offline or host not reachable. Continue.")
                    deferred.resolve()
                } else {
                    deferred.reject(Exception("Device is offline or host not reachable."))
                }
            }

        return deferred.promise
    }

    private fun startRuntimeResponseTimer() {
        // Any earlier watchdog is cancelled first, so at most one is pending.
        stopRuntimeResponseTimer()

        val task = object : TimerTask() {
            override fun run() {
                Log.w(TAG, "Response from runtime about edit status has timed out.")
                // Runs on the Timer thread after 3 × 60 × 1000 = 180000 ms; clearing the flag
                // calls stopRuntimeResponseTimer, which then cancels this task that has already
                // run.
                isUpdatingTrackingService = false
            }
        }

        runtimeResponseTimer.schedule(task, 3 * 60 * 1000L)

        this.updatingTrackingServiceTimer = task
    }

    private fun stopRuntimeResponseTimer() {
        try {
            // Cancelling does not interrupt a task that is already running; the field is cleared
            // so the next start does not cancel it again.
            this.updatingTrackingServiceTimer?.cancel()
            this.updatingTrackingServiceTimer = null
        } catch (ex: Exception) {
            Log.e(TAG, "Unable to stop runtime response timer task: ${ex.message}")
        }
    }

    private fun isRemoteEndpointReachable(statusCode: Int): Boolean {
        // Only status 200 counts as reachable; any other code, including other 2xx codes, does
        // not.
        return statusCode == HttpURLConnection.HTTP_OK
    }
}
