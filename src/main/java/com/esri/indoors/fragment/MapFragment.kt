package com.esri.indoors.fragment

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.GeodeticCurveType
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.GeometryType
import com.esri.arcgisruntime.geometry.LinearUnit
import com.esri.arcgisruntime.geometry.LinearUnitId
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.Polygon
import com.esri.arcgisruntime.geometry.Polyline
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.LocationDisplay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.mapping.view.ViewpointChangedEvent
import com.esri.arcgisruntime.mapping.view.ViewpointChangedListener
import com.esri.arcgisruntime.symbology.CompositeSymbol
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.arcgisruntime.symbology.SimpleFillSymbol
import com.esri.arcgisruntime.symbology.SimpleLineSymbol
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol
import com.esri.arcgisruntime.symbology.TextSymbol
import com.esri.arcgisruntime.tasks.networkanalysis.DirectionManeuver
import com.esri.indoors.IPSLocationDataSource
import com.esri.indoors.MainActivity
import com.esri.indoors.R
import com.esri.indoors.adapter.CalendarEventsListAdapter
import com.esri.indoors.adapter.DirectionsAdapter
import com.esri.indoors.adapter.PoiDetailsAdapter
import com.esri.indoors.adapter.SpaceTypeListAdapter
import com.esri.indoors.adapter.TravelModesAdapter
import com.esri.indoors.customComponents.DayAgenda
import com.esri.indoors.customComponents.LayerErrorBanner
import com.esri.indoors.helpers.AppLaunchActionsHelper
import com.esri.indoors.helpers.AppLaunchButton
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.CanceledException
import com.esri.indoors.helpers.IndoorsReservationModelHelper
import com.esri.indoors.helpers.LocationUpdateEvent
import com.esri.indoors.helpers.MapUpdateEvent
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.NetworkAnalysisHelper
import com.esri.indoors.helpers.OverrideMessageException
import com.esri.indoors.helpers.SmartLaunch
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.indoorsModel.IndoorsSchema
import com.esri.indoors.indoorsModel.IndoorsSchema.ReservationState
import com.esri.indoors.indoorsModel.IndoorsTravelMode
import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.indoorsModel.ReservationsLayer.ReservationType
import com.esri.indoors.locationTracking.LocationTrackingManager
import com.esri.indoors.managers.BookHotelPoiManager
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.CalendarManager
import com.esri.indoors.managers.CategoriesManager
import com.esri.indoors.managers.ListHotelManager
import com.esri.indoors.managers.ListMeetingRoomsManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.MultipleAssignmentsManager
import com.esri.indoors.managers.MyPlacesManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.managers.NavigationManager.MapMode
import com.esri.indoors.managers.PortalManager
import com.esri.indoors.managers.RouteManager
import com.esri.indoors.models.BaseCategory
import com.esri.indoors.models.CalendarEvent
import com.esri.indoors.models.IPSPosition
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Poi
import com.esri.indoors.models.Reservation
import com.esri.indoors.models.Reservation.ReservationAction
import com.esri.indoors.models.Workorder
import com.google.android.material.tabs.TabLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import io.realm.Realm
import java.util.Calendar
import kotlin.Unit
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import nl.komponents.kovenant.CancelablePromise
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.then
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import nl.komponents.kovenant.unwrap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MapFragment : Fragment()
{
    /**
     * Container of the panel content. setPanelHeight replaces its layout params so its weight
     * follows panelWeight, and setVisiblePanel swaps its background between the branded blue
     * drawable and the plain one depending on which header is visible.
     */
    private var panelContent: RelativeLayout? = null
    /**
     * Route button of the general info card. onActivityCreated enables it and sets its listener
     * only when the map has a transportation network; showPoiDetails re-evaluates it per POI, also
     * requiring a valid POI geometry.
     */
    private var calcRouteBtn: RelativeLayout? = null
    private var shareBtn: RelativeLayout? = null
    @JvmField
    var calcRouteProgressBar: ProgressBar? = null
    private var poiScheduleBtn: RelativeLayout? = null
    /**
     * The text of this button acts as its state: the click handler in showReservationDetails
     * compares it with the add_to_calendar and show strings to choose between adding the
     * reservation to the calendar app and opening the existing event.
     */
    private var reservationAddOrShowCalendarIcon: ImageView? = null
    private var reservationAddOrShowCalendarText: TextView? = null
    private var reservationAddOrShowCalendarBtn: RelativeLayout? = null
    private var poiScheduleBackBtn: ImageView? = null
    /**
     * Info-card containers for general POIs. The Content and ErrorContent children are toggled so
     * at most one is visible, and showDestinationDetails hides both while the POI is being
     * refreshed.
     */
    private var destinationDetailsLayout: ViewGroup? = null
    private var destinationDetailsLayoutErrorContent: ViewGroup? = null
    private var destinationDetailsLayoutContent: ViewGroup? = null
    /**
     * Swipe-refresh wrapper around the error content. Like the other info-card refresh views it is
     * disabled while showDestinationDetails loads and re-enabled, with a listener bound to the
     * shown POI, by the details method that renders the result.
     */
    private var destinationDetailsErrorSwipeRefresh: SwipeRefreshLayout? = null
    private var destinationDetailsErrorTextView: TextView? = null
    private var destinationDetailsProgressBar: ProgressBar? = null
    private var reservationDetailsErrorTextView: TextView? = null
    /**
     * Public counterparts for the reservation card. showDestinationDetails hides both the error
     * content and the content before each refresh, and showReservationDetails then makes exactly
     * one of them visible.
     */
    var reservationDetailsErrorSwipeRefresh: SwipeRefreshLayout? = null
    private var reservationDetailsLayout: ViewGroup? = null
    var reservationDetailsLayoutErrorContent: ViewGroup? = null
    var reservationDetailsLayoutContent: ViewGroup? = null
    /**
     * Workorder variant of the info card, built like the destination views; setPanelLayout shows
     * it instead of destinationDetailsLayout when called with isWorkorder true.
     */
    private var workorderDetailsLayout: ViewGroup? = null
    private var workorderDetailsLayoutErrorContent: ViewGroup? = null
    private var workorderDetailsLayoutContent: ViewGroup? = null
    private var workorderDetailsErrorSwipeRefresh: SwipeRefreshLayout? = null
    private var workorderDetailsErrorTextView: TextView? = null
    private var workorderDetailsProgressBar: ProgressBar? = null
    var reservationDetailsSwipeRefresh: SwipeRefreshLayout? = null
    /**
     * Handle strip at the top of the panel; setVisiblePanel switches its background and tint
     * together with panelContent so both match the visible header.
     */
    private var panelHandleView: View? = null
    private var schedulesHeaderLayout: RelativeLayout? = null
    private var bookWorkspacesHeaderLayout: RelativeLayout? = null
    private var bookWorkspacesLayout: RelativeLayout? = null
    private var poiScheduleHeaderLayout: ViewGroup? = null
    private var poiScheduleLayout: ViewGroup? = null
    private var destinationDetailsSwipeRefresh: SwipeRefreshLayout? = null
    private var workorderDetailsSwipeRefresh: SwipeRefreshLayout? = null

    /**
     * Set to true by hideProgressbar and never set back to false in this class. While it is false,
     * the connectivity receiver posts RESTART_IPS each time the network becomes available.
     */
    private var fingerprintLoadingFinished: Boolean = false
    /**
     * Single overlay holding the source and destination pins, available-unit pins and route lines.
     * setupMap creates it once; every add and remove helper does nothing while it is still null.
     */
    private var graphicsOverlay: GraphicsOverlay? = null

    /**
     * Height of the display in pixels.
     */
    var displayHeight: Int = 0
    /**
     * Passed to showRouteSelectionPanel when SHOW_ROUTE arrives. CLEAR_ROUTE_SEARCH and
     * CLEAR_NAVIGATION set it to false so the next route panel appears without the slide-in
     * animation; CLEAR_ROUTE sets it back to true.
     */
    var useAnimation = true

    /**
     * Sliding Up Panel Layout.
     */
    var slidingPanel: SlidingUpPanelLayout? = null
    private var poiScheduleProgressBar: ProgressBar? = null

    /**
     * Bound once in onCreateView; the private setter lets other classes read the map view without
     * replacing it.
     */
    var mapView: MapView? = null
        private set
    /**
     * Spacer below the floor picker. setFloorFragmentOffset sets its height to the part of the
     * screen covered by the panel, capped at half the display height.
     */
    var bottomPlaceholderView: View? = null
    /**
     * Transparent circle of size 0, paired with the polygon outline in showDestinationPoi so the
     * destination graphics still contain a point graphic that getDestinationGeometry can return.
     */
    private var emptyPointSymbol: SimpleMarkerSymbol? = null
    /**
     * These symbols are created lazily by the setup methods further down and reused afterwards;
     * each setup method skips creation when its field is already set or no activity is attached.
     */
    private var routeStartEndSymbol: SimpleMarkerSymbol? = null
    private var destinationSymbol: PictureMarkerSymbol? = null
    private var sourceSymbol: PictureMarkerSymbol? = null
    private var polygonDestinationSymbol: SimpleFillSymbol? = null
    private var routeSolidSymbol: SimpleLineSymbol? = null
    private var routeDashedSymbol: SimpleLineSymbol? = null
    /**
     * Displays the selected schedules day. It is refreshed from CalendarManager.calendar when a
     * tab is selected, when a date is picked and when setPanelLayout lays out the schedules mode.
     */
    @JvmField
    var schedulesDayDisplayText: TextView? = null
    @JvmField
    var reservationDetailsProgressBar: ProgressBar? = null
    /**
     * Hint shown when a schedules request returns no events; setNoEventsDataTextVisible chooses
     * its text and makes it visible.
     */
    private var schedulesNoDataText: TextView? = null

    /**
     * Id of the newest schedules request. Callbacks of updateCalendarEvents and updateMapEvents
     * compare it with their own id and drop results of any older request, so a slow reply cannot
     * overwrite newer data.
     */
    private var schedulesRequestId: Int = 0
    private var reservationShareBtn: RelativeLayout? = null
    private var reservationCalcRouteBtn: RelativeLayout? = null
    private var reservationCheckInBtn: RelativeLayout? = null
    private var reservationCheckOutBtn: RelativeLayout? = null
    private var reservationCancelBtn: RelativeLayout? = null
    private var categoriesManager: CategoriesManager? = null
    /**
     * Manager of the other-locations list. showMultipleAssignmentsForFeature hands it the details
     * layout before loading, and adjustPanelListView sizes its swipe-refresh view.
     */
    var multipleAssignmentsManager = MultipleAssignmentsManager()
    private var workorderCalcRouteBtn: RelativeLayout? = null
    private var workorderShareBtn: RelativeLayout? = null
    /**
     * Ringer mode seen at the last handled ringer broadcast. VolumeChangedReceiver ignores
     * broadcasts whose mode equals it and stores the new mode after handling a change.
     */
    private var previousRingerMode:Int = 0

    /**
     * The audio button flips this flag on each click, and the start navigation handler reapplies
     * it.
     *
     * Both the ringer receiver and the volume observer write this flag, and the last event wins.
     */
    private var isAudioOn: Boolean = true
    /**
     * Created on the first onResume and reused afterwards; registered for ringer mode broadcasts
     * in onResume and unregistered in onPause.
     */
    private var volumeChangedBroadcastReceiver: VolumeChangedReceiver? = null
    /**
     * Registered in onCreateView, unregistered and cleared in onDestroyView, so there is one
     * observer per created view.
     */
    private var settingsContentObserver: SettingsContentObserver? = null
    /**
     * Child fragment holding the floor picker. onActivityCreated restores it from the saved state
     * under the key savedFloorsFragment when possible and otherwise adds a new one; floor changes
     * and viewpoint changes update its floor list.
     */
    private var floorsFragment: FloorsFragment? = null

    /**
     * Manager of workspace lists. This fragment hands it header, list and filter views before each
     * display and reads its swipe-refresh views and hotelsList.
     */
    var listHotelManager = ListHotelManager(this@MapFragment)

    /**
     * Manager of meeting-room lists; showMeetingRooms gives it all header and filter views, and
     * adjustAvailableUnitsPins reads its meetingRoomsList for map pins.
     */
    val meetingRoomsManager = ListMeetingRoomsManager(this@MapFragment)
    /**
     * Created in onCreateView. Its realm is reassigned in onStart because this fragment opens a
     * new Realm instance on every start.
     */
    private var myPlacesManager:MyPlacesManager? = null
    private var audioBtn: ImageView? = null
    /**
     * Set to true in every onPause; this class only writes it.
     */
    var isAppBroughtToForegroundFromBackground = false
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Unique ID of the POI whose refresh showDestinationDetails started last. The refresh failure
     * handler acts only while its own ID still matches, so a late failure for an earlier POI does
     * not replace the card now shown.
     */
    var refreshingPoiUniqueId: String? = null
    private var workorderAppLaunchBtn: RelativeLayout? = null
    /**
     * Compass button. Tapping toggles compass navigation mode, and its rotation is set to the
     * negative of the map rotation or heading, so it turns against the map.
     */
    private var compassBtn: ImageView? = null
    private var locateMeBtn: ImageView? = null
    /**
     * Created with the first schedules result in updateCalendarEventsList and reused. The tab
     * listener feeds it cached events, and the sort dialog reads and changes its sort type.
     */
    private var calendarEventsListAdapter: CalendarEventsListAdapter? = null

    /**
     * Banner showing map layer errors; refreshed once in onActivityCreated and on each
     * UPDATE_LAYER_ERROR_BANNER event.
     */
    private var mapLayerErrorBanner: LayerErrorBanner? = null

    //Ips current location header views
    private var currentLocationLayout: LinearLayout? = null
    private var currentLocationBackBtn: ImageView? = null
    private var currentLocationHeaderLayout: RelativeLayout? = null
    @JvmField
    var currentLocationCalcRouteProgressBar: ProgressBar? = null
    @JvmField
    var currentLocationRouteBtn: ImageView? = null

    private var hotelEquipmentFilterLayout: RelativeLayout? = null
    private var destCurrentLocationIcon: ImageView? = null
    @JvmField
    var destCurrentLocationTextView: TextView? = null
    var destCurrentLocationClickableText: RelativeLayout? = null
    private var destAssignedToAreaTextView: TextView? = null
    private var destMultipleAssignmentsTextView: TextView? = null
    private var hotelFiltersHeader: RelativeLayout? = null
    private var hotelFiltersHeaderTitle: TextView? = null

    private var myPlacesHeaderLayout: RelativeLayout? = null
    private var detailsList: ListView? = null
    @JvmField
    var currentLocationTitle: TextView? = null
    var currentLocationDistanceText: TextView? = null
    @JvmField
    var currentLocationAwayFromText: TextView? = null
    private var multipleAssignmentsDetailsLayout: RelativeLayout? = null

    private var myPlacesDetailsLayout: RelativeLayout? = null
    private var spaceTypeListAdapter: SpaceTypeListAdapter? = null
    private var categoriesDetailsLayout: RelativeLayout? = null
    private var meetingRoomsLayout: RelativeLayout? = null
    private var meetingRoomsHeaderLayout: RelativeLayout? = null

    private var schedulesCalendarImageView: ImageView? = null
    private var schedulesCalendarNoPermission: RelativeLayout? = null
    private var schedulesCalendarEventsListView: RecyclerView? = null
    private var workspaceListView: RecyclerView? = null
    private var spaceTypeListView: RecyclerView? = null
    private var spaceTypeCount: TextView? = null
    private var spaceTypeLayout: RelativeLayout? = null
    private var areaTypeListView: RecyclerView? = null
    private var areaTypeCount: TextView? = null
    private var areaTypeLayout: RelativeLayout? = null

    private var poiLocationChangeTitle: TextView? = null
    private var savePlacesText: TextView? = null
    private var savePlacesIcon: ImageView? = null
    private var savePlacesBtn: RelativeLayout? = null

    private var appLaunchBtn: RelativeLayout? = null
    private var appLaunchIcon: ImageView? = null
    private var appLaunchText: TextView? = null
    private var workorderAppLaunchIcon: ImageView? = null
    private var workorderAppLaunchText: TextView? = null
    private var contactBtn: RelativeLayout? = null
    private var createMeetingBtn: RelativeLayout? = null
    private var meetingRoomsDurationFilterLayout: RelativeLayout? = null

    /**
     * Last envelope returned by MapManager.zoomToFeaturePoi. zoomToFeaturePoi keeps the old value
     * when none is returned, and calculateRouteOrShowSelection zooms back to it after refreshing
     * the destination.
     */
    private var currentMapViewEnvelope: Envelope? = null

    /**
     * Identify request started by the last map tap or point lookup. showFeature cancels it when it
     * is not done before starting a new one, so only the newest lookup reaches the info card.
     */
    private var currentIdentifyPromise : CancelablePromise<Poi?, Exception>? = null

    /**
     * Backdrop of the positioning loading indicator; after loading finishes it pulses together
     * with the locate-me button.
     */
    private var percentageBackgroundView: View? = null

    /**
     * The value is in dp, not pixels. On a screen with density 3.0 it is 60 px, and on density 1.5
     * it is 30 px.
     *
     * Initial top placeholder height in dp, restored when navigation or the route is cleared.
     */
    private var topPlaceholderViewInitialHeightDp: Int = 20
    /**
     * Every method that touches this text hides it, so loading progress values are only logged.
     */
    private var percentageTextView: TextView? = null

    private var destTitle: TextView? = null
    private var destSubtitle: TextView? = null

    private var poiScheduleTitle: TextView? = null
    private var poiScheduleSubtitle: TextView? = null
    var poiScheduleAgenda: DayAgenda? = null

    private var poiBookBtn: RelativeLayout? = null

    private var destinationTime: TextView? = null
    private var destinationDistanceAndArrivalTimeDetails: TextView? = null
    private var startNavigationButton: Button? = null
    private var exitNavigationButton: Button? = null
    private var directionsList: ListView? = null

    /**
     * Index of the maneuver shown in the navigation header. The previous and next buttons clamp it
     * to the maneuver list, clearDirectionView resets it to 0, and showDirectionInstruction reads
     * it.
     */
    private var directionManeuverIndex: Int = 0
    private var menuBtn: ImageView? = null
    var searchBtn: ImageView? = null
    /**
     * Positioning loading indicator and its mask. hideProgressbar and the error paths always hide
     * both together.
     */
    private var loadingIndoorPositioningProgressBar: ProgressBar? = null
    private var loadingIndoorPositioningProgressBarMask: ImageView? = null
    private var directionsDetailsLayout: LinearLayout? = null
    private var workorderDetailsList: ListView? = null
    private var destinationHeaderLayout: RelativeLayout? = null
    private var workspacesHeaderLayout: RelativeLayout? = null
    private var categoriesHeaderLayout: RelativeLayout? = null
    private var directionsHeaderLayout: RelativeLayout? = null
    private var schedulesDetailsLayout: RelativeLayout? = null
    private var destinationTitle: TextView? = null

    private var workspacesDetailsLayout: RelativeLayout? = null
    private var hotelDurationLayout: RelativeLayout? = null
    private var hotelSiteFilterLayout: RelativeLayout? = null
    private var workspacesFilterImageView: ImageView? = null
    private var workspacesSortImageView: ImageView? = null
    private var workspacesDurationImageView: ImageView? = null

    /**
     * IPS location data source.
     */
    private var ipsLocationDataSource: IPSLocationDataSource? = null

    private var meetingRoomsFloorFilterHeader: RelativeLayout? = null
    private var meetingRoomsFloorFilterLayout: RelativeLayout? = null
    private var meetingRoomsDurationFilterHeader: RelativeLayout? = null
    private var meetingRoomsFloorBldFilterLayout: RelativeLayout? = null
    private var meetingRoomFloorBldFilterHeader: RelativeLayout? = null
    private var meetingRoomsBldFilterHeader: RelativeLayout? = null
    private var meetingRoomsBldFilterLayout: RelativeLayout? = null
    private var meetingRoomsSiteFilterLayout: RelativeLayout? = null
    private var meetingRoomsEquipmentFilterLayout: RelativeLayout? = null
    /**
     * Do-not-show-again check box inside dialogOnErrorView. Both error dialogs share it; each
     * replaces its change listener so the choice is saved to that dialog's own preference.
     */
    private var checkBox: CheckBox? = null

    private var schedulesDayPicker: View? = null
    var schedulesDayPickerArrow: ImageView? = null
    private var schedulesTabLayout: TabLayout? = null
    private var schedulesFilterImageView: ImageView? = null

    /**
     * Calendar Board fields.
     */
    private var schedulesSortImageView: ImageView? = null

    /**
     * Direction Panel fields.
     */
    private var btnPrevDirection: ImageView? = null
    private var btnNextDirection: ImageView? = null

    private var emptyView: TextView? = null
    /**
     * Pin marking units listed as bookable; created once by setUpAvailableUnitsSymbol and used by
     * showAvailableUnitsPins.
     */
    private var availableUnitsSymbol : PictureMarkerSymbol ? = null
    /**
     * Symbols for a tracked person's last known location: a filled accuracy circle and a pushpin
     * that getLklDestinationSymbol combines into the composite marker.
     */
    private var lklAccuracySymbol : SimpleFillSymbol ? = null
    private var lklPushpinSymbol : PictureMarkerSymbol ? = null
    private var homeOfficeSymbol : PictureMarkerSymbol ? = null
    private var routeCurrentSymbol : SimpleLineSymbol ? = null
    /**
     * Highlight of the current maneuver, kept in routeHighlightGraphicsOverlay. It is replaced for
     * every shown instruction and removed when navigation is exited or cleared.
     */
    private var routeCurrentGraphic : Graphic ? = null
    /**
     * Graphics last built for the destination, source and available units. Removing them from the
     * overlay leaves these lists intact, so adjustSourceDestinationPins can redraw the same
     * graphics after a floor change; only the clear methods set them to null.
     */
    private var destinationGraphics: List<Graphic>? = null
    private var sourceGraphics: List<Graphic>? = null
    private var availableUnitsGraphics: List<Graphic>? = null
    private var directionTextView: TextView? = null
    /**
     * Created anew in every onResume and shut down in onPause, so a speech engine exists only
     * while the fragment is resumed.
     */
    private var textToSpeech: TextToSpeech? = null

    private var directionIconImageView: ImageView? = null
    /**
     * Pulse animation shared by the locate-me button and the loading backdrop. It is stopped on
     * the first position update, or 30 seconds after loading finished if no position arrived.
     */
    private var pulseAnimation: Animation? = null

    /**
     * True when no synced calendar is selected for use or calendar read permission is missing.
     * updateCalendarEvents recomputes it for each request, and it decides whether the set-up hint
     * or the no-events text is shown.
     */
    private var showCalendarNotSetUpHint = true

    /**
     * Kept so the connectivity receiver can dismiss the server error dialog once the network
     * returns.
     */
    private var dialogOnServerError: AlertDialog? = null
    /**
     * One view inflated once and shared by both error dialogs. A view can have only one parent, so
     * each dialog first removes it from the previous dialog's layout before calling setView.
     */
    private var dialogOnErrorView: View? = null

    // A weight of 1 is replaced by the weight adjusted for the current context
    /**
     * Fraction of the anchored panel height given to lists in the collapsed or anchored state.
     *
     * The default matches the EXPLORE mode weight.
     *
     * Fraction used in anchor and height calculations. The booking views raise it to 1 before
     * anchoring.
     */
    var panelWeight = 0.4f
        set(value) {
            // A value of exactly 1 is replaced by 1 minus the share of a 25 dp status bar in the
            // display height. Example: if dpToPx gives 75 px for 25 dp on a 2400 px display, 1 -
            // 75/2400 = 0.96875 is stored. Any other value is stored as is.
            field = if (value == 1f) getAdjustedPanelWeight(context) else value
        }

    /**
     * Request codes for calendar permission. A granted request with 321 opens the calendars panel,
     * a granted request with 322 returns with no further action, and a denial under either code
     * offers the app settings.
     */
    private var showCalendarAccountFragmentCode = 321
    private var doNotShowCalendarAccountFragmentCode = 322

    /**
     * Opened with Realm.getDefaultInstance in onStart and closed in onStop. Saved places, deep
     * link parsing and the synced calendar lookup read it, so these work only between the two
     * calls.
     */
    private var realm: Realm? = null
    /**
     * Separate overlay for the current maneuver highlight, added to the map view once by
     * setupRouteHighlightGraphics.
     */
    private var routeHighlightGraphicsOverlay: GraphicsOverlay? = null

    /**
     * Top layout.
     */
    private var dragView: RelativeLayout? = null
    /**
     * Action string of the last LocationUpdateEvent that set it. The locate-me click handler
     * branches on its error values before it tries to zoom to the user.
     */
    private var locationStatus: String? = null

    /**
     * Set to true on ROUTE_CALCULATED and to false on NO_ROUTE_AVAILABLE.
     *
     * ROUTE_SHOWN shows directions only while this is true.
     */
    var routingPossible = false
    /**
     * Error carried by the last initialization error event; onIPSInitializationError builds its
     * title and message from it.
     */
    private var locationError: Exception? = null
    /**
     * Navigation header with the current instruction and the previous and next buttons.
     * SHOW_NAVIGATION shows it; most other route events hide it.
     */
    private var routingTop: RelativeLayout? = null

    /**
     * Selection Layout fields.
     */
    var routeSelectionLayout: RelativeLayout? = null

    // A broadcast receiver to listen to network connectivity.
    // When the network becomes available before the fingerprints finished loading, indoor positioning is restarted.
    private val connectivityBroadcastReceiver: BroadcastReceiver =  object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // isInitialStickyBroadcast is true for the stored broadcast replayed at registration,
            // so only connectivity changes that happen afterwards reach the else branch.
            if (isInitialStickyBroadcast) {
                // During this time, the network information isn't yet available
            } else if(context != null) {
                // Try to restart indoor positioning only if it hasn't already been started before
                if(Utilities.isNetworkAvailable(context) && !fingerprintLoadingFinished) {
                    // Reached only while fingerprintLoadingFinished is false, so positioning that
                    // already finished or ended with an error is not restarted.
                    showProgressbar()
                    // Ask for indoor positioning to be restarted
                    EventBus.getDefault().post(UIEvent("RESTART_IPS"))
                    // If the dialog is currently displayed, dismiss it
                    if(dialogOnServerError != null) {
                        // The dialog may still be null if no server error was shown yet; the outer
                        // null check guards the !! calls.
                        if(dialogOnServerError!!.isShowing) {
                            dialogOnServerError!!.dismiss()
                        }
                    }
                }
            }
        }
    }

    /**
     * Only ever changed from true to false, so just the first ringer broadcast over the fragment's
     * whole life is skipped, not the first after each onResume.
     */
    private var isFirstVolumeChangedEvent = true

    companion object  {
        /**
         * Simple class name used as log tag. The member TAG declared further down has the same
         * value and is the one that code inside the class resolves to.
         */
        val TAG = MapFragment::class.java.simpleName

        /**
         * Factory with no arguments; the fragment uses no arguments bundle.
         */
        fun newInstance(): MapFragment {
            return MapFragment()
        }
    }

    /**
     * Spacer above the map content. Its height becomes 70 dp while navigating, 90 or 135 dp with
     * the route selection panel, and is restored to topPlaceholderViewInitialHeightDp when
     * navigation or the route is cleared.
     */
    private var topPlaceholderView: View? = null
    private var bookHotelPoiLayout: ViewGroup? = null
    private var bookHotelPoiHeaderLayout: ViewGroup? = null
    /**
     * One instance for the fragment's whole life; onCreateView gives it the header and details
     * views again each time a view is created.
     */
    private val bookHotelPoiManager = BookHotelPoiManager()

    /**
     * Route line graphics currently drawn. showRoutingSymbol replaces the list and
     * clearRouteGraphics removes each graphic from the overlay before emptying it.
     */
    private var routeGraphics = mutableListOf<Graphic>()

    /**
     * Inflates the map layout and binds every view reference. Listeners are wired later in
     * onActivityCreated, which runs after this method, so every field used there must be assigned
     * here.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView = inflater.inflate(R.layout.fragment_map, container, false)

        mapView = rootView?.findViewById(R.id.map_view)
        slidingPanel = rootView?.findViewById(R.id.sliding_panel)
        dragView = rootView?.findViewById(R.id.top_drag_view)
        detailsList = rootView?.findViewById(R.id.details_list)
        workorderDetailsList = rootView?.findViewById(R.id.workorder_details_list)
        directionsList = rootView?.findViewById(R.id.directions_list)
        destinationTitle = rootView?.findViewById(R.id.destination_title)
        destinationTime = rootView?.findViewById(R.id.destination_time)
        poiLocationChangeTitle = rootView?.findViewById(R.id.poi_location_change_title)
        destinationDistanceAndArrivalTimeDetails = rootView?.findViewById(R.id.destination_distance_arrival_time)
        emptyView = rootView?.findViewById(R.id.empty_view)
        destTitle = rootView?.findViewById(R.id.dest_title)
        destSubtitle = rootView?.findViewById(R.id.dest_subtitle)

        destCurrentLocationIcon = rootView?.findViewById(R.id.current_location_icon)
        destCurrentLocationClickableText = rootView?.findViewById(R.id.current_location_clickable_text)
        destCurrentLocationTextView = rootView?.findViewById(R.id.current_location_text_view)

        destMultipleAssignmentsTextView = rootView?.findViewById(R.id.dest_multiple_assignments_title)
        destAssignedToAreaTextView = rootView?.findViewById(R.id.dest_assigned_to_area_title)

        percentageBackgroundView = rootView?.findViewById(R.id.background_progress_bar)
        percentageTextView = rootView?.findViewById(R.id.textView_percentage_while_loading_indoor_positioning)

        calcRouteBtn = rootView?.findViewById(R.id.calculate_layout)
        workorderCalcRouteBtn = rootView?.findViewById(R.id.workorder_calculate_layout)
        reservationCalcRouteBtn = rootView?.findViewById(R.id.reservation_calculate_layout)
        menuBtn = rootView?.findViewById(R.id.button_menu)
        contactBtn = rootView?.findViewById(R.id.contact_layout)
        savePlacesBtn = rootView?.findViewById(R.id.save_layout)
        savePlacesIcon = rootView?.findViewById(R.id.save_button)
        savePlacesText = rootView?.findViewById(R.id.save_text)
        shareBtn = rootView?.findViewById(R.id.share_layout) // directions screen place
        workorderShareBtn = rootView?.findViewById(R.id.workorder_share_layout) // workorder screen place
        reservationShareBtn = rootView?.findViewById(R.id.reservation_share_layout)
        workorderAppLaunchBtn = rootView?.findViewById(R.id.workorder_app_launch_layout)
        workorderAppLaunchIcon = rootView?.findViewById(R.id.workorder_app_launch_icon)
        workorderAppLaunchText = rootView?.findViewById(R.id.workorder_app_launch_text)
        appLaunchBtn = rootView?.findViewById(R.id.app_launch_layout)
        appLaunchIcon = rootView?.findViewById(R.id.app_launch_icon)
        appLaunchText = rootView?.findViewById(R.id.app_launch_text)
        reservationAddOrShowCalendarBtn = rootView?.findViewById(R.id.reservation_add_to_calendar_layout)
        reservationAddOrShowCalendarText = reservationAddOrShowCalendarBtn?.findViewById(R.id.reservation_add_to_calendar_text)
        reservationAddOrShowCalendarIcon = reservationAddOrShowCalendarBtn?.findViewById(R.id.reservation_add_to_calendar_icon)
        reservationCheckInBtn = rootView?.findViewById(R.id.reservation_check_in_layout)
        reservationCheckOutBtn = rootView?.findViewById(R.id.reservation_check_out_layout)
        reservationCancelBtn = rootView?.findViewById(R.id.reservation_cancel_layout)
        poiScheduleBtn = rootView?.findViewById(R.id.poi_schedule_btn)
        poiBookBtn = rootView?.findViewById(R.id.poi_book_btn)
        panelContent = rootView?.findViewById(R.id.panel_content)
        destinationHeaderLayout = rootView?.findViewById(R.id.destination_header)
        destinationDetailsLayout = rootView?.findViewById(R.id.destination_details)

        destinationDetailsSwipeRefresh = rootView?.findViewById(R.id.destination_details_swipe_refresh)
        destinationDetailsErrorSwipeRefresh = rootView?.findViewById(R.id.destination_details_error_swipe_refresh)
        destinationDetailsProgressBar = rootView?.findViewById(R.id.destination_details_progress_bar)
        destinationDetailsLayoutContent = rootView?.findViewById(R.id.destination_details_content)
        destinationDetailsLayoutErrorContent = rootView?.findViewById(R.id.destination_details_error_content)
        destinationDetailsErrorTextView = rootView?.findViewById(R.id.destination_details_error_text_view)

        workorderDetailsLayout = rootView?.findViewById(R.id.workorder_details)
        workorderDetailsSwipeRefresh = rootView?.findViewById(R.id.workorder_details_swipe_refresh)
        workorderDetailsErrorSwipeRefresh = rootView?.findViewById(R.id.workorder_details_error_swipe_refresh)
        workorderDetailsProgressBar = rootView?.findViewById(R.id.workorder_details_progress_bar)
        workorderDetailsLayoutContent = rootView?.findViewById(R.id.workorder_details_content)
        workorderDetailsLayoutErrorContent = rootView?.findViewById(R.id.workorder_details_error_content)
        workorderDetailsErrorTextView = rootView?.findViewById(R.id.workorder_details_error_text_view)

        reservationDetailsLayout = rootView?.findViewById<ViewGroup?>(R.id.reservation_details)
        reservationDetailsSwipeRefresh = rootView?.findViewById<SwipeRefreshLayout?>(R.id.reservation_details_swipe_refresh)
        reservationDetailsErrorSwipeRefresh = rootView?.findViewById<SwipeRefreshLayout?>(R.id.reservation_details_error_swipe_refresh)
        reservationDetailsProgressBar = rootView?.findViewById<ProgressBar?>(R.id.reservation_details_progress_bar)
        reservationDetailsLayoutContent = rootView?.findViewById<ViewGroup?>(R.id.reservation_details_content)
        reservationDetailsLayoutErrorContent = rootView?.findViewById<ViewGroup?>(R.id.reservation_details_error_content)
        reservationDetailsErrorTextView = rootView?.findViewById<TextView?>(R.id.reservation_details_error_text_view)

        currentLocationHeaderLayout = rootView?.findViewById(R.id.current_location_header)
        currentLocationLayout = rootView?.findViewById(R.id.current_location)

        poiScheduleHeaderLayout = rootView?.findViewById(R.id.poi_schedule_header)
        poiScheduleLayout = rootView?.findViewById(R.id.poi_schedule_layout)
        bookHotelPoiHeaderLayout = rootView?.findViewById(R.id.book_hotel_poi_header)
        bookHotelPoiLayout = rootView?.findViewById(R.id.book_hotel_poi_layout)
        // These calls run on every view creation because bookHotelPoiManager outlives the view and
        // must point at the new views.
        bookHotelPoiManager.setHeaderView(bookHotelPoiHeaderLayout, activity)
        bookHotelPoiManager.setDetailsView(bookHotelPoiLayout)

        multipleAssignmentsDetailsLayout = rootView?.findViewById(R.id.multiple_assignments_details)
        directionsHeaderLayout = rootView?.findViewById(R.id.directions_header)
        directionsDetailsLayout = rootView?.findViewById(R.id.directions_details)
        topPlaceholderView = rootView?.findViewById(R.id.placeholder_view_top)
        bottomPlaceholderView = rootView?.findViewById(R.id.placeholder_view_bottom)
        categoriesHeaderLayout = rootView?.findViewById(R.id.categories_header)
        categoriesDetailsLayout = rootView?.findViewById(R.id.categories_details)
        // A new CategoriesManager is created per view. Its callbacks resize the panel whenever its
        // POI list or category grid changes, because the panel height depends on the content
        // shown.
        categoriesManager = CategoriesManager()
        categoriesManager?.setHeaderView(categoriesHeaderLayout, activity)
        categoriesManager?.setDetailsView(categoriesDetailsLayout, activity)
        categoriesManager?.setOnPoiListUpdate {
            setPanelHeight()
            categoriesDetailsLayout?.requestLayout()
        }
        categoriesManager?.setOnCategoryGridUpdate {
            setPanelLayout()
            setPanelHeight()
            categoriesDetailsLayout?.requestLayout()
        }
        loadingIndoorPositioningProgressBar = rootView?.findViewById(R.id.progressbar_loading_indoor_positioning)
        loadingIndoorPositioningProgressBarMask = rootView?.findViewById(R.id.progressbar_loading_indoor_positioning_mask)
        calcRouteProgressBar = rootView?.findViewById(R.id.route_calculate_progress_bar)
        locateMeBtn = rootView?.findViewById(R.id.button_locate_me)
        compassBtn = rootView?.findViewById(R.id.button_compass)
        audioBtn = rootView?.findViewById(R.id.button_audible_directions)
        searchBtn = rootView?.findViewById(R.id.button_search)
        routeSelectionLayout = rootView?.findViewById(R.id.route_selection)
        startNavigationButton = rootView?.findViewById(R.id.button_start)
        exitNavigationButton = rootView?.findViewById(R.id.button_exit)
        routingTop = rootView?.findViewById(R.id.routing_top)
        btnPrevDirection = rootView?.findViewById(R.id.prev_button)
        btnNextDirection = rootView?.findViewById(R.id.next_button)
        directionTextView = rootView?.findViewById(R.id.direction_text)
        directionIconImageView = rootView?.findViewById(R.id.direction_icon)
        panelHandleView = rootView?.findViewById(R.id.mid_view)
        // Inflated without a parent because AlertDialog.Builder.setView later attaches it to a
        // dialog.
        dialogOnErrorView = layoutInflater.inflate(R.layout.dialog_on_server_error, null)
        checkBox = dialogOnErrorView?.findViewById(R.id.checkBox_onServerError)
        schedulesHeaderLayout = rootView?.findViewById(R.id.schedules_header)
        schedulesDetailsLayout = rootView?.findViewById(R.id.schedules_details)
        schedulesTabLayout = schedulesHeaderLayout?.findViewById(R.id.schedules_tab_layout)
        schedulesDayPicker = schedulesHeaderLayout?.findViewById(R.id.schedule_date_picker)
        schedulesDayDisplayText = schedulesHeaderLayout?.findViewById(R.id.date_text)
        schedulesDayPickerArrow = schedulesHeaderLayout?.findViewById(R.id.date_down_arrow)
        schedulesSortImageView = schedulesHeaderLayout?.findViewById(R.id.sort_image)
        schedulesCalendarImageView = schedulesHeaderLayout?.findViewById(R.id.calendar_image)
        schedulesFilterImageView = schedulesHeaderLayout?.findViewById(R.id.filter_image)
        schedulesCalendarEventsListView = schedulesDetailsLayout?.findViewById(R.id.schedules_list)
        schedulesCalendarEventsListView?.layoutManager = LinearLayoutManager(context)
        schedulesCalendarNoPermission = schedulesDetailsLayout?.findViewById(R.id.no_permission_hint)
        swipeRefreshLayout = rootView?.findViewById(R.id.swipe_refresh_schedules_details)
        schedulesNoDataText = rootView?.findViewById(R.id.no_events_hint)

        myPlacesManager = MyPlacesManager()
        // On the first creation realm is still null, since onStart opens it later; onStart then
        // assigns the opened instance to myPlacesManager.
        myPlacesManager?.realm = realm
        myPlacesHeaderLayout = rootView?.findViewById(R.id.places_header)
        myPlacesDetailsLayout = rootView?.findViewById(R.id.places_details)
        myPlacesManager?.setDetailsView(myPlacesDetailsLayout, activity)
        // The same Animation object is started on two views by startPulseAnimation.
        pulseAnimation = AnimationUtils.loadAnimation(activity, R.anim.heart_pulse)
        mapLayerErrorBanner = rootView?.findViewById(R.id.map_layer_error_banner)
        // The banner also reports layers that are not feature service layers.
        mapLayerErrorBanner?.includeNotAFeatureServiceLayers = true

        currentLocationBackBtn = currentLocationHeaderLayout?.findViewById(R.id.current_location_back_button)
        currentLocationTitle = currentLocationHeaderLayout?.findViewById(R.id.current_location_title)
        currentLocationCalcRouteProgressBar = currentLocationHeaderLayout?.findViewById(R.id.current_location_route_calculate_progress_bar)
        currentLocationDistanceText= currentLocationLayout?.findViewById(R.id.current_location_distance_text)
        currentLocationAwayFromText = currentLocationLayout?.findViewById(R.id.current_location_away_from_text)
        currentLocationRouteBtn = currentLocationHeaderLayout?.findViewById(R.id.current_location_route_btn)

        // The audio button is hidden by default
        audioBtn?.visibility = View.GONE
        // Only read to give the observer its starting music volume.
        val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // The main-looper handler makes onChange run on the main thread, where toggleAudioMode
        // changes the audio icon view.
        settingsContentObserver = SettingsContentObserver(audioManager, Handler(Looper.getMainLooper()))
        // The observer is registered each time the view is created, with notifyForDescendants set
        // to true. It therefore hears every change under Settings.System, not only the root URI.
        // onDestroyView unregisters it, so it hears no changes after this view is gone.
        settingsContentObserver?.let {
            // The second argument, true, is notifyForDescendants.
            context?.contentResolver?.registerContentObserver(
                Settings.System.CONTENT_URI, true,
                it
            )
        }

        poiScheduleBackBtn = poiScheduleHeaderLayout?.findViewById(R.id.poi_schedule_back_button)
        poiScheduleTitle = poiScheduleHeaderLayout?.findViewById(R.id.poi_schedule_title)
        poiScheduleSubtitle = poiScheduleHeaderLayout?.findViewById(R.id.poi_schedule_subtitle)
        poiScheduleProgressBar = poiScheduleHeaderLayout?.findViewById(R.id.poi_schedule_progress_bar)
        poiScheduleAgenda = poiScheduleLayout?.findViewById(R.id.poi_schedule_agenda)
        // The agenda controls the schedule progress bar itself while it loads events.
        poiScheduleAgenda?.progressBar = poiScheduleProgressBar

        workspacesDetailsLayout = rootView?.findViewById(R.id.workspace_details)
        workspacesHeaderLayout = rootView?.findViewById(R.id.workspaces_header)
        workspaceListView = rootView?.findViewById(R.id.workspace_list)
        // A RecyclerView lays out nothing without a layout manager, so each list gets a vertical
        // LinearLayoutManager here, once per view.
        workspaceListView?.layoutManager = LinearLayoutManager(context)
        spaceTypeListView = rootView?.findViewById(R.id.space_type_list)
        spaceTypeListView?.layoutManager = LinearLayoutManager(context)
        areaTypeListView = rootView?.findViewById(R.id.area_type_list)
        areaTypeListView?.layoutManager = LinearLayoutManager(context)
        bookWorkspacesLayout = rootView?.findViewById(R.id.book_workspace_details)
        bookWorkspacesHeaderLayout = rootView?.findViewById(R.id.book_workspaces_header)
        workspacesFilterImageView = rootView?.findViewById(R.id.area_space_filter)
        workspacesSortImageView = rootView?.findViewById(R.id.sort_distance_filter)
        workspacesDurationImageView = rootView?.findViewById(R.id.duration_filter)
        spaceTypeLayout = rootView?.findViewById(R.id.space_type_details)
        areaTypeLayout = rootView?.findViewById(R.id.area_type_details)
        hotelDurationLayout = rootView?.findViewById(R.id.duration_layout)
        spaceTypeCount = rootView?.findViewById(R.id.space_type_count)
        areaTypeCount = rootView?.findViewById(R.id.area_type_count)

        hotelSiteFilterLayout = rootView?.findViewById(R.id.hotels_site_filter_details)
        hotelEquipmentFilterLayout = rootView?.findViewById(R.id.hotel_equipment_details)
        hotelFiltersHeader = rootView?.findViewById(R.id.hotel_filters_header)
        hotelFiltersHeaderTitle = rootView?.findViewById(R.id.hotel_filters_header_title)

        meetingRoomsLayout = rootView?.findViewById(R.id.meeting_rooms_details)
        meetingRoomsHeaderLayout = rootView?.findViewById(R.id.available_meeting_rooms_header)
        meetingRoomsDurationFilterLayout = rootView?.findViewById(R.id.available_meeting_rooms_duration_filter)
        meetingRoomsDurationFilterHeader = rootView?.findViewById(R.id.available_meeting_rooms_duration_filter_header)
        meetingRoomsFloorBldFilterLayout  = rootView?.findViewById(R.id.available_meeting_rooms_lvl_bld_filters)
        meetingRoomFloorBldFilterHeader  = rootView?.findViewById(R.id.available_meeting_rooms_lvl_bld_filter_header)
        meetingRoomsFloorFilterHeader = rootView?.findViewById(R.id.meeting_rooms_floor_filter_header)
        meetingRoomsBldFilterHeader  = rootView?.findViewById(R.id.meeting_rooms_floor_filter_header)
        meetingRoomsBldFilterLayout  = rootView?.findViewById(R.id.meeting_rooms_bld_filter_details)
        meetingRoomsSiteFilterLayout = rootView?.findViewById(R.id.meeting_rooms_site_filter_details)
        meetingRoomsEquipmentFilterLayout = rootView?.findViewById(R.id.meeting_room_equipment_details)
        meetingRoomsFloorFilterLayout= rootView?.findViewById(R.id.meeting_rooms_floor_filter_details)
        createMeetingBtn = rootView?.findViewById(R.id.reserve_meeting_btn)

        // Without location permission no positioning will load, so the indicator is hidden at
        // once. hideProgressbar also sets fingerprintLoadingFinished, which keeps the connectivity
        // receiver from restarting positioning.
        if (!Utilities.hasPermissionToAccessLocation(context)) {
            hideProgressbar()
        }
        // Runs last because it tints views bound above.
        applyBranding()
        return rootView
    }

    /**
     * Called for every final positioning status (finished, web map, each error) and whenever no
     * positioning will load. The flag it sets tells the connectivity receiver that no restart is
     * needed.
     */
    private fun hideProgressbar(){
        loadingIndoorPositioningProgressBar?.visibility = View.GONE
        loadingIndoorPositioningProgressBarMask?.visibility = View.GONE
        percentageTextView?.visibility = View.GONE
        percentageBackgroundView?.visibility = View.GONE
        fingerprintLoadingFinished = true
    }

    /**
     * Leaves fingerprintLoadingFinished unchanged, so showing the indicator for a restart does not
     * reset that state.
     */
    fun showProgressbar() {
        loadingIndoorPositioningProgressBar?.visibility = View.VISIBLE
        loadingIndoorPositioningProgressBarMask?.visibility = View.VISIBLE
        percentageTextView?.visibility = View.GONE
        percentageBackgroundView?.visibility = View.VISIBLE
    }

    /**
     * The progress value is only logged; the backdrop is made visible and the percentage text
     * stays hidden.
     */
    private fun updateProgressBar(progress: Int) {
        Log.d(TAG, "progress: $progress")
        percentageBackgroundView?.visibility = View.VISIBLE
        percentageTextView?.visibility = View.GONE
    }

    // starts locate me button pulse animation
    private fun startPulseAnimation(){
        // The pulse runs only with location permission, because only a position update or the
        // 30-second timer ends it.
        context?.let {
            if (Utilities.hasPermissionToAccessLocation(it)) {
                locateMeBtn?.startAnimation(pulseAnimation)
                percentageBackgroundView?.startAnimation(pulseAnimation)
            }
        }
    }

    // stops locate me button pulse animation
    private fun stopPulseAnimation(){
        // clearAnimation stops the shared animation on both views.
        locateMeBtn?.clearAnimation()
        percentageBackgroundView?.clearAnimation()
    }

    /**
     * Hides the loading views, stops the pulse and shows a reportable error. It is called both by
     * the initialization error event and by the locate-me button, so the stored locationError is
     * shown again on each tap.
     */
    private fun onIPSInitializationError(){
        loadingIndoorPositioningProgressBar?.visibility = View.GONE
        loadingIndoorPositioningProgressBarMask?.visibility = View.GONE
        stopPulseAnimation()

        // An OverrideMessageException of type TOO_MANY_POSITION_RECORDS_ERROR gets a specific
        // title and a message naming the map item and the positioning table; every other error
        // uses the generic title and the error message, which is null when no error was stored.
        val (title, message) = if (locationError is OverrideMessageException
            && (locationError as OverrideMessageException).type == "TOO_MANY_POSITION_RECORDS_ERROR") {
            // Empty names are used when the indoors map or its positioning table is missing, so
            // the format call still gets both arguments.
            val buildingName = MapManager.instance.indoorsMap?.itemName ?: ""
            val floorplanName = MapManager.instance.indoorsMap?.ipsPositioningTable?.displayName ?: ""
            Pair(getString(R.string.ips_too_many_position_records_error),
                 String.format(getString(R.string.ips_too_many_position_records_details), buildingName, floorplanName)
            )
        } else {
            Pair(getString(R.string.ips_initialization_error), locationError?.message)
        }
        MessageHelper.showReportableErrorMessage(activity, title, message)
    }

    /**
     * Offers to restart the app after positioning data failed to download. The loading views are
     * hidden first, even when the user chose not to see this dialog again.
     */
    private fun onServerErrorWhileDownloading(currentContext: Context) {
        loadingIndoorPositioningProgressBar?.visibility = View.GONE
        loadingIndoorPositioningProgressBarMask?.visibility = View.GONE
        if (AppSharedPreferences.getDoNotShowDialogOnServerError(currentContext))
            return
        // first check for old dialog content view and remove it
        if (dialogOnErrorView != null){
            // Removes the shared content view from the dialog it was last attached to; without
            // this, setView would add a view that already has a parent.
            val parent = dialogOnErrorView?.parent as? ViewGroup
            parent?.removeView(dialogOnErrorView)
        }
        val builder = AlertDialog.Builder(currentContext, R.style.Theme_AppCompat_Light_Dialog_Alert)
        builder.setTitle(resources.getString(R.string.server_error_title))
        builder.setMessage(resources.getString(R.string.server_error_message))
        builder.setView(dialogOnErrorView)
        // The dialog cannot be dismissed with back or an outside tap, so one of its two buttons
        // must be pressed.
        builder.setCancelable(false)
        builder.setPositiveButton(resources.getString(R.string.yes)) { _, _ ->
            val context = activity?.baseContext
            // Restart: the launch intent of the app's own package gets FLAG_ACTIVITY_CLEAR_TOP,
            // the current activity finishes, then the intent is started. Nothing happens when the
            // package name cannot be read.
            val packageName = context?.packageName
            if (packageName != null) {
                val intent: Intent? = activity?.baseContext?.packageManager?.getLaunchIntentForPackage(packageName)
                intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity?.finish()
                startActivity(intent)
            }
        }
        // Declining hides all loading views and detaches the shared content view so the next
        // dialog can attach it.
        builder.setNegativeButton(resources.getString(R.string.no)) { _, _ ->
            loadingIndoorPositioningProgressBar?.visibility = View.GONE
            loadingIndoorPositioningProgressBarMask?.visibility = View.GONE
            percentageTextView?.visibility = View.GONE
            percentageBackgroundView?.visibility = View.GONE
            val parent = dialogOnErrorView?.parent as? ViewGroup
            parent?.removeView(dialogOnErrorView)
        }

        // Each call replaces the change listener, so the check box writes the server error
        // preference only while this dialog is the one last built.
        checkBox?.buttonTintList = BrandingManager.getBasicColorStateList(BrandingManager.instance.onWhiteColor)
        // remembers the 'do not show again' choice for the server error dialog
        checkBox?.setOnCheckedChangeListener { _, isChecked ->
            AppSharedPreferences.setDoNotShowDialogOnServerError(currentContext, isChecked)
        }
        // Stored before it is shown so the connectivity receiver can dismiss it later.
        dialogOnServerError = builder.create()
        dialogOnServerError?.show()
    }

    // shows info dialog if online positioning is not valid
    private fun infoForPositioningNotValid(currentContext: Context) {
        // Tells the user that positioning is misconfigured for this map, unless the user opted
        // out. Shares the content view and check box with the server error dialog.
        if (AppSharedPreferences.getDoNotShowDialogOnWrongBuildingIDOrAPI(currentContext))
            return
        // first check for old dialog content view and remove it
        if (dialogOnErrorView != null) {
            val parent = dialogOnErrorView?.parent as? ViewGroup
            parent?.removeView(dialogOnErrorView)
        }
        val builder = AlertDialog.Builder(currentContext, R.style.Theme_AppCompat_Light_Dialog_Alert)
        builder.setTitle(getString(R.string.info))
        builder.setMessage(getString(R.string.contact_administrator))
        builder.setPositiveButton(resources.getString(R.string.ok), null)
        builder.setCancelable(false)
        builder.setView(dialogOnErrorView)
        // The check box listener is set right after show; both run on the main thread, so no tap
        // on the check box can be handled before it is assigned.
        builder.show()
        // remembers the 'do not show again' choice for the positioning info dialog
        checkBox?.setOnCheckedChangeListener { _, isChecked ->
            AppSharedPreferences.setDoNotShowDialogOnWrongBuildingIDOrAPI(currentContext, isChecked)
        }
        // Reached only when the dialog is shown; when the user opted out, the early return leaves
        // the loading views as they are.
        percentageTextView?.visibility = View.GONE
        loadingIndoorPositioningProgressBar?.visibility = View.GONE
        loadingIndoorPositioningProgressBarMask?.visibility = View.GONE
    }

    // Sets the list height for the panel, which lists are displayed.
    // If panelHeight is null then the height is computed from the sliding panel state and height
    fun adjustPanelListView(panelHeight: Float? = null) {
        // Each pair holds a target height in px and the view to size. -1 is the value of
        // ViewGroup.LayoutParams.MATCH_PARENT and is used when the panel is expanded, so the lists
        // fill the panel.
        val viewPairList: List<Pair<Any?, View?>>
        // set the height of the list per panel height
        val listViewHeight = panelHeight ?: (slidingPanel?.run {
            // Expanded uses the whole panel height; otherwise the visible part is anchorPoint *
            // height * panelWeight. Example: anchor 0.4, height 2000 px and weight 0.96875 give
            // 775 px.
            if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) height.toFloat()
            else anchorPoint * height * panelWeight
        } ?: 0f)

        // adjust list view
        if (NavigationManager.instance.isEventsPanelShown) {
            // The subtracted dp amounts are the space taken by the header above each list.
            // Example: with 775 px available and 84 dp at density 3.0 being 252 px, the events
            // list gets 523 px.
            viewPairList = listOf(
                Pair((listViewHeight.toInt() - Utilities.dpToPx(context, 84)), swipeRefreshLayout))
        }
        else if (NavigationManager.instance.isMyPlacesPanelShown) {
            viewPairList = listOf(
                Pair((listViewHeight.toInt() - Utilities.dpToPx(context, 44)), myPlacesManager?.swipeRefresh))
        }
        else if (NavigationManager.instance.isAvailableWorkspacesPanelShown ||
                NavigationManager.instance.isWorkspacesPanelShown) {
            // The three workspace lists share one panel height but sit under different headers, so
            // each gets its own subtraction.
            val hotelReservableViewHeight = listViewHeight.toInt() - Utilities.dpToPx(context, 137)
            val bookedRoomsViewHeight = listViewHeight.toInt() - Utilities.dpToPx(context, 84)
            val equipmentViewHeight = listViewHeight.toInt() - Utilities.dpToPx(context, 110)
            // dispose the initial lists heights and let the whole panel expand on full screen
            viewPairList = listOf(
                Pair(if (slidingPanel?.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) -1 else hotelReservableViewHeight, listHotelManager.hotelReservableListSwipeRefresh),
                Pair(if (slidingPanel?.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) -1 else bookedRoomsViewHeight, listHotelManager.bookedHotelsSwipeRefresh),
                Pair(if (slidingPanel?.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) -1 else equipmentViewHeight, listHotelManager.hotelEquipmentSwipeRefresh)
            )
        }
        else if (NavigationManager.instance.isMeetingRoomsPanelShown) {
            // With the indoors reservation model the meeting-room header is 224 dp tall instead of
            // 182 dp, so the room list is 42 dp shorter.
            val meetingRoomsViewHeightAdjustment = if (MapManager.instance.useIndoorsReservationModel()) 224 else 182
            val meetingRoomsViewHeight = listViewHeight.toInt() - Utilities.dpToPx(context, meetingRoomsViewHeightAdjustment)
            val bookedRoomsViewHeight = listViewHeight.toInt() - Utilities.dpToPx(context, 116)
            val siteFiltersViewHeight = listViewHeight.toInt() - Utilities.dpToPx(context, 110)
            // dispose the initial lists heights and let the whole panel expand on full screen
            viewPairList = listOf(
                Pair(if (slidingPanel?.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) -1 else meetingRoomsViewHeight, meetingRoomsManager.meetingRoomsListSwipeRefresh),
                Pair(if (slidingPanel?.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) -1 else bookedRoomsViewHeight, meetingRoomsManager.bookedMeetingRoomsSwipeRefresh),
                Pair(if (slidingPanel?.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) -1 else siteFiltersViewHeight, meetingRoomsManager.siteFiltersListSwipeRefresh),
                Pair(if (slidingPanel?.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) -1 else siteFiltersViewHeight, meetingRoomsManager.equipmentSwipeRefresh)
            )
        }
        else if (NavigationManager.instance.isMultipleAssignmentsPanelShown) {
            // Like the lists above, this one switches to -1 when the panel is expanded.
            val siteFiltersViewHeight = if (slidingPanel?.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) -1
                            else listViewHeight.toInt() - Utilities.dpToPx(context, 110)
            viewPairList = listOf(
                Pair(siteFiltersViewHeight, multipleAssignmentsManager.multipleAssignmentsSwipeRefresh)
            )
        }
        else if (NavigationManager.instance.isPoiScheduleShown) {
            val viewHeight = if (slidingPanel?.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) -1
                            else listViewHeight.toInt() - Utilities.dpToPx(context, 82)
            viewPairList = listOf(Pair(viewHeight, poiScheduleAgenda))
        }
        else
            viewPairList = emptyList()

        // Pairs are typed Any?, so a value that is not an Int or a view that is not a ViewGroup is
        // skipped by the safe casts.
        viewPairList.forEach { pair ->
            val height = pair.first as? Int ?: return@forEach
            val view = pair.second as? ViewGroup ?: return@forEach
            // A height of 0 comes from a missing sliding panel and leaves the view's height
            // unchanged.
            if (height != 0)
                Utilities.setLayoutHeight(view, height)
        }
    }

    /**
     * Wires click, tab and date listeners, restores or adds the floors child fragment, hides the
     * panel, adds map listeners and starts the panel stack. Runs after onCreateView, so all view
     * fields are bound.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // default routing mode -> no selection layout or direction panel shown
        routeSelectionLayout?.visibility = View.GONE
        // No route exists yet, so the start and exit buttons and the navigation header start
        // hidden.
        startNavigationButton?.visibility = View.GONE
        exitNavigationButton?.visibility = View.GONE
        routingTop?.visibility = View.GONE

        // Stops any refresh spinner left from an earlier view.
        swipeRefreshLayout?.isRefreshing = false
        myPlacesManager?.swipeRefresh?.isRefreshing = false

        //init floors fragment
        if (savedInstanceState != null) {
            // After a configuration change the child fragment manager already holds the floors
            // fragment; getFragment returns it so a second one is not added.
            floorsFragment = childFragmentManager.getFragment(savedInstanceState, "savedFloorsFragment") as? FloorsFragment
        }
        // Also covers a saved state that lacks the fragment, so floorsFragment is set after this
        // block.
        if (savedInstanceState == null || floorsFragment == null) {
            floorsFragment = FloorsFragment.newInstance()

            childFragmentManager.beginTransaction().add(R.id.floors_fragment, floorsFragment!!).commit()
        }

        // no progress bars to be shown at startup (until selecting a point / current location as origin and destination)
        calcRouteProgressBar?.visibility = View.GONE
        // The current location card has its own route spinner; both spinners start hidden.
        currentLocationCalcRouteProgressBar?.visibility = View.GONE

        // display height in pixels, 0 when not hosted by an AppCompatActivity
        displayHeight = (activity as? AppCompatActivity)?.let { Utilities.getDisplayMetrics(it).heightPixels } ?: 0

        // Only the top drag view starts a drag. Its empty click listener makes it clickable, so
        // taps on it are consumed and do not reach the map below.
        slidingPanel?.setDragView(dragView)
        dragView?.setOnClickListener { }
        // The panel starts hidden; setPanelLayout anchors or hides it once a mode is pushed.
        hidePanel()
        // Returning false leaves touch handling to the panel layout itself.
        slidingPanel?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                return false
            }
        })
        // MapPanelSlideListener receives this fragment so it can call back while the panel moves.
        slidingPanel?.addPanelSlideListener(MapPanelSlideListener(this))

        // Routing needs a transportation network in the map. Without one, the three route buttons
        // are disabled and their listeners removed, so no route calculation can start from an info
        // card.
        if (MapManager.getInstance().hasTransportationNetwork) {
            //enable routing buttons
            Utilities.setActionButtonEnabled(calcRouteBtn, true)
            Utilities.setActionButtonEnabled(workorderCalcRouteBtn, true)
            Utilities.setActionButtonEnabled(reservationCalcRouteBtn, true)

            //set the listener for the routing button
            calcRouteBtn?.setOnClickListener { calculateRouteOrShowSelection(true) }
            // Workorder and reservation cards reuse the same route flow, also with the progress
            // bar shown.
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
        menuBtn?.setOnClickListener(ShowSideMenuClickListener)

        // Locate-me: each error status shows its dialog and stops. Otherwise the map zooms to the
        // user when showing the position is enabled, or the user is asked to enable it or to grant
        // permission in settings; the map rotation is then reset.
        locateMeBtn?.setOnClickListener(object : View.OnClickListener {

            /**
             * Zoom to user position on click or ask the user to enable it, if it can;
             * rotate map to initial orientation
             *
             * @param v the locate me button
             */
            override fun onClick(v: View) {
                // Nothing happens while the fragment is detached.
                activity?.let { activity ->

                    val mapManager = MapManager.getInstance()
                    // A Ref.BooleanRef can be changed from inside the confirm callback lambda
                    // below.
                    val positionShown = Ref.BooleanRef()
                    positionShown.element = false

                    // if we have not gotten information about positioning being possible
                    if (locationStatus == "LOCATION_ACTION_WRONG_API" || locationStatus == "LOCATION_ACTION_WRONG_BUILDING_ID") {
                        // A wrong API or building ID means positioning cannot work for this map,
                        // so only the info dialog is shown.
                        infoForPositioningNotValid(activity)
                        return
                    }

                    // if user position feed is in error mode
                    if (locationStatus == "LOCATION_ACTION_LOADING_ERROR") {
                        // Shows the server error dialog again, with its restart offer.
                        onServerErrorWhileDownloading(activity)
                        return
                    }

                    if (locationStatus == "LOCATION_ACTION_INITIALIZATION_ERROR") {
                        onIPSInitializationError()
                        return
                    }

                    // the web map does not support positioning
                    if (locationStatus == "LOCATION_ACTION_WEB_MAP") {
                        // Web maps have no indoor positioning, so the tap does nothing.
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
                                        // The user agreed, so the preference is saved and the
                                        // location display turned on before zooming.
                                        positionShown.element = true
                                        AppSharedPreferences.setShowUserPosition(activity, true)
                                        setLocationDisplayShown(true)
                                        mapManager.zoomToUserPosition(mapView, false)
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
                                        // Opens this app's details page in the system settings,
                                        // where permissions can be granted.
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
                        // The pulse is still running, which means no position arrived yet, so the
                        // user is told the location is being determined.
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

                    // After centering on the user, indoor positioning may switch the displayed
                    // floor again.
                    ipsLocationDataSource?.allowFloorChange = true
                }
            }
        })

        // change navigation mode on compass icon press
        compassBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Same toggle as tapping the user's location on the map.
                toggleNavigationMode()
            }
        })

        // change audio icon state
        audioBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // toggle icon from audio on to audio off and vice versa
                isAudioOn = !isAudioOn
                val imageView = v as? ImageView
                // toggleAudioMode saves the new state in preferences and picks the matching icon.
                toggleAudioMode(imageView, isAudioOn)
                // get audio mode state
                val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // In vibrate or silent ringer mode an enabled audio state is still shown with the
                // off icon.
                val audioMode = audioManager.ringerMode
                if (audioMode == AudioManager.RINGER_MODE_VIBRATE || audioMode == AudioManager.RINGER_MODE_SILENT) {
                    if (isAudioOn) {
                        imageView?.setImageResource(R.drawable.ic_audio_off)
                    }
                    // ADJUST_SAME keeps the ring volume at its current level.
                    audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_SAME, 1)
                }
            }
        })

        // open search screen to choose destination on click
        searchBtn?.setOnClickListener(SearchClickListener)

        // Shows layer errors already known when the view is set up.
        updateMapLayerErrorBanner()
        // Empty listeners make these overlays consume taps so the map beneath them does not react.
        routeSelectionLayout?.setOnClickListener { }
        routingTop?.setOnClickListener { }

        startNavigationButton?.setOnClickListener(object : View.OnClickListener {
            // routingPossible is set only by ROUTE_CALCULATED, so start does nothing while no
            // route exists.
            override fun onClick(v: View) {
                // motion panel buttons are only enabled when routing is possible
                if (routingPossible) {
                    // open motion panel on top of the stack
                    ipsLocationDataSource?.allowFloorChange = true
                    // Pushes NAVIGATE on the panel stack; the audio button is shown only in this
                    // mode.
                    NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.NAVIGATE)
                    // show and implicitly adjust audio button state
                    audioBtn?.visibility = View.VISIBLE
                    // Reapplies the saved audio state so the icon matches isAudioOn.
                    toggleAudioMode(audioBtn, isAudioOn)
                }
            }
        })

        exitNavigationButton?.setOnClickListener(object : View.OnClickListener {
            // Exits navigation: removes the maneuver highlight, pops back one panel, hides the
            // audio button and stops speech.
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
                // Clamped at 0. Example: at index 0 a tap keeps 0 and shows the first instruction
                // again.
                directionManeuverIndex--
                if (directionManeuverIndex < 0) {
                    directionManeuverIndex = 0
                }

                showDirectionInstruction()
                updatePrevNextButtons()

                // The index travels as text on EventBus; handleEvent parses it back and moves the
                // viewpoint to that maneuver.
                val uiEvent = UIEvent("MANEUVER_PREV")
                uiEvent.message = directionManeuverIndex.toString()
                EventBus.getDefault().post(uiEvent)
            }
        })

        btnNextDirection?.setOnClickListener(object : View.OnClickListener {

            // jump to next direction maneuver
            override fun onClick(v: View) {
                // Clamped to the last index. Example: with 5 maneuvers at index 4 the increment
                // gives 5, which is set back to 4.
                directionManeuverIndex++
                val maneuverList = RouteManager.getInstance().directionManeuvers
                maneuverList?.let { maneuverList ->
                    if (directionManeuverIndex >= maneuverList.size) {
                        directionManeuverIndex = maneuverList.size - 1
                    }

                    showDirectionInstruction()
                    updatePrevNextButtons()

                    // Same pattern as MANEUVER_PREV; handleEvent passes the forward flag for this
                    // action.
                    val uiEvent = UIEvent("MANEUVER_NEXT")
                    uiEvent.message = directionManeuverIndex.toString()
                    EventBus.getDefault().post(uiEvent)
                }
            }
        })

        // Calendar Board
        schedulesCalendarImageView?.visibility = View.VISIBLE
        // With calendar permission the calendar picker mode is pushed. Without it the permission
        // is requested under showCalendarAccountFragmentCode, and onRequestPermissionsResult
        // pushes the same mode when it is granted.
        schedulesCalendarImageView?.setOnClickListener {
            val activity = activity ?: return@setOnClickListener
            if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_CALENDAR")
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf("android.permission.READ_CALENDAR"), showCalendarAccountFragmentCode)
            } else {
                NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.CALENDARS_SHOWN)
            }
        }
        // The calendar tab is first and selected by default, so its sort and calendar icons start
        // visible while the map-events filter icon starts invisible.
        schedulesSortImageView?.visibility = View.VISIBLE
        schedulesSortImageView?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                showCalendarEventsSortDialog()
            }
        })
        schedulesFilterImageView?.visibility = View.INVISIBLE
        schedulesFilterImageView?.setOnClickListener(EventFilterClickListener)
        schedulesNoDataText?.visibility = View.GONE
        // The set-up hint is shown only on the calendar tab and only while no usable calendar
        // exists.
        schedulesCalendarNoPermission?.visibility =
                if (showCalendarNotSetUpHint && isCalendarTabSelected()) View.VISIBLE else View.GONE
        // The hint's own calendar image and text run the same permission-or-open flow as the
        // header icon.
        schedulesCalendarNoPermission?.findViewById<ImageView>(R.id.calendar_image)?.setOnClickListener {
            val activity = activity ?: return@setOnClickListener
            if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_CALENDAR")
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf("android.permission.READ_CALENDAR"), showCalendarAccountFragmentCode)
            } else {
                NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.CALENDARS_SHOWN)
            }
        }
        // Context captured once; the listeners below format the day text with it.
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

        // Tab 0 lists calendar events, tab 1 map events. Cached mapped events are shown at once
        // when present; otherwise updateSchedulesCalendarList starts a new request.
        schedulesTabLayout?.addOnTabSelectedListener(
                object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        schedulesDayDisplayText?.text = Utilities.formatDayDatePickerText(fragmentContext, CalendarManager.getInstance().calendar)
                        val shouldShowCalendarEvents = isCalendarTabSelected()
                        if (shouldShowCalendarEvents) {
                            val filteredCalendarEvents = CalendarManager.getInstance().currentMappedCalendarEvents
                            // isNullOrEmpty treats a missing cache and an empty one alike, so both
                            // start a new request.
                            if (!filteredCalendarEvents.isNullOrEmpty()) {
                                calendarEventsListAdapter?.updateData(filteredCalendarEvents)
                                schedulesNoDataText?.visibility = View.GONE
                            } else {
                                updateSchedulesCalendarList()
                            }
                            schedulesCalendarImageView?.visibility = View.VISIBLE
                            schedulesSortImageView?.visibility = View.VISIBLE
                            // The calendar set-up hint belongs only to the calendar tab.
                            schedulesCalendarNoPermission?.visibility = if (showCalendarNotSetUpHint) View.VISIBLE else View.GONE
                        } else {
                            val filteredMapEvents = CalendarManager.getInstance().currentMappedMapEvents
                            if (!filteredMapEvents.isNullOrEmpty()) {
                                calendarEventsListAdapter?.updateData(filteredMapEvents)
                                schedulesNoDataText?.visibility = View.GONE
                            } else {
                                updateSchedulesCalendarList()
                            }
                            // The filter applies only to map events, so it is shown on that tab.
                            schedulesFilterImageView?.visibility = View.VISIBLE
                            schedulesCalendarNoPermission?.visibility = View.GONE
                        }
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {
                        // purge current list data - old data should not be visible at next tab selection
                        calendarEventsListAdapter?.updateData(emptyList())
                        // Hides the hint and no-data texts so they do not show stale state on the
                        // next tab before its data arrives.
                        schedulesCalendarNoPermission?.visibility = View.GONE
                        schedulesNoDataText?.visibility = View.GONE
                        if (isCalendarTabSelected()) {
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
            // DatePicker months are zero-based like java.util.Calendar months, so the values pass
            // through unchanged. Setting a day also clears cached events before the list reloads.
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                // The view parameter provides access to the date that has been set.
                CalendarManager.getInstance().setCalendarAndClearCachedData(year, month, dayOfMonth)
                // Reformats the header from the calendar CalendarManager now holds.
                schedulesDayDisplayText?.text = Utilities.formatDayDatePickerText(fragmentContext, CalendarManager.getInstance().calendar)
                // Update corresponding calendar events data.
                updateSchedulesCalendarList()
            }
        }

        //set the day for the picked date
        schedulesDayDisplayText?.text = Utilities.formatDayDatePickerText(fragmentContext, CalendarManager.getInstance().calendar)
        // The date picker opens at the currently selected day.
        schedulesDayPicker?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // open a date picker starting at the currently selected day
                val calendar = CalendarManager.getInstance().calendar
                fragmentContext?.let {
                    // Calendar.MONTH is zero-based, which is the month format DatePickerDialog
                    // expects.
                    DatePickerDialog(it, onDateSetListener,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)).show()
                }
            }
        })

        // initMapListener is called only here, so its listeners are added once; onStart repeats
        // only setupMap, which replaces the touch listener instead of adding one.
        initMapListener()
        // Starts the panel stack after all panel views and listeners are set up.
        NavigationManager.getInstance().initPanelsStack()
    }

    /**
     * Handles results of the calendar permission requests made in this class.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked; every request here asks for one permission.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the schedules request continues to the calendars panel; a granted reservation
            // request returns with no further step, and the user taps the calendar button again.
            if (requestCode == showCalendarAccountFragmentCode) {
                NavigationManager.getInstance().pushPanelNavigation(MapMode.CALENDARS_SHOWN)
                return
            }
            return
        }
        // Any denial, whatever the request code, shows a message whose positive button opens the
        // app settings.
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
        // Saved only while added, so onActivityCreated can find it under the same key.
        val floorsFragment = floorsFragment as FloorsFragment
        if (floorsFragment.isAdded) {
            childFragmentManager.putFragment(outState, "savedFloorsFragment", floorsFragment)
        }
        super.onSaveInstanceState(outState)
    }

    fun updateIPSPosition(pos: IPSPosition?) {
        // The position is dropped when the fragment has no context; when there is no data source
        // the context is not read at all.
        ipsLocationDataSource?.onPositionChanged(pos, context ?: return)
    }

    fun updateIPSHeading(heading: Double) {
        // The heading is forwarded unchanged to the data source.
        ipsLocationDataSource?.onHeadingChanged(heading)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When the fragment is shown again, the map and location updates are set up anew; hiding
        // does nothing.
        if (hidden) {
            return
        }
        setupMapAndStartUpdates()
    }

    override fun onStart() {
        super.onStart()
        // Opened on each start and closed in onStop, so the instance is only valid between the two
        // calls.
        val realm = Realm.getDefaultInstance()
        this.realm = realm
        myPlacesManager?.realm = realm
        // Pull-to-refresh on schedules drops the cached events so they are fetched again.
        swipeRefreshLayout?.setOnRefreshListener {
            CalendarManager.getInstance().clearCachedData()
            updateSchedulesCalendarList()
        }
        hidePanel()
        // Symbols need an attached activity; creating them here makes sure pins can be drawn once
        // setupMapAndStartUpdates runs.
        setupSymbols()
        setupMapAndStartUpdates()
        // Handles a deep link that arrived while stopped. onResume calls it too, but the link is
        // cleared on first use, so it is handled once.
        applyDeepLinkParameters()
        // With no mmpk, or no indoors map at all, the loading indicator is hidden at once.
        if (MapManager.getInstance().indoorsMap?.mmpk == null) {
            hideProgressbar()
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops the location display while not visible; setupMapAndStartUpdates starts it again.
        stopLocationUpdates()
        realm?.close()
    }

    override fun onDestroyView() {
        // Mirrors the registration in onCreateView so no observer stays registered after the view
        // is destroyed.
        settingsContentObserver?.let { context?.contentResolver?.unregisterContentObserver(it) }
        settingsContentObserver = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the map view's resources once the fragment itself is destroyed.
        mapView?.dispose()
    }

    override fun onResume() {
        super.onResume()
        // The map view must be resumed and paused together with the fragment.
        mapView?.resume()
        // Registered at most once while resumed; onPause unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        applyDeepLinkParameters()
        // The audio preference is read on every resume, so a change made elsewhere takes effect
        // here.
        isAudioOn = AppSharedPreferences.getAudibleNavigation(context)
        // A new engine each time because onPause shut the previous one down; the init listener
        // does nothing.
        textToSpeech = TextToSpeech(context, TextToSpeech.OnInitListener { })
        // Registration errors are logged instead of thrown.
        try {
            activity?.registerReceiver(
                connectivityBroadcastReceiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
            val intentFilter = IntentFilter()
            intentFilter.addAction("android.media.RINGER_MODE_CHANGED")
            // RINGER_MODE_CHANGED is the action VolumeChangedReceiver checks for.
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
            // removeAllStickyEvents clears every sticky event on the default bus, not only those
            // meant for this fragment.
            EventBus.getDefault().removeAllStickyEvents()
            EventBus.getDefault().unregister(this)
        }
        // stop then shutdown releases the engine; onResume creates a new one.
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        try {
            // unregisterReceiver throws for a receiver that is not registered, for example after a
            // failed registration; the catch keeps that from breaking onPause.
            activity?.unregisterReceiver(connectivityBroadcastReceiver)
            activity?.unregisterReceiver(volumeChangedBroadcastReceiver)
        } catch (e: Exception) {
            Log.w(TAG, "onPause: ${e.message}")
        }
        isAppBroughtToForegroundFromBackground = true
    }

    // additional destination/source poi
    private fun adjustSourceDestinationPins(visibleFloor: Int) {
        // Decides per floor whether the saved destination and source pins are drawn, using the
        // point geometries kept in the graphics lists.
        val currentMapMode = NavigationManager.getInstance().panelNavigationPeek
        val destCoordinates = getDestinationGeometry()
        // Destination on the visible floor: drawn with its polygon outline.
        if (destCoordinates != null && MapManager.getInstance()
                .destinationOnFloor(destCoordinates, visibleFloor)
        ) {
            // show saved destination
            showSavedDestinationPoi()
        } else if (destCoordinates != null && (currentMapMode == MapMode.ROUTE_SHOWN || currentMapMode == MapMode.NAVIGATE)) {
            // Destination on another floor while a route is shown or navigating: pin drawn,
            // polygon hidden.
            showSavedDestinationPoi(true)
        } else {
            // Otherwise the destination graphics leave the overlay but stay in
            // destinationGraphics.
            removeDestinationPoi()
        }

        val sourceCoordinates = getSourceGeometry()
        // Since && binds tighter than ||, the source is removed when there is no source POI, no
        // stored source point, or the source is on another floor while no route is shown;
        // otherwise it is drawn.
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
        // Available-unit pins belong to the workspace and meeting room list modes only; in other
        // modes availableUnits stays empty.
        val currentMapMode = NavigationManager.getInstance().panelNavigationPeek
        var availableUnits: List<IndoorsUnit> = emptyList()
        if (currentMapMode == MapMode.EXPLORE_WORKSPACES || currentMapMode == MapMode.AVAILABLE_WORKSPACES_SHOWN) {
            // With the indoors reservation model every listed unit gets a pin; otherwise only
            // units whose availability lookup returned without error.
            if (MapManager.getInstance().useIndoorsReservationModel()) {
                // show all units
                availableUnits = listHotelManager.hotelsList ?: emptyList()
            } else {
                // show only available units
                availableUnits = listHotelManager.hotelsList?.filter {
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
        // With an empty filtered list the overlay is left as it is.
        if (availableUnits.isNotEmpty()) {
            removeAvailableUnitsPins()
            // showAvailableUnitsPins keeps only units on the given floor.
            showAvailableUnitsPins(availableUnits, floor)
        }
    }

    /**
     * EventBus calls this on the main thread. Most branches record their action in locationStatus,
     * which the locate-me button reads later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLocationUpdateMainThread(event: LocationUpdateEvent) {
        when (event.action) {
            "LOCATION_ACTION_POSITION_UPDATE" -> {
                // Events without a position still update the status.
                event.position?.let {
                    // Update the position of the device on the map
                    updateIPSPosition(it)
                    // Position found.
                    if (pulseAnimation != null && pulseAnimation!!.hasStarted() && !pulseAnimation!!.hasEnded()) {
                        // The first position ends the pulse that signals waiting for a location.
                        stopPulseAnimation()
                    }
                }
                locationStatus = "LOCATION_ACTION_POSITION_UPDATE"
            }
            "LOCATION_ACTION_WRONG_API" -> {
                context?.let {
                    infoForPositioningNotValid(it)
                }
                locationStatus = "LOCATION_ACTION_WRONG_API"
                // Misconfiguration ends loading, so the indicator is hidden and
                // fingerprintLoadingFinished is set.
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
                // Stored before the call so onIPSInitializationError reads this event's error.
                locationError = event.error
                onIPSInitializationError()
                hideProgressbar()
            }
            "LOCATION_ACTION_LOADING_FINISHED" -> {
                // Download of map data and configuration has been finished.
                hideProgressbar()
                // Loading is done: the pulse signals that a position is expected. It stops on the
                // first position update or, through the delayed check below, after 30 seconds.
                startPulseAnimation()
                Handler(Looper.getMainLooper()).postDelayed(Runnable {
                    if (pulseAnimation != null && pulseAnimation!!.hasStarted() && !pulseAnimation!!.hasEnded()) {
                        stopPulseAnimation()
                    }
                }, 30000)
                context?.let {
                    // A successful load resets the do-not-show choice, so a later server error
                    // shows its dialog again.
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
                    // The compass icon follows the heading only in compass navigation mode.
                    // Example: a heading of 90 sets the icon rotation to -90.
                    if (autoPanMode == LocationDisplay.AutoPanMode.COMPASS_NAVIGATION) {
                        val mapRotation: Double? = mapView?.locationDisplay?.heading
                        if (mapRotation != null) {
                            compassBtn?.rotation = -1 * mapRotation.toFloat()
                        } else {
                            compassBtn?.rotation = 0F
                        }
                    }
                }
            }
            "LOCATION_ACTION_LOADING_ERROR" -> {
                context?.let {
                    // Shows the server error dialog unless the user opted out.
                    onServerErrorWhileDownloading(it)
                }
                locationStatus = "LOCATION_ACTION_LOADING_ERROR"
                hideProgressbar()
            }
            "LOCATION_ACTION_LOADING_PROGRESS" -> {
                // Data download
                event.progress?.let {
                    // Progress values are only logged by updateProgressBar.
                    updateProgressBar(it)
                }
                locationStatus = "LOCATION_ACTION_LOADING_PROGRESS"
            }
            "LOCATION_ACTION_WEB_MAP" -> {
                // Display web map
                locationStatus = "LOCATION_ACTION_WEB_MAP"
                // Web maps have no positioning, so loading ends here.
                hideProgressbar()
            }
        }
    }

    /**
     * Each UIEvent is handled 100 ms later on the main looper. Messages posted with the same delay
     * from the same thread run in posting order, so events keep their order.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UIEvent) {
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            handleEvent(event)
        }, 100)
    }

    /**
     * handles event bus messages related to map changes
     * @param event - UIEvent to handle
     */
    private fun handleEvent(event: UIEvent) {
        // Dispatches UIEvent actions. Most actions read their data from the top of
        // NavigationManager's panel stack rather than from the event, and unknown actions are
        // ignored.
        when (event.action) {
            "FLOOR_CHANGED" -> {
                // toInt throws NumberFormatException when the message is not a number.
                val floor = event.message.toInt()
                performFloorChange(floor)
            }
            "FLOOR_CHANGED_MANUAL" -> {
                // A floor chosen by the user stops positioning from switching the floor back.
                ipsLocationDataSource?.allowFloorChange = false
                val floor = event.message.toInt()
                performFloorChange(floor)
            }
            "ZOOM_TO_USER" -> {
                // Nothing happens while detached.
                val activity = activity ?: return

                if (AppSharedPreferences.getShowUserPosition(activity)) {
                    MapManager.instance.zoomToUserPosition(mapView, true)
                }
            }
            "SHOW_CATEGORIES" -> {
                showCategories()
            }
            "CLEAR_CATEGORIES" -> {
                hideCategories()
            }
            "SHOW_PLACES" -> {
                showPlaces()
            }
            "SHOW_SCHEDULES" -> {
                showSchedules()
            }
            "SHOW_WORKSPACES" -> {
                // The message doNotRefreshAssignedHotelAreas skips reloading the assigned hotel
                // areas.
                showWorkspaces(event.message != "doNotRefreshAssignedHotelAreas")
            }
            "SHOW_AVAILABLE_WORKSPACES" -> {
                // For this mode setPanelLayout hands the views to listHotelManager, which lays
                // them out.
                setPanelLayout()
            }
            "SHOW_AVAILABLE_MEETING_ROOMS" -> {
                showMeetingRooms()
            }
            "CLEAR_WORKSPACES", "CLEAR_AVAILABLE_WORKSPACES", "CLEAR_AVAILABLE_MEETING_ROOMS" -> {
                clearAvailableWorkspaces()
            }
            "SHOW_MULTIPLE_ASSIGNMENTS" -> {
                showMultipleAssignmentsForFeature()
            }
            "CATEGORY_GO_BACK" -> {
                categoriesManager?.goBack(activity)
            }
            "SHOW_SEARCH", "CLEAR_SEARCH" -> {
            }
            "SHOW_FEATURE" -> {
                // The message parsed with toBoolean, true only for "true" in any case, is passed
                // as the noZoom argument of showDestinationDetails.
                val showRoute = event.message.toBoolean()
                val panelNavigationPeekDataId = NavigationManager.instance.panelNavigationPeekDataId
                val panelNavigationPeekData = NavigationManager.instance.panelNavigationPeekData
                val title = panelNavigationPeekData?.getOrDefault("title", "") as? String ?: ""
                val subtitle = panelNavigationPeekData?.getOrDefault("subtitle", "") as? String ?: ""

                // Old pins are removed before the card for the new POI is requested.
                if (panelNavigationPeekDataId.isNotBlank()) {
                    removeSourcePoi()
                    removeDestinationPoi()
                    showDestinationDetails(panelNavigationPeekDataId, title, subtitle, showRoute,
                            false, panelNavigationPeekData)
                }
            }
            "CLEAR_FEATURE" -> {
                clearPoiDetails()
            }
            "SHOW_CURRENT_LOCATION" -> {
                val panelNavigationPeekDataId = NavigationManager.instance.panelNavigationPeekDataId

                // The destination POI is cleared and all pins removed before the person's location
                // card is shown.
                if (panelNavigationPeekDataId.isNotEmpty()) {
                    MapManager.instance.destinationPoi = null
                    removeDestinationPoi()
                    removeSourcePoi()
                    showCurrentLocationDetails(panelNavigationPeekDataId)
                    // Anchoring is posted 200 ms later, after setPanelLayout inside
                    // showCurrentLocationDetails has set the anchor point.
                    Handler(Looper.getMainLooper()).postDelayed({ anchorPanel() }, 200L)
                    searchBtn?.visibility = View.VISIBLE
                }
            }
            "CLEAR_CURRENT_LOCATION" -> {
                clearCurrentLocationDetails()
            }
            "SHOW_POI_SCHEDULE" -> {
                val panelNavigationPeekData = NavigationManager.instance.panelNavigationPeekData
                // The day comes from the panel data when present; otherwise the agenda keeps its
                // current date.
                showPoiSchedule(panelNavigationPeekData?.getOrDefault("day", null) as? Calendar)
                Handler(Looper.getMainLooper()).postDelayed({ anchorPanel() }, 200L)
                searchBtn?.visibility = View.VISIBLE
            }
            "CLEAR_POI_SCHEDULE" -> {
                clearPoiSchedule()
            }
            "SHOW_BOOK_HOTEL_POI" -> {
                val panelNavigationPeekData = NavigationManager.instance.panelNavigationPeekData
                val poi = panelNavigationPeekData?.getOrDefault("poi", null) as? Poi

                // Without a POI in the panel data nothing is shown.
                if (poi != null && panelNavigationPeekData != null) {
                    val startDate = panelNavigationPeekData.getOrDefault("startDate", null) as? Calendar
                    val endDate = panelNavigationPeekData.getOrDefault("endDate", null) as? Calendar
                    showBookHotelPoi(poi, startDate, endDate, context)
                    Handler(Looper.getMainLooper()).postDelayed({ anchorPanel() }, 200L)
                    searchBtn?.visibility = View.VISIBLE
                }
            }
            "CLEAR_BOOK_HOTEL_POI" -> {
                clearBookHotelPoi()
            }
            "CLEAR_EXPLORE" -> {
                // Back to plain exploring: route and card cleared, panel laid out for the top
                // mode, distance cache position reset.
                routingTop?.visibility = View.GONE
                clearRoute()
                clearPoiDetails()
                setPanelLayout()
                MapManager.instance.clearDistanceCachePosition()
                searchBtn?.visibility = View.VISIBLE
            }
            "SHOW_ROUTE" -> {
                // Coming back from the settings screen recalculates with the current options; in
                // all other cases the route selection panel is shown.
                if (event.oldMapMode != null && event.oldMapMode == NavigationManager.MapMode.SETTINGS_SHOWN) {
                    calculateRouteOrShowSelection()
                } else {
                    showRouteSelectionPanel(useAnimation)
                    showRouteButtonInPanel()
                    setPanelLayout()
                    // INVISIBLE hides the search button but keeps its space in the layout.
                    searchBtn?.visibility = View.INVISIBLE
                    routingTop?.visibility = View.GONE
                }
            }
            "CALCULATE_ROUTE" -> {
                calculateRouteOrShowSelection()
            }
            "CLEAR_ROUTE_SEARCH" -> {
                // The next route panel appears without animation. A route is calculated when a
                // destination exists and a start does, either a valid user position inside the map
                // or a chosen source; otherwise the pins are redrawn and the map zooms to the
                // destination.
                useAnimation = false
                if (MapManager.instance.destinationPoi != null &&
                        (MapManager.instance.isValidUserPositionAvailable(activity) && MapManager.instance.isUserPositionInsideMap() ||
                                MapManager.instance.sourcePoi != null)) {
                    calculateRoute()
                } else {
                    resetDestinationPin()
                }
            }
            "ROUTE_CALCULATED" -> {
                calcRouteProgressBar?.visibility = View.GONE
                currentLocationCalcRouteProgressBar?.visibility = View.GONE
                // Set before setPanelLayout so ROUTE_SHOWN shows the directions and anchors the
                // panel.
                routingPossible = true
                startNavigationButton?.visibility = View.VISIBLE
                // Redraws both pins from MapManager; the destination polygon is hidden when the
                // destination is on another floor.
                setDestinationPin()
                setSourcePin()

                val ctx = context
                if (ctx != null) {
                    setCalculatedRouteData(event.getTravelMode(ctx))
                    setPanelLayout()
                    searchBtn?.visibility = View.INVISIBLE
                    routingTop?.visibility = View.GONE

                    // Zooms to the route of the selected travel mode with factor 2.0; the offset
                    // includes the route selection panel height.
                    RouteManager.instance.getRouteForCurrentTravelMode(event.getTravelMode(ctx))?.let {
                        val panelsScreenHeightOffset = getPanelsScreenHeightOffset(true)
                        MapManager.instance.zoomToEnvelopeWithOffset(mapView, it.routeGeometry.extent, 2.0,
                                panelsScreenHeightOffset) { }
                    }
                }

                // Draws the route lines after the pins.
                showRoutingSymbol()

                val directionManeuvers = RouteManager.instance.directionManeuvers
                val activity = activity
                if (activity != null && directionManeuvers != null) {
                    // The directions list gets a new adapter for the new maneuvers.
                    directionsList?.adapter = DirectionsAdapter(activity, directionManeuvers)
                }
                setPanelLayout()
            }
            "NO_ROUTE_AVAILABLE" -> {
                calcRouteProgressBar?.visibility = View.GONE
                currentLocationCalcRouteProgressBar?.visibility = View.GONE
                routingPossible = false
                // No route: lines, pins and source are cleared, and the panel stack goes back to
                // the feature card if one is on the stack, else to explore.
                clearRouteGraphics()
                removeSourcePoi()
                removeDestinationPoi()
                MapManager.instance.sourcePoi = null

                if (NavigationManager.instance.modeAvailableInPanelStack(NavigationManager.MapMode.FEATURE_SHOWN)) {
                    NavigationManager.instance.popPanelNavigationTo(NavigationManager.MapMode.FEATURE_SHOWN)
                } else {
                    NavigationManager.instance.popPanelNavigationTo(NavigationManager.MapMode.EXPLORE)
                }
                setPanelLayout()

                val activity = activity
                // The message text comes from NetworkAnalysisHelper.
                val noRouteMessage = NetworkAnalysisHelper.getNoRouteMessage(activity)
                MessageHelper.showMessage(activity, noRouteMessage)
            }
            "SHOW_NAVIGATION" -> {
                // Enters navigation: selection panel hidden, first instruction shown and spoken,
                // map centered on the route start and the top spacer set to 70 dp for the
                // navigation header.
                hideRouteSelectionPanel()
                clearDirectionView()
                // clearDirectionView has reset the index to 0, so the start instruction is shown.
                showDirectionInstruction()
                updatePrevNextButtons()
                showNavigationInPanel()
                routingTop?.visibility = View.VISIBLE
                RouteManager.instance.centerToRouteStart(mapView)
                Utilities.setLayoutHeight(topPlaceholderView, Utilities.dpToPx(context, 70))
                setPanelLayout()
            }
            "CLEAR_NAVIGATION" -> {
                // Leaving navigation keeps the route but removes the maneuver highlight, resets
                // rotation, hides the audio button and stops speech.
                useAnimation = false
                clearRouteHighlightGraphic(routeCurrentGraphic)
                MapManager.instance.resetMapRotation(mapView)
                Utilities.setLayoutHeight(topPlaceholderView, Utilities.dpToPx(context, topPlaceholderViewInitialHeightDp))
                audioBtn?.visibility = View.GONE
                textToSpeech?.stop()
                routingTop?.visibility = View.GONE
            }
            "CLEAR_ROUTE" -> {
                // Drops the whole route: panel hidden, route and source cleared in both managers,
                // destination pin removed and the top spacer restored.
                useAnimation = true
                hidePanel()
                clearRoute()
                MapManager.instance.sourcePoi = null
                RouteManager.instance.clearRoute()
                removeDestinationPoi()
                hideRouteSelectionPanel()
                searchBtn?.visibility = View.VISIBLE
                Utilities.setLayoutHeight(topPlaceholderView, Utilities.dpToPx(context, topPlaceholderViewInitialHeightDp))
            }
            "ROUTE_RECENTER" -> {
                // Centers the map on the data source's last known point.
                MapManager.instance.centerToPoint(mapView, ipsLocationDataSource?.lastKnownPoint)
            }
            "MANEUVER_NEXT" -> {
                // The index was posted by the next button; true marks forward movement.
                val maneuverIndex = event.message.toInt()
                RouteManager.instance.adjustManeuverViewpoint(mapView, maneuverIndex, true)
            }
            "MANEUVER_PREV" -> {
                val maneuverIndex = event.message.toInt()
                RouteManager.instance.adjustManeuverViewpoint(mapView, maneuverIndex, false)
            }
            "UPDATE_LOCATION_DISPLAY" -> {
                activity?.let {
                    // The location display is shown only when both the preference and the event
                    // message allow it.
                    val showUserPosition = event.message.toBoolean()
                    setLocationDisplayShown(AppSharedPreferences.getShowUserPosition(it) && showUserPosition)
                    setLocationIconColor(it)
                }
            }
            "UPDATE_LAYER_ERROR_BANNER" -> {
                updateMapLayerErrorBanner()
            }
            "UPDATE_DISTANCE_CACHE" -> {
                // Refreshes the categories refresh banner.
                updateDistanceCache()
            }
            else -> Unit
        }
    }

    private fun updateDistanceCache() {
        // Called after floor changes, extent changes and the UPDATE_DISTANCE_CACHE event.
        categoriesManager?.updateRefreshBanner(context);
    }

    /**
     * handles layer errors by showing an error banner
     */
    private fun updateMapLayerErrorBanner() {
        mapLayerErrorBanner?.update()
    }

	/**
	 * Applies a floor change. The displayed floor is set first because filtering, the floor list,
	 * pin redraws, the route and the location display check all read MapManager.displayedFloor.
	 */
	private fun performFloorChange(floor: Int) {
		val currentMap = MapManager.getInstance().currentMap
		if (currentMap != null) {
			MapManager.getInstance().displayedFloor = floor
			MapManager.getInstance().filterFloor(currentMap)
			floorsFragment?.updateFloors(
				floor,
				MapManager.getInstance().getLevelsForVisibleFacilities(MapManager.getInstance().currentExtentGeometry)
			)
			adjustSourceDestinationPins(floor)
			// Pins of the old floor are replaced by those on the new floor.
			adjustAvailableUnitsPins(floor)
			showRoutingSymbol()
			activity?.let {
				// The user's position is shown only when the new floor equals the positioning
				// floor.
				setLocationDisplayShown(AppSharedPreferences.getShowUserPosition(it))
				updateDistanceCache()
			}
		} else {
			// No map is loaded yet, so the floor is not changed.
			Log.e(TAG, "Map is not set.")
		}
	}

	/**
	 * Fills the ETA and distance texts of the calculated route; needs an attached activity.
	 */
	private fun setCalculatedRouteData(travelMode: IndoorsTravelMode) {
		val activity = activity ?: return
		destinationTime?.text = RouteManager.getInstance().getEtaTimeText(travelMode)
		destinationDistanceAndArrivalTimeDetails?.text = RouteManager.getInstance().getArrivalTimeAndDistanceText(activity)
	}

	/**
	 * Assigns the map to the map view, creates the positioning data source if needed and starts
	 * the location display. Called from onStart and when the fragment is shown again.
	 */
	private fun setupMapAndStartUpdates() {
		// The floor list updates first, even when the checks below stop the method.
		floorsFragment?.updateFloors(
			MapManager.getInstance().displayedFloor,
			MapManager.getInstance().getLevelsForVisibleFacilities(MapManager.getInstance().currentExtentGeometry)
		)
		val appContext: Context = activity ?: run {
			Log.e(TAG, "Error setupMap: appContext null")
			return
		}

		val map: ArcGISMap = MapManager.getInstance().currentMap ?: run {
			Log.e(TAG, "Error setupMap: map null")
			return
		}

		try {
			// A failure while setting up the map is logged so that the location setup still runs.
			setupMap(map)
		} catch (e: Exception) {
			Log.e(TAG, "Error setting map: " + e.message)
		}

		// Set up location display
		val locationDisplay = mapView?.locationDisplay
		// Shows the accuracy circle around the position.
		locationDisplay?.isShowAccuracy = true

		// A new data source is created only when none exists or the display lost it, so
		// positioning state survives repeated calls.
		if (ipsLocationDataSource == null || locationDisplay?.locationDataSource == null) {
			Log.d(TAG, "IPS: ipsLocationDataSource init")
			ipsLocationDataSource = IPSLocationDataSource()
			locationDisplay?.locationDataSource = (ipsLocationDataSource)
		}

		// Set up location updates
		setLocationDisplayShown(AppSharedPreferences.getShowUserPosition(appContext))
		// startAsync runs only when the display is not started yet.
		startLocationUpdates()
	}

	/**
	 * Applies floor filtering, assigns the map on the first call, installs the tap handler and
	 * creates both overlays.
	 */
	private fun setupMap(map: ArcGISMap) {
		// Set desired min/max scaling here (0 is unset)
		map.minScale = 0.0
		map.maxScale = 0.0

		// Filter out levels not visible for the current floor
		MapManager.getInstance().filterFloor(map)

		// The map is assigned only when the view has none, so returning to the fragment keeps the
		// current viewpoint and rotation.
		if (mapView?.map == null) {
			mapView?.map = (map)

			// Set initial map rotation if Indoors Map has been set
			MapManager.getInstance().indoorsMap?.setInitialMapRotation(mapView)
		}

		// Replaces any earlier touch listener, so repeated setupMap calls do not stack handlers.
		mapView?.setOnTouchListener(object : DefaultMapViewOnTouchListener(context, mapView) {

			override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
				// A tap near the user's position toggles compass mode; elsewhere, in the listed
				// modes, it identifies the feature under the tap.
				e?.let {
					val screenPoint = android.graphics.Point(
						Math.round(it.x),
						Math.round(it.y), )

					// Check if is close to current location & toggle navigation mode
					val ip = mapView?.locationDisplay?.run {
						// The position is projected to Web Mercator to match the envelope built by
						// createTouchedEnvelope.
						val pos = location?.position
						pos
					}
					var projectedIP = ip?.let {
						GeometryEngine.project(ip, SpatialReferences.getWebMercator())
					}
					// 30 px in each direction gives a 60 by 60 px square around the tap.
					val touchPoint = createTouchedEnvelope(screenPoint, 30f)
					if (touchPoint != null
						&& projectedIP != null
						&& GeometryEngine.intersects(projectedIP, touchPoint)) {
						// A hit on the location dot toggles compass mode and skips the feature
						// lookup.
						toggleNavigationMode()
					} else if (NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.EXPLORE
						|| NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.FEATURE_SHOWN
						|| NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.CURRENT_LOCATION_SHOWN
						|| NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.POI_SCHEDULE_SHOWN
						|| NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.BOOK_HOTEL_POI_SHOWN
						|| NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.AVAILABLE_WORKSPACES_SHOWN
						|| NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.AVAILABLE_MEETING_ROOMS_SHOWN
						|| NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.MULTIPLE_ASSIGNMENTS_SHOWN
						|| NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.EXPLORE_CATEGORIES
						|| NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.EXPLORE_PLACES
						|| NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.EXPLORE_SCHEDULES ) {
						 // Routing and navigation modes are not in the list, so taps there open no
						 // info card.
						 showFeatureByScreenPoint(mapView, screenPoint)
					}
				}

				return super.onSingleTapConfirmed(e)
			}

			override fun onUp(e: MotionEvent?): Boolean {
				// The viewpoint lookup can throw while the map is not ready; null is stored then.
				val geometry: Geometry? = try {
					mapView?.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY)?.targetGeometry
				} catch (e: Exception) {
					null
				}
				// Stores the extent after a pan or zoom gesture ends and refreshes the distance
				// banner.
				MapManager.getInstance().currentExtentGeometry = geometry
				updateDistanceCache()
				return super.onUp(e)
			}
		})

		// On the first call the highlight overlay is added to the map view before graphicsOverlay.
		setupRouteHighlightGraphics()

		// Created once and added to the map view.
		if (graphicsOverlay == null) {
			graphicsOverlay = GraphicsOverlay()
			mapView?.graphicsOverlays?.add(graphicsOverlay)
		}
	}

	/**
	 * Turns a square of 2 * radius screen pixels around the tap into a map envelope in Web
	 * Mercator. Example: tap (100, 200) with radius 30 gives screen corners (70, 170) and (130,
	 * 230).
	 */
	private fun createTouchedEnvelope(screenPoint: android.graphics.Point, radius: Float): Envelope? {
		val lowerLeft = android.graphics.Point(
			(screenPoint.x - radius).toInt(), (
					screenPoint.y - radius).toInt())
		val upperRight = android.graphics.Point(
			(screenPoint.x + radius).toInt(), (
					screenPoint.y + radius).toInt())
		val minPoint: Point? = mapView?.screenToLocation(lowerLeft)
		val maxPoint: Point? = mapView?.screenToLocation(upperRight)

		// Project the corner points into Web Mercator
		val screenPointProjected = GeometryEngine.project(minPoint, SpatialReferences.getWebMercator())

		val screenPointProjectedMax = GeometryEngine.project(maxPoint, SpatialReferences.getWebMercator())

		// project returns a Geometry; only Point results are used, and null is returned when
		// either corner is not a point.
		val point1 = if (screenPointProjected is Point) screenPointProjected else null
		val point2 = if (screenPointProjectedMax is Point) screenPointProjectedMax else null
		return if (point1 != null && point2 != null) {
			Envelope(point1, point2)
		} else {
			null
		}
	}

	/**
	 * Switches between compass navigation and no auto-pan; leaving compass mode also resets the
	 * map rotation.
	 */
	private fun toggleNavigationMode() {
		val mLocationDisplay = mapView?.locationDisplay
		if (mLocationDisplay?.autoPanMode == LocationDisplay.AutoPanMode.COMPASS_NAVIGATION) {
			mLocationDisplay.autoPanMode = LocationDisplay.AutoPanMode.OFF
			MapManager.getInstance().resetMapRotation(mapView)
		} else {
			mLocationDisplay?.autoPanMode = LocationDisplay.AutoPanMode.COMPASS_NAVIGATION
		}
	}

	/**
	 * Saves the audio state in preferences and sets the icon; turning audio off also stops current
	 * speech.
	 */
	private fun toggleAudioMode(audioIcon: ImageView?, isOn: Boolean) {
		isAudioOn = isOn
		AppSharedPreferences.setAudibleNavigation(context, isAudioOn)
		if (isAudioOn) {
			audioIcon?.setImageResource(R.drawable.ic_audio_on)
		} else {
			audioIcon?.setImageResource(R.drawable.ic_audio_off)
			textToSpeech?.stop()
		}

		context?.let {
			val deviceSupportsBluetooth = it.packageManager
				?.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
			// With Bluetooth on and a headset profile connected, the Bluetooth icon replaces
			// whichever icon was set above.
			if (deviceSupportsBluetooth == true) {
				val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
				if (bluetoothAdapter?.isEnabled == true) {
					val audioIsConnectedBluetooth = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
					if (audioIsConnectedBluetooth) {
						audioIcon?.setImageResource(R.drawable.ic_audio_bluetooth)
					}
				}
			}
		}
	}

	/**
	 * Adds the location, data source status, layer state and viewpoint listeners; called only from
	 * onActivityCreated.
	 */
	private fun initMapListener() {
		val locationDisplay = mapView?.locationDisplay

		// Listen for location changes
		locationDisplay?.apply {
			// LocationChangeLogger receives every location change.
			this.addLocationChangedListener(LocationChangeLogger)
		}

		// Listen for data source status changes
		locationDisplay?.apply {
			this.addDataSourceStatusChangedListener(object : LocationDisplay.DataSourceStatusChangedListener {
				override fun onStatusChanged(dataSourceStatusChangedEvent: LocationDisplay.DataSourceStatusChangedEvent) {
					Log.d(TAG, "ArcGIS data source status change: " + dataSourceStatusChangedEvent.isStarted + "; error: " + dataSourceStatusChangedEvent.error)

					val a = activity
					// Only a stopped data source that reports an error continues past this check.
					if (dataSourceStatusChangedEvent.isStarted || dataSourceStatusChangedEvent.error == null) {
						return
					}

					if (a == null) {
						return
					}

					// Checks both location permissions for the attached activity.
					ContextCompat.checkSelfPermission(a, Manifest.permission.ACCESS_FINE_LOCATION)
					ContextCompat.checkSelfPermission(a, Manifest.permission.ACCESS_COARSE_LOCATION)
				}
			})
		}

		// Listen for layer view state changes
		mapView?.addLayerViewStateChangedListener(LayerViewStateHandler)

		// Update extent, compass rotation, scale, center, layers and floors when the viewpoint changes
		mapView?.addViewpointChangedListener(object : ViewpointChangedListener {
			// On every viewpoint change stores extent, scale and center in MapManager, turns the
			// compass icon, posts MAP_SCALE_UPDATE, updates layer scales or definition expressions
			// and refreshes the floor list.
			override fun viewpointChanged(viewpointChangedEvent: ViewpointChangedEvent?) {
				val source = viewpointChangedEvent?.source

				MapManager.getInstance().currentExtentGeometry = try {
					source?.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY)?.targetGeometry } catch (e: Exception) { null }

				// In compass navigation mode the mode is set again; otherwise the compass icon
				// follows the map rotation.
				if (mapView?.locationDisplay?.autoPanMode == LocationDisplay.AutoPanMode.COMPASS_NAVIGATION) {
					locationDisplay?.autoPanMode = LocationDisplay.AutoPanMode.COMPASS_NAVIGATION
				} else {
					// If auto pan mode is not compass navigation, rotate the compass button with the map
					val rotation = try { source?.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY)?.rotation?.toFloat() } catch (e: Exception) { null }
					// Example: a map rotation of 30 degrees turns the icon to -30.
					rotation?.let { compassBtn?.rotation = -1 * it }
				}

				val currentExtent = try { source?.getCurrentViewpoint(Viewpoint.Type.CENTER_AND_SCALE) } catch (e: Exception) { null }
				try {
					// A NaN target scale falls back to the map view's scale.
					if (currentExtent != null && !currentExtent.targetScale.isNaN()) {
						MapManager.getInstance().currentMapScale = currentExtent.targetScale
					} else {
						MapManager.getInstance().currentMapScale = mapView?.mapScale
					}
				} catch (e: Exception) { null }

				MapManager.getInstance().currentMapCenter = try { currentExtent?.targetGeometry?.extent?.center } catch (e: Exception) { null }

				EventBus.getDefault().post(MapUpdateEvent("MAP_SCALE_UPDATE"))

				// Without display scale and LOD tables the layers are filtered by definition
				// expression instead.
				if (!MapManager.getInstance().missingDisplayScalesAndLODTables) {
					MapManager.getInstance().setFeatureLayerDisplayScale(mapView?.map)
				} else {
					MapManager.getInstance().setLayersMapDefinitionExpression()
				}

				// The floor list is rebuilt from the facilities in the new extent, then adjusted
				// to the current floor.
				val levelItems = MapManager.getInstance().getLevelsForVisibleFacilities(MapManager.getInstance().currentExtentGeometry)
				val currentFloor = MapManager.getInstance().displayedFloor
				floorsFragment?.updateFloors(currentFloor, levelItems)

				floorsFragment?.adjustFloors(currentFloor)
			}
		})
	}

	/**
	 * Starts only a stopped display; stopLocationUpdates is its counterpart.
	 */
	private fun startLocationUpdates() {
		mapView?.locationDisplay?.run {
			if (!isStarted) {
				startAsync()
			}
		}
	}

	private fun stopLocationUpdates() {
		mapView?.locationDisplay?.run {
			if (isStarted) {
				stop()
			}
		}
	}

	/**
	 * Turns a screen tap into a map point and identifies with a 1-unit tolerance square; layer
	 * visibility is respected and the map does not zoom when nothing is found.
	 */
	fun showFeatureByScreenPoint(mapView: MapView?, screenPoint: android.graphics.Point) {
		val clickPoint = mapView?.screenToLocation(screenPoint)

		// Show the feature at the tapped location
		clickPoint?.let {
			val tolerance = 1.0
			showFeature(mapView, clickPoint, null,  null, tolerance, false, false)
		}
	}

    /**
     * Shows the position only when requested and the positioning floor equals the displayed floor.
     * Example: displayed floor 2 and positioning floor 1 hide it.
     */
    private fun setLocationDisplayShown(showUserPosition: Boolean) {
        val locationDisplay = mapView?.locationDisplay
        var isUserPositionShown = if(showUserPosition) {
            val displayedFloor = MapManager.getInstance().displayedFloor
            ipsLocationDataSource != null && displayedFloor == ipsLocationDataSource!!.currentFloor
        } else {
            false
        }

        // The positioning floor is recorded in MapManager each time, even while the position is
        // hidden.
        MapManager.getInstance().currentIPSFloor = ipsLocationDataSource?.currentFloor

        locationDisplay?.setShowLocation(isUserPositionShown)
    }

    private fun setLocationIconColor(context: Context) {
        // Primary dark when a valid user position exists, text color otherwise.
        val locationIconColor = if(MapManager.getInstance().isValidUserPositionAvailable(context))
            R.color.colorPrimaryDark else R.color.colorText
        locateMeBtn?.setColorFilter(
            ContextCompat.getColor(context, locationIconColor),
            PorterDuff.Mode.SRC_ATOP
        )
    }

    /**
     * Show details for building feature at given point
     * @param point - the point, which floor level should be shown
     */
    fun showFeatureByPoint(point: Point?, verticalOrder: Int?) {
        // Identifies at a given point: the point is projected to the map's spatial reference and
        // searched with a 1 m geodesic buffer, ignoring layer visibility and zooming when nothing
        // is found.
        mapView?.let { mapView ->
            point?.let { point ->
                try{
                    val geometry = Utilities.projectGeometry(point, mapView.map.spatialReference)

                    showFeature(mapView, geometry as Point, verticalOrder, 1.0, null, true, true)

                    // The identified feature decides the floor, so positioning may not switch
                    // floors afterwards.
                    ipsLocationDataSource?.allowFloorChange = false
                }
                catch (e: Exception){
                    Log.e(TAG, "Error showing feature by point: ${e.message}")
                }
            }
        }
    }

    /**
     * Starts one identify request. A geodesic buffer in meters is used when given; otherwise a
     * square of mapTolerance map units around the point.
     */
    private fun showFeature(mapView: MapView?, point: Point?,
                            verticalOrder: Int?, bufferMeters: Double?,
                            mapTolerance: Double?,
                            ignoreLayerVisibility: Boolean, zoomOnNoFeature: Boolean) {
        val context = context
        if (mapView != null && point != null && context != null) {
            val utilities = Utilities

            val currentPromise = currentIdentifyPromise
            // Only one identify may be pending; the older one is cancelled with CanceledException.
            if (currentPromise != null && !currentPromise.isDone()) {
                currentPromise.cancel(CanceledException())
            }

            // Example without a buffer: point (500, 300) and tolerance 1.0 give the envelope 499
            // to 501 by 299 to 301 in the point's spatial reference.
            val geometry = if (bufferMeters != null) {
                GeometryEngine.bufferGeodetic(point, bufferMeters, LinearUnit(LinearUnitId.METERS), Double.NaN, GeodeticCurveType.GEODESIC)
            } else {
                (mapTolerance ?: 1.0).let { mapTolerance ->
                    Envelope(point.x - mapTolerance, point.y - mapTolerance, point.x + mapTolerance, point.y + mapTolerance, point.spatialReference)
                }
            }

            if (geometry != null) {
                val map = mapView.map
                // An explicit floor wins over the displayed floor.
                val displayedFloor = verticalOrder ?: MapManager.getInstance().displayedFloor

                // Success and failure are handled on the UI thread; if the chained result is not a
                // CancelablePromise the field becomes null.
                currentIdentifyPromise = MapManager.getInstance().getFirstPoiFromLayersByGeometry(
                        map, geometry, point, displayedFloor,
                        ignoreVisibility = ignoreLayerVisibility)
                    .successUi(ShowFeatureSuccessHandler(mapView, context))
                    .failUi(ShowFeatureFailHandler(this, zoomOnNoFeature, mapView, point)) as? CancelablePromise<Poi?, Exception>
            }
        }
    }

    /**
     * Navigate map to a give point
     * @param mapView       - the map view
     * @param point         - the location
     * @param addMarker     - do we need to add a marker on map ?
     * @param verticalOrder - vertical order
     * @param zoomFactor    - zoom factor
     */
    internal fun goToLocation(
        mapView: MapView?,
        point: Point?,
        addMarker: Boolean,
        verticalOrder: Int? = null,
        zoomFactor: Double = 1.25
    ) {
        // Zooms to a point, switches the floor when one is given and optionally drops a
        // destination pin. Int.MAX_VALUE and Int.MIN_VALUE count as no floor.
        if (mapView != null && point != null) {
            val map = mapView.map
            if(map != null) {
                val mapPoint =
                    Utilities.projectGeometry(point, map.spatialReference) as? Point
                if (mapPoint != null) {
                    MapManager.getInstance().zoomToPoint(mapView, mapPoint, zoomFactor)
                    if (verticalOrder != null && verticalOrder != Int.MAX_VALUE && verticalOrder != Int.MIN_VALUE) {
                        MapManager.getInstance().setFloor(map, verticalOrder)
                    }
                    if (addMarker) {
                        // The marker uses the projected point.
                        showDestinationPoint(mapPoint)
                    }
                }
            }
        }
    }

    /**
     * Clears the info card state: panel hidden, pins removed and their lists set to null, route
     * cleared. The null lists keep adjustSourceDestinationPins from drawing them again on the next
     * floor change.
     */
    private fun clearPoiDetails() {
        // hide the panel
        hidePanel()

        // clear the location
        removeDestinationPoi()
        destinationGraphics = null

        // clear the source
        removeSourcePoi()
        sourceGraphics = null

        // clear available workspaces
        removeAvailableUnitsPins()
        availableUnitsGraphics = null

        // clear route
        clearRoute()
    }

    /**
     * Same steps as clearPoiDetails, for the current location card.
     */
    private fun clearCurrentLocationDetails() {
        hidePanel()

        // clear the destination
        removeDestinationPoi()
        destinationGraphics = null

        // clear the source
        removeSourcePoi()
        sourceGraphics = null

        // clear available workspaces
        removeAvailableUnitsPins()
        availableUnitsGraphics = null

        // clear route
        clearRoute()
    }

    private fun clearPoiSchedule() {
        hidePanel()
        // The agenda is hidden so it stops showing the last POI.
        poiScheduleAgenda?.visibility = View.GONE
    }

    private fun clearBookHotelPoi() {
        // Restores the reservations layer visibility used while no booking panel is open.
        hidePanel()
        IndoorsReservationModelHelper.getInstance().setReservationsLayerVisibilityWhenPanelClosed()
    }

    /**
     * Pins are removed from the overlay, but availableUnitsGraphics keeps the list.
     */
    private fun clearAvailableWorkspaces() {
        hidePanel()
        removeAvailableUnitsPins()
        IndoorsReservationModelHelper.getInstance().setReservationsLayerVisibilityWhenPanelClosed()
    }

    /**
     * Show last known location details for the given person
     * @param userId - the user ID
     */
    private fun showCurrentLocationDetails(userId : String) {
        // Shows a tracked person's last known location: title from the people registry, route
        // button hidden and texts cleared until the lookup succeeds.
        val context =  activity ?: return

        currentLocationRouteBtn?.visibility = View.INVISIBLE
        currentLocationDistanceText?.text = ""
        currentLocationAwayFromText?.text = ""

        val people = LocationTrackingManager.getInstance().peopleRegistry
        val person = people?.findBy(userId)
        currentLocationTitle?.text = person?.fullName ?: ""
        currentLocationTitle?.setOnClickListener(null)

        // true sizes the anchor from the measured header height.
        setPanelLayout(true)

        currentLocationBackBtn?.setOnClickListener(CurrentLocationBackClickListener)

        // CurrentLocationSuccessHandler receives this fragment and the lookup for the user ID.
        LocationTrackingManager.getInstance().getLastKnownLocation(userId)
            .successUi(CurrentLocationSuccessHandler(this, CurrentLocationLookup(userId), context))
    }

    /**
     * Show POI schedule for selected POI
     * @param day - selected date
     */
    private fun showPoiSchedule(day: Calendar?) {
        // The POI comes from NavigationManager.poiForSchedule.
        val manager = NavigationManager.getInstance()
        val poi =  manager.poiForSchedule

        val title = poi?.getTitle(context) ?: ""
        val scheduleEmail = poi?.scheduleEmail

        poiScheduleTitle?.text = title

        // With the indoors reservation model the subtitle shows level, facility and site;
        // otherwise the trimmed schedule email.
        if(MapManager.getInstance().useIndoorsReservationModel()) {
            val floor = poi?.getLevelFacilitySiteString(context) ?: ""
            poiScheduleSubtitle?.text = floor
        } else {
            poiScheduleSubtitle?.text = scheduleEmail?.trim() ?: ""
        }
        poiScheduleBackBtn?.setOnClickListener(PoiScheduleBackClickListener)

        poiScheduleAgenda?.poi = poi
        poiScheduleAgenda?.visibility = View.VISIBLE
        if(day != null) {
            poiScheduleAgenda?.setDate(day)
        }
        // Events are loaded after the POI and date are set on the agenda.
        poiScheduleAgenda?.updateEvents()

        val scrollToTime = Utilities.getCalendarAtTime(6)

        // The agenda scrolls to the time returned by getCalendarAtTime(6).
        poiScheduleAgenda?.scrollToTime(scrollToTime)
        setPanelLayout()
    }

    private fun showBookHotelPoi(poi: Poi, startDate: Calendar?, endDate: Calendar?, context: Context?){
        // Layout first so the booking views are visible; the confirmation view is hidden for a new
        // booking.
        setPanelLayout()
        bookHotelPoiManager.hideConfirmedLayout()
        bookHotelPoiManager.setPoi(poi, startDate, endDate, context)
        IndoorsReservationModelHelper.getInstance().setReservationsLayerWhenPanelOpened()
    }

    /**
     * Same value as the companion TAG; this member is the one resolved inside the class.
     */
    internal val TAG = MapFragment::class.java.simpleName

    /**
     * Shows the info card for a POI unique ID: clears old content, sizes the panel for the layer's
     * role, fetches a refreshed POI and hands it to DestinationDetailsCallback, or on failure
     * shows the card with a null POI, which renders the error content.
     */
    fun showDestinationDetails(
        poiUniqueId: String,
        title: String?,
        subtitle: String?,
        noZoom: Boolean,
        doNotChangePanelHeight: Boolean,
        eventData: MutableMap<String, Any?>?) {

        destMultipleAssignmentsTextView?.visibility = View.GONE
        destinationDetailsLayoutErrorContent?.visibility = View.GONE
        destinationDetailsLayoutContent?.visibility = View.GONE
        workorderDetailsLayoutErrorContent?.visibility = View.GONE
        workorderDetailsLayoutContent?.visibility = View.GONE
        reservationDetailsLayoutErrorContent?.visibility = View.GONE
        reservationDetailsLayoutContent?.visibility = View.GONE
        destAssignedToAreaTextView?.visibility = View.GONE
        // Header buttons are set again by the details method once the refreshed POI arrives.
        hideAllDestinationHeaderButtons()

        // The layer name is the first part of the parsed unique ID.
        val layerName = Poi.parseUniqueId(poiUniqueId).first

        val layer = MapManager.instance.indoorsMap?.getLayerByName(layerName)
        val isWorkorder = layer?.role == IndoorsLayer.Role.WORKORDERS
        val isReservation = layer?.role == IndoorsLayer.Role.RESERVATIONS

        // Swipe refresh calls this with doNotChangePanelHeight true, so a refresh keeps the panel
        // where it is.
        if (!doNotChangePanelHeight) {
            setPanelLayout(isWorkorder = isWorkorder, isReservation = isReservation)
        }

        //if layer is cached, we are just loading the cached version, no need to show progress bar
        val progressBar = when {
            isWorkorder -> workorderDetailsProgressBar
            isReservation -> reservationDetailsProgressBar
            else -> destinationDetailsProgressBar
        }
        // Cached layers load quickly, so no progress bar is shown for them.
        progressBar?.visibility = if (layer?.isCached == true) { View.GONE } else { View.VISIBLE }

        // Refresh is disabled while loading; the details methods enable it again with a listener
        // bound to this POI.
        destinationDetailsSwipeRefresh?.isRefreshing = false
        destinationDetailsSwipeRefresh?.isEnabled = false
        destinationDetailsErrorSwipeRefresh?.isRefreshing = false
        destinationDetailsErrorSwipeRefresh?.isEnabled = false

        workorderDetailsSwipeRefresh?.isRefreshing = false
        workorderDetailsSwipeRefresh?.isEnabled = false
        workorderDetailsErrorSwipeRefresh?.isRefreshing = false
        workorderDetailsErrorSwipeRefresh?.isEnabled = false

        reservationDetailsSwipeRefresh?.isRefreshing = false
        reservationDetailsSwipeRefresh?.isEnabled = false
        reservationDetailsErrorSwipeRefresh?.isRefreshing = false
        reservationDetailsErrorSwipeRefresh?.isEnabled = false

        destTitle?.text = title
        destSubtitle?.text = subtitle

        // refreshingPoiUniqueId is set before the request, so a later call for another POI
        // overrides it.
        activity?.let { activityContext ->
            refreshingPoiUniqueId = poiUniqueId
            // Success goes to DestinationDetailsCallback; failure is handled inline below.
            MapManager.instance.getRefreshedPoi(layer, poiUniqueId)
                // ignore results for a poi that is no longer the one being shown
                .successUi(DestinationDetailsCallback(this, poiUniqueId, noZoom, title, subtitle, eventData, activityContext))
                .failUi { error ->
                    if (poiUniqueId == refreshingPoiUniqueId) {
                        // The warning is logged only while a network is available.
                        if (context?.let { Utilities.isNetworkAvailable(it) } == true) {
                            Log.w(TAG, "Unable to get poi for info card: ${error.message}")
                        }
                        // A null POI makes the details methods show the not-available message.
                        showRefreshedPoi(null, poiUniqueId, noZoom, title, subtitle, eventData)
                    }
                }

            if (!doNotChangePanelHeight) {
                // Anchored 200 ms later, after the layout changes above.
                Handler(Looper.getMainLooper()).postDelayed({ anchorPanel() }, 200)
            }
            searchBtn?.visibility = View.VISIBLE
        }
    }

    /**
     * Sets the reservation calendar button to Show when the reservation is found in the calendar
     * app, else to Add to calendar. The returned promise resolves without permission and rejects
     * only when the lookup fails.
     */
    fun checkIfReservationExistsInCalendarAndChangeActionButton(activity: Activity, reservation: Reservation): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            IndoorsReservationModelHelper.instance.checkIfReservationExistsInCalendarApp(reservation, activity)
                .successUi { calendarEvent ->
                     if (calendarEvent != null) {
                        reservationAddOrShowCalendarIcon?.setImageResource(R.drawable.ic_calendar_blank)
                        reservationAddOrShowCalendarText?.text = activity.getString(R.string.show)
                    } else {
                        reservationAddOrShowCalendarText?.text = activity.getString(R.string.add_to_calendar)
                        reservationAddOrShowCalendarIcon?.setImageResource(R.drawable.ic_calendar_add)
                    }
                    deferred.resolve()
                }
                .failUi {
                    reservationAddOrShowCalendarText?.text = activity.getString(R.string.add_to_calendar)
                    reservationAddOrShowCalendarIcon?.setImageResource(R.drawable.ic_calendar_add)
                    deferred.reject(it)
                }
        }
        else {
            reservationAddOrShowCalendarText?.text = activity.getString(R.string.add_to_calendar)
            reservationAddOrShowCalendarIcon?.setImageResource(R.drawable.ic_calendar_add)
            deferred.resolve()
        }
        return deferred.promise
    }

    /**
     * Hides all three card progress bars, since only one card is shown at a time.
     */
    private fun hideInfoCardProgressBar() {
        destinationDetailsProgressBar?.visibility = View.GONE
        workorderDetailsProgressBar?.visibility = View.GONE
        reservationDetailsProgressBar?.visibility = View.GONE
    }

    /**
     * For people POIs: shows the other-locations link when there are several assignments,
     * otherwise looks up the current location, and sets the assigned-area text for hotel and hot
     * desk areas.
     */
    private fun setOtherLocationsOrCurrentLocationTextViewsIfAvailable(poi: Poi?, assignmentsSize: Int) {

        hideAllDestinationHeaderButtons()

        context?.let { activityContext ->

            Utilities.setUnderlinedText(activityContext.getString(R.string.see_other_locations), destMultipleAssignmentsTextView)
            // Example: 3 assignments show the link; 1 or 0 start the current location lookup.
            if (assignmentsSize > 1) {
                // If this person/device has multiple assignments
                destMultipleAssignmentsTextView?.visibility = View.VISIBLE
            } else {
                setCurrentLocationInfo(poi, activityContext)
            }
            destMultipleAssignmentsTextView?.setOnClickListener { _ ->
                showMultipleAssignmentsForFeature()
            }

            val indoorsMap = MapManager.instance.indoorsMap
            val hotelAreas = indoorsMap?.areasTable?.getAreasFromAreaType(IndoorsSchema.AreaType.HOTEL)
            val hotDeskAreas = indoorsMap?.areasTable?.getAreasFromAreaType(IndoorsSchema.AreaType.HOT_DESK)
            // Text is built only when the POI's area is a hotel or hot desk area; otherwise it is
            // empty.
            destAssignedToAreaTextView?.text =
                if (hotelAreas?.containsKey(poi?.areaId) == true) {
                    getString(R.string.assign_to_area_with_title).format(getString(R.string.title_hotel), MapManager.instance.indoorsMap?.areasTable?.getAreaNameForAreaId(poi?.areaId))
                } else if (hotDeskAreas?.containsKey(poi?.areaId) == true) {
                    getString(R.string.assign_to_area_with_title).format(getString(R.string.title_hot_desk), MapManager.instance.indoorsMap?.areasTable?.getAreaNameForAreaId(poi?.areaId))
                } else {
                    ""
                }

            // Shown only with an area ID and exactly one assignment.
            destAssignedToAreaTextView?.visibility =
                if (poi?.areaId != null && assignmentsSize == 1) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

            // No geometry, no assignments and no tracked user: the link text becomes
            // no_space_assigned and its click listener is removed.
            if (poi?.geometry == null && assignmentsSize == 0 && LocationTrackingManager.instance.findUserIdBy(poi) == null) {
                destMultipleAssignmentsTextView?.visibility = View.VISIBLE
                destMultipleAssignmentsTextView?.text = getString(R.string.no_space_assigned)
                destMultipleAssignmentsTextView?.setOnClickListener(null)
            }
        }
    }

    //endregion

    //region Private functions
    /////////////////////////////////////////////////////
    private fun showMultipleAssignmentsForFeature() {
        // Shows the other-locations list: hides the header extras, lays out and anchors the panel
        // at once, then fills the list when the refreshed POI arrives.
        destMultipleAssignmentsTextView?.setVisibility(View.GONE)
        destAssignedToAreaTextView?.setVisibility(View.GONE)
        destCurrentLocationClickableText?.setVisibility(View.GONE)
        hideAllDestinationHeaderButtons()

        multipleAssignmentsManager.multipleAssignmentsDetailsLayout = multipleAssignmentsDetailsLayout

        // The POI ID comes from the top of the panel stack.
        val uniqueId = NavigationManager.getInstance().getPanelNavigationPeekDataId()

        val layerName = Poi.parseUniqueId(uniqueId).first
        val imap = MapManager.getInstance().indoorsMap

        val multiAssignmentsLayer = imap?.getLayerByName(layerName)

        val activity = activity
        if(activity != null) {

            // The list is emptied and a spinner shown, so entries of an earlier POI do not appear
            // while loading.
            multipleAssignmentsManager.setMultipleAssignmentsListInAdapter(emptyList(), activity)
            multipleAssignmentsManager.multipleAssignmentsListProgressBar?.setVisibility(View.VISIBLE)

            MapManager.getInstance().getRefreshedPoi(multiAssignmentsLayer, uniqueId)
                    .successUi { poi ->
                        multipleAssignmentsManager.multipleAssignmentsListProgressBar?.setVisibility(View.GONE)

                        //Show Bottom Panel, first need to zoom to feature
                        if(poi != null) {
                            // Zoom, pin and header buttons only when the POI is found; the list is
                            // initialized either way.
                            val height = getPanelsScreenHeightOffset()
                            zoomToFeaturePoi(mapView, poi, 4.0, height)
                            showDestinationPoi(poi, true)
                            handleBookScheduleAndCreateMeetingButtons(activity, poi, null)
                        }

                        val categories = poi?.categories
                        val category = categories?.firstOrNull()
                        destTitle?.setText(poi?.getTitle(context, category) ?: "")
                        destSubtitle?.setText(poi?.getSubtitle(context, category) ?: "")

                        multipleAssignmentsManager.initializeMultipleAssignments(activity, poi)
                    }
                    .failUi { error ->
                        multipleAssignmentsManager.multipleAssignmentsListProgressBar?.setVisibility(View.GONE)

                        destTitle?.setText("")
                        destSubtitle?.setText("")

                        // A null POI still initializes the manager, so the list can show its empty
                        // state.
                        multipleAssignmentsManager.initializeMultipleAssignments(activity, null)
                    }
            //Show peeking panel
            panelWeight = 1f
            // panelWeight was just set to 1f, which the setter turns into the adjusted weight used
            // here with the 0.4 anchor.
            slidingPanel?.setAnchorPoint(Utilities.getAnchorHeightFromDensity(activity, 0.4f, panelWeight))
            setPanelHeight()

            setVisiblePanel(destinationHeaderLayout, multipleAssignmentsDetailsLayout)
            setBottomPlaceHolderViewHeight()
            anchorPanel()
            // List heights are computed after the anchor and panel state are set.
            adjustPanelListView()
        }
    }

    /** Shows the details of a refreshed Poi, choosing the details method by the role of its layer:
     * Workorders, Reservations, or the general case for any other layer.
     * If the Poi has no layer, the layer is looked up by the layer name in the unique ID.
     *
     * @param poi The Poi that was clicked on
     * @param uniqueId unique ID of this Poi
     * @param noZoom suppress map zooming during feature selection
     * @param title destination title, default is null
     * @param subtitle destination subtitle, default is null
     * @param eventData event data passed on to the details method
     */
    internal fun showRefreshedPoi(poi: Poi?, uniqueId: String, noZoom: Boolean, title: String? = null, subtitle: String? = null, eventData: MutableMap<String, Any?>?) {
        hideInfoCardProgressBar()
        // Falls back to the layer named in the unique ID when the POI is null; no layer at all
        // leads to the general details.
        val layer = poi?.layer ?: MapManager.getInstance().indoorsMap?.getLayerByName(Poi.parseUniqueId(uniqueId).first)

        when (layer?.role){
            IndoorsLayer.Role.WORKORDERS ->
                showWorkorderDetails(poi as? Workorder, uniqueId, noZoom, title, subtitle, eventData)
            IndoorsLayer.Role.RESERVATIONS ->
                showReservationDetails(poi as? Reservation, uniqueId, noZoom, title, subtitle, eventData)
            else ->
                showPoiDetails(poi, uniqueId, noZoom, title, subtitle, eventData)
        }
    }

    /**
     * Shows a reservation card, or an error card when the reservation is missing or cancelled, and
     * wires the check-in, check-out, cancel, calendar and share buttons. Both paths end by
     * enabling swipe refresh bound to this reservation.
     */
    private fun showReservationDetails(reservation: Reservation?, uniqueId: String, noZoom: Boolean, bookmarkTitle: String?, bookmarkSubtitle: String?,  eventData: MutableMap<String, Any?>?) {

        // Skip when the destination details panel is not shown
        if (!NavigationManager.instance.isFeatureInfoShown) {
            // The card may have closed while the refresh ran; late results are dropped.
            return
        }

        val poi: Poi? = reservation
        // Set even to null, so MapManager does not keep the previous destination.
        MapManager.instance.destinationPoi = poi

        // Disallow floor change when the reservation is not on the displayed floor
        if (reservation == null || reservation.verticalOrder != MapManager.instance.displayedFloor) {
            // Floor switching by positioning stays off unless the reservation exists and is on the
            // displayed floor.
            ipsLocationDataSource?.allowFloorChange = false
        }

        val reservationType = reservation?.reservationType
        // A pending action, for example from a deep link, arrives in eventData.
        val action =  eventData?.getOrDefault("reservationAction", null) as? Reservation.ReservationAction
        // Without a reservation the titles passed in are shown.
        val title = (if (reservation == null) bookmarkTitle else reservation.getTitle(context, null)) ?: ""
        val subtitle = (if (reservation == null) bookmarkSubtitle else reservation.getSubtitle(context, null)) ?: ""

        // Set title
        destTitle?.text = title
        destSubtitle?.text = subtitle

        // Show an error message for a missing or canceled reservation
        val swipeRefresh = if (reservation == null || reservation.state == ReservationState.CANCELED) {
            // Cancelled reservations get their own message; missing ones get the offline or
            // not-available message with the title.
            val messageText = if (reservation?.state == ReservationState.CANCELED)
                        context?.getString(R.string.canceled_reservation_info_card) ?: ""
                     else
                        if (context != null && !Utilities.isNetworkAvailable(context!!))
                            String.format(getString(R.string.poi_not_available_no_network),
                                         title)
                        else
                            String.format(getString(R.string.poi_not_available), title)
            reservationDetailsErrorTextView?.text = messageText
            reservationDetailsLayoutErrorContent?.visibility = View.VISIBLE
            reservationDetailsLayoutContent?.visibility = View.GONE
            reservationDetailsErrorSwipeRefresh
        } else {
            // Content needs an attached activity; without one the method ends before the refresh
            // listener is set.
            val activityContext = activity ?: return

            // Show reservation Poi and Polygon Highlight
            reservationDetailsLayoutErrorContent?.visibility = View.GONE
            reservationDetailsLayoutContent?.visibility = View.VISIBLE
            // Pin and polygon highlight are drawn before the zoom.
            showDestinationPoi(reservation, true)
            val panelOffset = getPanelsScreenHeightOffset()

            // zoom to selected POI
            zoomToFeaturePoi(mapView, poi, 4.0, panelOffset, noZoom)

            // Set reservation details overlay details
            (view?.findViewById(R.id.reservation_details_date_text) as? TextView)?.text = reservation.getDateRangeString(context)

            (view?.findViewById(R.id.reservation_details_unit_text) as? TextView)?.let {
                it.text = reservation.unitName ?: ""
            }
            (view?.findViewById(R.id.reservation_details_location_text) as? TextView)?.let {
                it.text = reservation.getLevelFacilitySiteString(context)
            }

            // Equipment is shown as a comma-separated list, or the row is hidden when there is
            // none.
            val equipmentLayout = view?.findViewById(R.id.reservation_details_equipment_layout) as? LinearLayout
            val equipmentText = view?.findViewById(R.id.reservation_details_equipment_text) as? TextView
            val equipments: List<String>? = reservation.indoorsUnit?.allEquipments
            if (!equipments.isNullOrEmpty()) {
                equipmentLayout?.visibility = View.VISIBLE
                equipmentText?.text = equipments.joinToString()
            } else {
                equipmentText?.text = ""
                equipmentLayout?.visibility = View.GONE
            }

            // Hide current location
            val context = activityContext
            // null hides the current location row.
            setCurrentLocationInfo(null, context)

            // Hide buttons
            hideAllDestinationHeaderButtons()

            // Set buttons
            if (!Utilities.isValidGeometry(reservation.geometry)) {
                // Share and route need a valid geometry; route also needs a transportation
                // network.
                Utilities.setActionButtonEnabled(reservationShareBtn, false)
                Utilities.setActionButtonEnabled(reservationCalcRouteBtn, false)

            } else {
                Utilities.setActionButtonEnabled(reservationShareBtn, true)
                if (MapManager.instance.hasTransportationNetwork) {
                    Utilities.setActionButtonEnabled(reservationCalcRouteBtn, true)
                } else {
                    Utilities.setActionButtonEnabled(reservationCalcRouteBtn, false)
                }
            }

            reservationAddOrShowCalendarBtn?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The button text decides the action;
                    // checkIfReservationExistsInCalendarAndChangeActionButton sets it.
                    val btnText = reservationAddOrShowCalendarText?.text
                    if (btnText == activityContext.getString(R.string.add_to_calendar)) {
                        if (isCalendarReadPermissionGranted()) {
                            // With permission the event is added or opened; without it
                            // READ_CALENDAR is requested under code 322, after which the user taps
                            // again.
                            IndoorsReservationModelHelper.instance.addNewOrViewExistingReservationInCalendarApp(activity,
                                reservation, reservationType ?: ReservationType.MEETING_ROOM)
                        } else if (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(arrayOf(Manifest.permission.READ_CALENDAR), doNotShowCalendarAccountFragmentCode)
                        } else {
                            IndoorsReservationModelHelper.instance.addNewOrViewExistingReservationInCalendarApp(activity,
                                reservation, reservationType ?: ReservationType.MEETING_ROOM)
                        }
                    } else if (btnText == activityContext.getString(R.string.show)) {
                        if (isCalendarReadPermissionGranted()) {
                            // Show runs only with read permission.
                            IndoorsReservationModelHelper.instance.viewExistingReservationInCalendarApp(activity, reservation)
                        }
                    }

                }
            })

            // Set check in button
            reservationCheckInBtn?.visibility = View.GONE
            // Check-in and check-out start hidden and are shown only for hotel reservations below.
            reservationCheckInBtn?.setOnClickListener(null)

            // Set check out button
            reservationCheckOutBtn?.visibility = View.GONE
            reservationCheckOutBtn?.setOnClickListener(null)

            // Set button visibility (Hotel only) & check action
            if (reservationType == ReservationType.HOTEL) {
                // Set dynamic check in/out button visibility
                if (reservation.canCheckIn(context)) {
                    // At most one of check-in and check-out is shown; check-in wins when both are
                    // possible.
                    reservationCheckOutBtn?.visibility = View.GONE
                    reservationCheckOutBtn?.setOnClickListener(null)
                    reservationCheckInBtn?.visibility = View.VISIBLE
                    reservationCheckInBtn?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            reservationCheckInClickHandler(reservation, activityContext,uniqueId, title, subtitle, reservationType, noZoom, eventData)
                        }
                    })
                } else if (reservation.canCheckOut(context)) {
                    reservationCheckInBtn?.visibility = View.GONE
                    reservationCheckInBtn?.setOnClickListener(null)
                    reservationCheckOutBtn?.visibility = View.VISIBLE
                    reservationCheckOutBtn?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            reservationCheckOutClickHandler(reservation, activityContext, uniqueId, title, subtitle, reservationType, noZoom, eventData)
                        }
                    })
                }

                // check-in or out if available
                when (action) {
                    // The action is removed from eventData first, so a swipe refresh reusing the
                    // same map does not run it again.
                    ReservationAction.CHECK_IN -> {
                        // Remove event data params
                        eventData?.remove("reservationAction")

                        // When check-in is not possible its message is shown instead.
                        val (status, message) = reservation.canCheckInWithErrorMessage(this.context)
                        if(status){
                            reservationCheckInClickHandler(reservation, context,uniqueId, title, subtitle, reservationType, noZoom, eventData)
                        }else {
                            MessageHelper.showMessage(activity, message)
                        }

                    }
                    ReservationAction.CHECK_OUT -> {
                        // Remove event data params
                        eventData?.remove("reservationAction")

                        val (status, message) = reservation.canCheckOutWithErrorMessage(this.context)
                        if(status){
                            reservationCheckOutClickHandler(reservation, context, uniqueId, title, subtitle, reservationType, noZoom, eventData)
                        }else {
                            MessageHelper.showMessage(activity, message)
                        }
                    }
                    else -> {}
                }
            }

            // Set cancel reservation button
            if (reservation.canCancel(context)) {
                // Cancel is enabled only when the reservation allows it.
                Utilities.setActionButtonEnabled(reservationCancelBtn, true)
                reservationCancelBtn?.setOnClickListener(ReservationCancelClickListener(this@MapFragment, reservation, activityContext, reservationType, uniqueId, title, subtitle, noZoom, eventData))
            } else {
                Utilities.setActionButtonEnabled(reservationCancelBtn, false)
                reservationCancelBtn?.setOnClickListener(null)
            }

            // Set share reservation button
            reservationShareBtn?.setOnClickListener(ReservationShareClickListener(reservation, activityContext))

            // Set destination title
            destinationTitle?.text = title

            // The content's swipe-refresh view is the value of this branch.
            reservationDetailsSwipeRefresh
        }

        // Reload the destination details on swipe refresh
        swipeRefresh?.isEnabled = true
        swipeRefresh?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The spinner stops at once; showDestinationDetails shows its own progress bar.
                swipeRefresh?.isRefreshing = false
                // true keeps the panel height during the refresh.
                showDestinationDetails(uniqueId , title, subtitle, noZoom, true, eventData)
            }
        })
    }

    /**
     * Asks the user to confirm before checking in, then forwards every argument unchanged to
     * ReservationCheckInHandler. Declining does nothing.
     */
    private fun reservationCheckInClickHandler(
        reservation: Reservation,
        activityContext: Context,
        uniqueId: String,
        reservationTitle: String,
        reservationSubtitle: String,
        reservationType: ReservationsLayer.ReservationType,
        noZoom: Boolean,
        eventData: MutableMap<String, Any?>?
    ) {
        // The confirmation names the unit, or is formatted with an empty name.
        val mainActivity: Activity? = activity

        val checkInMessage = String.format(
            getString(R.string.reservation_check_in_confirmation),
            reservation.unitName ?: ""
        )

        MessageHelper.showConfirmMessage(
            mainActivity,
            checkInMessage,
            positiveButtonText = getString(R.string.check_in),
            negativeButtonText = getString(R.string.close)
        ) { confirmed: Boolean ->
            if (confirmed) {
                // The handler is built with all card arguments and invoked with true.
                ReservationCheckInHandler(this,
                    reservation,
                    activityContext,
                    reservationType,
                    uniqueId,
                    reservationTitle,
                    reservationSubtitle,
                    noZoom,
                    eventData
                )(true)
            }
        }
    }

    /**
     * Same flow as check-in, using the check-out prompt and ReservationCheckOutClickHandler.
     */
    private fun reservationCheckOutClickHandler(
        reservation: Reservation,
        activityContext: Context,
        uniqueId: String,
        reservationTitle: String,
        reservationSubtitle: String,
        reservationType: ReservationsLayer.ReservationType,
        noZoom: Boolean,
        eventData: MutableMap<String, Any?>?
    ) {
        // Same flow as check-in; the local name is reused for the check-out message.
        val mainActivity: Activity? = activity

        val checkInMessage = String.format(
            getString(R.string.reservation_check_out_confirmation),
            reservation.unitName ?: ""
        )

        MessageHelper.showConfirmMessage(
            mainActivity,
            checkInMessage,
            positiveButtonText = getString(R.string.check_out),
            negativeButtonText = getString(R.string.close)
        ) { confirmed: Boolean ->
            if (confirmed) {
                // Invoked with true, like the check-in handler.
                ReservationCheckOutClickHandler(this,
                    reservation,
                    activityContext,
                    reservationType,
                    uniqueId, reservationTitle,
                    reservationSubtitle,
                    noZoom,
                    eventData
                )(true)
            }
        }
    }

    /**
     * Shows a workorder card or, when it is null, an error message that depends on connectivity;
     * swipe refresh then reloads it with the same arguments.
     */
    private fun showWorkorderDetails(
        workorder: Workorder?,
        featureId: String,
        noZoom: Boolean,
        title: String? = null,
        subtitle: String? = null,
        eventData: MutableMap<String, Any?>?
    ) {
        // Late results after the card closed are dropped.
        if (!NavigationManager.getInstance().isFeatureInfoShown) {
            // if we already by the time this is called closed the panel, do not bother attempting to show the details...
            return
        }

        // destinationPoi is set even when null.
        MapManager.getInstance().destinationPoi = workorder

        // if the poi is on different floor, disallow floor change while the feature selected
        if(workorder == null
            || workorder.verticalOrder != MapManager.getInstance().displayedFloor) {

            // Floor switching by positioning is blocked while a missing workorder or one on
            // another floor is shown.
            ipsLocationDataSource?.allowFloorChange = false
        }

        // The first category picks the title and subtitle fields.
        val workorderDetails = workorder?.categories?.firstOrNull()

        val detailsTitle = if (workorder == null) title else workorder.getTitle(context, workorderDetails)
        val detailsSubtitle = if (workorder == null) subtitle else workorder.getSubtitle(context, workorderDetails)

        destTitle?.text = detailsTitle
        destSubtitle?.text = detailsSubtitle

        val swipeRefreshLayout: SwipeRefreshLayout?

        // Check workorder details
        if (workorder == null) {
            // The error path uses the error swipe-refresh view.
            swipeRefreshLayout = workorderDetailsErrorSwipeRefresh
            var errorMessage: String =
                String.format(getString(R.string.poi_not_available), detailsTitle)

            // check the connectivity, to see if we're offline...
            val currentContext = context
            // Offline gets the no-network message.
            if (currentContext != null && !Utilities.isNetworkAvailable(currentContext)) {
                errorMessage = String.format(
                    getString(R.string.poi_not_available_no_network),
                    detailsTitle
                )
            }

            workorderDetailsErrorTextView?.text = errorMessage

            workorderDetailsLayoutErrorContent?.visibility = View.VISIBLE
            workorderDetailsLayoutContent?.visibility = View.GONE

        } else {
            // Workorder has been found and details will be shown, hide Error layout
            swipeRefreshLayout = workorderDetailsSwipeRefresh
                // Without an activity the method ends here, after the swipe-refresh view was
                // chosen but before its listener is set.
                val activityContext = activity ?: return
            workorderDetailsLayoutErrorContent?.visibility = View.GONE
            workorderDetailsLayoutContent?.visibility = View.VISIBLE

            showDestinationPoi(workorder, true)
            // The zoom respects noZoom.
            zoomToFeaturePoi(
                mapView, workorder, 4.0, getPanelsScreenHeightOffset(),
                noZoom
            )

            // clear floor info
            setCurrentLocationInfo(null, activityContext)

            hideAllDestinationHeaderButtons()

            // The adapter lists the workorder's feature details; no POI is passed to it.
            val poiDetailsAdapter =
                PoiDetailsAdapter(activityContext, null, workorder.getFeatureDetails(context))
            workorderDetailsList?.adapter = poiDetailsAdapter

            // Disable Share button if POI does not have valid position.
            if (!Utilities.isValidGeometry(workorder.geometry)) {
                Utilities.setActionButtonEnabled(workorderShareBtn, false)
                Utilities.setActionButtonEnabled(workorderCalcRouteBtn, false)
            } else {
                Utilities.setActionButtonEnabled(workorderShareBtn, true)

                if (MapManager.getInstance().hasTransportationNetwork)
                    Utilities.setActionButtonEnabled(workorderCalcRouteBtn, true)
                else
                    Utilities.setActionButtonEnabled(workorderCalcRouteBtn, false)
            }

            workorderShareBtn?.setOnClickListener(WorkorderShareClickListener(workorder, activityContext))

            val appLaunchActionsHelper = AppLaunchActionsHelper()
            val workorderAppLaunch = AppLaunchButton(workorderAppLaunchBtn, workorderAppLaunchIcon, workorderAppLaunchText)
            // activityContext comes from activity and is cast to AppCompatActivity for the app
            // launch helper.
            appLaunchActionsHelper.setUpAppLaunchButton(workorderAppLaunch, workorder, activityContext as AppCompatActivity)

            // Set POI title into Destination area
            destinationTitle?.text = workorder.getTitle(context)
        }

        if (swipeRefreshLayout != null) {
            // The chosen view is enabled and gets its listener below.
            swipeRefreshLayout.isEnabled = true
        }

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // The spinner stops at once; the reload reuses the titles computed above.
                    swipeRefreshLayout.isRefreshing = false
                    showDestinationDetails(
                        featureId, detailsTitle, detailsSubtitle, noZoom, true,
                        eventData
                    )
                }
            })
        }
    }

    /**
     * Shows the POI details panel, or an error message if the POI is null
     */
    private fun showPoiDetails(poi: Poi?, uniqueId: String, noZoom: Boolean, initialTitle: String?, initialSubtitle: String?, eventData: MutableMap<String, Any?>?) {

        // Return if the feature info is not displayed.
        if (!NavigationManager.getInstance().isFeatureInfoShown) {
            // Late results after the card closed are dropped.
            return
        }
        
        // Set even for a null POI.
        MapManager.getInstance().destinationPoi = poi

        if (poi == null || poi.verticalOrder != MapManager.getInstance().displayedFloor) {
            this.ipsLocationDataSource?.allowFloorChange = false
        }

        val category = poi?.categories?.firstOrNull()
        val title: String?
        val subtitle: String?
        if (poi != null) {
            // Titles come from the POI and its first category, or from the initial values without
            // a POI.
            title = poi.getTitle(context, category)
            subtitle = poi.getSubtitle(context, category)
        } else {
            title = initialTitle
            subtitle = initialSubtitle
        }

        // The title and category will be displayed regardless
        this.destTitle?.text = title
        this.destSubtitle?.text = subtitle

        val refresh: SwipeRefreshLayout?

        if (poi != null) {
            // Content path.
            refresh = this.destinationDetailsSwipeRefresh

            // No POI errors
            this.destinationDetailsLayoutErrorContent?.visibility = View.GONE
            this.destinationDetailsLayoutContent?.visibility = View.VISIBLE

            this.showDestinationPoi(poi, true)
            val offSet = this.getPanelsScreenHeightOffset()
            // The zoom happens before the activity, realm and map ID checks below.
            this.zoomToFeaturePoi(this.mapView, poi, 4.0, offSet, noZoom)

            // Each of these early returns ends the method before the action buttons and the
            // swipe-refresh listener are set.
            val activityContext = this.activity ?: return

            val realm = this.realm ?: return

            // Get the map ID
            val mapId: String = AppSharedPreferences.getMapItemId(activityContext) ?: return
            // Saved places are stored per map item ID and my-places portal item ID.
            val mapItemId = mapId

            // Get the "my places" Portal ID
            val myPlacesPortalItemId = PortalManager.getInstance().getMyPlacesId(activityContext)

            val phoneNumber = poi.phoneNumber
            val extension = poi.extension
            val email = poi.email

            // Set enabled/disabled the ActionButton layouts depending on whether the POI contains a valid geometry / it has
            // a valid transportation network
            Utilities.setActionButtonEnabled(this.shareBtn, Utilities.isValidGeometry(poi.geometry))
            // Route requires both a valid geometry and a transportation network.
            Utilities.setActionButtonEnabled(this.calcRouteBtn, (Utilities.isValidGeometry(poi.geometry) && MapManager.getInstance().hasTransportationNetwork))

            // 1. Print out and display the POI details
            val adapter = PoiDetailsAdapter(activityContext, poi, poi.getFeatureDetails(context))
            // The adapter gets the POI and its details.
            this.detailsList?.adapter = adapter

            // 2. Configure the Contact and Saved Places ImageButtons
            run {
                // Handling the Contact Button
                if (phoneNumber.isNullOrBlank() && email.isNullOrBlank()) {
                    // No phone and no email: contact is disabled and its listener removed.
                    Utilities.setActionButtonEnabled(this.contactBtn, false)
                    this.contactBtn?.setOnClickListener(null)
                    return@run
                }

                Utilities.setActionButtonEnabled(this.contactBtn, true)
                // ContactClickListener receives email, phone and extension.
                this.contactBtn?.setOnClickListener(ContactClickListener(email, phoneNumber, extension, activityContext))
            }

            // Handling the Saved Places ImageButton.
            this.setSaveButtonState(false)
            // The save button shows saved when the POI's unique ID is among the stored places of
            // this map.
            poi.uniqueId?.apply {
                val storedPois = MyPlacesManager.findMyPlacesForMapId(realm, myPlacesPortalItemId, mapItemId)
                val uniqueIds = storedPois.mapNotNull { it.poiUniqueId }
                if (uniqueIds.contains(this)) {
                    this@MapFragment.setSaveButtonState()
                }
            }

            this.savePlacesBtn?.setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View?) {

                    // Stored places are read again on each tap, so the toggle follows the stored
                    // state rather than the button text.
                    val realm = this@MapFragment.realm ?: return
                    val placeUniqueId = poi.uniqueId ?: return

                    val myPlaces = MyPlacesManager.findMyPlacesForMapId(realm, PortalManager.getInstance().getMyPlacesId(activityContext), mapItemId)
                    val deletePlace = myPlaces.filter { place -> place.poiUniqueId == placeUniqueId }.firstOrNull()

                    // Toggle: a stored place is removed, otherwise stored, and the button state is
                    // set to match.
                    if (deletePlace != null) {
                        this@MapFragment.setSaveButtonState(false)
                        MyPlacesManager.removeMyPlace(realm, myPlacesPortalItemId, deletePlace)
                    } else {
                        this@MapFragment.setSaveButtonState()
                        MyPlacesManager.storeMyPlaces(realm, myPlacesPortalItemId, mapItemId, placeUniqueId)
                    }
                }
            })

            // Share functionality
            this.shareBtn?.setOnClickListener(ShareClickListener(poi, activityContext))

            // Show the POI book/schedule/create meeting button depending on the destination
            this.handleBookScheduleAndCreateMeetingButtons(activityContext, poi, eventData)
            
            // The app launch button is configured per POI.
            val appLaunchActionsHelper = AppLaunchActionsHelper()
            val appLaunchButton = AppLaunchButton(this.appLaunchBtn, this.appLaunchIcon, this.appLaunchText)
            appLaunchActionsHelper.setUpAppLaunchButton(appLaunchButton, poi, activityContext as AppCompatActivity)

            this.destinationTitle?.text = poi.getTitle(context)

            // Only a missing image is loaded.
            if (poi?.image == null) {
                MapManager.getInstance().loadPoiImage(poi)
            }

            // Only check the multiple assignments for people POIs
            this.destMultipleAssignmentsTextView?.visibility = View.GONE
            // Multiple assignments are checked only for people POIs; results apply only while
            // stillShown() is true, so a late answer does not touch another POI's card.
            if (poi.peoplePoi) {
                val stillShown = PanelStillOpenCheck(poi)
                multipleAssignmentsManager.getMultipleAssignmentsWithCurrentLocationAndDistances(activityContext, poi).successUi{ assignments -> if(stillShown()) { this.setOtherLocationsOrCurrentLocationTextViewsIfAvailable(poi, assignments.size) } }.failUi { if(stillShown()) { this.destMultipleAssignmentsTextView?.visibility = View.GONE; this.setCurrentLocationInfo(poi, activityContext) } }
            }

        } else {

            // If the POI is null, only the initial title is shown in the error message
            val errorMessage: String

            // Error path: the message depends on connectivity.
            refresh = this.destinationDetailsErrorSwipeRefresh
            val errorContext = this.context
            errorMessage = if ((errorContext != null) && !Utilities.isNetworkAvailable(errorContext)) {
                val temp = getString(R.string.poi_not_available_no_network)
                String.format(temp, title)
            } else {
                val temp = getString(R.string.poi_not_available)
                String.format(temp, title)
            }

            this.destinationDetailsErrorTextView?.text = errorMessage

            this.destinationDetailsLayoutErrorContent?.visibility = View.VISIBLE
            this.destinationDetailsLayoutContent?.visibility = View.GONE
        }

        // Both paths enable refresh with a listener reloading this ID.
        refresh?.isEnabled = true

        refresh?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {

            override fun onRefresh() {
                // The spinner stops at once; showDestinationDetails shows its own progress.
                refresh.isRefreshing = false
                this@MapFragment.showDestinationDetails(uniqueId, title, subtitle, noZoom, true, eventData)
            }
        })

    }

    // FUNCTION TO HIDE ALL BUTTONS
    private fun hideAllDestinationHeaderButtons() {
        // Hides the schedule, book and create-meeting buttons and removes their listeners.
        this.hidePoiScheduleButton()
        this.hidePoiBookButton()
        this.hideCreateMeetingButton()
    }

    /**
     * Picks the header button. Hotel with book dates: book. Hotel without: schedule. Meeting room
     * with dates: create meeting. Meeting room without: schedule. Other POIs: schedule when
     * MapManager reports that reservation model and a schedule email exists; else none.
     */
    internal fun handleBookScheduleAndCreateMeetingButtons(activityContext: Activity, poi: Poi, eventData: MutableMap<String, Any?>?) {
        val indoorsUnit = poi as? IndoorsUnit

        val bookStartDate = eventData?.get("bookStartDate") as? Calendar
        val bookEndDate = eventData?.get("bookEndDate") as? Calendar
        // The dates are removed, so a later refresh with the same eventData shows schedule instead
        // of book.
        eventData?.remove("bookStartDate")
        eventData?.remove("bookEndDate")

        if (indoorsUnit?.isHotel == true) {
            if (bookStartDate != null && bookEndDate != null) {
                showPoiBookButton(poi, bookStartDate, bookEndDate)
            } else {
                showPoiScheduleButton(poi)
            }
        } else if (indoorsUnit?.isMeetingRoom == true) {

            if (bookStartDate != null && bookEndDate != null) {
                showCreateMeetingButton(poi, bookStartDate, bookEndDate)
            } else {
                showPoiScheduleButton(poi)
            }
        }
        else if (MapManager.getInstance().useMicrosoftReservationModel(activityContext) && !poi.scheduleEmail.isNullOrBlank()) {
            showPoiScheduleButton(poi)
        } else {
            hideAllDestinationHeaderButtons()
        }
    }

    // FUNCTION FOR THE SCHEDULE BUTTON
    private fun showPoiScheduleButton(poi: Poi) {

        // Hide other buttons on the header
        this.hideAllDestinationHeaderButtons()

        val indoorsUnit = poi as? IndoorsUnit

        // Hotels need assignment to the user; other units always get the button.
        val isHotel = indoorsUnit?.isHotel ?: false
        val indoorsMap = MapManager.getInstance().indoorsMap
        val hotelAssignedToUser = indoorsMap?.peopleLayer?.isHotelAssignedToUser(poi as? IndoorsUnit) ?: false

        // Example: a hotel not assigned to the user shows no button.
        if (hotelAssignedToUser || !isHotel) {
            this.poiScheduleBtn?.visibility = View.VISIBLE
            this.poiScheduleBtn?.setOnClickListener(PoiScheduleClickListener(poi))
        }
    }

    // FUNCTION FOR THE BOOK BUTTON
    private fun showPoiBookButton(poi: Poi, startDate: Calendar, endDate: Calendar) {

        // Hide all the Header buttons
        this.hideAllDestinationHeaderButtons()

        val indoorsMap = MapManager.getInstance().indoorsMap
        val hotelAssignedToUser = indoorsMap?.peopleLayer?.isHotelAssignedToUser(poi as? IndoorsUnit) ?: false

        // Book appears only for hotels assigned to the user.
        if (hotelAssignedToUser) {
            this.poiBookBtn?.visibility = View.VISIBLE
            this.poiBookBtn?.setOnClickListener(PoiBookClickListener(poi, startDate, endDate))
        }
    }

    // FUNCTION FOR THE CREATE MEETING BUTTON
    private fun showCreateMeetingButton(poi: Poi, startDate: Calendar, endDate: Calendar) {

        this.hideAllDestinationHeaderButtons()

        // Shown even without an activity, but the listener is set only with one.
        this.createMeetingBtn?.visibility = View.VISIBLE
        val createMeetingContext = this.activity

        if (createMeetingContext != null) {
            this.createMeetingBtn?.setOnClickListener(CreateMeetingClickListener(this, poi, createMeetingContext, startDate, endDate))
        }
    }

    // HELPER FUNCTION TO HIDE THE CREATE MEETING BUTTON
    private fun hideCreateMeetingButton() {
        this.createMeetingBtn?.visibility = View.GONE
        this.createMeetingBtn?.setOnClickListener(null)
    }

    private fun hidePoiScheduleButton() {
        poiScheduleBtn?.visibility = View.GONE
        poiScheduleBtn?.setOnClickListener(null)
    }

    private fun hidePoiBookButton() {
        poiBookBtn?.visibility = View.GONE
        poiBookBtn?.setOnClickListener(null)
    }

    private fun setCurrentLocationInfo(poi: Poi?, activityContext: Context) {
        // Clears the current location row, then starts a lookup for people POIs with a tracked
        // user ID; for other POIs the row stays hidden.
        destCurrentLocationTextView?.setText("")
        destCurrentLocationClickableText?.visibility = View.GONE
        destCurrentLocationClickableText?.setOnClickListener(null)

        // PanelStillOpenCheck captures the POI; the handlers use it to drop results after the card
        // changed.
        val panelStillOpenCheck = PanelStillOpenCheck(poi)
        val locationNotAvailableHandler = LocationNotAvailableHandler(this, panelStillOpenCheck, activityContext)
        // The available handler gets the not-available handler to fall back on.
        val locationAvailableHandler = LocationAvailableHandler(this, panelStillOpenCheck, activityContext, locationNotAvailableHandler)

        if (poi != null && poi.peoplePoi) {
            val pplManager = LocationTrackingManager.getInstance()
            val userId = pplManager.findUserIdBy(poi)
            userId?.let {
                val locationLookupHandler = LocationLookupHandler(locationNotAvailableHandler, locationAvailableHandler, userId, activityContext)
                val locationDef = LocationTrackingManager.getInstance().getLastKnownLocation(userId)
                // Success goes to LocationLookupHandler, failure to LocationFailureHandler with
                // the not-available handler.
                locationDef.successUi(locationLookupHandler).failUi(LocationFailureHandler(locationNotAvailableHandler))
            }
        }
    }

    private fun setSaveButtonState(isSaved: Boolean = true) {
        if (isSaved) {
            // Saved: background is the onWhite color at 0.1 alpha. Unsaved: 0, fully transparent.
            val savedFabBackgroundColor =
                BrandingManager.getSemiTransparentColor(BrandingManager.getInstance().onWhiteColor, 0.1f)
            savePlacesText?.setText(R.string.saved)
            savePlacesBtn?.setBackgroundColor(savedFabBackgroundColor)
        } else {
            savePlacesText?.setText(R.string.action_save)
            savePlacesBtn?.setBackgroundColor(0)
        }
    }

    private fun setSourcePin(switchFloor: Boolean = false) {
        // Draws the source pin for the displayed floor; switchFloor also moves the map to the
        // source's floor.
        val sourcePoi = MapManager.getInstance().sourcePoi
        if (sourcePoi != null) {
            showSourcePoi(MapManager.getInstance().displayedFloor)
            if (switchFloor) {
                MapManager.getInstance().setFloor(mapView?.map, sourcePoi.verticalOrder)
            }
        }
    }

    private fun setDestinationPin(switchFloor: Boolean = false) {
        val destinationPoi = MapManager.getInstance().destinationPoi
        if (destinationPoi != null) {
            destinationTitle?.text = destinationPoi.getTitle(context)

            // The polygon is hidden when the destination is on another floor.
            val hidePolygonHighlight = destinationPoi.verticalOrder != MapManager.getInstance().displayedFloor
            showDestinationPoint(
                destinationPoi.labelPointWithZ,
                destinationPoi.geometry as? Polygon,
                hidePolygonHighlight
            )
            if (switchFloor) {
                MapManager.getInstance().setFloor(mapView?.map, destinationPoi.verticalOrder)
            }
        }
    }

    /**
     * Redraws the pins after leaving route search without a route, then zooms back to the
     * destination.
     */
    private fun resetDestinationPin() {
        // re-add source graphics
        if (MapManager.getInstance().sourcePoi != null) {
            showSourcePoi(MapManager.getInstance().displayedFloor)
        } else {
            removeSourcePoi()
        }
        val destinationPoi = MapManager.getInstance().destinationPoi
        if (destinationPoi != null) {
            val hidePolygonHighlight = destinationPoi.verticalOrder != MapManager.getInstance().displayedFloor
            showDestinationPoint(destinationPoi.labelPointWithZ, destinationPoi.geometry as? Polygon, hidePolygonHighlight)

            // Stop automatic floor changes while the destination is on another floor
            if (destinationPoi.verticalOrder != MapManager.getInstance().displayedFloor) {
                // Positioning floor switching is blocked while the destination is on another
                // floor.
                ipsLocationDataSource?.allowFloorChange = false
            }
            val zoomFactor = 4.0
            val panelOffsetHeight = getPanelsScreenHeightOffset(true)
            zoomToFeaturePoi(mapView, destinationPoi, zoomFactor, panelOffsetHeight)
        }
    }

    /**
     * Sorts by IndoorsUnit.DistanceComparator, zooms to the closest unit and draws pins on its
     * floor. Only the closest unit is checked for a valid geometry; when it has none, nothing is
     * drawn.
     */
    fun initializeAvailableUnitsGraphics(availableUnits: List<IndoorsUnit>?) {
        // Sort the units by distance and zoom to the closest one.
        val sortedUnitsBySourcePosition = availableUnits?.sortedWith(IndoorsUnit.DistanceComparator())
        val firstUnit = sortedUnitsBySourcePosition?.firstOrNull()?.takeIf {
            Utilities.isValidGeometry(it.geometry)
        } ?: return
        try {
            val panelOffsetHeight = getPanelsScreenHeightOffset()
            // 300.0 is passed through to MapManager.zoomToFeaturePoi.
            MapManager.getInstance().zoomToFeaturePoi(mapView, firstUnit, 4.0, panelOffsetHeight, false, 300.0)
            showAvailableUnitsPins(sortedUnitsBySourcePosition, firstUnit.verticalOrder)
        } catch (e: Exception) {
            Log.w(TAG, "Could not set unit graphics on map ${e.message}.")
        }
    }

    fun showAvailableUnitsPins(availableUnits: List<Poi?>?, floor: Int) {
        // Only units on the given floor.
        val filteredUnits = availableUnits?.mapNotNull { poi -> poi?.takeIf { it.verticalOrder == floor } }

        removeAvailableUnitsPins()
        setUpAvailableUnitsSymbol()

        // Units without a label point get no pin.
        availableUnitsGraphics = filteredUnits?.mapNotNull { it.labelPointWithZ }
            ?.map { Graphic(it, availableUnitsSymbol) }


        availableUnitsGraphics?.forEach { addGraphicToGraphicsOverlay(it) }

    }

    fun removeAvailableUnitsPins() {
        Utilities.clearGraphicsFromOverlay(graphicsOverlay, availableUnitsGraphics)
    }

    private fun showSourcePoi(floor: Int) {
        // Needs both a source POI and its label point.
        val sourcePoi = MapManager.getInstance().sourcePoi ?: return
        val sourceLabelPoint = sourcePoi.labelPointWithZ ?: return

        val sourcePoi2D = sourcePoi.geometry as? Polygon
        Utilities.clearGraphicsFromOverlay(graphicsOverlay, sourceGraphics)
        setupSourceSymbol()

        // Pin only without a valid polygon; pin plus outline otherwise.
        sourceGraphics = if (!Utilities.isValidGeometry(sourcePoi2D)) {
            listOf(Graphic(sourceLabelPoint, sourceSymbol))
        } else {
            setupPolygonDestinationSymbol()
            listOf(
                Graphic(sourceLabelPoint, sourceSymbol),
                Graphic(sourcePoi2D, polygonDestinationSymbol)
            )
        }

        // On another floor the polygon is skipped; the pin is always added.
        val hideSourcePolygon = !(sourcePoi.verticalOrder == floor)

        sourceGraphics?.let {
            for (graphic in it) {
                val geometryType = graphic.geometry.geometryType
                // do not show 2d pin on different floor
                // hide source polygon current floor is different than source pois floor
                val hideGraphic = (hideSourcePolygon && geometryType == GeometryType.POLYGON)

                if (!hideGraphic) {
                    addGraphicToGraphicsOverlay(graphic)
                }
            }
        }
    }

    private fun removeSourcePoi() {
        // Removes from the overlay but keeps sourceGraphics for later redraws.
        Utilities.clearGraphicsFromOverlay(graphicsOverlay, sourceGraphics)
    }

    /**
     * Draws the destination for a POI. Route graphics are removed first, so showing a destination
     * clears drawn route lines.
     */
    private fun showDestinationPoi(poi: Poi, highlightPolygon: Boolean = false) {
        if (graphicsOverlay == null) {
            return
        }

        clearRouteGraphics()
        Utilities.clearGraphicsFromOverlay(graphicsOverlay, destinationGraphics)
        setupDestinationSymbol()
        val destGeometry2d = poi.geometry
        val destLabelPoint = poi.labelPointWithZ

        // Without a valid label point the destination graphics are empty.
        if (!Utilities.isValidGeometry(destLabelPoint)) {
            destinationGraphics = emptyList()
        } else if (poi.currentLocationPoi) {
            // A current location POI gets an accuracy circle of horizontalAccuracy meters plus a
            // composite marker with the POI title.
            val list = ArrayList<Graphic>()
            val accuracy = poi.horizontalAccuracy
            if (accuracy.isNaN().not()) {
                try {
                    // A buffer failure is ignored and only the marker is drawn.
                    val geodeticBuffer = GeometryEngine.bufferGeodetic(
                        destLabelPoint,
                        accuracy,
                        LinearUnit(LinearUnitId.METERS),
                        Double.NaN,
                        GeodeticCurveType.GEODESIC
                    )
                    geodeticBuffer?.let { list.add(Graphic(it, lklAccuracySymbol)) }
                } catch (e: Exception) {
                }
            }
            val markerSymbol = getLklDestinationSymbol(poi.getTitle(context))
            list.add(Graphic(destLabelPoint, markerSymbol))
            destinationGraphics = list.toList()
            addDestinationGraphicsToMap(false)
        } else {
            // Polygon with highlight: outline plus the invisible point; otherwise the red pin at
            // the label point.
            destinationGraphics = if (destGeometry2d?.geometryType == GeometryType.POLYGON && highlightPolygon) {
                listOf(Graphic(destGeometry2d, polygonDestinationSymbol), Graphic(destLabelPoint, emptyPointSymbol))
            } else {
                listOf(Graphic(destLabelPoint, destinationSymbol))
            }

            addDestinationGraphicsToMap(false)
        }
    }

    /**
     * Draws a red pin at a label point, plus the polygon outline when the polygon is valid.
     */
    private fun showDestinationPoint(
        destinationLabelPoint: Point?,
        destinationGeometry: Polygon? = null,
        hidePolygonHighlight: Boolean = false
    ) {
        if (destinationLabelPoint != null) {
            Utilities.clearGraphicsFromOverlay(graphicsOverlay, destinationGraphics)
            setupDestinationSymbol()

            // destinationSymbol can still be null when setupDestinationSymbol ran without an
            // attached activity.
            destinationSymbol.let { destSymbol ->
                destinationGraphics =
                    if (!Utilities.isValidGeometry(destinationGeometry)) {
                        listOf(Graphic(destinationLabelPoint, destSymbol))
                    } else {
                        listOf(
                            Graphic(destinationLabelPoint, destSymbol),
                            Graphic(destinationGeometry, polygonDestinationSymbol)
                        )
                    }
            }

            addDestinationGraphicsToMap(hidePolygonHighlight)
        }
    }

    /**
     * Re-adds the graphics from the last showDestinationPoi or showDestinationPoint call.
     */
    private fun showSavedDestinationPoi(hidePolygonHighlight: Boolean = false) {
        Utilities.clearGraphicsFromOverlay(graphicsOverlay, destinationGraphics)
        setupDestinationSymbol()
        addDestinationGraphicsToMap(hidePolygonHighlight)
    }

    private fun addDestinationGraphicsToMap(hidePolygonHighlight: Boolean = false) {
        destinationGraphics?.let {
            for (graphic in it) {
                // Only polygons are hidden.
                val hideGraphic = hidePolygonHighlight && (graphic.geometry.geometryType == GeometryType.POLYGON)

                if (!hideGraphic) {
                    addGraphicToGraphicsOverlay(graphic)
                }
            }
        }
    }

    private fun addGraphicToGraphicsOverlay(graphic: Graphic?) {
        graphic ?: return

        // Points draw above lines and lines above polygons: z index 2, 1 and 0.
        when (graphic.geometry.geometryType) {
            GeometryType.POINT, GeometryType.MULTIPOINT -> graphic.zIndex = 2
            GeometryType.POLYLINE -> graphic.zIndex = 1
            else -> graphic.zIndex = 0
        }

        graphicsOverlay?.graphics?.add(graphic)
    }

    /**
     * Draws and zooms to a POI, blocking positioning floor switching when it is on another floor.
     */
    internal fun showAndZoomToDestinationPoi(poi: Poi?) {
        if (poi != null) {
            showDestinationPoi(poi)
            if (poi.verticalOrder != MapManager.getInstance().displayedFloor) {
                ipsLocationDataSource?.allowFloorChange = false
            }
            val zoomFactor = 4.0
            val panelOffsetHeight = getPanelsScreenHeightOffset()
            zoomToFeaturePoi(mapView, poi, zoomFactor, panelOffsetHeight, false)
        }
    }

    private fun removeDestinationPoi() {
        Utilities.clearGraphicsFromOverlay(graphicsOverlay, destinationGraphics)
    }

    /**
     * Rebuilds route graphics from the maneuvers when present, else from RouteManager's routing
     * graphs.
     */
    private fun showRoutingSymbol() {
        if (graphicsOverlay == null) {
            return
        }
        clearRouteGraphics()

        setupSolidRouteSymbol()
        setupDashedRouteSymbol()

        var directionManeuvers = RouteManager.getInstance().directionManeuvers
        if (directionManeuvers != null) {
            routeGraphics = RouteManager.getInstance().renderRouteGraphic(directionManeuvers, routeSolidSymbol, routeDashedSymbol).toMutableList()
        } else {
            routeGraphics = RouteManager.getInstance().getRoutingGraphs(routeSolidSymbol, routeDashedSymbol).toMutableList()
        }
        for (routeGraphic in routeGraphics) {
            addGraphicToGraphicsOverlay(routeGraphic)
        }
    }

    /**
     * Clears both the drawn lines and RouteManager's route.
     */
    internal fun clearRoute() {
        clearRouteGraphics()
        RouteManager.getInstance().clearRoute()
    }

    /**
     * Each graphic is removed from the overlay, then the list is emptied.
     */
    private fun clearRouteGraphics() {
        for (g in routeGraphics) {
            Utilities.clearGraphicFromOverlay(graphicsOverlay, g)
        }
        routeGraphics.clear()
    }

    /**
     * Two paths: without a valid user position inside the map, the destination is refreshed and
     * the route selection panel opened so a start can be chosen; otherwise the source becomes My
     * location and the route is calculated.
     */
    internal fun calculateRouteOrShowSelection(setProgressBarVisibility: Boolean = false) {
        poiLocationChangeTitle?.visibility = View.GONE
        if (!MapManager.getInstance().isValidUserPositionAvailable(activity) || !MapManager.getInstance().isUserPositionInsideMap()) {
            // false keeps ROUTE_SHOWN from showing directions.
            routingPossible = false
            context?.let {
                val oldDestinationPoi = MapManager.getInstance().destinationPoi
                MapManager.getInstance().getRefreshedPoi(oldDestinationPoi).successUi { poi ->
                    MapManager.getInstance().destinationPoi = poi
                    setDestinationPin()
                    if (poi != null) {
                        destinationTitle?.text = poi.getTitle(context)
                        // A positive refresh interval means the POI's position can change; the
                        // warning shows the current time.
                        val refreshInterval = poi.layer?.refreshInterval ?: 0L
                        if (refreshInterval > 0) {
                            val time = Utilities.formatTime(Calendar.getInstance())
                            poiLocationChangeTitle?.apply {
                                text = String.format(
                                        getString(R.string.poi_location_changed),
                                        "\u26A0",
                                        time
                                )
                            }
                            poiLocationChangeTitle?.visibility = View.VISIBLE
                        }

                        val currentMapViewEnvelope = this.currentMapViewEnvelope
                        // Returns the map to the envelope saved by the last zoomToFeaturePoi.
                        mapView?.takeIf { currentMapViewEnvelope != null }?.setViewpointGeometryAsync(currentMapViewEnvelope)
                        NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.ROUTE_SHOWN)
                    } else {
                        val currentMapViewEnvelope = this.currentMapViewEnvelope
                        mapView?.takeIf { currentMapViewEnvelope != null }?.setViewpointGeometryAsync(currentMapViewEnvelope)
                        // Destination gone: back to explore with a not-available message.
                        NavigationManager.getInstance()
                                .popPanelNavigationTo(NavigationManager.MapMode.EXPLORE)

                        MessageHelper.showMessage(activity, String.format(
                                getString(R.string.poi_not_available),
                                oldDestinationPoi?.getTitle(context)))
                    }
                }.failUi {
                    MessageHelper.showMessage(activity, String.format(
                            getString(R.string.poi_not_available),
                            oldDestinationPoi?.getTitle(context)))
                }

            }
        } else {
            // The source is a new POI at the user's position with the positioning unique ID.
            MapManager.getInstance().sourcePoi = Poi()
            MapManager.getInstance().sourcePoi?.name = this.resources.getString(R.string.my_location)
            MapManager.getInstance().sourcePoi?.geometry = MapManager.getInstance().getValidUserPositionInMap(activity)
            MapManager.getInstance().sourcePoi?.uniqueId = MapManager.getInstance().ipsLocationPoiUniqueId
            // Progress bars only when the caller asked for them.
            if (setProgressBarVisibility) calcRouteProgressBar?.takeIf { true }?.apply { visibility = View.VISIBLE }
            if (setProgressBarVisibility) currentLocationCalcRouteProgressBar?.takeIf { true }?.apply { visibility = View.VISIBLE }
            calculateRoute()
        }
    }

    /**
     * Clears the old route. Same source and destination: message and a route panel without route.
     * Otherwise the destination is refreshed and the route calculated.
     */
    private fun calculateRoute() {
        clearRoute()
        poiLocationChangeTitle?.visibility = View.GONE
        activity?.let { activity ->
            var sourcePoi = MapManager.getInstance().sourcePoi
            var destinationPoi = MapManager.getInstance().destinationPoi
            // Matching unique IDs mean the same place.
            if (sourcePoi != null && destinationPoi != null && sourcePoi.uniqueId == destinationPoi.uniqueId) {
                MessageHelper.showMessage(activity, getString(R.string.same_poi))
                routingPossible = false
                clearRoute()
                setDestinationPin()
                setSourcePin()
                NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.ROUTE_SHOWN)
                return
            }

            showRouteProgress()
            MapManager.getInstance().getRefreshedPoi(destinationPoi).successUi { poi ->
                if (poi != null) {
                    destinationTitle?.text = poi.getTitle(context)
                    val refreshInterval = poi.layer?.refreshInterval ?: 0L

                    if (refreshInterval > 0) {
                        val time = Utilities.formatTime(Calendar.getInstance())
                        poiLocationChangeTitle?.apply {
                            text = String.format(
                                    getString(R.string.poi_location_changed),
                                    "\u26A0",
                                    time
                            )
                        }
                        poiLocationChangeTitle?.visibility = View.VISIBLE
                    }

                    // The route is calculated only after the destination refresh.
                    doCalculateRoute(activity)
                } else {
                    hideRouteProgress()
                    MessageHelper.showMessage(activity, String.format(
                            getString(R.string.poi_not_available), destinationPoi?.getTitle(context)))
                    NavigationManager.getInstance()
                            .popPanelNavigationTo(NavigationManager.MapMode.EXPLORE)
                }
            }.failUi {
                // Failure hides progress and clears the route.
                hideRouteProgress()
                clearRoute()
            }

        }
    }

    /**
     * ROUTE_SHOWN is pushed before the async calculation; DoCalculateRouteAction runs on the UI
     * thread whether the calculation succeeds or fails.
     */
    private fun doCalculateRoute(activityContext: Context) {
        // Stays false until ROUTE_CALCULATED.
        routingPossible = false
        clearRoute()
        NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.ROUTE_SHOWN)
        showRouteProgress()
        RouteManager.getInstance().calculateRoute(activityContext, mapView).alwaysUi(DoCalculateRouteAction(this, activityContext))
    }

    private fun showRouteProgress() {
        routeSelectionLayout?.findViewById<ProgressBar>(R.id.route_selection_progress)?.visibility = View.VISIBLE
    }

    internal fun hideRouteProgress() {
        routeSelectionLayout?.findViewById<ProgressBar>(R.id.route_selection_progress)?.visibility = View.INVISIBLE
    }

    /**
     * Creates each symbol that is still null; needs an attached activity.
     */
    private fun setupSymbols() {
        setupHomeOfficeSymbol()
        setupSourceSymbol()
        setupDestinationSymbol()
        setupSolidRouteSymbol()
        setupDashedRouteSymbol()
        setUpAvailableUnitsSymbol()
    }

    private fun setupHomeOfficeSymbol() {
        val activity = activity
        if (activity != null && homeOfficeSymbol == null) {
            // Built from the home drawable with offsetY 18.
            var bitmap = ContextCompat.getDrawable(activity, R.drawable.ic_home_36) as BitmapDrawable
            homeOfficeSymbol = Utilities.createPictureMarkerSymbol(bitmap)
            homeOfficeSymbol?.apply {
                offsetY = 18f
            }
        }
    }

    private fun setupSourceSymbol() {
        val activity = activity

        if (activity != null && sourceSymbol == null) {
            var bitmap = ContextCompat.getDrawable(activity, R.drawable.pin_black_32) as BitmapDrawable
            // The black pin tinted green marks the source.
            val tintedBitmap = Utilities.tintImage(bitmap.bitmap, ContextCompat.getColor(activity, R.color.colorIconGreen))
            bitmap = BitmapDrawable(activity.resources, tintedBitmap)
            sourceSymbol = Utilities.createPictureMarkerSymbol(bitmap)
            sourceSymbol?.apply {
                offsetY = 16f
            }
        }
    }

    fun setUpAvailableUnitsSymbol() {
        val activity = activity
        if (activity != null && availableUnitsSymbol == null) {
            var bitmap = ContextCompat.getDrawable(activity, R.drawable.available_unit_pin) as BitmapDrawable
            availableUnitsSymbol = Utilities.createPictureMarkerSymbol(bitmap)
            availableUnitsSymbol?.apply {
                // 24 by 24 marker; offsetY is half its height.
                width = 24f
                height = 24f
                offsetY = 12f
            }
        }
    }

    /**
     * Sets up the symbol to represent the navigation destination.
     */
    private fun setupDestinationSymbol() {

        // Creates the destination, polygon, empty point and last known location symbols, each only
        // once.
        if (activity != null) {
            if (destinationSymbol == null) {
                val pointDrawable = ContextCompat.getDrawable(activity!!, R.drawable.pin_black_32) as BitmapDrawable
                val pointBitmap = pointDrawable.bitmap

                // The same black pin as the source, tinted red for the destination.
                val tintColor = ContextCompat.getColor(activity!!, R.color.colorIconRed)

                val tintedBitmap = Utilities.tintImage(pointBitmap, tintColor)
                val tintedDrawable = BitmapDrawable(activity!!.resources, tintedBitmap)
                destinationSymbol = Utilities.createPictureMarkerSymbol(tintedDrawable)
                destinationSymbol?.offsetY = 16f
            }

            // Create polygon destination symbol
            setupPolygonDestinationSymbol()

            // Create an empty point symbol
            if (emptyPointSymbol == null) {
                emptyPointSymbol = SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Color.TRANSPARENT, 0f)
            }

            // Pushpin and accuracy symbols
            if (lklPushpinSymbol == null) {
                val lklPinDrawable = ContextCompat.getDrawable(
                    activity!!,
                    R.drawable.realtime_location_icon_black_32
                ) as BitmapDrawable
                val lklPinBitmap = lklPinDrawable.bitmap

                // Pushpin tinted blue, drawn 48 by 48, offsetY half its height.
                val lklPinColor = ContextCompat.getColor(activity!!, R.color.colorBlueButton)
                val tintedLklPinBitmap = Utilities.tintImage(lklPinBitmap, lklPinColor)
                val tintedLklPinDrawable = BitmapDrawable(activity!!.resources, tintedLklPinBitmap)
                lklPushpinSymbol = Utilities.createPictureMarkerSymbol(tintedLklPinDrawable)
                lklPushpinSymbol?.width = 48f
                lklPushpinSymbol?.height = 48f
                lklPushpinSymbol?.offsetY = 24f
            }
            if (lklAccuracySymbol == null) {
                val lklAccuracySymbolOutlineColor = ContextCompat.getColor(
                    activity!!,
                    R.color.colorBlueButtonAlpha10
                )

                // This color is the fill; the null outline means no border.
                lklAccuracySymbol = SimpleFillSymbol(
                    SimpleFillSymbol.Style.SOLID, lklAccuracySymbolOutlineColor, null
                )
            }
        }
    }

    /**
     * Sets up the polygon symbol to highlight the destination polygon.
     */
    private fun setupPolygonDestinationSymbol() {
        // Outline only: NULL fill style, transparent color and a 3-wide solid outline.
        if (activity != null) {
            if (polygonDestinationSymbol == null) {
                val polygonDestinationOutlineColor = ContextCompat.getColor(
                    activity!!,
                    R.color.colorPolygonHighlightOutline
                )

                polygonDestinationSymbol = SimpleFillSymbol(
                    SimpleFillSymbol.Style.NULL, Color.TRANSPARENT,
                    SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, polygonDestinationOutlineColor, 3f)
                )
            }
        }
    }

    /**
     * Composite of a white 18 circle, a blue 10 dot, the pushpin and a blue name label with a
     * white halo, in list order. Returns null without an activity.
     */
    private fun getLklDestinationSymbol(name: String): CompositeSymbol? {
        val fillSymbolColor: Int
        val markerOutlineColor: Int
        val compositeSymbol: CompositeSymbol?
        val context = activity

        if (context != null) {
            fillSymbolColor = ContextCompat.getColor(context, R.color.colorBlueButton)
            markerOutlineColor = ContextCompat.getColor(context, R.color.colorWhite)

            // Makes sure lklPushpinSymbol exists before it is used.
            setupDestinationSymbol()
            val pictureMarkerSymbol = lklPushpinSymbol

            val textSymbol =
                TextSymbol(16f, name, fillSymbolColor, TextSymbol.HorizontalAlignment.LEFT, TextSymbol.VerticalAlignment.TOP)
            textSymbol.haloColor = markerOutlineColor
            textSymbol.haloWidth = 1.5f
            textSymbol.offsetX = 21f
            textSymbol.offsetY = 32f

            val handleSymbol =
                SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, fillSymbolColor, 10f)

            val markerOutlineSymbol =
                SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, markerOutlineColor, 18f)
            compositeSymbol = CompositeSymbol(listOf(markerOutlineSymbol, handleSymbol, pictureMarkerSymbol, textSymbol))
            return compositeSymbol

        }
        return null
    }

    /**
     * Sets up the symbol for the full, continuous route path.
     */
    private fun setupSolidRouteSymbol() {

        // Same color and width as the dashed symbol; RouteManager decides which segments use
        // which.
        if (activity != null) {
            if (routeSolidSymbol == null) {
                val routeColor = ContextCompat.getColor(
                    activity!!,
                    R.color.colorPrimary
                )
                // 5 wide.
                routeSolidSymbol = SimpleLineSymbol(
                    SimpleLineSymbol.Style.SOLID,
                    routeColor, 5f
                )
            }
        }
    }

    /**
     * Sets up the symbol for the full, dashed route path.
     */
    private fun setupDashedRouteSymbol() {
        if (activity != null) {
            if (routeDashedSymbol == null) {
                val routeColor = ContextCompat.getColor(
                    activity!!,
                    R.color.colorPrimary
                )
                routeDashedSymbol = SimpleLineSymbol(
                    SimpleLineSymbol.Style.DASH,
                    routeColor, 5f
                )
            }
        }
    }

    /**
     * Sets up the symbol for the starting and ending point of the current route.
     */
    private fun setupCurrentStartEndPointSymbol() {
        if (activity != null) {
            if (routeStartEndSymbol == null) {
                // A yellow circle of 22 marks a maneuver whose geometry is a single point.
                val startEndRouteColor = ContextCompat.getColor(activity!!, R.color.colorAccentYellow)
                routeStartEndSymbol = SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, startEndRouteColor, 22f)
            }
        }
    }

    /**
     * Sets up the symbols for the current route.
     */
    private fun setupCurrentRouteSymbol() {
        if (activity != null) {
            if (routeCurrentSymbol == null) {
                val currentRouteColor = ContextCompat.getColor(activity!!, R.color.colorAccentYellow)
                routeCurrentSymbol = SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, currentRouteColor, 9f)
            }
        }
    }

    /**
     * Toggles which panel within the bottom panel is shown. All panels are hidden, then the
     * given header and panel are shown.
     *
     * @param visibleHeader the header view to make visible
     * @param visiblePanel  the details view to make visible
     */
    fun setVisiblePanel(visibleHeader: View?, visiblePanel: View?) {
        // Nothing is hidden when there is no context.
        val context = context ?: return

        // Set all to be invisible
        schedulesHeaderLayout?.visibility = View.GONE
        schedulesDetailsLayout?.visibility = View.GONE
        destinationHeaderLayout?.visibility = View.GONE
        destinationDetailsLayout?.visibility = View.GONE
        workorderDetailsLayout?.visibility = View.GONE
        reservationDetailsLayout?.visibility = View.GONE
        currentLocationHeaderLayout?.visibility = View.GONE
        currentLocationLayout?.visibility = View.GONE
        poiScheduleHeaderLayout?.visibility = View.GONE
        poiScheduleLayout?.visibility = View.GONE
        bookHotelPoiHeaderLayout?.visibility = View.GONE
        bookHotelPoiLayout?.visibility = View.GONE
        multipleAssignmentsDetailsLayout?.visibility = View.GONE

        directionsHeaderLayout?.visibility = View.GONE
        directionsDetailsLayout?.visibility = View.GONE

        categoriesHeaderLayout?.visibility = View.GONE
        categoriesDetailsLayout?.visibility = View.GONE

        myPlacesHeaderLayout?.visibility = View.GONE
        myPlacesDetailsLayout?.visibility = View.GONE

        workspacesDetailsLayout?.visibility = View.GONE
        workspacesHeaderLayout?.visibility = View.GONE
        bookWorkspacesHeaderLayout?.visibility = View.GONE
        bookWorkspacesLayout?.visibility = View.GONE
        spaceTypeLayout?.visibility = View.GONE
        areaTypeLayout?.visibility = View.GONE

        hotelSiteFilterLayout?.visibility = View.GONE
        hotelEquipmentFilterLayout?.visibility = View.GONE
        hotelFiltersHeader?.visibility = View.GONE

        meetingRoomsLayout?.visibility = View.GONE
        meetingRoomsHeaderLayout?.visibility = View.GONE
        meetingRoomsDurationFilterLayout?.visibility = View.GONE
        meetingRoomsDurationFilterHeader?.visibility = View.GONE
        meetingRoomFloorBldFilterHeader?.visibility = View.GONE
        meetingRoomsFloorBldFilterLayout?.visibility = View.GONE
        meetingRoomsFloorFilterHeader?.visibility = View.GONE
        meetingRoomsBldFilterHeader?.visibility = View.GONE
        meetingRoomsBldFilterLayout?.visibility = View.GONE
        meetingRoomsSiteFilterLayout?.visibility = View.GONE
        meetingRoomsEquipmentFilterLayout?.visibility = View.GONE
        meetingRoomsFloorFilterLayout?.visibility = View.GONE

        val brandingManager = BrandingManager.getInstance()

        val primaryBrandingColor = brandingManager.primaryColor
        val primaryColorsStateList = BrandingManager.getBasicColorStateList(
            primaryBrandingColor
        )

        val primaryDarkenedBrandingColor = BrandingManager.getLightenedOrDarkenedColor(
            primaryBrandingColor
        )
        val primaryColorsStateListDarkened = BrandingManager.getBasicColorStateList(
            primaryDarkenedBrandingColor
        )

        // Info, schedule and booking headers use the branded blue background; all others the plain
        // one.
        if (visibleHeader == destinationHeaderLayout || visibleHeader == poiScheduleHeaderLayout || visibleHeader == bookHotelPoiHeaderLayout) {
            panelContent?.background = ContextCompat.getDrawable(context, R.drawable.panel_background_blue)
            panelContent?.backgroundTintList = primaryColorsStateList

            panelHandleView?.background = ContextCompat.getDrawable(
                context,
                R.drawable.shape_shadow_handle_dark_blue
            )
            // The handle uses the darkened primary color.
            panelHandleView?.backgroundTintList = primaryColorsStateListDarkened
        } else {
            panelContent?.background = ContextCompat.getDrawable(
                context,
                R.drawable.panel_background
            )
            panelContent?.backgroundTintList = null

            panelHandleView?.background = ContextCompat.getDrawable(
                context,
                R.drawable.shape_shadow_handle
            )
            panelHandleView?.backgroundTintList = null
        }

        // Set the visibility of the specified views
        visibleHeader?.visibility = View.VISIBLE
        // null arguments leave every section hidden.
        visiblePanel?.visibility = View.VISIBLE
    }

    /**
     * Applies the layout of the mode on top of the panel stack: panelWeight, anchor point, visible
     * header and details, the bottom spacer and the panel state.
     */
    internal fun setPanelLayout(useHeaderHeight: Boolean = false, isWorkorder: Boolean = false, isReservation: Boolean = false) {
        when (NavigationManager.getInstance().panelNavigationPeek) {
            NavigationManager.MapMode.FEATURE_SHOWN -> {
                val activity = activity ?: return

                // Assigning 1.0f stores the adjusted weight through the setter.
                panelWeight = 1.0f
                slidingPanel?.anchorPoint = Utilities.getAnchorHeightFromDensity(activity, 0.4f, panelWeight)
                setPanelHeight()

                if (isWorkorder)
                    setVisiblePanel(destinationHeaderLayout, workorderDetailsLayout)
                else if(isReservation)
                    setVisiblePanel(destinationHeaderLayout, reservationDetailsLayout)
                else
                    setVisiblePanel(destinationHeaderLayout, destinationDetailsLayout)
                setBottomPlaceHolderViewHeight()

                anchorPanel()
            }

            NavigationManager.MapMode.CURRENT_LOCATION_SHOWN -> {
                val activity = activity ?: return

                panelWeight = 1.0f
                // The header height is measured when requested; the anchor then is 20 dp plus that
                // height.
                val headerHeading = if (useHeaderHeight) getHeaderHeight(currentLocationHeaderLayout) else null
                if (useHeaderHeight && headerHeading != null) {
                    setPanelAnchorPointInPixels(Utilities.dpToPx(activity, 20) + headerHeading)
                } else
                    slidingPanel?.anchorPoint = Utilities.getAnchorHeightFromDensity(activity, 0.3f, panelWeight)
                setPanelHeight()

                setVisiblePanel(currentLocationHeaderLayout, currentLocationLayout)
                setBottomPlaceHolderViewHeight()

                anchorPanel()
            }

            NavigationManager.MapMode.POI_SCHEDULE_SHOWN -> {
                val activity = activity ?: return

                panelWeight = 1.0f
                setPanelHeight()

                setVisiblePanel(poiScheduleHeaderLayout, poiScheduleLayout)
                setBottomPlaceHolderViewHeight()
                panelContent?.background = ContextCompat.getDrawable(activity, R.drawable.panel_background_blue)
                panelHandleView?.background = ContextCompat.getDrawable(activity, R.drawable.shape_shadow_handle_dark_blue)

                // Expand fully first, then restore the regular anchor point shortly afterwards
                slidingPanel?.anchorPoint = 1.0f
                // Computed now, so the delayed Runnable restores this value.
                val realAnchorPoint = Utilities.getAnchorHeightFromDensity(activity, 0.4f, panelWeight)
                expandPanel()
                Handler(Looper.getMainLooper()).postDelayed(object : Runnable{
                    override fun run() {
                        slidingPanel?.anchorPoint = realAnchorPoint
                    }
                }, 300)
            }

            NavigationManager.MapMode.BOOK_HOTEL_POI_SHOWN -> {
                val activity = activity ?: return

                panelWeight = 1.0f
                slidingPanel?.anchorPoint = Utilities.getAnchorHeightFromDensity(activity, 0.4f, panelWeight)
                setPanelHeight()

                setVisiblePanel(bookHotelPoiHeaderLayout, bookHotelPoiLayout)
                setBottomPlaceHolderViewHeight()

                anchorPanel()
            }

            NavigationManager.MapMode.AVAILABLE_WORKSPACES_SHOWN -> {
                val activity = activity ?: return

                // This mode's views are laid out by listHotelManager, not by setVisiblePanel.
                listHotelManager.hotelHeaderLayout = workspacesHeaderLayout
                listHotelManager.hotelDetailsLayout = workspacesDetailsLayout
                listHotelManager.bookHotelHeaderLayout = bookWorkspacesHeaderLayout
                listHotelManager.hotelSpaceListView = spaceTypeLayout
                listHotelManager.hotelAreaListView = areaTypeLayout
                listHotelManager.hotelSiteListView = hotelSiteFilterLayout
                listHotelManager.hotelEquipmentListView = hotelEquipmentFilterLayout
                listHotelManager.hotelsReservableLayout = bookWorkspacesLayout
                listHotelManager.hotelFiltersHeaderLayout = hotelFiltersHeader
                listHotelManager.hotelsDurationPickerView = hotelDurationLayout
                listHotelManager.initializeSpaceAreaType(activity)
                listHotelManager.showAvailableRoomsUI(activity)
            }

            NavigationManager.MapMode.ROUTE_SHOWN -> {
                panelWeight = 1.0f
                // 124 dp anchor for the directions panel.
                setPanelAnchorPoint(124)
                setPanelHeight()
                setVisiblePanel(null, null)
                // Directions are shown only with a route and a start; otherwise they are hidden,
                // the spacer is 0 and the panel is hidden.
                if (routingPossible && (MapManager.getInstance().isValidUserPositionAvailable(activity) || MapManager.getInstance().sourcePoi != null)) {
                    directionsHeaderLayout?.visibility = View.VISIBLE
                    directionsDetailsLayout?.visibility = View.VISIBLE
                    setBottomPlaceHolderViewHeight()
                    anchorPanel()
                } else {
                    directionsHeaderLayout?.visibility = View.INVISIBLE
                    directionsDetailsLayout?.visibility = View.INVISIBLE
                    setBottomPlaceHolderViewHeight(true)
                    hidePanel()
                }
            }

            NavigationManager.MapMode.NAVIGATE -> {
                panelWeight = 1.0f
                // 130 dp anchor while navigating.
                setPanelAnchorPoint(130)
                setPanelHeight()
                setBottomPlaceHolderViewHeight()

                anchorPanel()
            }

            NavigationManager.MapMode.EXPLORE_CATEGORIES -> {
                panelWeight = 1.0f
                // Uses the adjusted weight. Example: with 0.96875, 232 * 1.03125 = 239.25 gives
                // 239 dp; on the first level 141 * 1.03125 gives 145 dp.
                var height = (232 * (1 - panelWeight + 1)).toInt()
                if (categoriesManager != null && categoriesManager!!.isFirstLevelShown) {
                    height = (141 * (1 - panelWeight + 1)).toInt()
                }
                setPanelAnchorPoint(height)
                setPanelHeight()
                setVisiblePanel(categoriesHeaderLayout, categoriesDetailsLayout)
                // An expanded panel stays expanded.
                if (slidingPanel?.panelState != SlidingUpPanelLayout.PanelState.EXPANDED) {
                    setBottomPlaceHolderViewHeight()
                    anchorPanel()
                }
            }

            NavigationManager.MapMode.EXPLORE_SCHEDULES -> {
                panelWeight = 1.0f
                slidingPanel?.anchorPoint = Utilities.getAnchorHeightFromDensity(activity, 0.4f, panelWeight)
                setPanelHeight()

                setVisiblePanel(schedulesHeaderLayout, schedulesDetailsLayout)
                setBottomPlaceHolderViewHeight()
                anchorPanel()
                // The calendar is initialized before the date text is built from it.
                CalendarManager.getInstance().initCalendar()
                schedulesDayDisplayText?.text = Utilities.formatDayDatePickerText(context, CalendarManager.getInstance().calendar)
            }

            NavigationManager.MapMode.EXPLORE_PLACES -> {
                panelWeight = 1.0f
                slidingPanel?.anchorPoint = Utilities.getAnchorHeightFromDensity(activity, 0.4f, panelWeight)
                setPanelHeight()

                setVisiblePanel(myPlacesHeaderLayout, myPlacesDetailsLayout)
                setBottomPlaceHolderViewHeight()
                anchorPanel()
            }

            NavigationManager.MapMode.EXPLORE -> {
                panelWeight = 0.4f
                // Anchor 1 and weight 0.4 with the panel hidden.
                slidingPanel?.anchorPoint = 1f
                setPanelHeight()
                setVisiblePanel(null, null)

                setBottomPlaceHolderViewHeight(true)
                hidePanel()
            }

            NavigationManager.MapMode.EXPLORE_WORKSPACES -> {
                panelWeight = 1.0f
                // Factor 1.0 instead of the 0.4 used by most modes.
                slidingPanel?.anchorPoint = Utilities.getAnchorHeightFromDensity(activity, 1.0f, panelWeight)
                setPanelHeight()

                setVisiblePanel(workspacesHeaderLayout, workspacesDetailsLayout)
                setBottomPlaceHolderViewHeight()
                anchorPanel()
            }

            else -> {}
        }
    }

    /**
     * Measures the height with the current width as limit; null when there is no width or
     * measuring throws.
     */
    private fun getHeaderHeight(header: RelativeLayout?): Int? {
        return try {
            val actualWidth = header?.width
            if (actualWidth != null) {
                header?.measure(View.MeasureSpec.makeMeasureSpec(actualWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                header?.measuredHeight
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Converts dp to px, then to a fraction of the map view height.
     */
    private fun setPanelAnchorPoint(dpHeight: Int) {
        val pxHeight = Utilities.dpToPx(activity, dpHeight)
        setPanelAnchorPointInPixels(pxHeight)
    }

    private fun setPanelAnchorPointInPixels(pxHeight: Int) {
        // Example: 372 px on a 1860 px map view gives 0.2; without a map view the divisor is 1.
        val anchorPoint = pxHeight.toFloat() / (mapView?.height ?: 1)
        slidingPanel?.anchorPoint = anchorPoint
    }

    /**
     * Weight of panelContent in the sliding panel layout params.
     */
    fun setPanelHeight() {
        val panelLayoutParams = SlidingUpPanelLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, panelWeight)
        panelContent?.layoutParams = panelLayoutParams
    }

    /**
     * Example: 75 px for 25 dp on a 2400 px display gives 0.96875; no context gives 1.0.
     */
    private fun getAdjustedPanelWeight(context: Context?): Float {
        if (context == null) {
            return 1.0f
        }
        val statusBarAndShadowHeight = Utilities.dpToPx(context, 25f).toFloat()
        val displayHeight = context.resources.displayMetrics.heightPixels
        return 1.0f - statusBarAndShadowHeight / displayHeight
    }

    fun setBottomPlaceHolderViewHeight(hideBottomView: Boolean = false) {
        // Example: anchor 0.4, panel 2000 px, weight 0.96875 give 775 px; hideBottomView gives 0.
        val placeHolderHeight = if (slidingPanel != null && !hideBottomView) {
            (slidingPanel!!.anchorPoint * slidingPanel!!.height * panelWeight)
        } else {
            0f
        }
        setFloorFragmentOffset(bottomPlaceholderView, placeHolderHeight.toInt(), displayHeight)
    }

    internal fun setFloorFragmentOffset(view: View?, placeHolderHeight: Int, displayHeight: Int) {
        // Example: a 2400 px display caps the spacer at 1200 px.
        val maxHeight = displayHeight / 2
        val height = if (placeHolderHeight > maxHeight) maxHeight else placeHolderHeight
        Utilities.setLayoutHeight(view, height)
    }

    /**
     * Shifts the viewpoint so the saved envelope's center appears panelOpenHeight / 2 px above the
     * screen center. Example: 600 px shifts it 300 px.
     */
    private fun setPoiOffset(panelOpenHeight: Int) {
        currentMapViewEnvelope?.let { envelope ->
            val heightOffset = panelOpenHeight / 2.0
            envelope.center?.let { center ->
                if (!center.isEmpty) {
                    val centerScreen = mapView?.locationToScreen(envelope.center)
                    if (centerScreen != null) {
                        val adjustedCenterScreen = android.graphics.Point(centerScreen.x, (centerScreen.y + heightOffset).roundToInt())
                        val adjustedCenterLocation = mapView?.screenToLocation(adjustedCenterScreen)
                        if (adjustedCenterLocation != null) {
                            mapView?.setViewpoint(Viewpoint(Envelope(adjustedCenterLocation, envelope.width, envelope.height)))
                        }
                    }
                }
            }
        }
    }

    fun anchorPanel() {
        Log.d(TAG, "anchorPanel")
        // The panel layout moves the panel to its anchor point.
        slidingPanel?.panelState = SlidingUpPanelLayout.PanelState.ANCHORED
    }

    private fun expandPanel() {
        Log.d(TAG, "expandPanel")
        slidingPanel?.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
    }

    private fun collapsePanel() {
        Log.d(TAG, "collapsePanel")
        slidingPanel?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED

    }

    private fun hidePanel() {
        Log.d(TAG, "hidePanel")
        slidingPanel?.panelState = SlidingUpPanelLayout.PanelState.HIDDEN

    }

    private fun hideCategories() {
        removeDestinationPoi()
    }

    private fun showCategories() {
        // The displayed category, or the map's root category group.
        var selectedCategory = NavigationManager.getInstance().displayedCategory
        if (selectedCategory == null) {
            selectedCategory = MapManager.getInstance().mapCategoryGroup as BaseCategory
        }
        // A different category is loaded first; the layout is then applied again.
        if (selectedCategory != categoriesManager?.displayedCategory) {
            setPanelLayout()
            categoriesManager?.showCategory(selectedCategory, activity)
        }

        setPanelLayout()
        setPanelHeight()
        categoriesDetailsLayout?.requestLayout()
    }

    private fun clearRouteHighlightGraphic(graphic: Graphic?) {
        Utilities.clearGraphicFromOverlay(routeHighlightGraphicsOverlay, graphic)
    }

    private fun setupRouteHighlightGraphics() {
        // Created once and added to the map view.
        if (routeHighlightGraphicsOverlay == null) {
            routeHighlightGraphicsOverlay = GraphicsOverlay()
            val graphicsOverlayList = mapView?.graphicsOverlays
            graphicsOverlayList?.add(routeHighlightGraphicsOverlay)
        }
    }

    /**
     * Fills the route selection panel: start and end texts, input dialogs, swap and back buttons
     * and the travel modes list; also sets the top spacer height.
     */
    internal fun showRouteSelectionPanel(applyAnimation: Boolean) {
        val context = activity ?: return

        val fromText = routeSelectionLayout?.findViewById<TextView>(R.id.input_from_text)
        val toText = routeSelectionLayout?.findViewById<TextView>(R.id.input_to_text)
        val backBtn = routeSelectionLayout?.findViewById<ImageView>(R.id.back_route_selection)
        val swapImage = routeSelectionLayout?.findViewById<ImageView>(R.id.swap_image)
        val travelModeList = routeSelectionLayout?.findViewById<RecyclerView>(R.id.travel_mode_list)
        travelModeList?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val travelModesAdapter = TravelModesAdapter(context)
        fromText?.text = RouteManager.getInstance().getCurrentRouteStartPointText(context, routingPossible)
        toText?.text = RouteManager.getInstance().getCurrentRouteEndPointText(context)
        // Picking an end re-lays out the panel and calculates a route if both ends are known.
        fromText?.setOnClickListener {
            adjustPanelListView()
            InputFragmentDialog.newInstance(true, object : InputFragmentDialog.InputItemListener {
                override fun onPoiSelected(poi: Poi?) {
                    setPanelLayout(false, false, false)
                    showRouteSelectionPanel(false)
                    calculateRouteIfEndsChosen()
                }
            }).show(childFragmentManager, "input")
        }
        toText?.setOnClickListener {
            adjustPanelListView()
            InputFragmentDialog.newInstance(false, object : InputFragmentDialog.InputItemListener {
                override fun onPoiSelected(poi: Poi?) {
                    setPanelLayout(false, false, false)
                    showRouteSelectionPanel(false)
                    calculateRouteIfEndsChosen()
                }
            }).show(childFragmentManager, "input")
        }
        backBtn?.setOnClickListener {
            adjustPanelListView()
            hideRouteSelectionPanel()
        }
        swapImage?.setOnClickListener {
            // Swapping is skipped while the start text is my_location; afterwards a route is
            // calculated only when both POIs exist.
            if (RouteManager.getInstance().getCurrentRouteStartPointText(context, routingPossible) != getString(R.string.my_location)) {
                swapSourceAndDestination()
                fromText?.text = RouteManager.getInstance().getCurrentRouteStartPointText(context, routingPossible)
                toText?.text = RouteManager.getInstance().getCurrentRouteEndPointText(context)
                if (MapManager.getInstance().sourcePoi != null && MapManager.getInstance().destinationPoi != null) {
                    calculateRoute()
                }
            }
        }
        // Animation only when requested.
        if (applyAnimation) {
            routeSelectionLayout?.animation = Utilities.getInAnimation(200)
        } else {
            routeSelectionLayout?.animation = null
        }
        routeSelectionLayout?.visibility = View.VISIBLE
        val travelModes = RouteManager.getInstance().availableTravelModes
        // Without travel modes the list is hidden and the spacer is 90 dp; with modes it is 135
        // dp.
        if (travelModes.isNullOrEmpty()) {
            Utilities.setLayoutHeight(topPlaceholderView, Utilities.dpToPx(this.context, 90))
            travelModeList?.visibility = View.GONE
        } else {
            travelModeList?.visibility = View.VISIBLE
            travelModesAdapter.updateData(travelModes)
            travelModeList?.adapter = travelModesAdapter
            var scrollPosition = RouteManager.getInstance().currentTravelModePositionInList
            // Scrolls only when the position is past 4 and within the list size.
            if (scrollPosition > 4 && scrollPosition <= travelModes.size) {
                travelModeList?.scrollToPosition(scrollPosition)
            }
            Utilities.setLayoutHeight(topPlaceholderView, Utilities.dpToPx(this.context, 135))
        }
    }

    // A start and an end picked in the route panel (or the user's position as the start) give a route.
    private fun calculateRouteIfEndsChosen() {
        // Same start condition as CLEAR_ROUTE_SEARCH.
        val mapManager = MapManager.getInstance()
        if (mapManager.destinationPoi != null && (mapManager.sourcePoi != null ||
                    mapManager.isValidUserPositionAvailable(activity) && mapManager.isUserPositionInsideMap())) {
            calculateRoute()
        }
    }

    private fun hideRouteSelectionPanel() {
        // Hides the keyboard and the panel with a 200 ms out animation.
        Utilities.hideKeyboard(activity)
        routeSelectionLayout?.animation = Utilities.getOutAnimation(200)
        routeSelectionLayout?.visibility = View.GONE
    }

    private fun swapSourceAndDestination() {
        // Swaps the two POIs in MapManager; the caller updates texts and the route.
        val temp = MapManager.getInstance().sourcePoi
        MapManager.getInstance().sourcePoi = MapManager.getInstance().destinationPoi
        MapManager.getInstance().destinationPoi = temp
    }

    private fun showNavigationInPanel() {
        exitNavigationButton?.visibility = View.VISIBLE
        startNavigationButton?.visibility = View.GONE
    }

    internal fun showRouteButtonInPanel() {
        startNavigationButton?.visibility = View.VISIBLE
        exitNavigationButton?.visibility = View.GONE
    }

    private fun showDirectionInstruction() {
        // Shows and optionally speaks the current maneuver, then highlights it on the map.
        val context = activity ?: return
        val maneuver = RouteManager.getInstance().directionManeuvers?.get(directionManeuverIndex)
        if (maneuver != null) {
            directionIconImageView?.setImageResource(MapManager.getInstance().getDrawableForDirection(maneuver.maneuverType))
            // The first maneuver uses a fixed start text.
            directionTextView?.text = if (directionManeuverIndex == 0) {
                Utilities.getFixedStartTextForDirections(context)
            } else {
                Utilities.getManeuverTextForDirections(maneuver)
            }

            // Earlier speech is stopped; QUEUE_FLUSH also drops queued text.
            if (textToSpeech != null && textToSpeech!!.isSpeaking) {
                textToSpeech?.stop()
            }
            val speechText = directionTextView?.text
            // The spoken text is the instruction followed by the distance in meters and feet.
            val speechTextWithDistance = "$speechText ${Utilities.formatRouteLengthForMetersAndFeet(maneuver.length, context)}"
            if (isAudioOn) {
                // The four-argument speak exists from Lollipop; older versions use the
                // three-argument one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    @Suppress("DEPRECATION")
                    textToSpeech?.speak(speechTextWithDistance, TextToSpeech.QUEUE_FLUSH, null, null)
                } else {
                    @Suppress("DEPRECATION")
                    textToSpeech?.speak(speechTextWithDistance, TextToSpeech.QUEUE_FLUSH, null)
                }
            }
            updateCurrentRouteGraphic(maneuver)
        }
    }

    private fun updateCurrentRouteGraphic(maneuver: DirectionManeuver) {
        // An empty maneuver geometry keeps the old highlight.
        val geometry = maneuver.geometry
        if (geometry.isEmpty) return
        clearRouteHighlightGraphic(routeCurrentGraphic)
        val startAndEndPointPair = MapManager.getInstance().getFirstLastPointsFromGeometry(geometry)
        startAndEndPointPair?.let {
            val startPoint = it.first
            // A point or a polyline collapsed to the start point gets the yellow circle; otherwise
            // the line is highlighted.
            val shouldUsePointHighlight = usePointHighlight(geometry, startPoint)
            if (shouldUsePointHighlight) {
                setupCurrentStartEndPointSymbol()
            } else {
                setupCurrentRouteSymbol()
            }
            routeCurrentGraphic = Graphic(if (shouldUsePointHighlight) startPoint else geometry,
                    if (shouldUsePointHighlight) routeStartEndSymbol else routeCurrentSymbol)
            // The overlay is created if missing before adding.
            setupRouteHighlightGraphics()
            routeHighlightGraphicsOverlay?.graphics?.add(routeCurrentGraphic)
        }
    }

    private fun usePointHighlight(geometry: Geometry?, startPoint: Point): Boolean {
        // True for a point, or a polyline whose points all equal the start point.
        return when (geometry?.geometryType) {
            null -> {
                false
            }
            GeometryType.POINT -> {
                // mandatory use of point!
                true
            }
            GeometryType.POLYLINE -> {
                // a line is shown as a point only when all of its points lie on the start point
                val parts = (geometry as Polyline).parts
                // Example: a polyline (5,5) to (5,5) gives true; (5,5) to (6,5) gives false.
                for (part in parts.partsAsPoints) {
                    if (startPoint.x != part.x || startPoint.y != part.y) {
                        return false
                    }
                }
                true
            }
            else -> {
                false
            }
        }
    }

    private fun updatePrevNextButtons() {
        RouteManager.getInstance().directionManeuvers?.let { directionManeuvers ->
            btnPrevDirection?.isEnabled = directionManeuverIndex != 0
            // Example: with 5 maneuvers at index 4, next is disabled.
            btnNextDirection?.isEnabled = directionManeuverIndex != directionManeuvers.size - 1
        }
    }

    private fun clearDirectionView() {
        // Reset to the first maneuver with both buttons enabled; updatePrevNextButtons adjusts
        // them afterwards.
        directionManeuverIndex = 0
        btnPrevDirection?.isEnabled = true
        btnNextDirection?.isEnabled = true
    }

    /**
     * Half the screen height covered by panels, used to shift zooms. Example: anchored 775 px with
     * a 300 px selection panel gives (775 - 300) / 2 = 237.5; collapsed or hidden counts 0.
     */
    fun getPanelsScreenHeightOffset(includeRouteSelection: Boolean = false): Double {
        var offsetSlidingPanel = 0.0f
        slidingPanel?.let { panel ->
            if (panel.panelState != SlidingUpPanelLayout.PanelState.COLLAPSED && panel.panelState != SlidingUpPanelLayout.PanelState.HIDDEN) {
                offsetSlidingPanel = panel.anchorPoint * panel.height * panelWeight
            }
        }
        var offsetRouteSelectionPanel = if (includeRouteSelection) routeSelectionLayout?.height ?: 0 else 0
        return (offsetSlidingPanel - offsetRouteSelectionPanel) / 2.0
    }

    private fun showSchedules() {
        // Layout first, then a fresh fetch with the cache cleared.
        setPanelLayout()
        // fetch updated calendar
        CalendarManager.getInstance().clearCachedData()
        updateSchedulesCalendarList()
        // show hint when the calendar is not set up
        schedulesCalendarNoPermission?.visibility = if (showCalendarNotSetUpHint && isCalendarTabSelected()) View.VISIBLE else View.GONE
    }

    private fun showCalendarEventsSortDialog() {
        val allSortOptions = listOf(getString(R.string.sort_event_distance_asc), getString(R.string.sort_event_distance_desc),
                getString(R.string.sort_event_time_asc), getString(R.string.sort_event_time_desc))
        // Finds the label of the adapter's current sort; -1 when none matches.
        val currentDisplaySortText = allSortOptions.find { calendarEventsListAdapter?.isDisplayTextForCurrentSortType(it) ?: false }
        val selectedOptionIndex = allSortOptions.indexOf(currentDisplaySortText)
        MessageHelper.showSortOptions(activity, allSortOptions, selectedOptionIndex, true, true) { result ->
            calendarEventsListAdapter?.changeSortType(result.selectedOptionIndex)
        }
    }

    internal fun updateSchedulesCalendarList() {
        // The calendar is initialized; target is the selected day.
        CalendarManager.getInstance().initCalendar()
        val target = CalendarManager.getInstance().calendar
        context?.let { context ->
            if (isCalendarTabSelected()) {
                updateCalendarEvents(context, target)
            } else {
                updateMapEventsFilterIcon()
                updateMapEvents(context)
            }
            // List heights are adjusted after a request starts.
            adjustPanelListView()
        }
    }

    private fun updateMapEventsFilterIcon() {
        val context = context ?: return
        // The filter icon shows whether any map events filter is set.
        schedulesFilterImageView?.setImageDrawable(if (CalendarManager.getInstance().noMapEventsFilterSet()) {
            ContextCompat.getDrawable(context, R.drawable.ic_filter)
        } else {
            ContextCompat.getDrawable(context, R.drawable.ic_filter_applied)
        })
    }

    private fun updateCalendarEvents(context: Context, day: Calendar) {
        // Spinner while loading.
        swipeRefreshLayout?.let { it.isRefreshing = true }


        // Synced calendars marked for use, by ID.
        val calendars = CalendarManager.instance.getAllSyncedCalendars(realm)
                .filter { it.useCalendar }
                .mapNotNull { it.calendarId }


        // Hint when no calendar is selected or permission is missing.
        showCalendarNotSetUpHint = calendars.isEmpty() || !isCalendarReadPermissionGranted()

        // Each request gets a new ID; callbacks of older ones are ignored.
        val requestId = CalendarManager.instance.getNextRequestId()
        schedulesRequestId = requestId

        // then maps the events through CalendarEventsUpdater into a nested promise, and unwrap
        // flattens it.
        CalendarManager.instance
                .getAllAvailableEvents(context, day = day, calendarIds = calendars, requestId = requestId)
                .then(CalendarEventsUpdater(context, requestId))
                .unwrap()
                .successUi {
                    if (schedulesRequestId == requestId) {
                        updateCalendarEventsList(context, it)
                        if (it.isNotEmpty()) {
                            schedulesNoDataText?.let {
                                it.visibility = View.GONE
                            }
                        } else {
                            // Passing false leaves the calendar no-events text empty, since the
                            // set-up hint is shown instead.
                            setNoEventsDataTextVisible(!showCalendarNotSetUpHint)
                        }
                    }
                }
                .alwaysUi {
                    // The spinner stops only for the newest request.
                    if (schedulesRequestId == requestId) {
                        swipeRefreshLayout?.let { it.isRefreshing = false }
                    }
                }
                .failUi {
                    if (schedulesRequestId == requestId) {
                        Log.e(TAG, "Error getAllAvailableEvents (" + it.message + ")")

                        updateCalendarEventsList(context, emptyList())
                        setNoEventsDataTextVisible(!showCalendarNotSetUpHint)
                    }
                }
    }

    /**
     * Map events are fetched; callbacks also require the map tab to still be selected.
     */
    private fun updateMapEvents(context: Context) {
        swipeRefreshLayout?.let { it.isRefreshing = true }

        val requestId = CalendarManager.instance.getNextRequestId()
        schedulesRequestId = requestId

        CalendarManager.instance
                .getAllFeatureEvents(requestId, context)
                .successUi {
                    if (schedulesRequestId == requestId && !isCalendarTabSelected()) {
                        updateCalendarEventsList(context, it)
                        if (it.isNotEmpty()) {
                            schedulesNoDataText?.let { it.visibility = View.GONE }
                        } else {
                            setNoEventsDataTextVisible()
                        }
                    }
                }
                .alwaysUi {
                    if (schedulesRequestId == requestId && !isCalendarTabSelected()) {
                        swipeRefreshLayout?.let { it.isRefreshing = false }
                    }
                }
                .failUi {
                    if (schedulesRequestId == requestId && !isCalendarTabSelected()) {
                        Log.e(TAG, "Error getAllFeatureEvents (" + it.message + ")")
                        updateCalendarEventsList(context, emptyList())
                        // An OverrideMessageException's message replaces the default text.
                        setNoEventsDataTextVisible(message = (it as? OverrideMessageException)?.message)
                    }
                }
    }

    /**
     * Picks the no-events text: a given message wins; on the calendar tab, today or other-day text
     * with access, empty without; on the map tab, today or other-day text.
     */
    private fun setNoEventsDataTextVisible(calendarAccessGranted: Boolean = true, message: String? = null) {
        context?.let { context ->
            val msg = message?.let { return@let it  } ?: if (isCalendarTabSelected()) {
                if (calendarAccessGranted) {
                    if (Utilities.isSameDay(CalendarManager.instance.calendar, Calendar.getInstance())) {
                        context.getString(R.string.no_calendar_events_today)
                    } else {
                        context.getString(R.string.no_calendar_events_selected)
                    }
                } else {
                    ""
                }
            } else {
                if (Utilities.isSameDay(CalendarManager.instance.calendar, Calendar.getInstance())) {
                    context.getString(R.string.no_events_hint_today)
                } else {
                    context.getString(R.string.no_events_hint)
                }
            }

            // Cleared, shown, then set.
            schedulesNoDataText?.let { it.text = "" }
            schedulesNoDataText?.let { it.visibility = View.VISIBLE }
            schedulesNoDataText?.let { it.text = msg }
        }
    }

    private fun isCalendarTabSelected(): Boolean {
        // Tab 0 is calendar; a missing tab layout also counts as calendar.
        return schedulesTabLayout?.let { it.selectedTabPosition == 0 } ?: run { true }
    }

    private fun isCalendarReadPermissionGranted(): Boolean {
        // Checks through the application context; false while detached.
        return activity?.applicationContext?.let {
            ContextCompat.checkSelfPermission(it, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
        } ?: false
    }

    private fun updateCalendarEventsList(context: Context, events: List<CalendarEvent>) {
        // The first result creates the adapter; later results update it and re-measure the panel.
        if (calendarEventsListAdapter == null) {
            calendarEventsListAdapter = CalendarEventsListAdapter(context)
            calendarEventsListAdapter?.updateData(events)
            schedulesCalendarEventsListView?.adapter = calendarEventsListAdapter
        } else {
            calendarEventsListAdapter?.updateData(events)
            setPanelHeight()

            schedulesDetailsLayout?.requestLayout()
        }

        updateMapEventsFilterIcon()
    }

    private fun showPlaces() {
        // Layout, list height, then the places refresh.
        setPanelLayout()

        adjustPanelListView()

        myPlacesManager?.updatePlaces(context)
    }

    fun showWorkspaces(checkAssignedHotelAreas: Boolean) {
        // Shows any when no space type is selected.
        spaceTypeCount?.let {
            if ((spaceTypeListAdapter?.spaceTypeSet?.size == null) || (spaceTypeListAdapter?.spaceTypeSet?.size == 0))
                it.text = context?.getString(com.esri.indoors.R.string.any)
            else
                it.text = spaceTypeListAdapter?.spaceTypeSet?.size.toString()
        }

        activity?.let {
            listHotelManager.hotelDurationLayout = hotelDurationLayout
            listHotelManager.hotelHeaderLayout = workspacesHeaderLayout
            listHotelManager.hotelDetailsLayout = workspacesDetailsLayout
            listHotelManager.bookHotelHeaderLayout = bookWorkspacesHeaderLayout
            listHotelManager.hotelSpaceListView = spaceTypeLayout

            listHotelManager.hotelAreaListView = areaTypeLayout
            listHotelManager.hotelSiteListView = hotelSiteFilterLayout
            listHotelManager.hotelEquipmentListView = hotelEquipmentFilterLayout
            listHotelManager.hotelsReservableLayout = bookWorkspacesLayout
            listHotelManager.hotelFiltersHeaderLayout = hotelFiltersHeader
            listHotelManager.hotelsDurationPickerView = hotelDurationLayout
            listHotelManager.initializeSpaceAreaType(it)

            // Load assigned areas
            if(checkAssignedHotelAreas)
                // Assigned areas are refreshed only when asked.
                listHotelManager.refreshAssignedHotelAreas(it)

            panelWeight = 1f
            // Anchor 0.58, higher than the 0.4 used by most modes.
            slidingPanel?.anchorPoint = Utilities.getAnchorHeightFromDensity(it, 0.58f, panelWeight)
            setPanelHeight()
            setVisiblePanel(workspacesHeaderLayout, workspacesDetailsLayout)
            setBottomPlaceHolderViewHeight()
            anchorPanel()
            adjustPanelListView()
        }
    }

    fun showMeetingRooms() {
        activity?.let {
            // Headers
            meetingRoomsManager.meetingRoomsHeader = meetingRoomsHeaderLayout
            meetingRoomsManager.meetingRoomsDurationFilterHeader = meetingRoomsDurationFilterHeader
            meetingRoomsManager.meetingRoomsFloorBldFilterHeader = meetingRoomFloorBldFilterHeader
            // Layouts
            meetingRoomsManager.meetingRoomsFloorBldFilterLayout = meetingRoomsFloorBldFilterLayout
            meetingRoomsManager.meetingRoomsLayout = meetingRoomsLayout
            meetingRoomsManager.meetingRoomsDurationFilterLayout = meetingRoomsDurationFilterLayout
            meetingRoomsManager.meetingRoomsFloorFilterHeader = meetingRoomsFloorFilterHeader
            meetingRoomsManager.meetingRoomsFloorFilterLayout = meetingRoomsFloorFilterLayout
            meetingRoomsManager.meetingRoomsBldFilterHeader = meetingRoomsBldFilterHeader
            meetingRoomsManager.meetingRoomsBldFilterLayout = meetingRoomsBldFilterLayout
            meetingRoomsManager.meetingRoomsSiteFilterLayout = meetingRoomsSiteFilterLayout
            meetingRoomsManager.meetingRoomEquipmentFilterLayout = meetingRoomsEquipmentFilterLayout

            // Views are assigned before the manager initializes.
            meetingRoomsManager.initializeAvailableMeetingRooms(it)

            meetingRoomsManager.setBuildingFloorSiteCountLabel(it)

            // Show panel
            panelWeight = 1f
            slidingPanel?.anchorPoint = Utilities.getAnchorHeightFromDensity(it, 0.58f, panelWeight)
            setPanelHeight()
            setVisiblePanel(meetingRoomsHeaderLayout, meetingRoomsLayout)
            setBottomPlaceHolderViewHeight()
            anchorPanel()
            adjustPanelListView()
        }
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Parses the deep link URI held by [MainActivity] and either shows the linked POI
     * or goes to the linked location; shows the error message when parsing reports one.
     */
    private fun applyDeepLinkParameters() {
        (activity as? MainActivity)?.let {
            // The intent is cleared before parsing, so onStart and onResume do not both handle it;
            // when realm is null the link is dropped.
            val deepLinkUri = it.deepLinkIntent?.data
            it.deepLinkIntent = null

            if (deepLinkUri != null) {
                SmartLaunch.parseUri(deepLinkUri, realm ?: return, context).successUi { deepLinkData: SmartLaunch.SmartLaunchUriResult ->
                    if (deepLinkData.errorMessage.isNullOrBlank().not()) {
                        MessageHelper.showMessage(activity, deepLinkData.errorMessage)
                    }

                    if (deepLinkData.poi != null) {
                        // Check-in and check-out hosts become a reservation action for the card.
                        val action = when (deepLinkData.host) {
                            SmartLaunch.SchemeHost.CHECK_IN -> {
                                Reservation.ReservationAction.CHECK_IN
                            }
                            SmartLaunch.SchemeHost.CHECK_OUT -> {
                                Reservation.ReservationAction.CHECK_OUT
                            }
                            else -> {
                                null
                            }
                        }
                        NavigationManager
                                .instance
                                .showFeatureInfoCard(deepLinkData.poi, context, reservationAction = action)

                    } else if (deepLinkData.point != null && deepLinkData.verticalOrder != null) {
                        // Either identify at the point, or just go there with zoom factor 5.0 and
                        // no marker.
                        if (deepLinkData.identifyAtLocation) {
                            showFeatureByPoint(deepLinkData.point, deepLinkData.verticalOrder)

                        } else {
                            mapView?.map?.spatialReference?.let { spatialReference ->
                                val projectedPoint = Utilities.projectGeometry(deepLinkData.point, spatialReference)

                                // navigate to the point identified in the deep link
                                goToLocation(
                                        mapView,
                                        projectedPoint as? Point,
                                        false,
                                        deepLinkData.verticalOrder,
                                        5.0)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the point geometry of the first destination [Graphic] with point geometry
     * in the [destinationGraphics] collection.
     */
    private fun getDestinationGeometry(): Point? {
        // With the polygon highlight this returns the invisible point's geometry.
        return destinationGraphics?.firstOrNull { it.geometry?.geometryType == GeometryType.POINT }?.geometry as? Point
    }

    /**
     * Returns the point geometry of the first source [Graphic] with point geometry
     * in the [sourceGraphics] collection.
     */
    private fun getSourceGeometry(): Point? {
        return sourceGraphics?.firstOrNull { it.geometry?.geometryType == GeometryType.POINT }?.geometry as? Point
    }

    /**
     * Clears the [destinationGraphics].
     */
    private fun clearDestinationGeometry() {
        destinationGraphics = null
    }

    /**
     * Zooms the map view to the given [Poi] and keeps the resulting envelope,
     * or the previous one when none is returned.
     *
     * @param [mapView] the current map view.
     * @param [poi] the [Poi] to zoom to.
     * @param [zoomFactor] the zoom factor.
     * @param [panelOffsetHeight] the height of the panel covering the map.
     * @param [noZoom] whether to skip zooming.
     */
    private fun zoomToFeaturePoi(mapView: MapView?, poi: Poi?,
                                 zoomFactor: Double,
                                 panelOffsetHeight: Double,
                                 noZoom: Boolean = false) {
        // Keeps the previous envelope when the zoom returns null.
        currentMapViewEnvelope = MapManager.instance.zoomToFeaturePoi(mapView, poi,
                zoomFactor, panelOffsetHeight, noZoom) ?: currentMapViewEnvelope
    }

    /**
     * Apply branding to the current location view, search button and schedule views.
     */
    private fun applyBranding() {
        // Applies branding to each view group.
        applyBrandingToDirections()
        applyBrandingToInfoCard()
        applyBrandingToPoiSchedule()
        applyBrandingToSchedule()
        applyBrandingToCurrentLocation()

        val primaryColor = BrandingManager.instance.onWhiteColor
        val secondaryColor = BrandingManager.instance.notOnWhiteColor

        // The search icon uses the notOnWhite color and its background the onWhite color.
        BrandingManager.setIconTint(searchBtn, secondaryColor)
        searchBtn?.backgroundTintList = BrandingManager.getColorStateList(primaryColor)

        schedulesDayDisplayText?.setTextColor(primaryColor)
        BrandingManager.setIconTint(schedulesDayPickerArrow, primaryColor)
    }

    /**
     * Apply custom branding colors to the current location views.
     */
    private fun applyBrandingToCurrentLocation() {
        val onWhiteColor = BrandingManager.instance.onWhiteColor
        val accentColor = BrandingManager.getProgressBarColor(onWhiteColor)
        val accentColorStateList = BrandingManager.getBasicColorStateList(accentColor)

        currentLocationTitle?.setTextColor(onWhiteColor)
        currentLocationAwayFromText?.setLinkTextColor(onWhiteColor)
        currentLocationCalcRouteProgressBar?.indeterminateTintList = accentColorStateList

        BrandingManager.instance.setRouteButtonEnabled(true, currentLocationRouteBtn)
    }

    /**
     * Apply custom branding colors to all the schedule components
     */
    private fun applyBrandingToSchedule() {
        context?.let {
            val primaryColor = BrandingManager.instance.onWhiteColor

            schedulesTabLayout?.setSelectedTabIndicatorColor(primaryColor)
            schedulesTabLayout?.setTabTextColors(ContextCompat.getColor(it, R.color.colorText), primaryColor)

            BrandingManager.setIconTint(schedulesSortImageView, primaryColor)
            BrandingManager.setIconTint(schedulesCalendarImageView, primaryColor)
            BrandingManager.setIconTint(schedulesFilterImageView, primaryColor)
        }
    }

    /**
     * Apply custom branding colors to all the views in the info card.
     */
    private fun applyBrandingToInfoCard() {
        val primaryColor = BrandingManager.instance.primaryColor
        val primaryProgressBarColor = BrandingManager.getProgressBarColor(primaryColor)
        val primaryProgressBarColorStateList = BrandingManager.getBasicColorStateList(primaryProgressBarColor)

        val secondaryColor = BrandingManager.instance.secondaryColor

        val onWhiteColor = BrandingManager.instance.onWhiteColor
        val accentColor = BrandingManager.getProgressBarColor(onWhiteColor)
        val onWhiteProgressBarColorStateList = BrandingManager.getBasicColorStateList(accentColor)

        destinationHeaderLayout?.setBackgroundColor(primaryColor)
        destTitle?.setTextColor(secondaryColor)
        destSubtitle?.setTextColor(secondaryColor)
        destMultipleAssignmentsTextView?.setTextColor(secondaryColor)
        destAssignedToAreaTextView?.setTextColor(secondaryColor)
        BrandingManager.setIconTint(destCurrentLocationIcon, secondaryColor)
        destCurrentLocationTextView?.setTextColor(secondaryColor)

        calcRouteProgressBar?.indeterminateTintList = primaryProgressBarColorStateList
        destinationDetailsProgressBar?.indeterminateTintList = onWhiteProgressBarColorStateList
        workorderDetailsProgressBar?.indeterminateTintList = onWhiteProgressBarColorStateList
        reservationDetailsProgressBar?.indeterminateTintList = onWhiteProgressBarColorStateList

        brandInfoCardActionButton(contactBtn, onWhiteColor)
        brandInfoCardActionButton(shareBtn, onWhiteColor)
        brandInfoCardActionButton(savePlacesBtn, onWhiteColor)
        brandInfoCardActionButton(calcRouteBtn, onWhiteColor)
        brandInfoCardActionButton(appLaunchBtn, onWhiteColor)

        brandInfoCardActionButton(poiScheduleBtn, secondaryColor)
        brandInfoCardActionButton(poiBookBtn, secondaryColor)
        brandInfoCardActionButton(createMeetingBtn, secondaryColor)

        brandInfoCardActionButton(workorderShareBtn, onWhiteColor)
        brandInfoCardActionButton(workorderCalcRouteBtn, onWhiteColor)
        brandInfoCardActionButton(workorderAppLaunchBtn, onWhiteColor)

        brandInfoCardActionButton(reservationShareBtn, onWhiteColor)
        brandInfoCardActionButton(reservationCalcRouteBtn, onWhiteColor)
        brandInfoCardActionButton(reservationAddOrShowCalendarBtn, onWhiteColor)
        brandInfoCardActionButton(reservationCheckInBtn, onWhiteColor)
        brandInfoCardActionButton(reservationCheckOutBtn, onWhiteColor)
        brandInfoCardActionButton(reservationCancelBtn, onWhiteColor)
    }

    /**
     * Apply custom branding colors to all the views in the POI schedule.
     */
    private fun applyBrandingToPoiSchedule() {
        val primaryColor = BrandingManager.instance.primaryColor
        val primaryProgressBarColor = BrandingManager.getProgressBarColor(primaryColor)
        val primaryProgressBarColorStateList = BrandingManager.getBasicColorStateList(primaryProgressBarColor)

        val secondaryColor = BrandingManager.instance.secondaryColor

        poiScheduleHeaderLayout?.setBackgroundColor(primaryColor)
        poiScheduleTitle?.setTextColor(secondaryColor)
        poiScheduleSubtitle?.setTextColor(secondaryColor)
        BrandingManager.setIconTint(poiScheduleBackBtn, secondaryColor)

        poiScheduleProgressBar?.indeterminateTintList = primaryProgressBarColorStateList
    }

    /**
     * Set the icon and text tint for a button inside the button layout in InfoCard.
     */
    private fun brandInfoCardActionButton(btn: RelativeLayout?, color: Int) {
        // Expects the icon at child 0 and the text at child 1; other layouts are left untinted.
        val buttonIcon = btn?.getChildAt(0) as? ImageView
        val buttonText = btn?.getChildAt(1) as? TextView

        BrandingManager.setIconTint(buttonIcon, color)
        buttonText?.setTextColor(color)
    }

    private fun applyBrandingToDirections() {
        var primaryColor = BrandingManager.getInstance().primaryColor
        var secondaryColor = BrandingManager.getInstance().secondaryColor
        var onWhiteColor = BrandingManager.getInstance().onWhiteColor


        // Progress bar tint derived from the primary color.
        val basicIconColor = BrandingManager.getProgressBarColor(primaryColor)
        val progressBarTint = BrandingManager.getBasicColorStateList(basicIconColor)

        val iconTint = BrandingManager.getColorStateList(secondaryColor)
        val hintColor= BrandingManager.getHintColor(secondaryColor)


        // route selection
        val backRouteSelectionIcon =
            this.routeSelectionLayout?.findViewById<ImageView>(R.id.back_route_selection)
        val swapImage = this.routeSelectionLayout?.findViewById<ImageView>(R.id.swap_image)
        val routeSelectionProgressBar =
            this.routeSelectionLayout?.findViewById<ProgressBar>(R.id.route_selection_progress)
        val inputFromText = this.routeSelectionLayout?.findViewById<TextView>(R.id.input_from_text)

        val inputToText = this.routeSelectionLayout?.findViewById<TextView>(R.id.input_to_text)

        val inputFromTextUnderline =
            this.routeSelectionLayout?.findViewById<View>(R.id.input_from_text_underline)

        val inputToTextUnderline =
            this.routeSelectionLayout?.findViewById<View>(R.id.input_to_text_underline)

        val inputFromImage = this.routeSelectionLayout?.findViewById<ImageView>(R.id.input_from_image)
        val inputFromDot1 = this.routeSelectionLayout?.findViewById<ImageView>(R.id.input_from_dot1)
        val inputFromDot2 = this.routeSelectionLayout?.findViewById<ImageView>(R.id.input_from_dot2)
        val inputToImage = this.routeSelectionLayout?.findViewById<ImageView>(R.id.input_to_image)


        // Route selection background uses the primary color.
        this.routeSelectionLayout?.setBackgroundColor(primaryColor)

        backRouteSelectionIcon?.setImageTintList(iconTint)
        swapImage?.setImageTintList(iconTint)

        routeSelectionProgressBar?.setIndeterminateTintList(progressBarTint)
        inputFromText?.setTextColor(secondaryColor)
        inputToText?.setTextColor(secondaryColor)

        inputFromText?.setHintTextColor(hintColor)
        inputToText?.setHintTextColor(hintColor)

        inputFromTextUnderline?.setBackgroundColor(secondaryColor)
        inputToTextUnderline?.setBackgroundColor(secondaryColor)

        BrandingManager.setIconTint(inputFromImage,secondaryColor)
        BrandingManager.setIconTint(inputFromDot1,secondaryColor)
        BrandingManager.setIconTint(inputFromDot2,secondaryColor)
        BrandingManager.setIconTint(inputToImage,secondaryColor)

        // routing top
        this.routingTop?.setBackgroundColor(primaryColor)

        BrandingManager.setIconTint(directionIconImageView,secondaryColor)
        directionTextView?.setTextColor(secondaryColor)

        btnPrevDirection?.setImageTintList(iconTint)
        btnNextDirection?.setImageTintList(iconTint)

        destinationTitle?.setTextColor(onWhiteColor)
        poiLocationChangeTitle?.setTextColor(onWhiteColor)


    }

    /**
     * Follows the ringer mode: silent or vibrate turn audio off, normal turns it on, through
     * toggleAudioMode, which saves the preference.
     */
    inner class VolumeChangedReceiver : BroadcastReceiver() {
        override fun onReceive(contxt: Context, intent: Intent) {
            if (intent.action == "android.media.RINGER_MODE_CHANGED") {

                println("ringer mode changed")


                // Reads the current mode from AudioManager, not from the intent.
                val audio = contxt.getSystemService(Context.AUDIO_SERVICE) as AudioManager


                // the first event is ignored
                if (isFirstVolumeChangedEvent) {
                    isFirstVolumeChangedEvent = false
                    return
                }


                // Broadcasts repeating the last mode are ignored.
                if (previousRingerMode == audio.ringerMode) return
                when (audio.ringerMode) {
                    AudioManager.RINGER_MODE_SILENT -> {

                        println("Volume mute")
                        isAudioOn = false

                        toggleAudioMode(audioBtn, isAudioOn)

                    }
                    AudioManager.RINGER_MODE_VIBRATE -> {

                        println("Volume mute")
                        isAudioOn = false

                        toggleAudioMode(audioBtn, isAudioOn)

                    }
                    AudioManager.RINGER_MODE_NORMAL -> {

                        println("Volume unmute")
                        isAudioOn = true

                        toggleAudioMode(audioBtn, isAudioOn)

                    }
                }

                // Recorded after handling so the next broadcast compares against it.
                previousRingerMode = audio.ringerMode
            }

        }
    }

    /**
     * Watches the music stream volume: a drop to 0 turns audio off, any rise ending above 0 turns
     * it on. Example: 3 to 0 off; 0 to 1 on; 5 to 4 only stores 4.
     */
    inner class SettingsContentObserver : ContentObserver {
        var audioManager: AudioManager
        var previousVolume: Int

        constructor(audioManager: AudioManager,handler: Handler?) : super(handler) {
            this.audioManager = audioManager
            // Starting baseline for the first comparison.
            previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        }

        override fun deliverSelfNotifications(): Boolean {
            return super.deliverSelfNotifications()
        }

        /**
         * Called for any change under Settings.System; only music volume changes have an effect.
         */
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // A positive delta is a decrease.
            val delta = previousVolume - currentVolume
            if (delta > 0) {
                Log.d(TAG, "Decreased")
                if(currentVolume == 0){
                    isAudioOn = false

                    toggleAudioMode(audioBtn, isAudioOn)
                }
                // The baseline follows every change, so the next delta compares against this
                // value.
                previousVolume = currentVolume
            } else if (delta < 0) {

                Log.d(TAG, "Increased")

                if(currentVolume != 0){
                    isAudioOn = true

                    toggleAudioMode(audioBtn, isAudioOn)
                }


                previousVolume = currentVolume
            }
        }
    }
}
