package com.esri.indoors.fragment

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.indoors.R
import com.esri.indoors.customComponents.DayAgenda
import com.esri.indoors.customComponents.LayerErrorBanner
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.CategoriesManager
import com.esri.indoors.managers.MyPlacesManager
import io.realm.Realm

/**
 * Hosts the map view and the sliding panel with its many screens. Every view field starts as null
 * and is only filled in onCreateView, so any code that runs before that, or when a lookup finds
 * nothing, sees null.
 */
class MapFragment : Fragment() {

    private var mapView: MapView? = null

    private var panelContent: RelativeLayout? = null
    private var panelHandleView: View? = null
    private var dragView: RelativeLayout? = null

    internal var bottomPlaceholderView: View? = null

    private var detailsList: ListView? = null
    private var directionsList: ListView? = null
    private var directionsHeaderLayout: RelativeLayout? = null
    private var directionsDetailsLayout: LinearLayout? = null
    private var destinationTitle: TextView? = null
    private var destinationTime: TextView? = null
    private var destinationDistanceAndArrivalTimeDetails: TextView? = null
    private var emptyView: TextView? = null

    private var currentLocationHeaderLayout: RelativeLayout? = null
    private var currentLocationLayout: LinearLayout? = null

    private var destinationHeaderLayout: RelativeLayout? = null
    private var destinationDetailsLayout: ViewGroup? = null
    private var destinationDetailsSwipeRefresh: SwipeRefreshLayout? = null
    private var destinationDetailsErrorSwipeRefresh: SwipeRefreshLayout? = null
    private var destinationDetailsProgressBar: ProgressBar? = null
    private var destinationDetailsLayoutContent: ViewGroup? = null
    private var destinationDetailsLayoutErrorContent: ViewGroup? = null
    private var destinationDetailsErrorTextView: TextView? = null

    private var poiScheduleHeaderLayout: ViewGroup? = null
    private var poiScheduleLayout: ViewGroup? = null
    private var poiScheduleTitle: TextView? = null
    private var poiScheduleSubtitle: TextView? = null
    private var poiScheduleBackBtn: ImageView? = null

    private var bookHotelPoiHeaderLayout: ViewGroup? = null
    private var bookHotelPoiLayout: ViewGroup? = null

    private var destTitle: TextView? = null
    private var destSubtitle: TextView? = null

    private var destCurrentLocationIcon: ImageView? = null
    internal var destCurrentLocationTextView: TextView? = null
    internal var destCurrentLocationClickableText: RelativeLayout? = null

    private var poiLocationChangeTitle: TextView? = null
    private var destMultipleAssignmentsTextView: TextView? = null
    private var destAssignedToAreaTextView: TextView? = null

    private var myPlacesHeaderLayout: RelativeLayout? = null
    private var myPlacesDetailsLayout: RelativeLayout? = null

    private var multipleAssignmentsDetailsLayout: RelativeLayout? = null

    private var loadingIndoorPositioningProgressBar: ProgressBar? = null
    private var loadingIndoorPositioningProgressBarMask: ImageView? = null
    private var calcRouteBtn: RelativeLayout? = null
    internal var calcRouteProgressBar: ProgressBar? = null
    private var menuBtn: ImageView? = null
    private var locateMeBtn: ImageView? = null
    private var compassBtn: ImageView? = null
    private var audioBtn: ImageView? = null
    private var contactBtn: RelativeLayout? = null
    private var reservationShareBtn: RelativeLayout? = null
    private var appLaunchBtn: RelativeLayout? = null
    private var appLaunchIcon: ImageView? = null
    private var appLaunchText: TextView? = null
    private var poiScheduleProgressBar: ProgressBar? = null
    private var poiScheduleAgenda: DayAgenda? = null
    private var poiScheduleBtn: RelativeLayout? = null
    private var poiBookBtn: RelativeLayout? = null

    private var categoriesHeaderLayout: RelativeLayout? = null
    private var categoriesDetailsLayout: RelativeLayout? = null
    private var categoriesManager: CategoriesManager? = null

    private var myPlacesManager: MyPlacesManager? = null

    private var directionIconImageView: ImageView? = null
    private var directionTextView: TextView? = null

    private var mapLayerErrorBanner: LayerErrorBanner? = null

    internal var currentLocationRouteBtn: ImageView? = null
    private var currentLocationBackBtn: ImageView? = null
    internal var currentLocationTitle: TextView? = null
    internal var currentLocationDistanceText: TextView? = null
    internal var currentLocationAwayFromText: TextView? = null
    internal var currentLocationCalcRouteProgressBar: ProgressBar? = null

    private var exitNavigationButton: Button? = null

    private var btnPrevDirection: ImageView? = null
    private var btnNextDirection: ImageView? = null

    private var areaTypeLayout: RelativeLayout? = null
    private var areaTypeCount: TextView? = null
    private var areaTypeListView: RecyclerView? = null

    private var bookWorkspacesHeaderLayout: RelativeLayout? = null
    private var bookWorkspacesLayout: RelativeLayout? = null

    private var hotelSiteFilterLayout: RelativeLayout? = null
    private var hotelEquipmentFilterLayout: RelativeLayout? = null

    private var meetingRoomsLayout: RelativeLayout? = null
    private var meetingRoomsHeaderLayout: RelativeLayout? = null
    private var meetingRoomsSiteFilterLayout: RelativeLayout? = null
    private var meetingRoomsBldFilterLayout: RelativeLayout? = null
    private var meetingRoomsFloorFilterLayout: RelativeLayout? = null
    private var meetingRoomsEquipmentFilterLayout: RelativeLayout? = null
    private var meetingRoomsDurationFilterLayout: RelativeLayout? = null
    private var meetingRoomsDurationFilterHeader: RelativeLayout? = null
    private var meetingRoomsFloorBldFilterLayout: RelativeLayout? = null
    private var meetingRoomFloorBldFilterHeader: RelativeLayout? = null
    private var meetingRoomsBldFilterHeader: RelativeLayout? = null
    private var meetingRoomsFloorFilterHeader: RelativeLayout? = null
    private var hotelFiltersHeader: RelativeLayout? = null
    private var hotelFiltersHeaderTitle: TextView? = null
    private var hotelDurationLayout: RelativeLayout? = null
    private var percentageBackgroundView: View? = null
    private var percentageTextView: TextView? = null

    private var realm: Realm? = null

    private var pulseAnimation: Animation? = null

    private var createMeetingBtn: RelativeLayout? = null

    private var dialogOnErrorView: View? = null
    private var checkBox: CheckBox? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. Attaching it here as well would add it twice.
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
        // These two lookups search inside reservationAddOrShowCalendarBtn, not rootView. They are
        // null whenever that layout is missing or does not contain those ids.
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
        // The hotel booking manager is given the header and details views right after they are
        // looked up. This has to happen after those two lookups, or it receives null.
        bookHotelPoiManager.setHeaderView(bookHotelPoiHeaderLayout, activity)
        bookHotelPoiManager.setDetailsView(bookHotelPoiLayout)

        multipleAssignmentsDetailsLayout = rootView?.findViewById(R.id.multiple_assignments_details)
        directionsHeaderLayout = rootView?.findViewById(R.id.directions_header)
        directionsDetailsLayout = rootView?.findViewById(R.id.directions_details)
        topPlaceholderView = rootView?.findViewById(R.id.placeholder_view_top)
        bottomPlaceholderView = rootView?.findViewById(R.id.placeholder_view_bottom)
        categoriesHeaderLayout = rootView?.findViewById(R.id.categories_header)
        categoriesDetailsLayout = rootView?.findViewById(R.id.categories_details)
        // A new CategoriesManager is created on every view creation. Its header and details views
        // and both update callbacks are wired to the views found in this pass only.
        categoriesManager = CategoriesManager()
        categoriesManager?.setHeaderView(categoriesHeaderLayout, activity)
        categoriesManager?.setDetailsView(categoriesDetailsLayout, activity)
        // A POI list update only changes content height, so only the panel height is recalculated
        // here, without resetting the panel layout.
        categoriesManager?.setOnPoiListUpdate {
            setPanelHeight()
            categoriesDetailsLayout?.requestLayout()
        }
        // When the category grid changes, the panel layout is reset first, then the height is
        // recalculated, then the details view re-lays out. Keep this order so the height step
        // works on the updated layout.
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
        // This view is inflated with no parent, so it is not part of rootView and is not shown by
        // this fragment's layout. Its checkbox can only be found by searching this detached view,
        // not rootView.
        dialogOnErrorView = layoutInflater.inflate(R.layout.dialog_on_server_error, null)
        checkBox = dialogOnErrorView?.findViewById(R.id.checkBox_onServerError)
        schedulesHeaderLayout = rootView?.findViewById(R.id.schedules_header)
        schedulesDetailsLayout = rootView?.findViewById(R.id.schedules_details)
        // These lookups are scoped to the schedules header. The ids only have to be unique inside
        // that header, and all of them are null if schedulesHeaderLayout is null.
        schedulesTabLayout = schedulesHeaderLayout?.findViewById(R.id.schedules_tab_layout)
        schedulesDayPicker = schedulesHeaderLayout?.findViewById(R.id.schedule_date_picker)
        schedulesDayDisplayText = schedulesHeaderLayout?.findViewById(R.id.date_text)
        schedulesDayPickerArrow = schedulesHeaderLayout?.findViewById(R.id.date_down_arrow)
        schedulesSortImageView = schedulesHeaderLayout?.findViewById(R.id.sort_image)
        schedulesCalendarImageView = schedulesHeaderLayout?.findViewById(R.id.calendar_image)
        schedulesFilterImageView = schedulesHeaderLayout?.findViewById(R.id.filter_image)
        schedulesCalendarEventsListView = schedulesDetailsLayout?.findViewById(R.id.schedules_list)
        // A RecyclerView shows no items until it has a layout manager, so each list gets a
        // vertical LinearLayoutManager as soon as it is found.
        schedulesCalendarEventsListView?.layoutManager = LinearLayoutManager(context)
        schedulesCalendarNoPermission = schedulesDetailsLayout?.findViewById(R.id.no_permission_hint)
        swipeRefreshLayout = rootView?.findViewById(R.id.swipe_refresh_schedules_details)
        schedulesNoDataText = rootView?.findViewById(R.id.no_events_hint)

        myPlacesManager = MyPlacesManager()
        // This passes whatever realm holds at this moment, and nothing in this method assigns it.
        // Realm has to be set before onCreateView runs, or the manager receives null.
        myPlacesManager?.setRealm(realm)
        myPlacesHeaderLayout = rootView?.findViewById(R.id.places_header)
        myPlacesDetailsLayout = rootView?.findViewById(R.id.places_details)
        myPlacesManager?.setDetailsView(myPlacesDetailsLayout, activity)
        pulseAnimation = AnimationUtils.loadAnimation(activity, R.anim.heart_pulse)
        mapLayerErrorBanner = rootView?.findViewById(R.id.map_layer_error_banner)
        mapLayerErrorBanner?.setIncludeNotAFeatureServiceLayers(true)

        // The back button, title, route button and calculation progress bar come from the header,
        // while the distance and away-from texts come from currentLocationLayout. Moving a view
        // between these two layouts means changing the parent used here.
        currentLocationBackBtn = currentLocationHeaderLayout?.findViewById(R.id.current_location_back_button)
        currentLocationTitle = currentLocationHeaderLayout?.findViewById(R.id.current_location_title)
        currentLocationCalcRouteProgressBar = currentLocationHeaderLayout?.findViewById(R.id.current_location_route_calculate_progress_bar)
        currentLocationDistanceText= currentLocationLayout?.findViewById(R.id.current_location_distance_text)
        currentLocationAwayFromText = currentLocationLayout?.findViewById(R.id.current_location_away_from_text)
        currentLocationRouteBtn = currentLocationHeaderLayout?.findViewById(R.id.current_location_route_btn)

        // The audio button is hidden by default
        audioBtn?.visibility = View.GONE
        // The cast is not null-safe. If context is null here, `null as AudioManager` throws, so
        // this point requires the fragment to be attached to a context.
        val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // A Handler on the main looper delivers the observer's onChange calls on the main thread,
        // so the callback can touch views directly.
        settingsContentObserver = SettingsContentObserver(audioManager, Handler(Looper.getMainLooper()))
        // The observer is registered each time the view is created, with notifyForDescendants set
        // to true. It therefore hears every change under Settings.System, not only the root URI.
        // Each registration needs a matching unregisterContentObserver, or the observer keeps
        // receiving changes after this view is gone.
        settingsContentObserver?.let {
            context?.contentResolver?.registerContentObserver(
                Settings.System.CONTENT_URI, true,
                it
            )
        }

        // The schedule header views are looked up inside poiScheduleHeaderLayout, so they stay
        // null if that header was not found.
        poiScheduleBackBtn = poiScheduleHeaderLayout?.findViewById(R.id.poi_schedule_back_button)
        poiScheduleTitle = poiScheduleHeaderLayout?.findViewById(R.id.poi_schedule_title)
        poiScheduleSubtitle = poiScheduleHeaderLayout?.findViewById(R.id.poi_schedule_subtitle)
        poiScheduleProgressBar = poiScheduleHeaderLayout?.findViewById(R.id.poi_schedule_progress_bar)
        poiScheduleAgenda = poiScheduleLayout?.findViewById(R.id.poi_schedule_agenda)
        // The agenda is given the header's progress bar rather than one of its own. This call must
        // therefore come after poiScheduleProgressBar is assigned above.
        poiScheduleAgenda?.setProgressBar(poiScheduleProgressBar)

        workspacesDetailsLayout = rootView?.findViewById(R.id.workspace_details)
        workspacesHeaderLayout = rootView?.findViewById(R.id.workspaces_header)
        workspaceListView = rootView?.findViewById(R.id.workspace_list)
        // As with the schedules list, each of these three RecyclerViews needs its layout manager
        // set before an adapter can display anything.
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

        // Without location permission, the progress bar is hidden immediately, so no loading
        // indicator is left showing in that case.
        if (!Utilities.hasPermissionToAccessLocation(context)) {
            hideProgressbar()
        }
        // Branding runs last, after every view field above has been assigned, so it sees the final
        // view references.
        applyBranding()
        return rootView
    }

}
