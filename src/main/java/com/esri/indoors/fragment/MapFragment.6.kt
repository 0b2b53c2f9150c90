package com.esri.indoors.fragment

import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.animation.Animation
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.arcgisruntime.mapping.view.LocationDisplay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.indoors.IPSLocationDataSource
import com.esri.indoors.R
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.LocationUpdateEvent
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.CalendarManager
import com.esri.indoors.managers.ListHotelManager
import com.esri.indoors.managers.ListMeetingRoomsManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.MyPlacesManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.managers.NavigationManager.MapMode
import com.esri.indoors.models.IPSPosition
import com.esri.indoors.models.IndoorsUnit
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MapFragment : Fragment() {

    private var compassBtn: ImageView? = null
    private var floorsFragment: FloorsFragment? = null
    private var ipsLocationDataSource: IPSLocationDataSource? = null
    var isAppBroughtToForegroundFromBackground = false
    private var locationError: Exception? = null
    private var locationStatus: String? = null
    private var mapView: MapView? = null
    private var myPlacesManager: MyPlacesManager? = null
    private var pulseAnimation: Animation? = null
    private var realm: Realm? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var textToSpeech: TextToSpeech? = null
    private var volumeChangedBroadcastReceiver: VolumeChangedReceiver? = null
    private var isAudioOn = true
    var listHotelManager: ListHotelManager = ListHotelManager(this)
    private val meetingRoomsManager: ListMeetingRoomsManager = ListMeetingRoomsManager(this)
    private var showCalendarAccountFragmentCode: Int = 321

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked; an empty result, as when the request is interrupted,
        // falls through to the denial message.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The request code must match the one used when calendar permission was requested.
            if (requestCode == showCalendarAccountFragmentCode) {
                NavigationManager.getInstance().pushPanelNavigation(MapMode.CALENDARS_SHOWN)
                return
            }
            return
        }
        // Reached for any denial, whatever the request code; the positive button opens the app
        // settings so the user can grant it there.
        MessageHelper.showConfirmMessage(
            activity,
            getString(R.string.no_calendar_permission),
            positiveButtonText = getString(R.string.menu_settings)
        ) { settings ->
            if (settings) {
                Utilities.openApplicationSettings(activity)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val floorsFragment = floorsFragment as FloorsFragment
        // putFragment needs the fragment to be attached to childFragmentManager, so an unadded one
        // is not saved.
        if (floorsFragment.isAdded) {
            // The same key is needed with getFragment to restore it.
            childFragmentManager.putFragment(outState, "savedFloorsFragment", floorsFragment)
        }
        super.onSaveInstanceState(outState)
    }

    fun updateIPSPosition(pos: IPSPosition?) {
        ipsLocationDataSource?.onPositionChanged(pos, context)
    }

    fun updateIPSHeading(heading: Double) {
        ipsLocationDataSource?.onHeadingChanged(heading)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            return
        }
        // Show and hide transactions do not run onStart again, so the map and updates are set up
        // again each time the fragment becomes visible.
        setupMapAndStartUpdates()
    }

    override fun onStart() {
        super.onStart()
        // Each instance from getDefaultInstance must be closed; onStop closes this one, so
        // managers are handed the fresh instance on every start.
        val realm = Realm.getDefaultInstance()
        this.realm = realm
        myPlacesManager?.setRealm(realm)
        swipeRefreshLayout?.setOnRefreshListener {
            // Cached data is cleared first so the refresh reloads calendars instead of showing the
            // cached list.
            CalendarManager.getInstance().clearCachedData()
            updateSchedulesCalendarList()
        }
        hidePanel()
        setupSymbols()
        setupMapAndStartUpdates()
        applyDeepLinkParameters()
        // Without an mmpk the progress bar is hidden here; otherwise a loading event hides it.
        if (MapManager.getInstance().indoorsMap?.mmpk == null) {
            hideProgressbar()
        }
    }

    override fun onStop() {
        super.onStop()
        stopLocationUpdates()
        realm?.close()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the map view after its pause in onPause.
        mapView?.dispose()
    }

    override fun onResume() {
        super.onResume()
        mapView?.resume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        applyDeepLinkParameters()
        isAudioOn = AppSharedPreferences.getAudibleNavigation(context)
        // A new engine is created on every resume because onPause shuts the previous one down.
        textToSpeech = TextToSpeech(context, TextToSpeech.OnInitListener { })
        try {
            activity?.registerReceiver(
                connectivityBroadcastReceiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
            val intentFilter = IntentFilter()
            intentFilter.addAction("android.media.RINGER_MODE_CHANGED")
            // The receiver is created once and registered again on each resume.
            if (volumeChangedBroadcastReceiver == null) {
                volumeChangedBroadcastReceiver = VolumeChangedReceiver()
            }
            activity?.registerReceiver(volumeChangedBroadcastReceiver, intentFilter)
        } catch (e: Exception) {
            Log.w(TAG, "onResume: ${e.message}")
        }
    }

    override fun onPause() {
        super.onPause()
        mapView?.pause()
        if (EventBus.getDefault().isRegistered(this)) {
            // Sticky events are cleared before unregistering, so stale ones are not delivered when
            // the fragment registers again in onResume.
            EventBus.getDefault().removeAllStickyEvents()
            EventBus.getDefault().unregister(this)
        }
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        try {
            // unregisterReceiver throws if the receiver was never registered, for example when
            // registration failed in onResume, so both calls stay inside the try.
            activity?.unregisterReceiver(connectivityBroadcastReceiver)
            activity?.unregisterReceiver(volumeChangedBroadcastReceiver)
        } catch (e: Exception) {
            Log.w(TAG, "onPause: ${e.message}")
        }
        // Set on every pause, so any later resume counts as a return from the background.
        isAppBroughtToForegroundFromBackground = true
    }

    // additional destination/source poi
    private fun adjustSourceDestinationPins(visibleFloor: Int) {
        val currentMapMode = NavigationManager.getInstance().panelNavigationPeek
        val destCoordinates = destinationGeometry
        if (destCoordinates != null && MapManager.getInstance()
                .destinationOnFloor(destCoordinates, visibleFloor)
        ) {
            // show saved destination
            showSavedDestinationPoi()
        } else if (destCoordinates != null && (currentMapMode == MapMode.ROUTE_SHOWN || currentMapMode == MapMode.NAVIGATE)) {
            // Outside the visible floor the destination is shown only while a route or navigation
            // is active, with the flag set.
            showSavedDestinationPoi(true)
        } else {
            removeDestinationPoi()
        }

        val sourceCoordinates = sourceGeometry
        // && binds tighter than ||, so the source pin is removed when there is no source poi, no
        // source geometry, or it is off the visible floor while no route or navigation is shown.
        if (MapManager.getInstance().sourcePoi == null || sourceCoordinates == null || !MapManager.getInstance()
                .destinationOnFloor(sourceCoordinates, visibleFloor) &&
            currentMapMode != MapMode.ROUTE_SHOWN && currentMapMode != MapMode.NAVIGATE
        ) {
            removeSourcePoi()
        } else {
            showSourcePoi(visibleFloor)
        }
    }

    // pins for places (meeting rooms, workspaces)
    private fun adjustAvailableUnitsPins(floor: Int) {
        val currentMapMode = NavigationManager.getInstance().panelNavigationPeek
        var availableUnits: List<IndoorsUnit> = emptyList()
        if (currentMapMode == MapMode.EXPLORE_WORKSPACES || currentMapMode == MapMode.AVAILABLE_WORKSPACES_SHOWN) {
            if (MapManager.getInstance().useIndoorsReservationModel()) {
                // show all units
                availableUnits = listHotelManager.hotelsList ?: emptyList()
            } else {
                // show only available units
                availableUnits = listHotelManager.hotelsList?.filter {
                    // Only units with an availability result and no error in it count as
                    // available.
                    it.availabilityResult != null && !it.availabilityResult!!.hasError
                } ?: emptyList()
            }
        } else if (currentMapMode == MapMode.AVAILABLE_MEETING_ROOMS_SHOWN) {
            if (MapManager.getInstance().useIndoorsReservationModel()) {
                // show all units
                availableUnits = meetingRoomsManager.meetingRoomsList ?: emptyList()
            } else {
                // show only available units
                availableUnits = meetingRoomsManager.meetingRoomsList?.filter {
                    it.availabilityResult != null && !it.availabilityResult!!.hasError
                } ?: emptyList()
            }
        }
        // Pins are replaced only when there is at least one unit; an empty list leaves the current
        // pins on the map.
        if (availableUnits.isNotEmpty()) {
            removeAvailableUnitsPins()
            showAvailableUnitsPins(availableUnits, floor)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLocationUpdateMainThread(event: LocationUpdateEvent) {
        when (event.action) {
            "LOCATION_ACTION_POSITION_UPDATE" -> {
                event.position?.let {
                    // Update the position of the device on the map
                    updateIPSPosition(it)
                    // Position found.
                    if (pulseAnimation != null && pulseAnimation!!.hasStarted() && !pulseAnimation!!.hasEnded()) {
                        // The first position stops the searching pulse.
                        stopPulseAnimation()
                    }
                }
                // Records the last location action received.
                locationStatus = "LOCATION_ACTION_POSITION_UPDATE"
            }
            "LOCATION_ACTION_WRONG_API" -> {
                context?.let {
                    infoForPositioningNotValid(it)
                }
                locationStatus = "LOCATION_ACTION_WRONG_API"
                hideProgressbar()
            }
            "LOCATION_ACTION_WRONG_BUILDING_ID" -> {
                context?.let {
                    infoForPositioningNotValid(it)
                }
                locationStatus = "LOCATION_ACTION_WRONG_BUILDING_ID"
                hideProgressbar()
            }
            "LOCATION_ACTION_INITIALIZATION_ERROR" -> {
                locationStatus = "LOCATION_ACTION_INITIALIZATION_ERROR"
                locationError = event.error
                onIPSInitializationError()
                hideProgressbar()
            }
            "LOCATION_ACTION_LOADING_FINISHED" -> {
                // Download of map data and configuration has been finished.
                hideProgressbar()
                startPulseAnimation()
                // Fallback that stops the pulse after 30000 ms (30 s) if no position update has
                // stopped it first.
                Handler(Looper.getMainLooper()).postDelayed(Runnable {
                    if (pulseAnimation != null && pulseAnimation!!.hasStarted() && !pulseAnimation!!.hasEnded()) {
                        stopPulseAnimation()
                    }
                }, 30000)
                context?.let {
                    AppSharedPreferences.setDoNotShowDialogOnServerError(it, false)
                }
                locationStatus = "LOCATION_ACTION_LOADING_FINISHED"
            }
            "LOCATION_ACTION_HEADING_UPDATE" -> {
                event.heading?.let {
                    //update heading
                    updateIPSHeading(it)
                    // if compass mode is active - rotate compass icon
                    val autoPanMode: LocationDisplay.AutoPanMode? =
                        mapView?.locationDisplay?.autoPanMode
                    if (autoPanMode == LocationDisplay.AutoPanMode.COMPASS_NAVIGATION) {
                        val mapRotation: Double? = mapView?.locationDisplay?.heading
                        if (mapRotation != null) {
                            // Rotating by the negative heading turns the icon against the map, so
                            // it keeps pointing the same way as the map turns.
                            compassBtn?.rotation = -1 * mapRotation.toFloat()
                        } else {
                            // No heading available, so the icon is reset to upright.
                            compassBtn?.rotation = 0F
                        }
                    }
                }
            }
            "LOCATION_ACTION_LOADING_ERROR" -> {
                context?.let {
                    onServerErrorWhileDownloading(it)
                }
                locationStatus = "LOCATION_ACTION_LOADING_ERROR"
                hideProgressbar()
            }
            "LOCATION_ACTION_LOADING_PROGRESS" -> {
                // Data download
                event.progress?.let {
                    updateProgressBar(it)
                }
                locationStatus = "LOCATION_ACTION_LOADING_PROGRESS"
            }
            "LOCATION_ACTION_WEB_MAP" -> {
                // Display web map
                locationStatus = "LOCATION_ACTION_WEB_MAP"
                hideProgressbar()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UIEvent) {
        // The subscriber already runs on the main thread; posting with a 100 ms delay lets the
        // current frame and pending work finish before the event is handled.
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            handleEvent(event)
        }, 100)
    }

    companion object {
        val TAG = MapFragment::class.java.simpleName
    }

}
