/*
 * Keeps a stack of map panel modes and turns each navigation step into UIEvent posts on the
 * default EventBus, so that subscribers hide the panel being left and show the one being entered.
 * Each stack entry is a Triple of a MapMode, a data id and an optional map of extra values. Push,
 * pop, pop-to and clear calls first change the stack, then post a CLEAR event for the outgoing
 * mode at once and a SHOW event for the incoming mode 50 ms later on the main looper. A shared
 * banner message is attached to the next event built and then reset. Reads that find the stack
 * empty first re-seed it with a single EXPLORE entry.
 */
package com.esri.indoors.managers

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.models.BaseCategory
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Poi
import com.esri.indoors.models.Reservation
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import org.greenrobot.eventbus.EventBus
import java.util.Calendar
import java.util.Stack

/**
 * A class that manages navigation of the map panels.
 */
class NavigationManager private constructor() {

    /**
     * Holds the single manager; a Kotlin nested object is initialised on first access, so the
     * manager is built only when first requested.
     */
    private object Holder { val INSTANCE = NavigationManager() }

    /**
     * Every mode except EXPLORE has one SHOW event in showNewUIMode and one CLEAR event in
     * clearMapMode. EXPLORE shows as CLEAR_EXPLORE and clears as nothing, so a new mode needs a
     * branch in both mappings.
     */
    enum class MapMode {
        EXPLORE, FEATURE_SHOWN, CURRENT_LOCATION_SHOWN, POI_SCHEDULE_SHOWN, BOOK_HOTEL_POI_SHOWN, ROUTE_SHOWN, NAVIGATE, EXPLORE_CATEGORIES,
        EXPLORE_SCHEDULES, EXPLORE_PLACES, EXPLORE_WORKSPACES, AVAILABLE_WORKSPACES_SHOWN, AVAILABLE_MEETING_ROOMS_SHOWN, MULTIPLE_ASSIGNMENTS_SHOWN, SEARCH_SHOWN, MAP_LIST_SHOWN,
        SETTINGS_SHOWN, ABOUT_SHOWN, ROUTE_SEARCH_SHOWN, CALENDARS_SHOWN, DISCLAIMER_SHOWN, EVENT_FILTER_SHOWN, WORKSPACES_FILTER_SHOWN, WORKSPACES_DURATION_SHOWN
    }

    companion object {
        /**
         * The lazy delegate only forwards to Holder.INSTANCE; getInstance exposes the same object
         * to Java under the JVM name sharedInstance.
         */
        val instance: NavigationManager by lazy { Holder.INSTANCE }
        @JvmName("sharedInstance") fun getInstance() = instance
        private val TAG = NavigationManager::class.java.simpleName

        /**
         * Event names carried in UIEvent. Names without a mode mapping or an explicit post below,
         * such as ZOOM_TO_USER, FLOOR_CHANGED or SHOW_DEBUG, are never posted by this class.
         */
        const val SHOW_FEATURE = "SHOW_FEATURE"
        const val CLEAR_FEATURE = "CLEAR_FEATURE"
        const val SHOW_CATEGORIES = "SHOW_CATEGORIES"
        const val CLEAR_CATEGORIES = "CLEAR_CATEGORIES"
        const val SHOW_CURRENT_LOCATION = "SHOW_CURRENT_LOCATION"
        const val CLEAR_CURRENT_LOCATION = "CLEAR_CURRENT_LOCATION"
        const val SHOW_POI_SCHEDULE = "SHOW_POI_SCHEDULE"
        const val CLEAR_POI_SCHEDULE = "CLEAR_POI_SCHEDULE"
        const val SHOW_BOOK_HOTEL_POI = "SHOW_BOOK_HOTEL_POI"
        const val CLEAR_BOOK_HOTEL_POI = "CLEAR_BOOK_HOTEL_POI"
        const val SHOW_AVAILABLE_WORKSPACES = "SHOW_AVAILABLE_WORKSPACES"
        const val CLEAR_AVAILABLE_WORKSPACES = "CLEAR_AVAILABLE_WORKSPACES"
        const val SHOW_AVAILABLE_MEETING_ROOMS = "SHOW_AVAILABLE_MEETING_ROOMS"
        const val CLEAR_AVAILABLE_MEETING_ROOMS = "CLEAR_AVAILABLE_MEETING_ROOMS"
        const val SHOW_MULTIPLE_ASSIGNMENTS = "SHOW_MULTIPLE_ASSIGNMENTS"
        const val CLEAR_MULTIPLE_ASSIGNMENTS = "CLEAR_MULTIPLE_ASSIGNMENTS"
        const val SHOW_ROUTE = "SHOW_ROUTE"
        const val CLEAR_ROUTE = "CLEAR_ROUTE"
        const val SHOW_NAVIGATION = "SHOW_NAVIGATION"
        const val CLEAR_NAVIGATION = "CLEAR_NAVIGATION"
        const val SHOW_SEARCH = "SHOW_SEARCH"
        const val CLEAR_SEARCH = "CLEAR_SEARCH"
        const val SHOW_MAP_LIST = "SHOW_MAP_LIST"
        const val CLEAR_MAP_LIST = "CLEAR_MAP_LIST"
        const val SHOW_MAP_EXPLORE = "SHOW_MAP_EXPLORE"
        const val SHOW_SIDE_MENU = "SHOW_SIDE_MENU"
        const val SHOW_SETTINGS = "SHOW_SETTINGS"
        const val CLEAR_SETTINGS = "CLEAR_SETTINGS"
        const val SHOW_ABOUT = "SHOW_ABOUT"
        const val CLEAR_ABOUT = "CLEAR_ABOUT"
        const val SHOW_DISCLAIMER = "SHOW_DISCLAIMER"
        const val CLEAR_DISCLAIMER = "CLEAR_DISCLAIMER"
        const val SHOW_ALERT_NO_IPS = "SHOW_ALERT_NO_IPS"
        const val UPDATE_LOCATION_DISPLAY = "UPDATE_LOCATION_DISPLAY"
        const val START_STOP_DEVICE_TRACKING = "START_STOP_DEVICE_TRACKING"
        const val REFRESH_DEVICE_TRACKING = "REFRESH_DEVICE_TRACKING"
        const val ZOOM_TO_USER = "ZOOM_TO_USER"
        const val SHOW_ROUTE_SEARCH = "SHOW_ROUTE_SEARCH"
        const val CLEAR_ROUTE_SEARCH = "CLEAR_ROUTE_SEARCH"
        const val CALCULATE_ROUTE = "CALCULATE_ROUTE"
        const val MANEUVER_NEXT = "MANEUVER_NEXT"
        const val MANEUVER_PREV = "MANEUVER_PREV"
        const val ROUTE_CALCULATED = "ROUTE_CALCULATED"
        const val ROUTE_RECENTER = "ROUTE_RECENTER"
        const val NO_ROUTE_AVAILABLE = "NO_ROUTE_AVAILABLE"
        const val UPDATE_DISTANCE_CACHE = "UPDATE_DISTANCE_CACHE"
        const val CLEAR_EXPLORE = "CLEAR_EXPLORE"
        const val FLOOR_CHANGED = "FLOOR_CHANGED"
        const val FLOOR_CHANGED_MANUAL = "FLOOR_CHANGED_MANUAL"
        const val CLEAR_BOTTOM_NAV_BUTTONS = "CLEAR_BOTTOM_NAV_BUTTONS"
        const val SHOW_PLACES = "SHOW_PLACES"
        const val CLEAR_PLACES = "CLEAR_PLACES"
        const val SHOW_SCHEDULES = "SHOW_SCHEDULES"
        const val CLEAR_SCHEDULES = "CLEAR_SCHEDULES"
        const val SHOW_WORKSPACES = "SHOW_WORKSPACES"
        const val CLEAR_WORKSPACES = "CLEAR_WORKSPACES"
        const val SHOW_WORKSPACES_DURATION = "SHOW_WORKSPCACES_DURATION"
        const val CLEAR_WORKSPACES_DURATION = "CLEAR_WORKSPACES_DURATION"
        const val SHOW_DEBUG = "SHOW_DEBUG"
        const val CLEAR_DEBUG = "CLEAR_DEBUG"
        const val SHOW_CALENDARS = "SHOW_CALENDARS"
        const val CLEAR_CALENDARS = "CLEAR_CALENDARS"
        const val RESTART_IPS = "RESTART_IPS"
        const val CLEAR_CURRENT_MAP = "CLEAR_CURRENT_MAP"
        const val UPDATE_LAYER_ERROR_BANNER = "UPDATE_LAYER_ERROR_BANNER"
        const val SHOW_EVENT_FILTER = "SHOW_EVENT_FILTER"
        const val CLEAR_EVENT_FILTER = "CLEAR_EVENT_FILTER"
        const val SHOW_WORKSPACES_FILTER = "SHOW_WORKSPACES_FILTER"
        const val CLEAR_WORKSPACES_FILTER = "CLEAR_WORKSPACES_FILTER"
        const val CATEGORY_GO_BACK = "CATEGORY_GO_BACK"
        const val MAP_LIST_ASK_CLOSE = "MAP_LIST_ASK_CLOSE"
        const val MAP_LIST_SHOW_SORT = "MAP_LIST_SHOW_SORT"
        const val MAP_LIST_SHOW_SEARCH = "MAP_LIST_SHOW_SEARCH"
    }

    /**
     * Resets the panel stack to the explore panel.
     */
    fun initPanelsStack() {
        // The seed entry is EXPLORE with an empty data id and no extra data; it is the bottom of
        // every fresh stack.
        mapPanelsStack.clear()
        mapPanelsStack.push(Triple(MapMode.EXPLORE, "", null))
    }
    /**
    * Specifies if sliding panel should be reopened after hiding or not.
    */
    var reopenSlidingPanel: Boolean = false
    /**
     * Variable that holds state of the sliding panel.
     */
    var slidingPanelState: SlidingUpPanelLayout.PanelState? = null

    /**
     * Re-seeds EXPLORE when the stack is empty, because java.util.Stack peek and pop throw
     * EmptyStackException on an empty stack. It runs before every peek and pop here.
     */
    private fun checkEmptyStack() {
        if (mapPanelsStack.empty()) {
            initPanelsStack()
        }
    }
    /**
     * Get current peek of the panel navigation stack
     */
    fun getPanelNavigationPeek(): MapMode {
        // Because of the empty check, calling this on an empty stack turns it into a single
        // EXPLORE entry and returns EXPLORE.
        checkEmptyStack()
        val item = mapPanelsStack.peek()
        Log.d(TAG, "Navigation: Peek is ${item.first}")
        return item.first
    }
    /**
     * Get data id of the current peek of the panel navigation stack
     */
    fun getPanelNavigationPeekDataId(): String {
        // The id is "" for the seed entry and for pushes that passed a null id, so it is never
        // null.
        checkEmptyStack()
        val item = mapPanelsStack.peek()
        Log.d(TAG, "Navigation: Peek dataId is ${item.second}")
        return item.second
    }
    /**
     * Get extra data
     */
    fun getPanelNavigationPeekData(): MutableMap<String, Any?>? {
        // Returns null for the seed entry or a push without data. Otherwise it returns the same
        // map instance that was passed to pushPanelNavigation, not a copy.
        checkEmptyStack()
        return mapPanelsStack.peek().third
    }
    /**
     * Property forms of the three getters. The JvmName annotations give their Java getters names
     * that don't clash with the getPanelNavigationPeek functions above.
     */
    @get:JvmName("panelNavigationPeekValue") val panelNavigationPeek get() = getPanelNavigationPeek()
    @get:JvmName("panelNavigationPeekDataIdValue") val panelNavigationPeekDataId get() = getPanelNavigationPeekDataId()
    @get:JvmName("panelNavigationPeekDataValue") val panelNavigationPeekData get() = getPanelNavigationPeekData()

    /**
     * Pops current panel stack to the previous level
     */
    fun popPanelNavigation() {
        // The stack is never left with one of these modes on top. After the pop, any such entries
        // directly below are dropped as well, and no CLEAR event is posted for them.
        val badModes = listOf(MapMode.BOOK_HOTEL_POI_SHOWN, MapMode.POI_SCHEDULE_SHOWN)
        checkEmptyStack()
        val panel = mapPanelsStack.pop()
        // The loop always ends, because getPanelNavigationPeek re-seeds EXPLORE if the pops empty
        // the stack. For example, popping ROUTE_SHOWN from EXPLORE, FEATURE_SHOWN,
        // POI_SCHEDULE_SHOWN, ROUTE_SHOWN also drops POI_SCHEDULE_SHOWN and lands on
        // FEATURE_SHOWN.
        var peek = getPanelNavigationPeek()
        while (badModes.contains(peek)) {
            mapPanelsStack.pop()
            peek = getPanelNavigationPeek()
        }
        Log.d(TAG, "Navigation: Pop from ${panel.first} to $peek")

        // Only the popped mode gets a CLEAR event, and the pending message goes out with it.
        clearMapMode(panel.first)
        // The new top is shown unless the popped panel was the map list, settings, about or
        // search. Those four lead to a show only while the sliding panel is collapsed or hidden
        // and reopenSlidingPanel is set. For example, popping SETTINGS_SHOWN with
        // slidingPanelState EXPANDED posts CLEAR_SETTINGS and no SHOW event.
        if ((((slidingPanelState == SlidingUpPanelLayout.PanelState.COLLAPSED) ||
                        (slidingPanelState == SlidingUpPanelLayout.PanelState.HIDDEN))
                        && reopenSlidingPanel) ||
                ((panel.first != MapMode.MAP_LIST_SHOWN)
                        && (panel.first != MapMode.SETTINGS_SHOWN)
                        && (panel.first != MapMode.ABOUT_SHOWN)
                        && (panel.first != MapMode.SEARCH_SHOWN))) {
            // The reopen flag is one-shot: it is reset on every show here, whichever half of the
            // condition allowed it.
            reopenSlidingPanel = false
            // The popped mode is passed as oldMode, which only the SHOW_ROUTE event carries.
            showNewUIMode(peek, panel.first)
        }

        checkEmptyStack()
    }

    /**
     * Push current panel stack to the next level
     * @param mapMode the mode of the panel to show
     */
    fun pushPanelNavigation(mapMode: MapMode, modeDataId: String? = "", doNotAddToStack: Boolean = false,data : MutableMap<String, Any?>? = null) {
        checkEmptyStack()

        // The clear events posted below depend on the step from this previous top to mapMode.
        var previous = mapPanelsStack.peek().first
        // A push happens when mapMode differs from the top, or when it is a per-item mode
        // (feature, current location, schedule, hotel booking, available workspaces, multiple
        // assignments) that may stack on itself with another data id. doNotAddToStack suppresses
        // the push and all clear events, but showNewUIMode still runs. For example,
        // EXPLORE_CATEGORIES on top of EXPLORE_CATEGORIES pushes nothing yet re-posts
        // SHOW_CATEGORIES.
        if (((previous != mapMode) || (mapMode == MapMode.FEATURE_SHOWN) || (mapMode == MapMode.CURRENT_LOCATION_SHOWN) ||
                        (mapMode == MapMode.POI_SCHEDULE_SHOWN) || (mapMode == MapMode.BOOK_HOTEL_POI_SHOWN) ||
                        (mapMode == MapMode.AVAILABLE_WORKSPACES_SHOWN) || (mapMode == MapMode.MULTIPLE_ASSIGNMENTS_SHOWN)) &&
                !doNotAddToStack) {
            // A null id is stored as "".
            mapPanelsStack.push(Triple(mapMode, modeDataId ?: "", data))
            Log.d(TAG, "Navigation: Push $mapMode (previous is $previous)")

            // Leaving search posts only CLEAR_SEARCH; the search entry stays in the stack below
            // the new panel.
            if (previous == MapMode.SEARCH_SHOWN) {
                EventBus.getDefault().post(UIEvent(CLEAR_SEARCH))
            } else {
                // Going from a route or a per-item panel to an explore list or meeting rooms
                // clears the route, workspaces and meeting-room displays but keeps their stack
                // entries. Because SHOW is delayed 50 ms, the CLEAR_AVAILABLE_MEETING_ROOMS posted
                // here precedes the SHOW_AVAILABLE_MEETING_ROOMS of the same push.
                if (((previous == MapMode.ROUTE_SHOWN) || (previous == MapMode.FEATURE_SHOWN) || (previous == MapMode.CURRENT_LOCATION_SHOWN) ||
                                (previous == MapMode.POI_SCHEDULE_SHOWN) || (previous == MapMode.BOOK_HOTEL_POI_SHOWN) ||
                                (previous == MapMode.AVAILABLE_WORKSPACES_SHOWN) || (previous == MapMode.AVAILABLE_MEETING_ROOMS_SHOWN) ||
                                (previous == MapMode.MULTIPLE_ASSIGNMENTS_SHOWN)) &&
                        ((mapMode == MapMode.EXPLORE_CATEGORIES) || (mapMode == MapMode.EXPLORE_SCHEDULES) || (mapMode == MapMode.EXPLORE_PLACES) ||
                                (mapMode == MapMode.EXPLORE_WORKSPACES) || (mapMode == MapMode.AVAILABLE_MEETING_ROOMS_SHOWN))) {
                    EventBus.getDefault().post(UIEvent(CLEAR_ROUTE))
                    EventBus.getDefault().post(UIEvent(CLEAR_WORKSPACES))
                    EventBus.getDefault().post(UIEvent(CLEAR_AVAILABLE_MEETING_ROOMS))
                } else if (((previous == MapMode.ROUTE_SHOWN) || (previous == MapMode.NAVIGATE)
                            || (previous == MapMode.EXPLORE_WORKSPACES) || (previous == MapMode.AVAILABLE_MEETING_ROOMS_SHOWN)) &&
                        (((mapMode == MapMode.FEATURE_SHOWN) || (mapMode == MapMode.EXPLORE)))) {
                    // Going from route, navigation, workspaces or meeting rooms to a feature card
                    // or plain explore also ends navigation.
                    EventBus.getDefault().post(UIEvent(CLEAR_NAVIGATION))
                    EventBus.getDefault().post(UIEvent(CLEAR_ROUTE))
                    EventBus.getDefault().post(UIEvent(CLEAR_WORKSPACES))
                    EventBus.getDefault().post(UIEvent(CLEAR_AVAILABLE_MEETING_ROOMS))

                    try {
                        // Removes every ROUTE_SHOWN and NAVIGATE entry, so later pops cannot land
                        // on them. It runs after the push, so the new top stays. For example,
                        // EXPLORE, ROUTE_SHOWN, NAVIGATE followed by a push of FEATURE_SHOWN
                        // leaves EXPLORE, FEATURE_SHOWN.
                        mapPanelsStack.removeIf { i -> (i.first == MapMode.ROUTE_SHOWN) || (i.first == MapMode.NAVIGATE) }
                    } catch (e: Exception) {

                    }
                }
            }
        }
        // No oldMode is passed here, so a SHOW_ROUTE posted from a push carries none.
        showNewUIMode(mapMode)
    }

    /**
     * Pops current panel stack to the `mapMode` level
     */
    fun popPanelNavigationTo(mapMode: MapMode) {
        checkEmptyStack()

        val panel = mapPanelsStack.peek()
        // If mapMode is not in the stack, the method returns without clearing or showing anything.
        var contains = mapPanelsStack.any { i -> i.first == mapMode }
        if (!contains) {
            checkEmptyStack()
            return
        }

        Log.d(TAG, "Navigation: Pop to $mapMode from ${panel.first}")
        // clearMapMode resets message to "". Saving and restoring it keeps the banner text for the
        // SHOW event of mapMode.
        val savedMessage = this.message
        // Only the current top gets a CLEAR event, and panels between it and mapMode are removed
        // silently. If the top already is mapMode, it is cleared and then shown again.
        clearMapMode(panel.first)
        this.message = savedMessage

        // Leaving NAVIGATE posts CLEAR_ROUTE in addition to the CLEAR_NAVIGATION sent by
        // clearMapMode.
        if (panel.first == MapMode.NAVIGATE) {
            EventBus.getDefault().post(UIEvent(CLEAR_ROUTE))
        }

        //remove panels above `mapMode`
        for (i in mapPanelsStack.size - 1 downTo 0) {
            val p = mapPanelsStack[i]
            if (p.first != mapMode) {
                mapPanelsStack.removeAt(i)
            } else {
                break
            }
        }

        showNewUIMode(mapMode)

        checkEmptyStack()
    }
    /**
     * Clears panel stack, clears the `mapMode` panel and shows the explore level
     */
    fun clearPanelNavigation(mapMode: MapMode) {
        // The stack is reset before clearing, so only mapMode gets a CLEAR event, whatever else
        // was stacked. The explore show that follows is delayed like every show.
        initPanelsStack()
        displayedCategory = null

        clearMapMode(mapMode)
        showNewUIMode(MapMode.EXPLORE)
    }
    /**
     * Check is some `mapMode` available in the stack
     *
     * @param mapMode the mode to check
     */
    fun modeAvailableInPanelStack(mapMode: MapMode): Boolean {
        // Searches the whole stack, not just the top. Unlike the peek functions, it does not
        // re-seed an empty stack, so it returns false then.
        return mapPanelsStack.any { i -> i.first == mapMode }
    }

    /**
     * Posts the CLEAR event for a mode immediately. A non-empty message is attached and then reset
     * to "", so banner text goes out only once. EXPLORE posts nothing and leaves the message
     * untouched.
     */
    private fun clearMapMode(mode: MapMode) {
        var event: UIEvent? = null
        when (mode) {
            MapMode.FEATURE_SHOWN -> event = UIEvent(CLEAR_FEATURE)
            MapMode.CURRENT_LOCATION_SHOWN -> event = UIEvent(CLEAR_CURRENT_LOCATION)
            MapMode.POI_SCHEDULE_SHOWN -> event = UIEvent(CLEAR_POI_SCHEDULE)
            MapMode.BOOK_HOTEL_POI_SHOWN -> event = UIEvent(CLEAR_BOOK_HOTEL_POI)
            MapMode.ROUTE_SHOWN -> event = UIEvent(CLEAR_ROUTE)
            MapMode.EXPLORE_CATEGORIES -> event = UIEvent(CLEAR_CATEGORIES)
            MapMode.EXPLORE_PLACES -> event = UIEvent(CLEAR_PLACES)
            MapMode.EXPLORE_SCHEDULES -> event = UIEvent(CLEAR_SCHEDULES)
            MapMode.EXPLORE_WORKSPACES -> event = UIEvent(CLEAR_WORKSPACES)
            MapMode.AVAILABLE_WORKSPACES_SHOWN -> event = UIEvent(CLEAR_AVAILABLE_WORKSPACES)
            MapMode.AVAILABLE_MEETING_ROOMS_SHOWN -> event = UIEvent(CLEAR_AVAILABLE_MEETING_ROOMS)
            MapMode.MULTIPLE_ASSIGNMENTS_SHOWN -> event = UIEvent(CLEAR_MULTIPLE_ASSIGNMENTS)
            MapMode.SEARCH_SHOWN -> event = UIEvent(CLEAR_SEARCH)
            MapMode.NAVIGATE -> event = UIEvent(CLEAR_NAVIGATION)
            MapMode.MAP_LIST_SHOWN -> event = UIEvent(CLEAR_MAP_LIST)
            MapMode.SETTINGS_SHOWN -> event = UIEvent(CLEAR_SETTINGS)
            MapMode.ABOUT_SHOWN -> event = UIEvent(CLEAR_ABOUT)
            MapMode.ROUTE_SEARCH_SHOWN -> event = UIEvent(CLEAR_ROUTE_SEARCH)
            MapMode.CALENDARS_SHOWN -> event = UIEvent(CLEAR_CALENDARS)
            MapMode.DISCLAIMER_SHOWN -> event = UIEvent(CLEAR_DISCLAIMER)
            MapMode.EVENT_FILTER_SHOWN -> event = UIEvent(CLEAR_EVENT_FILTER)
            MapMode.WORKSPACES_FILTER_SHOWN -> event = UIEvent(CLEAR_WORKSPACES_FILTER)
            MapMode.WORKSPACES_DURATION_SHOWN -> event = UIEvent(CLEAR_WORKSPACES_DURATION)
            MapMode.EXPLORE -> {
            }
        }
        if (event != null) {
            if (!this.message.isNullOrEmpty()) {
                event.message = this.message ?: ""
            }
            EventBus.getDefault().post(event)
            this.message = ""
        }
    }

    private fun showNewUIMode(mode: MapMode, oldMode: MapMode? = null) {
        // The when covers every mode, so each call yields exactly one event. ROUTE_SHOWN also
        // carries oldMode.
        var event = when (mode) {
            MapMode.FEATURE_SHOWN -> UIEvent(SHOW_FEATURE)
            MapMode.CURRENT_LOCATION_SHOWN -> UIEvent(SHOW_CURRENT_LOCATION)
            MapMode.POI_SCHEDULE_SHOWN -> UIEvent(SHOW_POI_SCHEDULE)
            MapMode.BOOK_HOTEL_POI_SHOWN -> UIEvent(SHOW_BOOK_HOTEL_POI)
            MapMode.AVAILABLE_WORKSPACES_SHOWN -> UIEvent(SHOW_AVAILABLE_WORKSPACES)
            MapMode.AVAILABLE_MEETING_ROOMS_SHOWN -> UIEvent(SHOW_AVAILABLE_MEETING_ROOMS)
            MapMode.MULTIPLE_ASSIGNMENTS_SHOWN -> UIEvent(SHOW_MULTIPLE_ASSIGNMENTS)
            MapMode.ROUTE_SHOWN -> UIEvent(SHOW_ROUTE, oldMode)
            MapMode.EXPLORE_CATEGORIES -> UIEvent(SHOW_CATEGORIES)
            MapMode.EXPLORE_PLACES -> UIEvent(SHOW_PLACES)
            MapMode.EXPLORE_WORKSPACES -> UIEvent(SHOW_WORKSPACES)
            MapMode.EXPLORE_SCHEDULES -> UIEvent(SHOW_SCHEDULES)
            MapMode.SEARCH_SHOWN -> UIEvent(SHOW_SEARCH)
            MapMode.NAVIGATE -> UIEvent(SHOW_NAVIGATION)
            MapMode.MAP_LIST_SHOWN -> UIEvent(SHOW_MAP_LIST)
            MapMode.SETTINGS_SHOWN -> UIEvent(SHOW_SETTINGS)
            MapMode.ABOUT_SHOWN -> UIEvent(SHOW_ABOUT)
            MapMode.ROUTE_SEARCH_SHOWN -> UIEvent(SHOW_ROUTE_SEARCH)
            MapMode.CALENDARS_SHOWN -> UIEvent(SHOW_CALENDARS)
            MapMode.DISCLAIMER_SHOWN -> UIEvent(SHOW_DISCLAIMER)
            MapMode.EVENT_FILTER_SHOWN -> UIEvent(SHOW_EVENT_FILTER)
            MapMode.WORKSPACES_FILTER_SHOWN -> UIEvent(SHOW_WORKSPACES_FILTER)
            MapMode.WORKSPACES_DURATION_SHOWN -> UIEvent(SHOW_WORKSPACES_DURATION)
            MapMode.EXPLORE -> UIEvent(CLEAR_EXPLORE)
        }
        // The message is copied when the event is built, not when it is posted. A message set
        // during the 50 ms delay is therefore not attached, and it is wiped when the delayed post
        // resets message to "".
        if (!message.isNullOrEmpty()) {
            event.message = message ?: ""
        }

        // present actions in next runLoop
        val h = Handler(Looper.getMainLooper())
        h.postDelayed({
            EventBus.getDefault().post(event)
            this.message = ""
        }, 50)
    }

    /**
     * Stack for pushed panels
     */
    private var mapPanelsStack = Stack<Triple<MapMode, String, MutableMap<String, Any?>?>>()
    /**
     * Category that is currentyl displayed on Explore screen
     */
    var displayedCategory: BaseCategory? = null
    /**
     * A message variable that will be sent with event and displayed in the Banner
     */
    var message : String? = null
    /**
     * Poi instance used in schedule screen of panel
     */
    var poiForSchedule: Poi? = null

    /**
     * Returns whether current mode is `EXPLORE_CATEGORIES`
     */
    public fun isCategoryPanelShown(): Boolean {
        // The empty check comes first so a query never re-seeds the stack through
        // getPanelNavigationPeek. Each of the is...Shown checks below that compares the top entry
        // uses the same guard.
        if (mapPanelsStack.isEmpty()) {
            return false
        }
        val mode = getPanelNavigationPeek()
        return (mode == MapMode.EXPLORE_CATEGORIES)
    }

    /**
     * Returns whether current mode is `EXPLORE_SCHEDULES`
     */
    public val isEventsPanelShown: Boolean get() {
        if (mapPanelsStack.isEmpty()) {
            return false
        }
        // Only the top entry counts; an EXPLORE_SCHEDULES entry lower in the stack gives false.
        val mode = getPanelNavigationPeek()
        return (mode == MapMode.EXPLORE_SCHEDULES)
    }

    /**
     * Returns whether current mode is `EXPLORE_PLACES`
     */
    public val isMyPlacesPanelShown: Boolean get() {
        if (mapPanelsStack.isEmpty()) {
            return false
        }
        val mode = getPanelNavigationPeek()
        return (mode == MapMode.EXPLORE_PLACES)
    }

    /**
     * Returns whether current mode is `BOOK_HOTEL_POI_SHOWN`
     */
    public val isBookHotelPoiPanelShown: Boolean get() {
        // popPanelNavigation never leaves BOOK_HOTEL_POI_SHOWN on top, so this is true only until
        // the next pop.
        if (mapPanelsStack.isEmpty()) {
            return false
        }
        val mode = getPanelNavigationPeek()
        return (mode == MapMode.BOOK_HOTEL_POI_SHOWN)
    }

    /**
     * Returns whether current mode is `EXPLORE_WORKSPACES`
     */
    public val isWorkspacesPanelShown: Boolean get() {
        if (mapPanelsStack.isEmpty()) {
            return false
        }
        val mode = getPanelNavigationPeek()
        return (mode == MapMode.EXPLORE_WORKSPACES)
    }

    /**
     * Returns whether current mode is `AVAILABLE_WORKSPACES_SHOWN`
     */
    public val isAvailableWorkspacesPanelShown: Boolean get() {
        if (mapPanelsStack.isEmpty()) {
            return false
        }
        val mode = getPanelNavigationPeek()
        return (mode == MapMode.AVAILABLE_WORKSPACES_SHOWN)
    }

    /**
     * Returns whether current mode is `AVAILABLE_MEETING_ROOMS_SHOWN`
     */
    public val isMeetingRoomsPanelShown: Boolean get() {
        if (mapPanelsStack.isEmpty()) {
            return false
        }
        val mode = getPanelNavigationPeek()
        return (mode == MapMode.AVAILABLE_MEETING_ROOMS_SHOWN)
    }

    /**
     * Returns whether current mode is `MULTIPLE_ASSIGNMENTS_SHOWN`
     */
    public val isMultipleAssignmentsPanelShown: Boolean get() {
        if (mapPanelsStack.isEmpty()) {
            return false
        }
        val mode = getPanelNavigationPeek()
        return (mode == MapMode.MULTIPLE_ASSIGNMENTS_SHOWN)
    }

    /**
     * Returns whether current mode is `POI_SCHEDULE_SHOWN`
     */
    public val isPoiScheduleShown: Boolean get() {
        // As with hotel booking, popPanelNavigation skips POI_SCHEDULE_SHOWN, so this turns false
        // after any pop.
        if (mapPanelsStack.isEmpty()) {
            return false
        }
        val mode = getPanelNavigationPeek()
        return (mode == MapMode.POI_SCHEDULE_SHOWN)
    }

    /**
     * Returns whether current mode is `MAP_LIST_SHOWN`
     */
    public val isMapListShown: Boolean get() {
        if (mapPanelsStack.isEmpty()) {
            return false
        }
        val mode = getPanelNavigationPeek()
        return (mode == MapMode.MAP_LIST_SHOWN)
    }

    /**
     * Returns whether current mode is `SEARCH_SHOWN`
     */
    public fun isSearchShown(): Boolean {
        if (mapPanelsStack.isEmpty()) {
            return false
        }
        val mode = getPanelNavigationPeek()
        return (mode == MapMode.SEARCH_SHOWN)
    }

    /**
     * Returns whether current mode is `FEATURE_SHOWN`
     */
    public val isFeatureInfoShown: Boolean get() {
        if (mapPanelsStack.isEmpty()) {
            return false
        }
        val mode = getPanelNavigationPeek()
        return (mode == MapMode.FEATURE_SHOWN)
    }

    /**
     * Returns whether current mode is `CURRENT_LOCATION_SHOWN`
     */
    public val isCurrentLocationInfoShown: Boolean get() {
        if (mapPanelsStack.isEmpty()) {
            return false
        }
        val mode = getPanelNavigationPeek()
        return (mode == MapMode.CURRENT_LOCATION_SHOWN)
    }

    /**
     * Returns whether current mode is `NAVIGATE`
     */
    public val isNavigationPanelShown: Boolean get() {
        if (mapPanelsStack.isEmpty()) {
            return false
        }
        val mode = getPanelNavigationPeek()
        return (mode == MapMode.NAVIGATE)
    }

    /**
     * Returns whether search is shown and the panel below it is `EXPLORE_CATEGORIES`
     */
    public val isSearchOpenedFromCategories: Boolean get() {
        // With fewer than two entries, the panel below is taken as EXPLORE and the result is
        // false. There is no empty guard here, so reading this with an empty stack re-seeds
        // EXPLORE.
        val previous = if (mapPanelsStack.size >= 2) mapPanelsStack[mapPanelsStack.size - 2].first else MapMode.EXPLORE
        return (getPanelNavigationPeek() == MapMode.SEARCH_SHOWN) &&  previous == MapMode.EXPLORE_CATEGORIES
    }

    public fun hasCategoryNavigationStateChanged(savedDisplayedCategory: BaseCategory?): Boolean {
        // Compares with equals, so it is true when exactly one of the two categories is null.
        return savedDisplayedCategory != displayedCategory
    }

    public val isDisplayingTopLevelCategories: Boolean get() {
        // clearPanelNavigation sets displayedCategory to null, so after it this is true only if
        // mapCategoryGroup is null too.
        return displayedCategory == MapManager.instance.mapCategoryGroup
    }

    /**
     * Opens poi info card with animation
     */
    fun showFeatureInfoCard(poi: Poi?, context: Context?, bookStartDate: Calendar? = null, bookEndDate: Calendar? = null, hasMultipleAssignments: Boolean = false, reservationAction: Reservation.ReservationAction? = null) {
        // The map becomes the extra data of the pushed entry. Title and subtitle use the poi's
        // first category and are null when poi is null.
        val data = mutableMapOf<String, Any?>()
        val category = poi?.categories?.firstOrNull()
        data["title"] = poi?.getTitle(context, category)
        data["subtitle"] = poi?.getSubtitle(context, category)
        // Workspaces are cleared for anything except a hotel or meeting-room IndoorsUnit,
        // including a null poi.
        if ((poi !is IndoorsUnit) || !(poi.isHotel || poi.isMeetingRoom)) {
            EventBus.getDefault().post(UIEvent(CLEAR_WORKSPACES))
        }
        // Booking dates and the reservation action are added only when given, so a missing key
        // means the value was not supplied.
        if (bookStartDate != null) {
            data["bookStartDate"] = bookStartDate
        }
        if (bookEndDate != null) {
            data["bookEndDate"] = bookEndDate
        }
        if (reservationAction != null) {
            data["reservationAction"] = reservationAction
        }
        if (hasMultipleAssignments) {
            // Both branches pass the poi's uniqueId; when it is null, the push stores "".
            pushPanelNavigation(MapMode.MULTIPLE_ASSIGNMENTS_SHOWN, poi?.uniqueId, data = data)
        } else {
            pushPanelNavigation(MapMode.FEATURE_SHOWN, poi?.uniqueId, data = data)
        }
    }
    /**
     * Opens schedule for POI
     */
    fun showPoiSchedule(poi: Poi?, day: Calendar? = null) {
        // A null poi changes nothing and posts nothing.
        if (poi == null) return
        // Set before the push, so it is already assigned when the delayed SHOW_POI_SCHEDULE event
        // is posted.
        poiForSchedule = poi
        val data = mutableMapOf<String, Any?>()
        // The key is stored even when day is null, unlike the optional keys of
        // showFeatureInfoCard.
        data["day"] = day
        pushPanelNavigation(MapMode.POI_SCHEDULE_SHOWN, poi.uniqueId, data = data)
    }
    /**
     * Opens hotel booking card for POI
     */
    fun showBookHotelInfoCard(poi: Poi?, startDate: Calendar? = null, endDate: Calendar? = null) {
        // A null poi changes nothing and posts nothing.
        if (poi == null) return
        val data = mutableMapOf<String, Any?>()
        // The poi and both dates are always stored, and the dates may be null. A pop from a panel
        // above this entry skips it.
        data["poi"] = poi
        data["startDate"] = startDate
        data["endDate"] = endDate
        pushPanelNavigation(MapMode.BOOK_HOTEL_POI_SHOWN, poi.uniqueId, data = data)
    }
}
