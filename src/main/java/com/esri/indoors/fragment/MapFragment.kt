package com.esri.indoors.fragment

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.arcgisruntime.symbology.SimpleFillSymbol
import com.esri.arcgisruntime.symbology.SimpleLineSymbol
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol
import com.esri.indoors.IPSLocationDataSource
import com.esri.indoors.adapter.CalendarEventsListAdapter
import com.esri.indoors.adapter.SpaceTypeListAdapter
import com.esri.indoors.customComponents.DayAgenda
import com.esri.indoors.customComponents.LayerErrorBanner
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.BookHotelPoiManager
import com.esri.indoors.managers.CategoriesManager
import com.esri.indoors.managers.ListHotelManager
import com.esri.indoors.managers.ListMeetingRoomsManager
import com.esri.indoors.managers.MultipleAssignmentsManager
import com.esri.indoors.managers.MyPlacesManager
import com.esri.indoors.models.Poi
import com.google.android.material.tabs.TabLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import io.realm.Realm
import nl.komponents.kovenant.CancelablePromise
import org.greenrobot.eventbus.EventBus

/**
 * Fragment holding the map view, the sliding panel and the detail layouts it switches between.
 * Most view references are nullable and start as null, so code reading them has to cope with null.
 */
class MapFragment : Fragment()
{

    private var panelContent: RelativeLayout? = null
    private var calcRouteBtn: RelativeLayout? = null
    private var shareBtn: RelativeLayout? = null
    var calcRouteProgressBar: ProgressBar? = null
    private var poiScheduleBtn: RelativeLayout? = null
    private var reservationAddOrShowCalendarIcon: ImageView? = null
    private var reservationAddOrShowCalendarText: TextView? = null
    private var reservationAddOrShowCalendarBtn: RelativeLayout? = null
    private var poiScheduleBackBtn: ImageView? = null
    private var destinationDetailsLayout: ViewGroup? = null
    private var destinationDetailsLayoutErrorContent: ViewGroup? = null
    private var destinationDetailsLayoutContent: ViewGroup? = null
    private var destinationDetailsErrorSwipeRefresh: SwipeRefreshLayout? = null
    private var destinationDetailsErrorTextView: TextView? = null
    private var destinationDetailsProgressBar: ProgressBar? = null
    private var reservationDetailsErrorTextView: TextView? = null
    var reservationDetailsErrorSwipeRefresh: SwipeRefreshLayout? = null
    private var reservationDetailsLayout: ViewGroup? = null
    var reservationDetailsLayoutErrorContent: ViewGroup? = null
    var reservationDetailsLayoutContent: ViewGroup? = null
    private var workorderDetailsLayout: ViewGroup? = null
    private var workorderDetailsLayoutErrorContent: ViewGroup? = null
    private var workorderDetailsLayoutContent: ViewGroup? = null
    private var workorderDetailsErrorSwipeRefresh: SwipeRefreshLayout? = null
    private var workorderDetailsErrorTextView: TextView? = null
    private var workorderDetailsProgressBar: ProgressBar? = null
    var reservationDetailsSwipeRefresh: SwipeRefreshLayout? = null
    private var panelHandleView: View? = null
    private var schedulesHeaderLayout: RelativeLayout? = null
    private var bookWorkspacesHeaderLayout: RelativeLayout? = null
    private var bookWorkspacesLayout: RelativeLayout? = null
    private var poiScheduleHeaderLayout: ViewGroup? = null
    private var poiScheduleLayout: ViewGroup? = null
    private var destinationDetailsSwipeRefresh: SwipeRefreshLayout? = null
    private var workorderDetailsSwipeRefresh: SwipeRefreshLayout? = null
    /**
     * Stays false until fingerprint loading has finished. While false, every network change that
     * reports connectivity posts another restart request. Once true, connectivity changes no
     * longer trigger a restart.
     */
    private var fingerprintLoadingFinished: Boolean = false
    private var graphicsOverlay: GraphicsOverlay? = null
    var displayHeight: Int = 0
    var useAnimation = true
    private var slidingPanel: SlidingUpPanelLayout? = null
    private lateinit var poiScheduleProgressBar: ProgressBar
    private var mapView: MapView? = null
    var bottomPlaceholderView: View? = null
    private var emptyPointSymbol: SimpleMarkerSymbol? = null
    private var routeStartEndSymbol: SimpleMarkerSymbol? = null
    private var destinationSymbol: PictureMarkerSymbol? = null
    private var sourceSymbol: PictureMarkerSymbol? = null
    private var polygonDestinationSymbol: SimpleFillSymbol? = null
    private var routeSolidSymbol: SimpleLineSymbol? = null
    private var routeDashedSymbol: SimpleLineSymbol? = null
    var schedulesDayDisplayText: TextView? = null
    var reservationDetailsProgressBar: ProgressBar? = null
    private var schedulesNoDataText: TextView? = null
    private var schedulesRequestId: Int = 0
    private var reservationShareBtn: RelativeLayout? = null
    private var reservationCalcRouteBtn: RelativeLayout? = null
    private var reservationCheckInBtn: RelativeLayout? = null
    private var reservationCheckOutBtn: RelativeLayout? = null
    private var reservationCancelBtn: RelativeLayout? = null
    private lateinit var categoriesManager: CategoriesManager
    var multipleAssignmentsManager = MultipleAssignmentsManager()
    private var workorderCalcRouteBtn: RelativeLayout? = null
    private var workorderShareBtn: RelativeLayout? = null
    private var previousRingerMode:Int = 0
    private var isAudioOn: Boolean = true
    private var volumeChangedBroadcastReceiver: VolumeChangedReceiver? = null
    private var settingsContentObserver: SettingsContentObserver? = null
    private var floorsFragment: FloorsFragment? = null

    /**
     * Both managers are built in field initializers, which run during construction. At that point
     * the fragment has no context or view yet, so the reference they get is only usable once the
     * fragment is attached.
     */
    var listHotelManager = ListHotelManager(this@MapFragment)
    private val meetingRoomsManager = ListMeetingRoomsManager(this@MapFragment)
    private var myPlacesManager:MyPlacesManager? = null
    private var audioBtn: ImageView? = null
    var isAppBroughtToForegroundFromBackground = false
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    var refreshingPoiUniqueId: String? = null
    private var workorderAppLaunchBtn: RelativeLayout? = null
    private var compassBtn: ImageView? = null
    private var locateMeBtn: ImageView? = null
    private var calendarEventsListAdapter: CalendarEventsListAdapter? = null

    private var mapLayerErrorBanner: LayerErrorBanner? = null

    //Ips current location header views
    private var currentLocationLayout: LinearLayout? = null
    private var currentLocationBackBtn: ImageView? = null
    private var currentLocationHeaderLayout: RelativeLayout? = null
    var currentLocationCalcRouteProgressBar: ProgressBar? = null
    var currentLocationRouteBtn: ImageView? = null

    private var hotelEquipmentFilterLayout: RelativeLayout? = null
    private var destCurrentLocationIcon: ImageView? = null
    var destCurrentLocationTextView: TextView? = null
    var destCurrentLocationClickableText: RelativeLayout? = null
    private var destAssignedToAreaTextView: TextView? = null
    private var destMultipleAssignmentsTextView: TextView? = null
    private var hotelFiltersHeader: RelativeLayout? = null
    private var hotelFiltersHeaderTitle: TextView? = null

    private var myPlacesHeaderLayout: RelativeLayout? = null
    private var detailsList: ListView? = null
    var currentLocationTitle: TextView? = null
    var currentLocationDistanceText: TextView? = null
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

    private var currentMapViewEnvelope: Envelope? = null

    /**
     * Reading this, or any other lateinit field here, before it is assigned throws
     * UninitializedPropertyAccessException. Use ::name.isInitialized when a read can come first.
     */
    private lateinit var currentIdentifyPromise: CancelablePromise<Poi, Exception>

    private lateinit var percentageBackgroundView: View
    /**
     * The value is in dp, not pixels. On a screen with density 3.0 it is 60 px, and on density 1.5
     * it is 30 px.
     */
    private var topPlaceholderViewInitialHeightDp: Int = 20
    private lateinit var percentageTextView: TextView

    private var destTitle: TextView? = null
    private var destSubtitle: TextView? = null

    private var poiScheduleTitle: TextView? = null
    private var poiScheduleSubtitle: TextView? = null
    private var poiScheduleAgenda: DayAgenda? = null

    private var poiBookBtn: RelativeLayout? = null

    private var destinationTime: TextView? = null
    private var destinationDistanceAndArrivalTimeDetails: TextView? = null
    private lateinit var startNavigationButton: Button
    private lateinit var exitNavigationButton: Button
    private var directionsList: ListView? = null
    private var directionManeuverIndex: Int = 0
    private var menuBtn: ImageView? = null
    private var searchBtn: ImageView? = null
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
    private var checkBox: CheckBox? = null

    private var schedulesDayPicker: View? = null
    private var schedulesDayPickerArrow: ImageView? = null
    private var schedulesTabLayout: TabLayout? = null
    private var schedulesFilterImageView: ImageView? = null
    private var schedulesSortImageView: ImageView? = null
    private var btnPrevDirection: ImageView? = null
    private var btnNextDirection: ImageView? = null

    private var emptyView: TextView? = null
    private var availableUnitsSymbol : PictureMarkerSymbol ? = null
    private var lklAccuracySymbol : SimpleFillSymbol ? = null
    private var lklPushpinSymbol : PictureMarkerSymbol ? = null
    private var homeOfficeSymbol : PictureMarkerSymbol ? = null
    private var routeCurrentSymbol : SimpleLineSymbol ? = null
    private var routeCurrentGraphic : Graphic ? = null
    /**
     * Unlike availableUnitsGraphics, these two are lateinit rather than nullable. They must be
     * assigned before any code reads them.
     */
    private lateinit var destinationGraphics: List<Graphic>
    private lateinit var sourceGraphics: List<Graphic>
    private var availableUnitsGraphics: List<Graphic>? = null
    private var directionTextView: TextView? = null
    private var textToSpeech: TextToSpeech? = null

    private var directionIconImageView: ImageView? = null
    private var pulseAnimation: Animation? = null
    private var showCalendarNotSetUpHint = true

    private var dialogOnServerError: AlertDialog? = null
    private var dialogOnErrorView: View? = null

    private var panelWeight: Float = 0.40f

    private var showCalendarAccountFragmentCode = 321
    private var doNotShowCalendarAccountFragmentCode = 322

    private var realm: Realm? = null
    private var routeHighlightGraphicsOverlay: GraphicsOverlay? = null
    private var dragView: RelativeLayout? = null
    private var locationStatus: String? = null
    var routingPossible = false
    private var locationError: Exception? = null
    private var routingTop: RelativeLayout? = null
    var routeSelectionLayout: RelativeLayout? = null

    // A broadcast receiver to listen to network connectivity.
    // When the network becomes available before the fingerprints finished loading, indoor positioning is restarted.
    private val connectivityBroadcastReceiver: BroadcastReceiver =  object : BroadcastReceiver() {
        // A null context is ignored, because the network check below needs one.
        override fun onReceive(context: Context?, intent: Intent?) {
            // A receiver registered for a sticky action is handed the last stored broadcast
            // immediately. Without this check that stale state could trigger a restart as soon as
            // the receiver is registered.
            if (isInitialStickyBroadcast) {
                // During this time, the network information isn't yet available
            } else if(context != null) {
                // Try to restart indoor positioning only if it hasn't already been started before
                if(Utilities.isNetworkAvailable(context) && !fingerprintLoadingFinished) {
                    showProgressbar()
                    // Ask for indoor positioning to be restarted
                    EventBus.getDefault().post(UIEvent("RESTART_IPS"))
                    // If the dialog is currently displayed, dismiss it
                    if(dialogOnServerError != null) {
                        // dismiss is only called on a dialog that is currently showing. A dialog
                        // that exists but is hidden is left untouched.
                        if(dialogOnServerError!!.isShowing) {
                            dialogOnServerError!!.dismiss()
                        }
                    }
                }
            }
        }
    }

    private var isFirstVolumeChangedEvent = true

    /**
     * newInstance takes no arguments and uses the no-arg constructor. The platform recreates
     * fragments through that constructor, so any state must not depend on constructor parameters.
     */
    companion object  {
        private val TAG = MapFragment::class.java.simpleName
        fun newInstance(): MapFragment {
            return MapFragment()
        }
    }

    private var topPlaceholderView: View? = null
    private var bookHotelPoiLayout: ViewGroup? = null
    private var bookHotelPoiHeaderLayout: ViewGroup? = null
    private var bookHotelPoiManager = BookHotelPoiManager()

    /**
     * Starts as an empty list rather than null, so code can iterate it before any route graphics
     * have been assigned.
     */
    private var routeGraphics: List<Graphic> = ArrayList()
}
