package com.esri.indoors.fragment

import android.os.Build
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryType
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.Polyline
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.symbology.SimpleLineSymbol
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol
import com.esri.arcgisruntime.tasks.networkanalysis.DirectionManeuver
import com.esri.indoors.R
import com.esri.indoors.adapter.CalendarEventsListAdapter
import com.esri.indoors.adapter.TravelModesAdapter
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.CalendarManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.RouteManager
import com.esri.indoors.models.Poi
import com.sothree.slidinguppanel.SlidingUpPanelLayout

class MapFragment : Fragment() {

    private var panelWeight = 0.4f

    private var topPlaceholderView: View? = null
    private var startNavigationButton: Button? = null
    private var exitNavigationButton: Button? = null
    private var btnPrevDirection: ImageView? = null
    private var btnNextDirection: ImageView? = null
    private var directionIconImageView: ImageView? = null
    private var directionTextView: TextView? = null
    private var routeSelectionLayout: RelativeLayout? = null
    private var schedulesCalendarNoPermission: RelativeLayout? = null
    private var routeStartEndSymbol: SimpleMarkerSymbol? = null
    private var routeCurrentSymbol: SimpleLineSymbol? = null
    private var routeCurrentGraphic: Graphic? = null
    private var routeHighlightGraphicsOverlay: GraphicsOverlay? = null
    private var directionManeuverIndex: Int = 0
    private var schedulesFilterImageView: ImageView? = null
    private var calendarEventsListAdapter: CalendarEventsListAdapter? = null
    private var slidingPanel: SlidingUpPanelLayout? = null

    private var routingPossible: Boolean = false

    private var showCalendarNotSetUpHint = true

    // TTS
    private var isAudioOn = true
    private var textToSpeech: TextToSpeech? = null

    private fun showRouteSelectionPanel(applyAnimation: Boolean) {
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
        fromText?.setOnClickListener {
            updatePanelListView(lastPanelHeight)
            InputFragmentDialog.newInstance(true, object : InputFragmentDialog.InputItemListener {
                override fun onPoiSelected(poi: Poi?) {
                    // After a POI is picked the panel is rebuilt without animation, so the
                    // slide-in does not replay.
                    setPanelLayout(false, false, false)
                    showRouteSelectionPanel(false)
                }
            }).show(childFragmentManager, "input")
        }
        toText?.setOnClickListener {
            updatePanelListView(lastPanelHeight)
            InputFragmentDialog.newInstance(false, object : InputFragmentDialog.InputItemListener {
                override fun onPoiSelected(poi: Poi?) {
                    setPanelLayout(false, false, false)
                    showRouteSelectionPanel(false)
                }
            }).show(childFragmentManager, "input")
        }
        backBtn?.setOnClickListener {
            showPanelListView()
            hideRouteSelectionPanel()
        }
        swapImage?.setOnClickListener {
            // Swapping is skipped while the start shows the my_location text. The route is only
            // recalculated when both source and destination POIs are set.
            if (RouteManager.getInstance().getCurrentRouteStartPointText(context, routingPossible) != getString(R.string.my_location)) {
                swapSourceAndDestination()
                fromText?.text = RouteManager.getInstance().getCurrentRouteStartPointText(context, routingPossible)
                toText?.text = RouteManager.getInstance().getCurrentRouteEndPointText(context)
                if (MapManager.getInstance().sourcePoi != null && MapManager.getInstance().destinationPoi != null) {
                    calculateRoute()
                }
            }
        }
        if (applyAnimation) {
            routeSelectionLayout?.animation = Utilities.getInAnimation(200)
        } else {
            // Clearing the animation keeps a leftover in-animation from running again on redraw.
            routeSelectionLayout?.animation = null
        }
        routeSelectionLayout?.visibility = View.VISIBLE
        val travelModes = RouteManager.getInstance().getAvailableTravelModes()
        // The top placeholder is 90 dp without travel modes and 135 dp with the mode list shown.
        if (travelModes.isNullOrEmpty()) {
            Utilities.setLayoutHeight(topPlaceholderView, Utilities.dpToPx(this.context, 90))
            travelModeList?.visibility = View.GONE
        } else {
            travelModeList?.visibility = View.VISIBLE
            travelModesAdapter.updateData(travelModes)
            travelModeList?.adapter = travelModesAdapter
            var scrollPosition = RouteManager.getInstance().currentTravelModePositionInList
            // Positions 0 to 4 are left at the list start; only later positions are scrolled into
            // view.
            if (scrollPosition > 4 && scrollPosition <= travelModes.size) {
                travelModeList?.scrollToPosition(scrollPosition)
            }
            Utilities.setLayoutHeight(topPlaceholderView, Utilities.dpToPx(this.context, 135))
        }
    }

    private fun hideRouteSelectionPanel() {
        Utilities.hideKeyboard(activity)
        routeSelectionLayout?.animation = Utilities.getOutAnimation(200)
        routeSelectionLayout?.visibility = View.GONE
    }

    private fun swapSourceAndDestination() {
        // The source is held in temp because it is overwritten before it can be assigned to the
        // destination.
        val temp = MapManager.getInstance().sourcePoi
        MapManager.getInstance().sourcePoi = MapManager.getInstance().destinationPoi
        MapManager.getInstance().destinationPoi = temp
    }

    private fun showNavigationInPanel() {
        exitNavigationButton?.visibility = View.VISIBLE
        startNavigationButton?.visibility = View.GONE
    }

    private fun showRouteButtonInPanel() {
        startNavigationButton?.visibility = View.VISIBLE
        exitNavigationButton?.visibility = View.GONE
    }

    private fun showDirectionInstruction() {
        val context = activity ?: return
        // directionManeuverIndex must be a valid index into directionManeuvers. Nothing happens
        // when there are no maneuvers.
        val maneuver = RouteManager.getInstance().directionManeuvers?.get(directionManeuverIndex)
        if (maneuver != null) {
            directionIconImageView?.setImageResource(MapManager.getInstance().getDrawableForDirection(maneuver.maneuverType))
            // The first maneuver always shows the fixed start text instead of its own maneuver
            // text.
            directionTextView?.text = if (directionManeuverIndex == 0) {
                Utilities.getFixedStartTextForDirections(context)
            } else {
                Utilities.getManeuverTextForDirections(maneuver)
            }

            // Any speech still playing is stopped before the new instruction is spoken.
            // QUEUE_FLUSH also drops queued utterances, so only the current step is heard.
            if (textToSpeech != null && textToSpeech!!.isSpeaking) {
                textToSpeech?.stop()
            }
            val speechText = directionTextView?.text
            val speechTextWithDistance = "$speechText ${Utilities.formatRouteLengthForMetersAndFeet(maneuver.length, context)}"
            if (isAudioOn) {
                // From API 21 the overload with an utterance id is used. Older devices only have
                // the three-argument form.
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
        val geometry = maneuver.geometry
        // An empty geometry returns before clearing, so the previous highlight stays on the map.
        if (geometry.isEmpty) return
        // The old highlight is removed first, so at most one current-step graphic is ever added.
        clearRouteHighlightGraphic(routeCurrentGraphic)
        val startAndEndPointPair = MapManager.getInstance().getFirstLastPointsFromGeometry(geometry)
        startAndEndPointPair?.let {
            val startPoint = it.first
            // A step whose line collapses to its start point is drawn with the marker symbol
            // instead of the line symbol.
            val shouldUsePointHighlight = usePointHighlight(geometry, startPoint)
            if (shouldUsePointHighlight) {
                setupCurrentStartEndPointSymbol()
            } else {
                setupCurrentRouteSymbol()
            }
            routeCurrentGraphic = Graphic(if (shouldUsePointHighlight) startPoint else geometry,
                    if (shouldUsePointHighlight) routeStartEndSymbol else routeCurrentSymbol)
            setupRouteHighlightGraphics()
            routeHighlightGraphicsOverlay?.graphics?.add(routeCurrentGraphic)
        }
    }

    private fun usePointHighlight(geometry: Geometry?, startPoint: Point): Boolean {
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
                // Coordinates are compared exactly. A single differing vertex keeps the line
                // highlight.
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
            btnNextDirection?.isEnabled = directionManeuverIndex != directionManeuvers.size - 1
        }
    }

    private fun clearDirectionView() {
        // Both buttons are re-enabled here; updatePrevNextButtons narrows them again once
        // maneuvers exist.
        directionManeuverIndex = 0
        btnPrevDirection?.isEnabled = true
        btnNextDirection?.isEnabled = true
    }

    fun getPanelsScreenHeightOffset(includeRouteSelection: Boolean = false): Double {
        var offsetSlidingPanel = 0.0f
        slidingPanel?.let { panel ->
            if (panel.panelState != SlidingUpPanelLayout.PanelState.COLLAPSED && panel.panelState != SlidingUpPanelLayout.PanelState.HIDDEN) {
                // The offset is counted only while the panel is open (anchored, expanded or
                // dragging). For example, an anchor point of 0.5, a panel height of 1000 px and
                // panelWeight 0.4 give 200 px.
                offsetSlidingPanel = panel.anchorPoint * panel.height * panelWeight
            }
        }
        // Only the height of a visible route selection layout is subtracted. With a 100 px layout,
        // (200 - 100) / 2.0 gives 50. The result is negative when the route selection is taller
        // than the sliding panel share.
        var offsetRouteSelectionPanel = if (includeRouteSelection) routeSelectionLayout?.height ?: 0 else 0
        return (offsetSlidingPanel - offsetRouteSelectionPanel) / 2.0
    }

    private fun showSchedules() {
        setPanelLayout()
        // fetch updated calendar
        CalendarManager.getInstance().clearCachedData()
        updateSchedulesCalendarList()
        // show hint when the calendar is not set up
        schedulesCalendarNoPermission?.visibility = if (showCalendarNotSetUpHint && isCalendarTabSelected()) View.VISIBLE else View.GONE
    }

    private fun showCalendarEventsSortDialog() {
        // The order of these options must match the indices changeSortType expects, because the
        // picked index is passed straight through.
        val allSortOptions = listOf(getString(R.string.sort_event_distance_asc), getString(R.string.sort_event_distance_desc),
                getString(R.string.sort_event_time_asc), getString(R.string.sort_event_time_desc))
        val currentDisplaySortText = allSortOptions.find { calendarEventsListAdapter?.isDisplayTextForCurrentSortType(it) ?: false }
        // This is -1 when no option matches the adapter's current sort type.
        val selectedOptionIndex = allSortOptions.indexOf(currentDisplaySortText)
        MessageHelper.showSortOptions(activity, allSortOptions, selectedOptionIndex, true, true) { result ->
            calendarEventsListAdapter?.changeSortType(result.selectedOptionIndex)
        }
    }

    private fun updateSchedulesCalendarList() {
        // The calendar is initialised before it is read on the next line.
        CalendarManager.getInstance().initCalendar()
        val target = CalendarManager.getInstance().calendar
        // Nothing is updated while the fragment has no context.
        context?.let { context ->
            if (isCalendarTabSelected()) {
                updateCalendarEvents(context, target)
            } else {
                updateMapEventsFilterIcon()
                updateMapEvents(context)
            }
            adjustPanelListView()
        }
    }

    private fun updateMapEventsFilterIcon() {
        val context = context ?: return
        schedulesFilterImageView?.setImageDrawable(if (CalendarManager.getInstance().noMapEventsFilterSet()) {
            ContextCompat.getDrawable(context, R.drawable.ic_filter)
        } else {
            ContextCompat.getDrawable(context, R.drawable.ic_filter_applied)
        })
    }

}
