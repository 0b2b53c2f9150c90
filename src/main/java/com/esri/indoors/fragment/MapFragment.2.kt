package com.esri.indoors.fragment

import android.speech.tts.TextToSpeech
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.indoors.customComponents.DayAgenda
import com.esri.indoors.managers.ListMeetingRoomsManager
import com.sothree.slidinguppanel.SlidingUpPanelLayout

class MapFragment : Fragment() {

    /**
     * Only this class assigns the map view, so other code only reads it and must handle null.
     */
    var mapView: MapView? = null
        private set
    var slidingPanel: SlidingUpPanelLayout? = null

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var routeCurrentGraphic: Graphic


    private var showCalendarAccountFragmentCode = 321
    private lateinit var schedulesDayDisplayText: TextView

    // A weight of 1 is replaced by the weight adjusted for the current context
    var panelWeight = 0.4f
        set(value) {
            // The check is an exact float match, so values such as 0.99f are stored unchanged.
            field = if (value == 1f) getAdjustedPanelWeight(context) else value
        }

    /**
     * Built during construction, so the manager receives this fragment before it is attached and
     * before any view exists.
     */
    val meetingRoomsManager = ListMeetingRoomsManager(this)

    private var useAnimation = true

    var poiScheduleAgenda: DayAgenda? = null
    private lateinit var schedulesCalendarImageView: ImageView
    private lateinit var schedulesCalendarNoPermission: RelativeLayout
    private lateinit var schedulesNoDataText: TextView
    private lateinit var schedulesFilterImageView: ImageView
    private lateinit var schedulesSortImageView: ImageView
    private lateinit var reservationDetailsSwipeRefresh: SwipeRefreshLayout
    private lateinit var routeSelectionLayout: RelativeLayout
    private var showCalendarNotSetUpHint = true
    private var schedulesRequestId = 0
    private lateinit var textToSpeech: TextToSpeech

}
