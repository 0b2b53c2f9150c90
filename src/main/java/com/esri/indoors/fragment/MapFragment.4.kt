package com.esri.indoors.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.indoors.R
import com.esri.indoors.customComponents.DayAgenda
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.OverrideMessageException
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.ListHotelManager
import com.esri.indoors.managers.ListMeetingRoomsManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.MultipleAssignmentsManager
import com.esri.indoors.managers.MyPlacesManager
import com.esri.indoors.managers.NavigationManager
import com.sothree.slidinguppanel.SlidingUpPanelLayout

class MapFragment: Fragment() {

    companion object {
        val TAG = MapFragment::class.java.simpleName
    }

    // globally accessible managers
    var listHotelManager = ListHotelManager(this)
    private val meetingRoomsManager = ListMeetingRoomsManager(this)
    private var myPlacesManager: MyPlacesManager? = null
    var multipleAssignmentsManager = MultipleAssignmentsManager()

    // in fingerprints loading dialog the 'do not show again' option
    private var checkBox: CheckBox? = null

    // layout views
    private var locateMeBtn: ImageView? = null
    private var loadingIndoorPositioningProgressBar: ProgressBar? = null
    private var loadingIndoorPositioningProgressBarMask: ImageView? = null
    private var percentageTextView: TextView? = null
    private var dialogOnErrorView: View? = null
    private var percentageBackgroundView: View? = null
    private var poiScheduleAgenda: DayAgenda? = null
    // when location services error has occured
    private var locationError: Exception? = null

    private var slidingPanel: SlidingUpPanelLayout? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Fraction of the anchored panel height given to lists in the collapsed or anchored state.
     */
    private var panelWeight = 0.4f

    // AlertDialog to be shown on server error
    private var dialogOnServerError: AlertDialog? = null

    // true if fingerprints loading finished
    private var fingerprintLoadingFinished = false

    private var pulseAnimation: Animation? = null

    private fun hideProgressbar(){
        loadingIndoorPositioningProgressBar?.visibility = View.GONE
        loadingIndoorPositioningProgressBarMask?.visibility = View.GONE
        percentageTextView?.visibility = View.GONE
        percentageBackgroundView?.visibility = View.GONE
        // Hiding the indicators also marks fingerprint loading as finished, whether it succeeded
        // or not.
        fingerprintLoadingFinished = true
    }

    fun showProgressbar() {
        loadingIndoorPositioningProgressBar?.visibility = View.VISIBLE
        loadingIndoorPositioningProgressBarMask?.visibility = View.VISIBLE
        // The percentage text stays hidden. Only its background is shown while loading.
        percentageTextView?.visibility = View.GONE
        percentageBackgroundView?.visibility = View.VISIBLE
    }

    /**
     * The progress value is only logged. No percentage is displayed.
     */
    private fun updateProgressBar(progress: Int) {
        Log.d(TAG, "progress: $progress")
        percentageBackgroundView?.visibility = View.VISIBLE
        percentageTextView?.visibility = View.GONE
    }

    // starts locate me button pulse animation
    private fun startPulseAnimation(){
        context?.let {
            // The locate me button pulses only when location permission is granted.
            if (Utilities.hasPermissionToAccessLocation(it)) {
                locateMeBtn?.startAnimation(pulseAnimation)
                percentageBackgroundView?.startAnimation(pulseAnimation)
            }
        }
    }

    // stops locate me button pulse animation
    private fun stopPulseAnimation(){
        locateMeBtn?.clearAnimation()
        percentageBackgroundView?.clearAnimation()
    }

    private fun onIPSInitializationError(){
        loadingIndoorPositioningProgressBar?.visibility = View.GONE
        loadingIndoorPositioningProgressBarMask?.visibility = View.GONE
        stopPulseAnimation()

        // Only the too-many-position-records case gets a building-specific message. Any other
        // error shows its own message, which may be null.
        val (title, message) = if (locationError is OverrideMessageException
            && (locationError as OverrideMessageException).type == "TOO_MANY_POSITION_RECORDS_ERROR") {
            // Empty strings keep "null" out of the formatted details when no map or positioning
            // table is loaded.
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

    private fun onServerErrorWhileDownloading(currentContext: Context) {
        loadingIndoorPositioningProgressBar?.visibility = View.GONE
        loadingIndoorPositioningProgressBarMask?.visibility = View.GONE
        // The user chose 'do not show again'. The progress bar is still hidden, but no dialog
        // appears.
        if (AppSharedPreferences.getDoNotShowDialogOnServerError(currentContext))
            return
        // first check for old dialog content view and remove it
        if (dialogOnErrorView != null){
            val parent = dialogOnErrorView?.parent as? ViewGroup
            parent?.removeView(dialogOnErrorView)
        }
        val builder = AlertDialog.Builder(currentContext, R.style.Theme_AppCompat_Light_Dialog_Alert)
        builder.setTitle(resources.getString(R.string.server_error_title))
        builder.setMessage(resources.getString(R.string.server_error_message))
        builder.setView(dialogOnErrorView)
        builder.setCancelable(false)
        builder.setPositiveButton(resources.getString(R.string.yes)) { _, _ ->
            val context = activity?.baseContext
            val packageName = context?.packageName
            if (packageName != null) {
                val intent: Intent? = activity?.baseContext?.packageManager?.getLaunchIntentForPackage(packageName)
                intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity?.finish()
                startActivity(intent)
            }
        }
        // Declining only hides the loading indicators and detaches the shared content view.
        // Positioning isn't retried here.
        builder.setNegativeButton(resources.getString(R.string.no)) { _, _ ->
            loadingIndoorPositioningProgressBar?.visibility = View.GONE
            loadingIndoorPositioningProgressBarMask?.visibility = View.GONE
            percentageTextView?.visibility = View.GONE
            percentageBackgroundView?.visibility = View.GONE
            val parent = dialogOnErrorView?.parent as? ViewGroup
            parent?.removeView(dialogOnErrorView)
        }

        // The same checkBox serves both error dialogs. Each call replaces its listener, so the box
        // writes only the preference of the dialog shown last.
        checkBox?.buttonTintList = BrandingManager.getBasicColorStateList(BrandingManager.instance.onWhiteColor)
        // remembers the 'do not show again' choice for the server error dialog
        checkBox?.setOnCheckedChangeListener { _, isChecked ->
            AppSharedPreferences.setDoNotShowDialogOnServerError(currentContext, isChecked)
        }
        dialogOnServerError = builder.create()
        dialogOnServerError?.show()
    }

    // shows info dialog if online positioning is not valid
    private fun infoForPositioningNotValid(currentContext: Context) {
        // Unlike the server error path, this early return leaves the progress bar visible.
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
        builder.show()
        // remembers the 'do not show again' choice for the positioning info dialog
        checkBox?.setOnCheckedChangeListener { _, isChecked ->
            AppSharedPreferences.setDoNotShowDialogOnWrongBuildingIDOrAPI(currentContext, isChecked)
        }
        percentageTextView?.visibility = View.GONE
        loadingIndoorPositioningProgressBar?.visibility = View.GONE
        loadingIndoorPositioningProgressBarMask?.visibility = View.GONE
    }

    // Sets the list height for the panel, which lists are displayed.
    // If panelHeight is null then the height is computed from the sliding panel state and height
    fun adjustPanelListView(panelHeight: Float? = null) {
        val viewPairList: List<Pair<Any?, View?>>
        // set the height of the list per panel height
        val listViewHeight = panelHeight ?: (slidingPanel?.run {
            // Expanded uses the full panel height. Otherwise anchorPoint * height * panelWeight,
            // e.g. 0.7 * 2000 * 0.4 = 560 px. With no panel and no argument the height is 0.
            if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) height.toFloat()
            else anchorPoint * height * panelWeight
        } ?: 0f)

        // adjust list view
        if (NavigationManager.instance.isEventsPanelShown) {
            // Subtracts the panel chrome above the list, converted from dp. At density 2.0 the 84
            // dp become 168 px, so 560 leaves 392.
            viewPairList = listOf(
                Pair((listViewHeight.toInt() - Utilities.dpToPx(context, 84)), swipeRefreshLayout))
        }
        else if (NavigationManager.instance.isMyPlacesPanelShown) {
            viewPairList = listOf(
                Pair((listViewHeight.toInt() - Utilities.dpToPx(context, 44)), myPlacesManager?.swipeRefresh))
        }
        else if (NavigationManager.instance.isAvailableWorkspacesPanelShown ||
                NavigationManager.instance.isWorkspacesPanelShown) {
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
            // The reservation model takes 42 dp more chrome above the meeting rooms list.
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

        // Entries whose height isn't an Int or whose view is null or not a ViewGroup are skipped.
        // A height of exactly 0 leaves the view's layout height unchanged.
        viewPairList.forEach { pair ->
            val height = pair.first as? Int ?: return@forEach
            val view = pair.second as? ViewGroup ?: return@forEach
            if (height != 0)
                Utilities.setLayoutHeight(view, height)
        }
    }

}
