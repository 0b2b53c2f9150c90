package com.esri.indoors.fragment

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.indoors.IPSLocationDataSource
import com.esri.indoors.R
import com.esri.indoors.adapter.CalendarEventsListAdapter
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.CalendarManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.MyPlacesManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.managers.RouteManager
import com.google.android.material.tabs.TabLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import java.util.Calendar
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus

/**
 * This fragment hosts the map controls, the sliding panel, the routing and navigation buttons and
 * the calendar board. onActivityCreated wires up all their listeners.
 */
class MapFragment : Fragment() {

    /**
     * Top layout.
     */
    private var dragView: RelativeLayout? = null
    private var menuBtn: ImageView? = null
    private var searchBtn: ImageView? = null
    private var locateMeBtn: ImageView? = null
    private var compassBtn: ImageView? = null
    internal var calcRouteProgressBar: ProgressBar? = null
    internal var currentLocationCalcRouteProgressBar: ProgressBar? = null
    private var calcRouteBtn: RelativeLayout? = null
    private var workorderCalcRouteBtn: RelativeLayout? = null
    private var reservationCalcRouteBtn: RelativeLayout? = null
    private var startNavigationButton: Button? = null
    private var exitNavigationButton: Button? = null
    private var audioBtn: ImageView? = null
    private var routingTop: RelativeLayout? = null

    /**
     * Selection Layout fields.
     */
    internal var routeSelectionLayout: RelativeLayout? = null

    /**
     * Sliding Up Panel Layout.
     */
    private var slidingPanel: SlidingUpPanelLayout? = null

    /**
     * Height of the display in pixels.
     */
    internal var displayHeight = 0

    // Swipe Refresh Layout.
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * IPS location data source.
     */
    private var ipsLocationDataSource: IPSLocationDataSource? = null

    // current state of the user position feed
    private var locationStatus: String? = null

    // checks if routing is possible based on the points (origin, destination)
    internal var routingPossible: Boolean = false

    // graphic that represents the current highlighted segment of the route
    private var routeCurrentGraphic: Graphic? = null

    private var floorsFragment: FloorsFragment? = null
    private var myPlacesManager: MyPlacesManager? = null

    /**
     * Direction Panel fields.
     */
    private var btnPrevDirection: ImageView? = null
    private var btnNextDirection: ImageView? = null
    /**
     * The prev and next handlers keep this index in the range 0 to maneuvers size minus 1.
     */
    private var directionManeuverIndex: Int = 0

    /**
     * Calendar Board fields.
     */
    private var schedulesSortImageView: ImageView? = null
    private var schedulesFilterImageView: ImageView? = null
    private var schedulesNoDataText: TextView? = null
    private var schedulesCalendarNoPermission: RelativeLayout? = null
    private var showCalendarNotSetUpHint = true
    private var schedulesTabLayout: TabLayout? = null
    private var calendarEventsListAdapter: CalendarEventsListAdapter? = null
    internal var schedulesDayDisplayText: TextView? = null
    private var schedulesDayPicker: View? = null
    private var schedulesCalendarImageView: ImageView? = null

    /**
     * The audio button flips this flag on each click, and the start navigation handler reapplies
     * it.
     */
    private var isAudioOn = true

    private var textToSpeech: TextToSpeech? = null

    /**
     * This request code tags the READ_CALENDAR permission requests made from the calendar board.
     */
    private var showCalendarAccountFragmentCode = 321

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // default routing mode -> no selection layout or direction panel shown
        routeSelectionLayout?.visibility = View.GONE
        startNavigationButton?.visibility = View.GONE
        exitNavigationButton?.visibility = View.GONE
        routingTop?.visibility = View.GONE

        // Clear any refresh spinners left over from a previous view.
        swipeRefreshLayout?.isRefreshing = false
        myPlacesManager?.swipeRefresh?.isRefreshing = false

        //init floors fragment
        if (savedInstanceState != null) {
            // The child fragment manager restores the floors fragment itself. Reusing that
            // instance stops a second one from being added to R.id.floors_fragment. The safe cast
            // gives null when nothing is stored under the key, and the next check then creates a
            // fresh one.
            floorsFragment = childFragmentManager.getFragment(savedInstanceState, "savedFloorsFragment") as? FloorsFragment
        }
        if (savedInstanceState == null || floorsFragment == null) {
            floorsFragment = FloorsFragment.newInstance()

            // The non-null assertion holds because floorsFragment was assigned on the line above.
            childFragmentManager.beginTransaction().add(R.id.floors_fragment, floorsFragment!!).commit()
        }

        // no progress bars to be shown at startup (until selecting a point / current location as origin and destination)
        calcRouteProgressBar?.visibility = View.GONE
        currentLocationCalcRouteProgressBar?.visibility = View.GONE

        // display height in pixels, 0 when not hosted by an AppCompatActivity
        displayHeight = (activity as? AppCompatActivity)?.let { Utilities.getDisplayMetrics(it).heightPixels } ?: 0

        slidingPanel?.setDragView(dragView)
        // An empty click listener makes the drag view clickable, so taps on it are consumed and do
        // not reach the map underneath.
        dragView?.setOnClickListener { }
        hidePanel()
        // Returning false leaves the touch unconsumed, so the panel's own drag handling still gets
        // every event.
        slidingPanel?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                return false
            }
        })
        slidingPanel?.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View?, slideOffset: Float) {}

            override fun onPanelStateChanged(panel: View?,
                                             previousState: SlidingUpPanelLayout.PanelState?,
                                             newState: SlidingUpPanelLayout.PanelState?) {}
        })

        // The routing buttons are enabled only when the map has a transportation network.
        // Otherwise their listeners are removed, so a click does nothing.
        if (MapManager.getInstance().hasTransportationNetwork) {
            //enable routing buttons
            Utilities.setActionButtonEnabled(calcRouteBtn, true)
            Utilities.setActionButtonEnabled(workorderCalcRouteBtn, true)
            Utilities.setActionButtonEnabled(reservationCalcRouteBtn, true)

            //set the listener for the routing button
            calcRouteBtn?.setOnClickListener { calculateRouteOrShowSelection(true) }
            workorderCalcRouteBtn?.setOnClickListener { calculateRouteOrShowSelection(true) }
            reservationCalcRouteBtn?.setOnClickListener { calculateRouteOrShowSelection(true) }
        } else {
            //disable routing buttons
            Utilities.setActionButtonEnabled(calcRouteBtn, false)
            Utilities.setActionButtonEnabled(workorderCalcRouteBtn, false)
            Utilities.setActionButtonEnabled(reservationCalcRouteBtn, false)

            //setting listeners for routing to null
            calcRouteBtn?.setOnClickListener(null)
            workorderCalcRouteBtn?.setOnClickListener(null)
            reservationCalcRouteBtn?.setOnClickListener(null)
        }

        // open menu on button click
        menuBtn?.setOnClickListener { EventBus.getDefault().post(UIEvent("OPEN_MENU")) }

        locateMeBtn?.setOnClickListener(object : View.OnClickListener {

            /**
             * Zoom to user position on click or ask the user to enable it, if it can;
             * rotate map to initial orientation
             *
             * @param v the locate me button
             */
            override fun onClick(v: View) {
                // Clicks that arrive after the fragment is detached from its activity do nothing.
                activity?.let { activity ->

                    val mapManager = MapManager.getInstance()
                    // A Ref holder is used so the confirm-dialog callback below can set the same
                    // flag that the checks after the dialog read.
                    val positionShown = Ref.BooleanRef()
                    positionShown.element = false

                    // if we have not gotten information about positioning being possible
                    if (locationStatus == "LOCATION_ACTION_WRONG_API" || locationStatus == "LOCATION_ACTION_WRONG_BUILDING_ID") {
                        infoForPositioningNotValid(activity)
                        return
                    }

                    // if user position feed is in error mode
                    if (locationStatus == "LOCATION_ACTION_LOADING_ERROR") {
                        onServerErrorWhileDownloading(activity)
                        return
                    }

                    if (locationStatus == "LOCATION_ACTION_INITIALIZATION_ERROR") {
                        onIPSInitializationError()
                        return
                    }

                    // the web map does not support positioning
                    if (locationStatus == "LOCATION_ACTION_WEB_MAP") {
                        return
                    }

                    // if the user hasn't disabled user position location manually
                    if (AppSharedPreferences.getShowUserPosition(activity)) {
                        // zoom to user position
                        mapManager.zoomToUserPosition(mapView, false)

                        // set flag marking zooming to user position
                        positionShown.element = true

                    } else if (Utilities.hasPermissionToAccessLocation(activity)) {
                        // if the user has not disabled location but does have
                        // permissions to use it
                        // ask whether he wants to show current position
                        MessageHelper.showConfirmMessage(
                                activity,
                                getString(R.string.no_user_position_shown),
                                null,
                                getString(R.string.yes),
                                getString(R.string.no),
                                { confirmed ->
                                    if (confirmed) {
                                        positionShown.element = true
                                    }
                                })
                    } else {
                        // show a message mentioning that we will not be able to
                        // show current position without permissions
                        // ask to enable location in settings
                        MessageHelper.showConfirmMessage(
                                activity,
                                getString(R.string.no_location_permissions),
                                null,
                                getString(R.string.menu_settings),
                                null,
                                { confirmed ->
                                    if (confirmed) {
                                        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                Uri.fromParts("package", activity.packageName, null)))
                                    }
                                })
                    }

                    // show messages for user position being determined
                    // currently and error getting user position if necessary
                    val animationRunning = locateMeBtn?.animation?.hasStarted() ?: false

                    // if user position rotating animation is running
                    if (animationRunning && positionShown.element) {
                        MessageHelper.showMessage(activity, getString(R.string.determining_location_dialog_message),
                                getString(R.string.determining_location_dialog_title))
                    } else if (positionShown.element
                            && mapManager.userPosition == null
                            && mapManager.nanUserPositionReported) {
                        // error getting user position
                        MessageHelper.showMessage(activity, getString(R.string.server_error_title))
                    }

                    // reset the map rotation
                    mapManager.resetMapRotation(mapView)

                    ipsLocationDataSource?.allowFloorChange = true
                }
            }
        })

        // change navigation mode on compass icon press
        compassBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                toggleNavigationMode()
            }
        })

        // change audio icon state
        audioBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // toggle icon from audio on to audio off and vice versa
                isAudioOn = !isAudioOn
                // The safe cast gives null if the clicked view is not an ImageView.
                // toggleAudioMode then gets null, although isAudioOn has already flipped.
                val imageView = v as? ImageView
                toggleAudioMode(imageView, isAudioOn)
                // get audio mode state
                val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val audioMode = audioManager.ringerMode
                // In vibrate or silent ringer mode the icon is forced to the off image even when
                // isAudioOn is true. adjustStreamVolume with ADJUST_SAME changes no volume; flag 1
                // is AudioManager.FLAG_SHOW_UI, so it only brings up the system volume panel.
                if (audioMode == AudioManager.RINGER_MODE_VIBRATE || audioMode == AudioManager.RINGER_MODE_SILENT) {
                    if (isAudioOn) {
                        imageView?.setImageResource(R.drawable.ic_audio_off)
                    }
                    audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_SAME, 1)
                }
            }
        })

        // open search screen to choose destination on click
        searchBtn?.setOnClickListener { EventBus.getDefault().post(UIEvent("OPEN_SEARCH")) }

        updateMapLayerErrorBanner()
        // These empty listeners consume taps on the routing layouts so they do not fall through to
        // the map.
        routeSelectionLayout?.setOnClickListener { }
        routingTop?.setOnClickListener { }

        startNavigationButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // motion panel buttons are only enabled when routing is possible
                if (routingPossible) {
                    // open motion panel on top of the stack
                    ipsLocationDataSource?.allowFloorChange = true
                    NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.NAVIGATE)
                    // show and implicitly adjust audio button state
                    audioBtn?.visibility = View.VISIBLE
                    // This reapplies the stored isAudioOn state, so the icon is correct when the
                    // button becomes visible again.
                    toggleAudioMode(audioBtn, isAudioOn)
                }
            }
        })

        exitNavigationButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // clear the previous route highlight graphics
                clearRouteHighlightGraphic(routeCurrentGraphic)
                // pop panel back to initial exploring map mode
                NavigationManager.getInstance().popPanelNavigation()
                // hide audio button
                audioBtn?.visibility = View.GONE
                // stop speech
                textToSpeech?.stop()
            }
        })

        btnPrevDirection?.setOnClickListener(object : View.OnClickListener {

            // jump to previous direction maneuver
            override fun onClick(v: View) {
                // The index is clamped at 0. A click on the first maneuver still refreshes the
                // panel and posts MANEUVER_PREV with "0".
                directionManeuverIndex--
                if (directionManeuverIndex < 0) {
                    directionManeuverIndex = 0
                }

                showDirectionInstruction()
                updatePrevNextButtons()

                val uiEvent = UIEvent("MANEUVER_PREV")
                uiEvent.message = directionManeuverIndex.toString()
                EventBus.getDefault().post(uiEvent)
            }
        })

        btnNextDirection?.setOnClickListener(object : View.OnClickListener {

            // jump to next direction maneuver
            override fun onClick(v: View) {
                // The index is raised first and then clamped to the last maneuver. With 5
                // maneuvers and index 4, it becomes 5 and is set back to 4, so MANEUVER_NEXT is
                // posted again with "4". When directionManeuvers is null, nothing is shown or
                // posted.
                directionManeuverIndex++
                val maneuverList = RouteManager.getInstance().directionManeuvers
                maneuverList?.let { maneuverList ->
                    if (directionManeuverIndex >= maneuverList.size) {
                        directionManeuverIndex = maneuverList.size - 1
                    }

                    showDirectionInstruction()
                    updatePrevNextButtons()

                    val uiEvent = UIEvent("MANEUVER_NEXT")
                    uiEvent.message = directionManeuverIndex.toString()
                    EventBus.getDefault().post(uiEvent)
                }
            }
        })

        // Calendar Board
        schedulesCalendarImageView?.visibility = View.VISIBLE
        schedulesCalendarImageView?.setOnClickListener {
            val activity = activity ?: return@setOnClickListener
            // All three calendar entry points share the same rule. Without READ_CALENDAR,
            // permission is requested under showCalendarAccountFragmentCode. Once it is granted,
            // the calendars panel is pushed.
            if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_CALENDAR")
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf("android.permission.READ_CALENDAR"), showCalendarAccountFragmentCode)
            } else {
                NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.CALENDARS_SHOWN)
            }
        }
        schedulesSortImageView?.visibility = View.VISIBLE
        schedulesSortImageView?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                showCalendarEventsSortDialog()
            }
        })
        // INVISIBLE keeps the filter icon's layout space, so the header does not shift when the
        // icon is shown on the map events tab.
        schedulesFilterImageView?.visibility = View.INVISIBLE
        schedulesFilterImageView?.setOnClickListener { }
        schedulesNoDataText?.visibility = View.GONE
        // The not-set-up hint is shown only while showCalendarNotSetUpHint is true and the
        // calendar tab is selected.
        schedulesCalendarNoPermission?.visibility =
                if (showCalendarNotSetUpHint && isCalendarTabSelected()) View.VISIBLE else View.GONE
        schedulesCalendarNoPermission?.findViewById<ImageView>(R.id.calendar_image)?.setOnClickListener {
            val activity = activity ?: return@setOnClickListener
            if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_CALENDAR")
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf("android.permission.READ_CALENDAR"), showCalendarAccountFragmentCode)
            } else {
                NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.CALENDARS_SHOWN)
            }
        }
        // The context is captured once here. The tab, date and picker listeners use this value,
        // and the picker does nothing when it is null.
        val fragmentContext = context
        schedulesCalendarNoPermission?.findViewById<TextView>(R.id.text_select_calendar)?.setOnClickListener {
            val activity = activity ?: return@setOnClickListener
            if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_CALENDAR")
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf("android.permission.READ_CALENDAR"), showCalendarAccountFragmentCode)
            } else {
                NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.CALENDARS_SHOWN)
            }
        }

        schedulesTabLayout?.addOnTabSelectedListener(
                object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        // The day label is refreshed on every tab selection so it matches
                        // CalendarManager's current day.
                        schedulesDayDisplayText?.text = Utilities.formatDayDatePickerText(fragmentContext, CalendarManager.getInstance().calendar)
                        val shouldShowCalendarEvents = isCalendarTabSelected()
                        if (shouldShowCalendarEvents) {
                            val filteredCalendarEvents = CalendarManager.getInstance().currentMappedCalendarEvents
                            // Cached mapped events are shown directly when present. An empty cache
                            // falls back to updateSchedulesCalendarList to build the list.
                            if (filteredCalendarEvents.isNotEmpty()) {
                                calendarEventsListAdapter?.updateData(filteredCalendarEvents)
                                schedulesNoDataText?.visibility = View.GONE
                            } else {
                                updateSchedulesCalendarList()
                            }
                            schedulesCalendarImageView?.visibility = View.VISIBLE
                            schedulesSortImageView?.visibility = View.VISIBLE
                            schedulesCalendarNoPermission?.visibility = if (showCalendarNotSetUpHint) View.VISIBLE else View.GONE
                        } else {
                            val filteredMapEvents = CalendarManager.getInstance().currentMappedMapEvents
                            if (filteredMapEvents.isNotEmpty()) {
                                calendarEventsListAdapter?.updateData(filteredMapEvents)
                                schedulesNoDataText?.visibility = View.GONE
                            } else {
                                updateSchedulesCalendarList()
                            }
                            // On the map events tab only the filter icon is shown, and the
                            // calendar hint is always hidden.
                            schedulesFilterImageView?.visibility = View.VISIBLE
                            schedulesCalendarNoPermission?.visibility = View.GONE
                        }
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {
                        // purge current list data - old data should not be visible at next tab selection
                        calendarEventsListAdapter?.updateData(emptyList())
                        schedulesCalendarNoPermission?.visibility = View.GONE
                        schedulesNoDataText?.visibility = View.GONE
                        if (isCalendarTabSelected()) {
                            // The icons of the tab being left are hidden as INVISIBLE, not GONE,
                            // so the header layout keeps its size.
                            schedulesFilterImageView?.visibility = View.INVISIBLE
                        } else {
                            schedulesCalendarImageView?.visibility = View.INVISIBLE
                            schedulesSortImageView?.visibility = View.INVISIBLE
                        }
                    }

                    override fun onTabReselected(tab: TabLayout.Tab) {}
                })

        //the listener to update the displayed calendar day and to update the calendar events list for the updated day
        val onDateSetListener = object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                // The view parameter provides access to the date that has been set.
                CalendarManager.getInstance().setCalendarAndClearCachedData(year, month, dayOfMonth)
                schedulesDayDisplayText?.text = Utilities.formatDayDatePickerText(fragmentContext, CalendarManager.getInstance().calendar)
                // Update corresponding calendar events data.
                updateSchedulesCalendarList()
            }
        }

        //set the day for the picked date
        schedulesDayDisplayText?.text = Utilities.formatDayDatePickerText(fragmentContext, CalendarManager.getInstance().calendar)
        schedulesDayPicker?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // open a date picker starting at the currently selected day
                val calendar = CalendarManager.getInstance().calendar
                fragmentContext?.let {
                    DatePickerDialog(it, onDateSetListener,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)).show()
                }
            }
        })

        // These run last, once every view listener is wired, so early map or panel events find the
        // controls in place.
        initMapListener()
        NavigationManager.getInstance().initPanelsStack()
    }

    companion object {

        /**
         * A new instance is created with no arguments, and all setup happens in onActivityCreated.
         */
        fun newInstance(): MapFragment {
            return MapFragment()
        }
    }
}
