/*
 * Runs an Android background service that picks one positioning source, feeds its positions and
 * headings to TrackingManager and the UI, and can keep a foreground notification for device
 * tracking. Start and stop intents arrive in onStartCommand. From there, startLocationService
 * chooses runtime indoor positioning, ELSS or the runtime device location source, while the
 * device-tracking paths start and stop the tracking feature service. Every source ends in the same
 * handlers: positions go through handlePositionChanged, headings through handleHeadingChanged, and
 * loading or start failures become LocationUpdateEvent posts on the default EventBus. The
 * ipsRunning flag is shared by all start and stop paths, so a second start request is ignored
 * until a stop clears it.
 */
package com.esri.indoors.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.BatteryManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager

import com.esri.arcgisruntime.data.ArcGISFeatureTable
import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.location.AndroidLocationDataSource
import com.esri.arcgisruntime.location.IndoorsLocationDataSource
import com.esri.arcgisruntime.location.LocationDataSource
import com.esri.arcgisruntime.mapping.view.LocationDisplay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.elss.Configuration
import com.esri.elss.ELSS
import com.esri.elss.Position
import com.esri.elss.listeners.LoadingListener
import com.esri.elss.listeners.PositionListener
import com.esri.indoors.MainActivity
import com.esri.indoors.R
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.DayTimePickerHelper
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.helpers.LocationUpdateEvent
import com.esri.indoors.helpers.OverrideMessageException
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.locationTracking.LocationTrackingSchema
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.TrackingManager
import com.esri.indoors.models.IPSPosition

import io.realm.Realm

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

import org.greenrobot.eventbus.EventBus

/**
 * Implements the ELSS PositionListener and LoadingListener callbacks itself, so an ELSS instance
 * reports straight to this service, while the runtime IPS and GPS sources are wired with lambdas.
 */
class LocationService : Service(), PositionListener, LoadingListener {

    companion object {

        /**
         * Intent actions handled by onStartCommand; any other action, including a null intent on a
         * sticky restart, is only logged.
         */
        const val ACTION_START_LOCATION_SERVICE = "START_LOCATION_SERVICE_ACTION"
        const val ACTION_STOP_LOCATION_SERVICE = "STOP_LOCATION_SERVICE_ACTION"
        /**
         * Action codes carried inside LocationUpdateEvent posts on the EventBus, not intent
         * actions.
         */
        const val LOCATION_ACTION_POSITION_UPDATE = "LOCATION_ACTION_POSITION_UPDATE"
        const val LOCATION_ACTION_HEADING_UPDATE = "LOCATION_ACTION_HEADING_UPDATE"
        const val LOCATION_ACTION_LOADING_FINISHED = "LOCATION_ACTION_LOADING_FINISHED"
        const val LOCATION_ACTION_LOADING_PROGRESS = "LOCATION_ACTION_LOADING_PROGRESS"
        const val LOCATION_ACTION_LOADING_ERROR = "LOCATION_ACTION_LOADING_ERROR"
        const val LOCATION_ACTION_WRONG_API = "LOCATION_ACTION_WRONG_API"
        const val LOCATION_ACTION_WRONG_BUILDING_ID = "LOCATION_ACTION_WRONG_BUILDING_ID"
        const val LOCATION_ACTION_WEB_MAP = "LOCATION_ACTION_WEB_MAP"
        const val LOCATION_ACTION_INITIALIZATION_ERROR = "LOCATION_ACTION_INITIALIZATION_ERROR"
        const val ACTION_START_LOCATION_SERVICE_AND_DEVICE_TRACKING = "ACTION_START_LOCATION_SERVICE_AND_DEVICE_TRACKING"
        const val ACTION_START_DEVICE_TRACKING = "ACTION_START_DEVICE_TRACKING"
        const val ACTION_STOP_DEVICE_TRACKING = "ACTION_STOP_DEVICE_TRACKING"
        internal val TAG = LocationService::class.java.simpleName
        /**
         * Used by both startForeground and notify, so each update replaces the foreground
         * notification instead of adding a second one.
         */
        private const val NOTIFICATION_ID_LOCATION_SERVICE = 101
        private const val NOTIFICATION_CHANNEL_ID = "com.esri.indoors.location.service.notification.channel"
        /**
         * Groups the three actions that start positioning, device tracking or both.
         */
        val startActions = listOf(ACTION_START_LOCATION_SERVICE, ACTION_START_LOCATION_SERVICE_AND_DEVICE_TRACKING, ACTION_START_DEVICE_TRACKING)
        /**
         * Action set on the notification's launch intent for MainActivity.
         */
        private const val ACTION_MAIN = "ACTION_MAIN"
    }

    /**
     * Runtime device location source used by the GPS path; non-null only between startGPS and
     * stopRuntimeGPS.
     */
    private var locationDataSource: LocationDataSource? = null
    /**
     * Runtime indoor positioning source, assigned only after its construction succeeds in
     * startRuntimeIPS and cleared by stopRuntimeIPS.
     */
    internal var indoorsLocationDataSource: IndoorsLocationDataSource? = null
    private var realm: Realm? = null
    private var batteryInfoBroadcastReceiver: BroadcastReceiver? = null
    private var elss: ELSS? = null
    /**
     * Last finite heading from any source; ELSS positions carry it as their course, with 0.0 used
     * until a heading arrives.
     */
    private var elssCourse: Double? = null
    /**
     * Set once a start path commits to a source and cleared by the stop methods or a failed
     * runtime IPS start; while true, startLocationService returns early.
     */
    private var ipsRunning: Boolean = false
    /**
     * Start ID of the latest onStartCommand, handed to stopSelf when the location service stops.
     */
    private var mostRecentStartId: Int? = null
    private var preferencesChangeListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    /**
     * Guards updateNotification, so the notification is only reposted while startForeground is in
     * effect.
     */
    private var isInForeground = false
    /**
     * The timer fires once at the next tracking schedule boundary; task and timer are both
     * replaced each time it is rescheduled.
     */
    private var notificationChangeTimerTask : TimerTask? = null
    private var notificationChangeTimer : Timer? = null
    /**
     * Gates GPS location and heading callbacks until the data source reports that it has started.
     */
    private var runtimeGPSHasStarted = false

    /**
     * Started-only service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Creates the notification channel before any startForeground call, because every notification
     * is built against NOTIFICATION_CHANNEL_ID. The Realm opened here is closed in onDestroy.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate()")

        // Create the NotificationChannel
        val name = getString(R.string.notification_channel_name)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)

        realm = Realm.getDefaultInstance()
        // The battery receiver keeps TrackingManager's battery level and state current for as long
        // as the service lives.
        registerBatteryReceiver()
    }

    /**
     * Returns START_STICKY, so after the system restarts the service the intent may be null; that
     * maps to an empty action and is only logged.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        mostRecentStartId = startId
        when (intent?.action ?: "") {
            // apply runs after startDeviceTracking returns, so activity tracking begins once the
            // foreground notification is up and the feature-service start has been requested.
            ACTION_START_DEVICE_TRACKING -> startDeviceTracking().apply {
                TrackingManager.getInstance().startActivityTracking(this@LocationService.applicationContext)
            }
            ACTION_STOP_DEVICE_TRACKING -> stopDeviceTracking().apply {
                TrackingManager.getInstance().stopActivityTracking(this@LocationService.applicationContext)
            }
            ACTION_STOP_LOCATION_SERVICE -> stopLocationService()
            ACTION_START_LOCATION_SERVICE -> startLocationService()
            ACTION_START_LOCATION_SERVICE_AND_DEVICE_TRACKING -> {
                startLocationService()
                // Posted 1 s later on the main looper, so device tracking always starts after
                // startLocationService has returned.
                Handler(Looper.getMainLooper()).postDelayed({
                    startDeviceTracking()
                    TrackingManager.getInstance().startActivityTracking(this@LocationService.applicationContext)
                }, 1000L)
            }
            else -> Log.i(TAG, "Action '${intent?.action ?: ""}' not defined in location service")
        }
        return Service.START_STICKY
    }

    /**
     * Releases what onCreate and listenForPreferenceChanges acquired; positioning sources are
     * stopped only by the stop-location action, not here.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy()")
        realm?.close()
        unregisterBatteryReceiver()
        stopListeningForPreferenceChanges()
    }

    /**
     * Enters the foreground first, then reopens Realm if it was closed; if realm is null, nothing
     * more runs. The always block runs whether the tracking feature service starts or fails,
     * installing the preference listener and boundary timer and refreshing the notification text.
     */
    private fun startDeviceTracking() {
        startRunningInForeground()
        if (this.realm?.isClosed ?: false) {
            this.realm = Realm.getDefaultInstance()
        }
        this.realm?.let {
            TrackingManager.getInstance().startDeviceTrackingFeatureService(applicationContext,
                    MapManager.getInstance().currentMap,
                    it).always {
                listenForPreferenceChanges()
                updateNotification()
            }
        }
    }

    /**
     * Leaves the service in the foreground; the notification is refreshed so its text follows the
     * new tracking state.
     */
    private fun stopDeviceTracking() {
        this.realm?.let {
            TrackingManager.getInstance().stopDeviceTrackingFeatureService(this@LocationService.applicationContext, MapManager.getInstance().currentMap, it)
        }
        stopListeningForPreferenceChanges()
        updateNotification()
    }

    /*
     Cascading check to determine which kind of positioning system should run, if any.
     */
    private fun startLocationService() {
        // Prevents starting a second source on top of one that is already running or still
        // starting.
        if (ipsRunning) {
            Log.w(TAG, "IPS is already running.")
            return
        }

        if (!Utilities.hasPermissionToAccessLocation(this)) {
            Log.w(TAG, "User has not given location permissions.")
            return
        }

        // Order of preference: a positioning table in the indoor map selects runtime IPS, an ELSS
        // key from config selects ELSS, and otherwise the device location source is used.
        val indoorsMap = MapManager.getInstance().getIndoorsMap()
        if (indoorsMap?.ipsPositioningTable != null) {
            startRuntimeIPS()
        } else if (MapManager.getInstance().elssApiKeyFromConfig() != null) {
            startELSS()
        } else {
            startGPS()
        }
    }

    /**
     * Stops every source rather than only the active one; each stop method does nothing when its
     * source is null. Device tracking is stopped before leaving the foreground, then the service
     * stops itself with the latest start ID when one was recorded.
     */
    private fun stopLocationService() {
        stopELSS()
        stopRuntimeIPS()
        stopRuntimeGPS()
        if (TrackingManager.getInstance().isDeviceTrackingActive(this@LocationService.applicationContext)) {
            stopDeviceTracking()
        }
        stopRunningInForeground()
        mostRecentStartId?.apply {
            stopSelf(this)
        } ?: run {
            stopSelf()
        }
    }

    /**
     * Returns early when a receiver already exists, so repeated calls register only once.
     */
    private fun registerBatteryReceiver() {
        batteryInfoBroadcastReceiver?.apply {
            Log.d(TAG, "batteryInfo receiver already registered.")
            return
        }

        try {
            batteryInfoBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(ctxt: Context, intent: Intent) {
                    // Charge fraction is level over scale; for example, level 45 with scale 50
                    // gives 0.9, stored as 90.0. Missing extras default to 0 and 100, giving 0.0.
                    val batteryChargePct = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0).toFloat() /
                            intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                    TrackingManager.getInstance().batteryPercentage = (100 * batteryChargePct).toDouble()

                    // Maps platform status to the tracking schema: charging at exactly 100.0
                    // percent counts as FULL, discharging and not-charging both count as
                    // UNPLUGGED, and unknown or unlisted codes count as UNKNOWN.
                    when (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)) {
                        BatteryManager.BATTERY_STATUS_UNKNOWN -> TrackingManager.getInstance().setBatteryState(LocationTrackingSchema.Domains.BatteryState.UNKNOWN.raw)
                        BatteryManager.BATTERY_STATUS_CHARGING ->

                            if (TrackingManager.getInstance().batteryPercentage == 100.0) {
                                TrackingManager.getInstance().setBatteryState(LocationTrackingSchema.Domains.BatteryState.FULL.raw)
                            } else {
                                TrackingManager.getInstance().setBatteryState(LocationTrackingSchema.Domains.BatteryState.CHARGING.raw)
                            }
                        BatteryManager.BATTERY_STATUS_DISCHARGING,
                        BatteryManager.BATTERY_STATUS_NOT_CHARGING -> TrackingManager.getInstance().setBatteryState(LocationTrackingSchema.Domains.BatteryState.UNPLUGGED.raw)

                        BatteryManager.BATTERY_STATUS_FULL -> TrackingManager.getInstance().setBatteryState(LocationTrackingSchema.Domains.BatteryState.FULL.raw)
                        else -> TrackingManager.getInstance().setBatteryState(LocationTrackingSchema.Domains.BatteryState.UNKNOWN.raw)
                    }
                }
            }
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering also delivers the
            // current battery state to onReceive.
            registerReceiver(batteryInfoBroadcastReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        } catch (e: Exception) {
            Log.e(TAG, "Could not register battery broadcast receiver. (${e.message})")
        }
    }

    /**
     * The field is nulled only after unregisterReceiver succeeds; on failure it stays set, and
     * registerBatteryReceiver will still treat the receiver as registered.
     */
    private fun unregisterBatteryReceiver() {
        if (batteryInfoBroadcastReceiver == null) {
            Log.d(TAG, "batteryInfo receiver not registered.")
            return
        }

        try {
            unregisterReceiver(batteryInfoBroadcastReceiver)
            batteryInfoBroadcastReceiver = null
        } catch (e: Exception) {
            Log.w(TAG, "unregisterBatteryReceiver: " + e.message)
        }
    }

    /**
     * Queries the positioning table first and builds the data source only if the table holds at
     * most one record. ipsRunning is set at the end, before the asynchronous query finishes, so
     * further start requests are ignored while it is pending; the failure branches clear it again.
     */
    private fun startRuntimeIPS() {

        val indoorsMap = MapManager.getInstance().getIndoorsMap()
        val positioningTable = indoorsMap?.ipsPositioningTable
        if (positioningTable == null) {
            // Posts the web-map event and returns without setting ipsRunning.
            EventBus.getDefault().post(LocationUpdateEvent(LOCATION_ACTION_WEB_MAP))
            return
        }

        hasOnlyOnePositioningRecord(positioningTable)
                .successUi {
                    val snapToPath = AppSharedPreferences.getSnapToPath(this)
                    // Pathways are passed only when the snap-to-path preference is on and the
                    // pathways layer's table is an ArcGISFeatureTable; otherwise null is passed.
                    val pathwaysTable = if (snapToPath) {
                        indoorsMap.getLayerForRole(IndoorsLayer.Role.PATHWAYS)?.featureTable as? ArcGISFeatureTable
                    } else {
                        null
                    }

                    // This local shadows the field of the same name; the field is assigned only
                    // after construction succeeds.
                    var indoorsLocationDataSource: IndoorsLocationDataSource? = null
                    var initializationError: Exception? = null
                    try {
                        indoorsLocationDataSource = IndoorsLocationDataSource(this@LocationService, positioningTable, pathwaysTable)
                    } catch (e: Exception) {
                        Log.d(TAG, "Error starting IPS with IndoorsLocationDataSource: " + e.message)
                        initializationError = e
                    }

                    // Construction failed. The error is posted 3 s later on the main looper, and
                    // ipsRunning is cleared so a later start request can retry.
                    if (indoorsLocationDataSource == null) {
                        ipsRunning = false
                        Handler(Looper.getMainLooper()).postDelayed({
                            handleInitializationError(initializationError)
                        }, 3000)
                    } else {
                        this.indoorsLocationDataSource = indoorsLocationDataSource

                        // Loading finished is reported only when the source signals started, not
                        // when startAsync returns.
                        indoorsLocationDataSource.addStartedListener {
                            MapManager.getInstance().versionIPS = String.format(resources.getString(R.string.ips_version),
                                    resources.getString(R.string.runtime_ips))
                            handleLoadingFinished()
                        }

                        indoorsLocationDataSource.addStatusChangedListener { data ->
                            Log.d(TAG, "IPS status: " + data?.status)
                            when (data?.status) {
                                // Only FAILED_TO_START is acted on; other status changes are just
                                // logged.
                                LocationDataSource.Status.FAILED_TO_START -> handleInitializationError(Exception(data?.status.toString()))
                                else -> {}
                            }
                        }

                        indoorsLocationDataSource.addLocationChangedListener { data ->
                            onIPSLocationChanged(data)
                        }

                        indoorsLocationDataSource.addHeadingChangedListener { data ->
                            onIPSHeadingChanged(data)
                        }

                        Log.d(TAG, "Starting up runtime IPS.")

                        indoorsLocationDataSource.startAsync()
                    }
                }
                .failUi {
                    ipsRunning = false
                    handleInitializationError(OverrideMessageException(type = "TOO_MANY_POSITION_RECORDS_ERROR"))
                }

        ipsRunning = true
    }

    // Rejects only when the positioning table holds more than one record; query failures resolve.
    private fun hasOnlyOnePositioningRecord(positioningTable: FeatureTable): Promise<Unit, Exception> {
        // Resolves at once when the query returns no future, and otherwise from the done listener.
        // With zero or one record, the record's COMMENT and global ID attributes are copied into
        // MapManager; with no record, both are looked up against null attributes.
        val deferred = deferred<Unit, Exception>()
        val query = QueryParameters()
        // 1=1 selects every row, so the count covers the whole table.
        query.whereClause = "1=1"
        val future = if (positioningTable is ServiceFeatureTable) {
            // Service tables are queried with LOAD_ALL so the returned features carry every
            // attribute field, including COMMENT.
            positioningTable.queryFeaturesAsync(query, ServiceFeatureTable.QueryFeatureFields.LOAD_ALL)
        } else {
            positioningTable.queryFeaturesAsync(query)
        }
        if (future == null) {
            Log.w(LocationService.TAG, positioningTable.displayName +" query failed: No listenable future.")
            deferred.resolve(Unit)
        }
        future?.addDoneListener {
            try {
                if (future.isDone) {
                    val result = future.get()
                    // For example, a count of 0 or 1 resolves, while a count of 2 is logged and
                    // rejects.
                    if (result.count() <= 1) {
                        val possibleFeature = result.firstOrNull()
                        try {
                            val commentField = FeatureHelper.getField("COMMENT", positioningTable.fields)
                            val globalIDField = FeatureHelper.getGlobalIdField(positioningTable.fields)

                            MapManager.getInstance().indoorsLocationDataSourceComment = IndoorsLayer.getAttribute(commentField, possibleFeature?.attributes)?.toString()
                            MapManager.getInstance().indoorsLocationDataSourceGlobalId = IndoorsLayer.getAttribute(globalIDField, possibleFeature?.attributes)?.toString()
                        } catch (e: Exception) {
                            Log.e(LocationService.TAG, "Unable to get positioning record attributes: " + e.message)
                        }
                        deferred.resolve(Unit)
                    } else {
                        Log.e(LocationService.TAG, "More than one positioning record in the IPS Positioning table. " + result.count())
                        deferred.reject(Exception("Too many IPS position records."))
                    }
                } else {
                    Log.w(LocationService.TAG, positioningTable.displayName +" query failed: Query result not done.")
                    deferred.resolve(Unit)
                }
            }
            catch (ex: Exception) {
                Log.w(LocationService.TAG, positioningTable.displayName +" query failed: " + ex.message)
                deferred.resolve(Unit)
            }
        }
        return deferred.promise
    }

    /**
     * Takes the location data source from a new MapView's LocationDisplay. ipsRunning is set to
     * true once startAsync has been requested, before the source reports started.
     */
    private fun startGPS() {
        val mapview = MapView(this)
        val locationDataSource = mapview.locationDisplay?.locationDataSource
        // Reset before the listeners are wired, so fixes that arrive before the started callback
        // are dropped.
        runtimeGPSHasStarted = false
        locationDataSource?.let { data ->
            this.locationDataSource = data

            data.addStartedListener {
                runtimeGPSHasStarted = true
                MapManager.getInstance().versionIPS = String.format(resources.getString(R.string.ips_version),
                        resources.getString(R.string.runtime_gps))
                handleLoadingFinished()
            }

            data.addStatusChangedListener { receivedData ->
                Log.d(TAG, "GPS status: " + receivedData?.status)
                when (receivedData?.status) {
                    LocationDataSource.Status.FAILED_TO_START -> handleInitializationError(Exception(receivedData?.status.toString()))
                    else -> {}
                }
            }

            data.addLocationChangedListener { receivedData ->
                if (runtimeGPSHasStarted) {
                    onGPSLocationChanged(receivedData)
                }
            }

            data.addHeadingChangedListener { receivedData ->
                if (runtimeGPSHasStarted) {
                    handleHeadingChanged(receivedData?.heading)
                }
            }
        } ?: run {
            // With no data source, the error is posted 3 s later and ipsRunning stays false, so a
            // later start request can try again.
            Handler(Looper.getMainLooper()).postDelayed({
                val exception = Exception("No location data source")
                handleInitializationError(exception)
            }, 3000)
            return
        }

        try {
            // Passes a compass-navigation auto-pan event to the data source when it is an
            // AndroidLocationDataSource; a failure here is only logged and GPS still starts.
            val changedEvent = LocationDisplay.AutoPanModeChangedEvent(mapview.locationDisplay, LocationDisplay.AutoPanMode.COMPASS_NAVIGATION)
            (locationDataSource as? AndroidLocationDataSource)?.onAutoPanModeChanged(changedEvent)
        } catch (e: Exception) {
            Log.w(TAG, "Unable to set auto pan mode for GPS: " + e.message)
        }
        Log.d(TAG, "Starting up runtime GPS.")
        locationDataSource?.startAsync()
        ipsRunning = true
    }

    /**
     * Builds an ELSS configuration from config values and starts it 1 s later on the main looper.
     * It needs a map package on the indoor map, an API key other than the empty string and a
     * building ID other than 0.
     */
    private fun startELSS() {
        val config = Configuration()
        val apiKey = MapManager.getInstance().elssApiKeyFromConfig()
        val numBuildingId = MapManager.getInstance().elssBuildingId()
        if (MapManager.getInstance().getIndoorsMap()?.mmpk == null) {
            EventBus.getDefault().post(LocationUpdateEvent(LOCATION_ACTION_WEB_MAP))
            return
        }
        // For example, key "k" with ID 0 takes the else branch and shows the no-IPS alert, while
        // key "k" with ID 12 goes on to configure ELSS.
        if (apiKey != "" && !(numBuildingId != null && numBuildingId == 0L)) {

            // The indoor settings are applied only when both key and ID are non-null; otherwise
            // they keep the defaults of Configuration.
            if (apiKey != null && numBuildingId != null) {
                config.indoorsApiKey = apiKey
                config.indoorsBuildingId = numBuildingId
                config.indoorsEnabled = true
            }

            config.simulationEnabled = false
            config.advancedLoggingEnabled = true

            // Every advanced filter is on except path snapping, which follows the same
            // snap-to-path preference as runtime IPS.
            config.advancedBackjumpFilterEnabled = true
            config.advancedDeadzoneFilterEnabled = true
            config.advancedFloorchangePortalFilterEnabled = true
            config.advancedGpsFallbackFilterEnabled = true
            config.advancedKalmanFilterEnabled = true
            config.advancedPathsnapFilterEnabled = AppSharedPreferences.getSnapToPath(this)
            config.advancedStabilizationFilterEnabled = true
            val mapPackageUrl = MapManager.getInstance().getIndoorsMap()?.mmpk
            // The map package is read again here; when it is null, the not-started version text is
            // set and ipsRunning is marked, so later start requests are ignored until a stop path
            // clears the flag.
            if (mapPackageUrl != null) {
                config.mmpk = mapPackageUrl
            } else {
                Log.e(TAG, "ELSS: Not started - no map package set.")
                MapManager.getInstance().versionIPS = String.format(resources.getString(R.string.ips_version),
                        resources.getString(R.string.ips_not_started))
                ipsRunning = true
                return
            }
            elss = ELSS(this)

            // The service itself receives ELSS positions and loading callbacks through the
            // listener overrides below.
            elss?.addPositionListener(this)
            elss?.addLoadingListener(this)

            // Start is deferred by 1 s, while the version text below is built right away from the
            // new instance.
            Handler(Looper.getMainLooper()).postDelayed({
                elss?.start(config)
            }, 1000)

            Log.d(TAG, "ELSS: Initialized ELSS version: ${elss?.version ?: null}")
            val fullText = String.format(resources.getString(R.string.elss_version), elss?.version ?: "-")
            val details = String.format(resources.getString(R.string.ips_version), fullText)
            MapManager.getInstance().versionIPS = details
            // When a building ID is known, it is appended to the IPS version text.
            if (numBuildingId != null) {
                MapManager.getInstance().versionIPS += String.format(resources.getString(R.string.building_id), numBuildingId)
            }

            ipsRunning = true
        } else {
            EventBus.getDefault().post(UIEvent("SHOW_ALERT_NO_IPS"))
            return
        }
    }

    /**
     * Each stop method acts only when its source exists, then clears ipsRunning and the reference
     * so startLocationService can start a source afresh.
     */
    private fun stopELSS() {
        elss?.let {
            Log.d(TAG, "ELSS: stop")
            it.removePositionListener(this)
            it.stop()
            ipsRunning = false
            elss = null
        }
    }

    /**
     * Also clears the positioning record comment and global ID that hasOnlyOnePositioningRecord
     * stored in MapManager.
     */
    private fun stopRuntimeIPS() {
        indoorsLocationDataSource?.let { locationDataSource ->
            Log.d(TAG, "Stop IPS")
            locationDataSource.stop()
            ipsRunning = false
            indoorsLocationDataSource = null
            MapManager.getInstance().indoorsLocationDataSourceComment = null
            MapManager.getInstance().indoorsLocationDataSourceGlobalId = null
        }
    }

    private fun stopRuntimeGPS() {
        locationDataSource?.let {
            Log.d(TAG, "Stop GPS")
            it.stop()
            ipsRunning = false
            locationDataSource = null
        }
    }

    /**
     * Reposts under the foreground notification ID so the text follows the current state; does
     * nothing outside the foreground.
     */
    private fun updateNotification() {
        if (isInForeground) {
            val notification = getNotification()
            getSystemService(Context.NOTIFICATION_SERVICE).apply {
                (this as NotificationManager).notify(NOTIFICATION_ID_LOCATION_SERVICE, notification)
            }
        }
    }

    /**
     * Picks the message in three cases. While tracking, it shows the tracking message only when a
     * last known location exists, lies in the tracking zone and a source is running, and the
     * no-tracking message otherwise. When not tracking, it shows the no-tracking message if device
     * tracking settings are shown, and the tap-to-open default otherwise.
     */
    private fun getNotification(): Notification {

        // The default  message if device tracking has not been started.
        var notificationMessage = getString(R.string.tap_to_open_notification_message)
        if (TrackingManager.getInstance().isCurrentlyTracking(this@LocationService.applicationContext)) {
            notificationMessage = if (TrackingManager.getInstance().hasLastKnownLocation() && TrackingManager.getInstance().isLastTrackedLocationInTrackingZone && ipsRunning) {
                getString(R.string.location_tracking_notification_message)
            } else {
                getString(R.string.no_location_tracking_notification_message)
            }
        } else {
            if (MapManager.getInstance().showDeviceTrackingSettings(this@LocationService.applicationContext)) {
                notificationMessage = getString(R.string.no_location_tracking_notification_message)
            }
        }

        val activityIntent = Intent(this, MainActivity::class.java).apply {
            action = ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds and
        // updates it instead of creating new ones.
        val resultPendingIntent: PendingIntent? = PendingIntent.getActivity(this, 1, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Set up the notification
        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo_path_white)
                .setContentText(notificationMessage)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
        // Ongoing and only-alert-once, so the frequent reposts from updateNotification replace the
        // text without alerting again.
        return builder.build()
    }

    private fun startRunningInForeground() {
        // The flag is set before startForeground, so updateNotification calls from now on repost
        // the notification.
        isInForeground = true
        startForeground(NOTIFICATION_ID_LOCATION_SERVICE, getNotification())
    }

    private fun stopRunningInForeground() {
        isInForeground = false
        // Passing true also removes the notification.
        stopForeground(true)
    }

    private fun listenForPreferenceChanges() {
        // Any earlier listener and timer are removed first, so repeated calls keep a single
        // listener. A tracking-preference change refreshes the text and reschedules the boundary
        // timer, since the schedule times may have changed.
        stopListeningForPreferenceChanges()
        preferencesChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (AppSharedPreferences.isTrackingPreference(key)) {
                updateNotification()
                setNotificationChangeTimerTask()
            }
        }
        PreferenceManager.getDefaultSharedPreferences(this.applicationContext).registerOnSharedPreferenceChangeListener(preferencesChangeListener)
        setNotificationChangeTimerTask()
    }

    private fun stopListeningForPreferenceChanges() {
        try {
            if (preferencesChangeListener != null) {
                PreferenceManager.getDefaultSharedPreferences(this.applicationContext).unregisterOnSharedPreferenceChangeListener(preferencesChangeListener)
                preferencesChangeListener = null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unable to stop tracking notification change listeners: " + e.message)
        }
        // The boundary timer is cancelled here as well, so the listener and the timer are always
        // torn down together.
        stopNotificationChangeTimerTask()
    }

    private fun stopNotificationChangeTimerTask(){
        // Cancels both the task and its Timer thread and drops the references; when neither
        // exists, the null-safe calls do nothing.
        try {
            notificationChangeTimerTask?.cancel()
            notificationChangeTimerTask = null
            notificationChangeTimer?.cancel()
            notificationChangeTimer = null
        }
        catch (e: Exception){
            Log.e(TAG, "Unable to stop notification change timer task: " + e.message)
        }
    }

    private fun setNotificationChangeTimerTask() {

        // Schedules a one-shot task at the next start or end of the tracking window; the task
        // refreshes the notification and schedules the following boundary. Returns with no timer
        // when the schedule is off or either time fails to parse.
        stopNotificationChangeTimerTask()

        if (!AppSharedPreferences.getDeviceTrackingScheduleChecked(this@LocationService.applicationContext)) {
            return
        }

        // Start by scheduling a time of the next change based on the stored start and stop time.
        val startTimeString = AppSharedPreferences.getTrackerScheduleStartTime(this@LocationService.applicationContext)
        val endTimeString = AppSharedPreferences.getTrackerScheduleEndTime(this@LocationService.applicationContext)

        val startTime = Utilities.getTimeFromString(startTimeString) ?: return
        val endTime = Utilities.getTimeFromString(endTimeString) ?: return

        val calendarTime = Calendar.getInstance()
        // Inside the window, the next change is its end; outside it, the next change is its start.
        if (DayTimePickerHelper.isCurrentTimeBetweenStartAndStopTime(this@LocationService.applicationContext)) {
            calendarTime.time = endTime
        } else {
            calendarTime.time = startTime
        }

        // Takes today's date with the boundary's hour, minute and second, and moves it to tomorrow
        // if that moment is already past. For example, at 22:00 outside a window starting at
        // 08:00, today's 08:00 is past, so the task fires tomorrow at 08:00.
        val timeTonightOrTomorrow = Calendar.getInstance()
        timeTonightOrTomorrow.set(Calendar.HOUR_OF_DAY, calendarTime.get(Calendar.HOUR_OF_DAY))
        timeTonightOrTomorrow.set(Calendar.MINUTE, calendarTime.get(Calendar.MINUTE))
        timeTonightOrTomorrow.set(Calendar.SECOND, calendarTime.get(Calendar.SECOND))
        val now = Calendar.getInstance()
        if(timeTonightOrTomorrow.timeInMillis < now.timeInMillis) {
            timeTonightOrTomorrow.add(Calendar.DATE, 1)
        }

        // Runs on the Timer's own thread, not the main thread; calling
        // setNotificationChangeTimerTask there cancels this timer and creates the next one.
        notificationChangeTimerTask = object: TimerTask(){
            override fun run() {
                updateNotification()
                setNotificationChangeTimerTask()
            }
        }
        val timer = Timer()
        notificationChangeTimer = timer
        timer.schedule(notificationChangeTimerTask, timeTonightOrTomorrow.time)
    }

    // PositionListener --------------------------------------------------------------------------------------------------------------------------------------------------------
    override fun onPositionChanged(pos: Position?) {
        Log.d(TAG, "ELSS: onPositionChanged: $pos")
        // ELSS positions take the last stored heading as their course. After each converted
        // position is handled, valid or not, TrackingManager's debug stream is initialized; only
        // the ELSS path does this.
        val position = IPSPosition.fromElssPosition(pos, elssCourse
                ?: 0.0, TrackingManager.getInstance().getELSSSource())
        position?.let {
            handlePositionChanged(it)
            TrackingManager.getInstance().initializeDebugStream(this@LocationService)
        }
    }

    internal fun onIPSLocationChanged(data: LocationDataSource.LocationChangedEvent?) {
        // Runtime IPS and GPS fixes are converted the same way; when conversion yields null,
        // nothing happens.
        val position = IPSPosition.fromLocation(data?.location)
        Log.d(TAG, "IPS: onLocationChanged: $position")
        position?.let {
            handlePositionChanged(it)
        }
    }

    private fun onGPSLocationChanged(data: LocationDataSource.LocationChangedEvent?) {
        val position = IPSPosition.fromLocation(data?.location)
        Log.d(TAG, "GPS: onLocationChanged: $position")
        position?.let {
            handlePositionChanged(it)
        }
    }

    private fun handlePositionChanged(IPSPosition: IPSPosition) {
        // A position with non-NaN coordinates and a valid point geometry is tracked and refreshes
        // the notification; an invalid one is still posted to the UI but never tracked. UI posts
        // are skipped while the app is in the background.
        if (!IPSPosition.longitude.isNaN() && !IPSPosition.latitude.isNaN() && Utilities.isValidGeometry(IPSPosition.point as Geometry)) {
            TrackingManager.getInstance().trackLocation(IPSPosition, this@LocationService.applicationContext)
            if (!TrackingManager.getInstance().isAppInBackground) {
                EventBus.getDefault().post(LocationUpdateEvent(LOCATION_ACTION_POSITION_UPDATE, IPSPosition))
            }

            updateNotification()
        } else {
            if (!TrackingManager.getInstance().isAppInBackground) {
                EventBus.getDefault().post(LocationUpdateEvent(LOCATION_ACTION_POSITION_UPDATE, IPSPosition))
            }
        }
    }

    override fun onHeadingChanged(m_heading: Double) {
        // ELSS and runtime IPS headings share handleHeadingChanged with GPS.
        handleHeadingChanged(m_heading)
    }

    internal fun onIPSHeadingChanged(data: LocationDataSource.HeadingChangedEvent?) {
        handleHeadingChanged(data?.heading)
    }

    private fun handleHeadingChanged(m_heading: Double?) {
        // Only non-null, finite headings are kept. They replace elssCourse whatever their source,
        // so the next ELSS position uses the latest heading from any source.
        if (m_heading?.isNaN() == false &&
                !m_heading.isInfinite() &&
                !m_heading.isNaN()) {
            elssCourse = m_heading
            if (!TrackingManager.getInstance().isAppInBackground) {
                EventBus.getDefault().post(LocationUpdateEvent(LOCATION_ACTION_HEADING_UPDATE, null, m_heading))
            }
        }
    }

    // LoadingListener --------------------------------------------------------------------------------------------------------------------------------------------------------
    override fun onLoadingFinished() {
        // Runtime IPS and GPS call handleLoadingFinished from their started listeners, so all
        // three sources report finishing with the same event.
        handleLoadingFinished()
    }

    internal fun handleLoadingFinished() {
        EventBus.getDefault().post(LocationUpdateEvent(LOCATION_ACTION_LOADING_FINISHED))
    }

    override fun onLoadingProgress(progress: Int) {
        // Progress rides in the fourth LocationUpdateEvent argument, with position and heading
        // left null.
        EventBus.getDefault().post(LocationUpdateEvent(LOCATION_ACTION_LOADING_PROGRESS, null, null, progress))
    }

    override fun onLoadingError() {
        handleLoadingError()
    }

    internal fun handleInitializationError(error: Exception?) {
        // The error rides in the fifth argument and may be null.
        EventBus.getDefault().post(LocationUpdateEvent(LOCATION_ACTION_INITIALIZATION_ERROR, null, null, null, error))
    }

    private fun handleLoadingError() {
        EventBus.getDefault().post(LocationUpdateEvent(LOCATION_ACTION_LOADING_ERROR))
    }

    override fun onWrongApiKey() {
        // Called by ELSS when the configured API key is rejected; a rejected building ID has its
        // own event below.
        EventBus.getDefault().post(LocationUpdateEvent(LOCATION_ACTION_WRONG_API))
    }

    override fun onWrongBuildingID() {
        EventBus.getDefault().post(LocationUpdateEvent(LOCATION_ACTION_WRONG_BUILDING_ID))
    }
}
