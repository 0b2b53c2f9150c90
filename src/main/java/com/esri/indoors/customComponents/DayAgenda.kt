/*
 * Draws a scrollable one-day timeline for the selected poi: half-hour dividers, hour labels,
 * shaded blocks before 6:00 and after 18:00, a live current-time marker and tappable event blocks.
 * updateEvents picks the reservation-model helper or MicrosoftGraphHelper and skips duplicate
 * pending requests. doUpdateEvents drops any response whose poi or date no longer match, and
 * accepted events are clipped to the day by addToAgendaEvents and laid out in side-by-side columns
 * by refreshView. Date buttons, the picker dialog and pull-to-refresh change currentDate and
 * refetch, with 500 ms debouncers merging rapid taps. Taps on empty slots and the add button find
 * a free time and hand it to createEvent, while a one-shot timer chain redraws the marker every
 * minute.
 */
package com.esri.indoors.customComponents

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.text.format.DateFormat
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.esri.indoors.R
import com.esri.indoors.helpers.Debouncer
import com.esri.indoors.helpers.IndoorsReservationModelHelper
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.MicrosoftGraphHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.managers.PortalManager
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Poi

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers

import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

/**
 * All layout is built in init. The inflated layout supplies the fixed views, and the grid,
 * backgrounds, labels and event container are added in code with ConstraintSet. Every position is
 * a dp offset from the top of the agenda layout.
 */
class DayAgenda @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Log tag for every error logged by this view, taken from the class's simple name.
         */
        private val TAG = DayAgenda::class.java.simpleName
    }

    // ---------------------- Variables ------------------------------
    private val hourHeightDp = 50
    /**
     * Gap in dp between the top of the agenda layout and the midnight line. Positions inside the
     * event container add it, while scroll offsets from getTimeHeightOffsetFromAgendaDp leave it
     * out.
     */
    private val agendaMarginFromTopDp = 15
    private var agendaConstraintLayout: ConstraintLayout? = null
    /**
     * View ids of the 49 horizontal guidelines built by addHourDividerGuidelines. Index k sits k
     * half hours after midnight, so hour h is index 2h and index 48 is the end of the day.
     */
    private val hourDividerGuidelines = ArrayList<Int>()
    /**
     * Each hour label paired with the hour it was created for, so updateCurrentTime can hide the
     * label that the current-time text would cover.
     */
    private val timeLabels = ArrayList<Pair<TextView, Int>>()
    private var agendaDatePicker: TextView? = null
    private var agendaDatePickerArrow: ImageView? = null
    private var agendaScrollView: ScrollView? = null
    private var eventContainerLayout: ConstraintLayout? = null
    private var currentTimeText: TextView? = null
    private var currentTimeCircle: View? = null
    private var currentTimeLine: View? = null
    private var agendaErrorView: TextView? = null
    private var addEventBtn: ImageView? = null
    private var previousDateBtn: ImageView? = null
    private var todayDateBtn: ImageView? = null
    private var nextDateBtn: ImageView? = null
    /**
     * Events of the displayed day, with agenda times clipped to that day. doUpdateEvents rebuilds
     * the list, sortEvents reorders it, and the free-slot search and tap handling both read it.
     */
    private val agendaEvents = ArrayList<InternalAgendaEvent>()
    /**
     * Pending one-shot task that redraws the current-time marker. It is cancelled before a new one
     * is scheduled, so only one chain of minute updates runs at a time.
     */
    private var currentTimeTask: TimerTask? = null
    /**
     * The selected day. setDate stores the passed object itself and the previous/next buttons
     * shift it in place, so anything that must outlast a date change takes a copy.
     */
    internal var currentDate: Calendar = Calendar.getInstance()
    /**
     * Read only by setDate, so a change made through the setter takes effect on the next setDate
     * call.
     */
    private var showDifferentBackgroundForToday: Boolean = false
    private var todayBackground: View? = null
    /**
     * True while a day fetch is pending for the poi and day held in the two fields below. Taps on
     * empty slots are ignored meanwhile, and updateEvents uses the pair to skip a second fetch for
     * the same poi and day.
     */
    internal var isUpdating: Boolean = false
    internal var isUpdatingEventsPoiUniqueId: String? = null
    internal var isUpdatingEventsDate: Calendar? = null
    /**
     * Y position in px of the last touch on the event container. It is recorded because the click
     * listener receives no coordinates.
     */
    private var eventContainerTouchY: Float? = null
    /**
     * SimpleDateFormat patterns for the hour labels, for example 9 AM in 12-hour mode and 09:00 in
     * 24-hour mode. addTimeLabels picks one from the device setting.
     */
    private val timeDisplay12Format = "h aa"
    private val timeDisplay24Format = "HH:mm"
    /**
     * Set from outside. Shown while a day fetch runs and hidden when a matching response
     * completes.
     */
    var progressBar: ProgressBar? = null
    var poi: Poi? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    /**
     * Debounced entry points built in init. Calling one with false asks for a delayed fetch; the
     * code passes true wherever it does the work at once or abandons it.
     */
    private val updateDailyEventsDebounce: (Boolean) -> Unit
    private val updateMonthlyEventsDebounce: (Boolean) -> Unit
    /**
     * Month and picker calendar whose reservation markers are being loaded. Both are cleared when
     * the picker closes, so late responses are discarded.
     */
    private var isUpdatingMonthScheduleDate: Calendar? = null
    private var currentProlificCalendar: ProlificCalendar? = null
    // ---------------------------------------------------------------

    init {
        // Inflates with this view as the parent, so the ids looked up below belong to the inflated
        // children.
        LayoutInflater.from(context).inflate(R.layout.day_agenda, this, true)

        agendaConstraintLayout = findViewById(R.id.day_agenda_constraint_layout)
        agendaDatePicker = findViewById(R.id.day_agenda_date_picker)
        agendaDatePickerArrow = findViewById(R.id.day_agenda_date_picker_arrow)
        agendaScrollView = findViewById(R.id.day_agenda_scroll_view)
        currentTimeText = findViewById(R.id.day_agenda_current_time_text)
        currentTimeCircle = findViewById(R.id.day_agenda_current_time_circle)
        currentTimeLine = findViewById(R.id.day_agenda_current_time_line)
        agendaErrorView = findViewById(R.id.day_agenda_error_view)
        addEventBtn = findViewById(R.id.day_agenda_add_event_btn)
        previousDateBtn = findViewById(R.id.day_agenda_previous_date_btn)
        todayDateBtn = findViewById(R.id.day_agenda_today_date_btn)
        nextDateBtn = findViewById(R.id.day_agenda_next_date_btn)
        swipeRefresh = findViewById(R.id.day_agenda_swipe_refresh)

        // Grid pieces are added only when the main layout exists, and the order matters. The
        // backgrounds, labels and dividers attach to the guidelines created first, and the event
        // container is added last so it is drawn above the earlier children and receives taps.
        if (agendaConstraintLayout != null) {
            addHourDividerGuidelines()
            addOutsideWorkHoursBackground()
            addTodayBackground()
            addTimeLabels()
            addHourDividers()
            addEventContainer()
        }

        // Listeners are set before the first setDate, which draws the date text and the marker for
        // today. setupScheduleClick reads eventContainerLayout, so it must run after
        // addEventContainer.
        setupDatePicker()
        setupScheduleClick()
        setDate(currentDate)
        applyBranding()

        // Both debouncers wait 500 ms on Dispatchers.Default and run their fetch only when
        // Debouncer reports the call as not cancelled.
        updateDailyEventsDebounce = Debouncer.debounce(500, Dispatchers.Default) { isCancelled ->
            if (!isCancelled) {
                this.doUpdateEvents()
            }
        }

        updateMonthlyEventsDebounce = Debouncer.debounce(500, Dispatchers.Default) { isCancelled ->
            if (!isCancelled) {
                this.doSetMonthSchedule()
            }
        }
    }

    /**
     * Stops the minute timer before detaching, so no scheduled task keeps calling back into a
     * detached view.
     */
    override fun onDetachedFromWindow() {
        stopCurrentTimeListener()
        super.onDetachedFromWindow()
    }

    /**
     * Redraws the marker on attach, which also restarts the minute timer when today is shown.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateCurrentTime()
    }

    /**
     * Reacts to the visibility passed in, which can come from this view or an ancestor. Visible
     * restarts the marker updates; any other value stops them.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        if (visibility == View.VISIBLE) {
            updateCurrentTime()
        } else {
            stopCurrentTimeListener()
        }
    }

    fun getShowDifferentBackgroundForToday(): Boolean {
        return showDifferentBackgroundForToday
    }

    fun setShowDifferentBackgroundForToday(showDifferentBackgroundForToday: Boolean) {
        this.showDifferentBackgroundForToday = showDifferentBackgroundForToday
    }

    /**
     * The scroll offset leaves out agendaMarginFromTopDp, so the chosen time's line ends up 15 dp
     * below the top edge. For 8:00 the view scrolls to 400 dp, and the divider at 415 dp shows
     * just under the top. Before the first layout the post waits 50 ms so the scroll view has a
     * height.
     */
    fun scrollToTime(time: Calendar) {
        val delay = if(this.isLaidOut) 0L else 50L

        Handler().postDelayed ({
            val offsetDp = getTimeHeightOffsetFromAgendaDp(time)
            val offsetPx = Utilities.dpToPx(context, offsetDp.toFloat())
            agendaScrollView?.scrollTo(0, offsetPx)
        }, delay)
    }

    /**
     * Resets to an empty, visible agenda. It is called before each repopulation and before an
     * error is shown, so the event views and the event list change together.
     */
    fun clearEventsAndErrors() {
        eventContainerLayout?.removeAllViews()
        agendaEvents.clear()
        agendaScrollView?.visibility = View.VISIBLE
        agendaErrorView?.visibility = View.GONE
        agendaErrorView?.text = ""
        updateAddButtonVisibility()
    }

    /**
     * Stores the given calendar without copying it and refreshes the date text, today background,
     * add button and current-time marker. It does not fetch events, so callers follow it with
     * updateEvents.
     */
    fun setDate(calendar: Calendar) {
        currentDate = calendar
        agendaDatePicker?.text = Utilities.formatDayDatePickerText(context, currentDate)
        todayBackground?.visibility =
            if (showDifferentBackgroundForToday && Utilities.isDateToday(currentDate))
                View.VISIBLE
            else
                View.GONE
        updateAddButtonVisibility()
        updateCurrentTime()
    }

    /**
     * Called from setDate and clearEventsAndErrors, so the add button is checked against the clock
     * again whenever the day changes or the list is reset.
     */
    fun updateAddButtonVisibility() {
        addEventBtn?.let {
            val now = Calendar.getInstance()
            val date = currentDate
            it.visibility = if (Utilities.isAfterOrSameDay(now, date)) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    /**
     * Starts a day fetch unless one is already pending for the same poi and day. With useDebounce
     * false it fetches now and cancels any queued debounced fetch. With true it only arms the 500
     * ms debouncer; the arrow buttons use this so quick taps end in one request for the last day
     * shown.
     */
    fun updateEvents(useDebounce: Boolean = false) {
        val poi = this.poi
        val useIndoorsReservationModel = MapManager.getInstance().useIndoorsReservationModel()
        // Under the reservation model, the unit id decides whether a fetch is possible and the
        // title fills the error text. Otherwise the schedule email serves both roles.
        val (poiName, scheduleEmail) = if (useIndoorsReservationModel) {
            Pair(poi?.unitId, poi?.getTitle(context))
        } else {
            Pair(poi?.scheduleEmail, poi?.scheduleEmail)
        }
        val currentDate = this.currentDate
        // No identifier: show the schedule error, drop any pending request state, and cancel a
        // queued debounced fetch so it cannot overwrite this error.
        if (poiName == null) {
            clearEventsAndErrors()
            agendaErrorView?.let {
                it.text = String.format(
                    context.getString(R.string.unable_to_get_schedule_for_email),
                    scheduleEmail
                )
            }
            agendaScrollView?.visibility = View.GONE
            agendaErrorView?.visibility = View.VISIBLE
            progressBar?.visibility = View.GONE

            this.isUpdating = false
            this.isUpdatingEventsDate = null
            this.isUpdatingEventsPoiUniqueId = null
            this.updateDailyEventsDebounce(true)
            return
        }
        // Duplicate call for the pending poi and day. currentDate is set back to the pending
        // request's copy, so its timeInMillis still equals the copy taken by doUpdateEvents. This
        // matters when the new call brought another time of day, such as a fresh now from the
        // today button.
        if (poi?.uniqueId == isUpdatingEventsPoiUniqueId
            && Utilities.isSameDay(currentDate, this.isUpdatingEventsDate)
        ) {
            this.currentDate = this.isUpdatingEventsDate ?: this.currentDate
            return
        }

        // Marks the fetch as pending before starting it. Later duplicate calls compare against
        // this poi id and this copy of the day.
        this.clearEventsAndErrors()
        this.isUpdatingEventsPoiUniqueId = poi?.uniqueId
        this.isUpdatingEventsDate = Utilities.copyCalendar(this.currentDate)
        this.isUpdating = true
        this.progressBar?.visibility = View.VISIBLE
        if (useDebounce) {
            this.updateDailyEventsDebounce(false)
        } else {
            this.updateDailyEventsDebounce(true)
            this.doUpdateEvents()
        }
    }

    /**
     * Fetches for the poi and for a copy of the day taken now. Each callback first checks that the
     * view still shows that poi id and exactly that time. If not, a newer request owns the view,
     * and the result, the error and the pending flags are left alone.
     */
    private fun doUpdateEvents() {
        val activity: Activity? = context as? Activity
        val poi = this.poi
        val poiName = this.poi?.getTitle(this.context)
        val currentDate = Utilities.copyCalendar(this.currentDate)

        // Promise of day events: from the reservation-model helper by unit id, or from
        // MicrosoftGraphHelper by schedule email, with an empty string when no email is set.
        val dayAgendaEventsPromise = if (MapManager.getInstance().useIndoorsReservationModel()) {
            IndoorsReservationModelHelper.getInstance()
                .getDayAgendaEventsForDay(poi?.unitId, currentDate)
        } else {
            MicrosoftGraphHelper.getInstance()
                .getDayAgendaEvents(activity, poi?.scheduleEmail ?: "", currentDate)
        }

        dayAgendaEventsPromise
            .successUi { events ->
                if (poi?.uniqueId == this.poi?.uniqueId && currentDate.timeInMillis == this.currentDate.timeInMillis) {
                    // Replaces whatever is shown with the fetched events, then lays them all out
                    // in one refreshView pass.
                    this.clearEventsAndErrors()
                    events.forEach {
                        this.addToAgendaEvents(
                            it.startTime,
                            it.endTime,
                            it.title,
                            it.indoorsReservation
                        )
                    }
                    this.refreshView()
                }
            }
            .failUi { ex ->
                if (poi?.uniqueId == this.poi?.uniqueId && currentDate.timeInMillis == this.currentDate.timeInMillis) {
                    this.clearEventsAndErrors()
                    // The report dialog and the custom message come only from
                    // OverrideMessageException. Any other exception shows the generic schedule
                    // message with the poi title, or the no-network text when
                    // Utilities.isNetworkAvailable is false.
                    val showReportDialog =
                        (ex as? com.esri.indoors.helpers.OverrideMessageException)?.showReportDialog
                            ?: false
                    val message = if (Utilities.isNetworkAvailable(this.context))
                        (ex as? com.esri.indoors.helpers.OverrideMessageException)?.message
                            ?: String.format(
                                this.context.getString(R.string.unable_to_get_schedule_for_email),
                                poiName
                            )
                    else
                        this.context.getString(R.string.unable_to_get_schedule_no_network)
                    Log.e(
                        TAG,
                        "Unable to get agenda for unit '$poiName': ${ex.message}: ${(ex as? com.esri.indoors.helpers.OverrideMessageException)?.details}"
                    )

                    if (showReportDialog) MessageHelper.showReportableErrorMessage(
                        activity,
                        message,
                        (ex as? com.esri.indoors.helpers.OverrideMessageException)?.details
                    )

                    agendaErrorView?.text = message
                    agendaScrollView?.visibility = View.GONE
                    agendaErrorView?.visibility = View.VISIBLE
                }
            }
            .alwaysUi {
                // Only the matching response clears the pending state, so a stale completion
                // cannot hide the progress bar of a newer request.
                if (poi?.uniqueId == this.poi?.uniqueId && currentDate.timeInMillis == this.currentDate.timeInMillis) {
                    this.isUpdating = false
                    this.isUpdatingEventsDate = null
                    this.isUpdatingEventsPoiUniqueId = null
                    this.progressBar?.visibility = View.GONE
                }
            }
    }

    /**
     * Lets callers outside the view arm or cancel the same debounced fetches this view uses.
     */
    fun getUpdateDailyEventsDebounce(): (Boolean) -> Unit = this.updateDailyEventsDebounce

    fun getUpdateMonthlyEventsDebounce(): (Boolean) -> Unit = this.updateMonthlyEventsDebounce

    /**
     * Lays events out in columns. Each event, in start order, goes to the first column with no
     * overlapping event, and all columns share the width equally. Each event then widens across
     * later columns until it reaches one whose span overlaps it. With A 9:00–10:00, B 9:30–10:30
     * and C 11:00–12:00, A and C share column 0 and B takes column 1. A spans half the width,
     * while B and C span all of it.
     */
    fun refreshView() {
        // Initialize the clusters.
        val clusters = ArrayList<EventBucket>()

        // Sort events before initializing.
        sortEvents()

        // Iterate through the events
        for (event in agendaEvents) {
            // Take the first cluster that has no event overlapping this one,
            // or null if every cluster has an overlapping event.
            val cluster = clusters.find { cluster ->
                cluster.events.none { clusterEvent ->
                    doEventsOverlap(event, clusterEvent)
                }
            }

            if (cluster == null) {
                // If every cluster has an overlap, create a new cluster
                clusters.add(
                    EventBucket(
                        mutableListOf(event),
                        InternalAgendaEvent(
                            "",
                            event.agendaStartTime,
                            event.agendaEndTime
                        )
                    )
                )
            } else {
                // If we found a cluster, add the event.
                cluster.events.add(event)

                // Update the cluster span.
                if (cluster.span.agendaStartTime > event.agendaStartTime) {
                    // The span only grows, so each later event is tested against the whole range a
                    // column covers, not against its individual events.
                    cluster.span.agendaStartTime = event.agendaStartTime
                }

                if (cluster.span.agendaEndTime < event.agendaEndTime) {
                    cluster.span.agendaEndTime = event.agendaEndTime
                }
            }
        }

        // Split the agenda section into slices for each cluster
        val startGuidelines = ArrayList<Int>()
        // Column width as a fraction. With 3 columns the guidelines sit at 0, 1/3, 2/3 and 1, one
        // more guideline than there are columns, so every column has a start and an end.
        val percent = 1.0 / clusters.size

        val constraintSet = ConstraintSet()
        constraintSet.clone(eventContainerLayout)

        (0..clusters.size).forEach {
            val guidelinePercent = it * percent
            val guideline = View.generateViewId()
            constraintSet.create(guideline, ConstraintSet.VERTICAL)
            constraintSet.setGuidelinePercent(guideline, guidelinePercent.toFloat())
            startGuidelines.add(guideline)
        }

        // Applies all guidelines at once, so event views can refer to their ids.
        constraintSet.applyTo(eventContainerLayout)

        // This is the same list, not a copy. Under right-to-left it is reversed in place, so index
        // 0 becomes the rightmost line and column 0 is drawn from the right edge.
        val reverseStartGuidelines = startGuidelines
        if(Utilities.isPhoneSetToRTL()) {
            reverseStartGuidelines.reverse()
        }

        // Add events to views.
        clusters.forEachIndexed { i, cluster ->
            cluster.events.forEach { event ->
                // The event stretches until the first later cluster whose span it overlaps.
                var clusterEnd = clusters.size
                for (j in i + 1 until clusters.size) {
                    if (doEventsOverlap(event, clusters[j].span)) {
                        clusterEnd = j
                        break
                    }
                }

                // The start is the column's own guideline. The end is the first later column that
                // blocks the event, or the far edge when clusterEnd equals clusters.size.
                this@DayAgenda.addEventView(event, reverseStartGuidelines[i], reverseStartGuidelines[clusterEnd])
            }
        }
    }

    /**
     * In-place stable sort by clipped start. refreshView relies on this order for its first-fit
     * columns, and getSquashedEvents for its single merge pass.
     */
    private fun sortEvents() {
        // Order events by their start time on the agenda.
        agendaEvents.sortWith(Comparator { event1, event2 ->
            event1.agendaStartTime.compareTo(event2.agendaStartTime)
        })
    }

    /**
     * Adds one fetched event and ignores it when either time is null. The agenda copy is clipped
     * to currentDate: an event from 22:00 yesterday to 01:00 today becomes 00:00–01:00, and an end
     * outside today is cut at the end of the day. The unclipped times are kept for the details
     * dialog.
     */
    private fun addToAgendaEvents(
        startCal: Calendar?,
        endCal: Calendar?,
        title: String?,
        indoorsReservation: com.esri.indoors.models.Reservation? = null
    ) {
        if (startCal == null || endCal == null) {
            return
        }

        val agendaStartCal = Utilities.copyCalendar(startCal)
        val agendaEndCal = Utilities.copyCalendar(endCal)

        // If event starts on a different date, set start of agenda event to beginning of current date
        if (!Utilities.isSameDay(agendaStartCal, this.currentDate)) {
            agendaStartCal.timeInMillis = this@DayAgenda.currentDate.timeInMillis
            Utilities.setCalendarTimeToBeginningOfDay(agendaStartCal)
        }

        // If event ends on a different date, set end of agenda event to end of current date
        if (!Utilities.isSameDay(agendaEndCal, this.currentDate)) {
            agendaEndCal.timeInMillis = this@DayAgenda.currentDate.timeInMillis
            Utilities.setCalendarTimeToEndOfDay(agendaEndCal)
        }

        // Nothing is left to draw after clipping. For example, an event from yesterday ending
        // exactly at 00:00 today becomes 00:00–00:00 and is dropped.
        if (agendaStartCal.timeInMillis >= agendaEndCal.timeInMillis) {
            return
        }

        val eventEndCal = Utilities.copyCalendar(endCal)
        // A midnight end is moved back 1 ms to 23:59:59.999 of the day before. A 14:00 to 00:00
        // event then reads as a single-day event in the dialog instead of spanning two dates.
        if(Utilities.isMidnight(eventEndCal)) {
            eventEndCal.set(Calendar.MILLISECOND, 0)
            eventEndCal.set(Calendar.SECOND, 0)
            eventEndCal.add(Calendar.MILLISECOND, -1)
        }

        agendaEvents.add(InternalAgendaEvent(title ?: "", agendaStartCal, agendaEndCal, startCal, eventEndCal, indoorsReservation))
    }

    /**
     * Positions are dp offsets from the container top, shifted down by 1 dp, and the height is the
     * end offset minus that top. For 9:00–10:00 the top is 450 + 15 + 1 = 466 dp and the height
     * 515 − 466 = 49 dp. This leaves a 1 dp gap between touching events.
     */
    private fun addEventView(event: InternalAgendaEvent, startGuideline: Int, endGuideline: Int) {
        // Add events on top of a matching top guideline.
        val topGuidelineDouble = this@DayAgenda.getTimeHeightOffsetFromParentDp(event.agendaStartTime) + 1
        val heightDp = this@DayAgenda.getTimeHeightOffsetFromParentDp(event.agendaEndTime) - topGuidelineDouble

        // This top margin is for the guideline, and comes in DP, while the height is in PX to accommodate as many lines of text as possible.
        val topMargin = Utilities.dpToPx(context, topGuidelineDouble.toFloat())
        val height = Utilities.dpToPx(context, heightDp.toFloat())

        // Styled TextView with zero width, so its width comes from the start and end guideline
        // constraints.
        val agendaEventView = TextView(ContextThemeWrapper(context, R.style.dayAgendaEventLabel))
        val agendaEventParams = LayoutParams(0, height)
        agendaEventView.id = View.generateViewId()
        agendaEventView.layoutParams = agendaEventParams

        eventContainerLayout?.addView(agendaEventView)

        // Determine the maximum number of lines possible with current font settings.
        // If a single line of text cannot fit, attempt to move margins and text size.

        var maxLinesPossible = (height - agendaEventView.paddingTop - agendaEventView.paddingBottom) / agendaEventView.lineHeight
        // Integer division: a 20 px text area with a 30 px line height gives 0 lines. Blocks of 14
        // minutes or less keep that 0. Longer ones drop their vertical padding and switch to 8 sp
        // text before measuring again.
        if (maxLinesPossible < 1 && getDurationInMinutes(event) > 14) {
            agendaEventView.setPadding(
                agendaEventView.paddingLeft,
                0,
                agendaEventView.paddingRight,
                0
            )
            // If the padding was changed, re-measure the max lines to account for the font size change.
            agendaEventView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8F)
            maxLinesPossible = (height - agendaEventView.paddingTop - agendaEventView.paddingBottom) / agendaEventView.lineHeight
        }

        agendaEventView.text = event.title
        agendaEventView.maxLines = maxLinesPossible

        val constraintSet = ConstraintSet()
        constraintSet.clone(eventContainerLayout)
        // The top is tied to the container top with the px margin. Start and end attach to the
        // column guidelines, whose positions are fractions of the width.
        constraintSet.connect(
            agendaEventView.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP,
            topMargin
        )
        constraintSet.connect(
            agendaEventView.id,
            ConstraintSet.START,
            startGuideline,
            ConstraintSet.END
        )
        constraintSet.connect(
            agendaEventView.id,
            ConstraintSet.END,
            endGuideline,
            ConstraintSet.END
        )
        constraintSet.applyTo(eventContainerLayout)

        // Each tap opens the details dialog and fills in title, date and time from the unclipped
        // times. The date shows one day, or a start–end pair when those times fall on different
        // days.
        val activity = context as? Activity
        // Set OnClick.
        agendaEventView.setOnClickListener { v ->
            getEventViewDialog(activity, event)?.let {
                if (activity != null) {
                    val eventTitle = it.findViewById<TextView>(R.id.event_title)
                    val eventDate = it.findViewById<TextView>(R.id.event_date)
                    val eventTime = it.findViewById<TextView>(R.id.event_time)

                    eventTitle?.text = event.title
                    if (Utilities.isSameDay(event.eventStartTime, event.eventEndTime)) {
                        eventDate?.text = Utilities.formatDateWithWeekday(activity, event.eventStartTime)
                    } else {
                        val startDate = Utilities.formatDateWithWeekday(activity, event.eventStartTime)
                        val endDate = Utilities.formatDateWithWeekday(activity, event.eventEndTime)
                        eventDate?.text = String.format(
                            activity.getString(R.string.poi_schedule_details_times),
                            startDate,
                            endDate
                        )
                    }
                    val startTime = Utilities.formatTime(event.eventStartTime)
                    val endTime = Utilities.formatTime(event.eventEndTime)
                    eventTime?.text = String.format(
                        activity.getString(R.string.poi_schedule_details_times),
                        startTime,
                        endTime
                    )
                }
            }
        }
    }

    /**
     * Both dialogs use the same layout. The variant with show-booking and close buttons appears
     * only under the reservation model, when the username from PortalManager equals the
     * reservation's reservedForUsername and the event has not ended yet. Choosing show booking
     * opens the feature card for the reservation.
     */
    @Suppress("SpellCheckingInspection")
    private fun getEventViewDialog(activity: Activity?, event: InternalAgendaEvent): Dialog? {
        val isOwnPersonalReservation = if(MapManager.getInstance().useIndoorsReservationModel()) {
            (PortalManager.getInstance().getUsername(this.context) == event.indoorsReservation?.reservedForUsername)
        } else false

        // Uses the unclipped end time. A reservation ending exactly now still counts as future.
        val isFutureEvent = event.eventEndTime >= Calendar.getInstance()

        return if (MapManager.getInstance().useIndoorsReservationModel() && isOwnPersonalReservation && isFutureEvent) {
            MessageHelper.showDialogWithLayout(
                activity,
                R.layout.dialog_poi_schedule_event_details,
                false,
                positiveBtnStr = activity?.getString(R.string.show_booking),
                negativeBtnStr = activity?.getString(R.string.close)
            ) { positive ->
                if (positive) {
                    NavigationManager.getInstance().showFeatureInfoCard(event.indoorsReservation as com.esri.indoors.models.Poi?, activity)
                }
            }
        } else {
            MessageHelper.showDialogWithLayout(
                activity,
                R.layout.dialog_poi_schedule_event_details,
                true
            )
        }
    }

    /**
     * Whole minutes of the clipped block, truncated: 14 min 59 s gives 14.
     */
    private fun getDurationInMinutes(event: InternalAgendaEvent): Long {
        return (event.agendaEndTime.timeInMillis - event.agendaStartTime.timeInMillis) / 60000
    }

    /**
     * Half-open interval test. Blocks that only touch, such as 9:00–10:00 and 10:00–11:00, do not
     * overlap.
     */
    private fun doEventsOverlap(event1: InternalAgendaEvent, event2: InternalAgendaEvent): Boolean {
        return (event1.agendaStartTime < event2.agendaEndTime) && (event1.agendaEndTime > event2.agendaStartTime)
    }

    /**
     * Offset of a time from the midnight line in whole dp, used for scrolling and for sizing the
     * backgrounds; 6:00 gives 300.
     */
    private fun getTimeHeightOffsetFromAgendaDp(calendar: Calendar): Int {
        // dayAgendaConstraintLayout Guideline ends are in DP, not PX.
        return getTimeHeightOffsetDouble(calendar).roundToInt()
    }

    /**
     * Offset from the top of the layout, margin included: 14:30 gives 725 + 15 = 740 dp.
     */
    private fun getTimeHeightOffsetFromParentDp(calendar: Calendar): Double {
        // dayAgendaEventsContainer approach where Guideline end is in DP and TOP-margin is also in DP.
        return getTimeHeightOffsetDouble(calendar) + agendaMarginFromTopDp
    }

    /**
     * Only hour and minute count; seconds and the date are ignored, so 14:30:59 on any day maps to
     * 725 dp.
     */
    private fun getTimeHeightOffsetDouble(calendar: Calendar): Double {
        val hours = calendar[Calendar.HOUR_OF_DAY] + calendar[Calendar.MINUTE] / 60.0
        return (hourHeightDp * 24.0) * (hours / 24.0)
    }

    /**
     * Creates 49 guidelines in one ConstraintSet, 25 dp apart starting at 15 dp. Index 48 lands at
     * 15 + 48 × 25 = 1215 dp, the end of the day.
     */
    private fun addHourDividerGuidelines() {
        var topSpaceInDp = agendaMarginFromTopDp
        val constraintSet = ConstraintSet()
        constraintSet.clone(agendaConstraintLayout)
        for (i in 0..48) {
            val guideline = View.generateViewId()
            constraintSet.create(guideline, ConstraintSet.HORIZONTAL)

            val px = Utilities.dpToPx(context, topSpaceInDp.toFloat())
            constraintSet.setGuidelineBegin(guideline, px)
            hourDividerGuidelines.add(guideline)

            // The last guideline position is 24 hours
            // Each half hour increment means add half of the height of a whole hour
            val proportionOfHourHeight = hourHeightDp / 2
            topSpaceInDp += proportionOfHourHeight
        }
        constraintSet.applyTo(agendaConstraintLayout)
    }

    /**
     * A tinted view spanning the whole day and the width right of the label guideline. It stays
     * hidden until setDate finds today with the flag set.
     */
    private fun addTodayBackground() {
        val todayBackgroundLayout = View(context)
        val todayBackgroundParams = LayoutParams(0, 0)
        todayBackgroundLayout.id = View.generateViewId()
        todayBackgroundLayout.layoutParams = todayBackgroundParams
        todayBackgroundLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryAlpha05))
        agendaConstraintLayout?.addView(todayBackgroundLayout)
        todayBackground = todayBackgroundLayout
        val constraintSet = ConstraintSet()
        constraintSet.clone(agendaConstraintLayout)
        constraintSet.connect(
            todayBackgroundLayout.id,
            ConstraintSet.TOP,
            hourDividerGuidelines[0],
            ConstraintSet.TOP
        )
        constraintSet.connect(
            todayBackgroundLayout.id,
            ConstraintSet.BOTTOM,
            hourDividerGuidelines[48],
            ConstraintSet.BOTTOM
        )
        constraintSet.connect(
            todayBackgroundLayout.id,
            ConstraintSet.START,
            R.id.day_agenda_left_guideline,
            ConstraintSet.START
        )
        constraintSet.connect(
            todayBackgroundLayout.id,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END
        )
        constraintSet.applyTo(agendaConstraintLayout)
    }

    /**
     * Two shaded blocks, each as tall as the 0:00–6:00 stretch (300 dp). One hangs down from the
     * midnight line and one rises from the end-of-day line, so 18:00–24:00 is shaded as well.
     */
    private fun addOutsideWorkHoursBackground() {
        val offset = getTimeHeightOffsetFromAgendaDp(Utilities.getCalendarAtTime(6))
        val topHeight = Utilities.dpToPx(context, offset.toFloat())

        val topOutsideWorkHoursLayout = View(context)
        val topOutsideWorkHoursParams = LayoutParams(0, topHeight)
        topOutsideWorkHoursLayout.id = View.generateViewId()
        topOutsideWorkHoursLayout.layoutParams = topOutsideWorkHoursParams
        topOutsideWorkHoursLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorGray1))
        agendaConstraintLayout?.addView(topOutsideWorkHoursLayout)

        val bottomOutsideWorkHoursLayout = View(context)
        val bottomOutsideWorkHoursParams = LayoutParams(0, topHeight)
        bottomOutsideWorkHoursLayout.id = View.generateViewId()
        bottomOutsideWorkHoursLayout.layoutParams = bottomOutsideWorkHoursParams
        bottomOutsideWorkHoursLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorGray1))
        agendaConstraintLayout?.addView(bottomOutsideWorkHoursLayout)

        val constraintSet = ConstraintSet()
        constraintSet.clone(agendaConstraintLayout)

        // Top
        constraintSet.connect(
            topOutsideWorkHoursLayout.id,
            ConstraintSet.TOP,
            hourDividerGuidelines[0], // 12am
            ConstraintSet.TOP
        )
        constraintSet.connect(
            topOutsideWorkHoursLayout.id,
            ConstraintSet.START,
            R.id.day_agenda_left_guideline,
            ConstraintSet.START
        )
        constraintSet.connect(
            topOutsideWorkHoursLayout.id,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END
        )

        // Bottom
        constraintSet.connect(
            bottomOutsideWorkHoursLayout.id,
            ConstraintSet.BOTTOM,
            hourDividerGuidelines[48],
            ConstraintSet.BOTTOM
        )
        constraintSet.connect(
            bottomOutsideWorkHoursLayout.id,
            ConstraintSet.START,
            R.id.day_agenda_left_guideline,
            ConstraintSet.START
        )
        constraintSet.connect(
            bottomOutsideWorkHoursLayout.id,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END
        )

        constraintSet.applyTo(agendaConstraintLayout)
    }

    /**
     * Adds 25 labels for hours 0 through 24. Each is centred on the guideline at index 2h because
     * both its top and its bottom are constrained to that guideline.
     */
    private fun addTimeLabels() {
        val use24HourTime = DateFormat.is24HourFormat(context)
        val timeFormat: String = if (use24HourTime) timeDisplay24Format else timeDisplay12Format

        val calendar = Utilities.getCalendarAtTime(0)
        for (i in 0..24) {
            calendar[Calendar.HOUR_OF_DAY] = i
            // To get every 1 hour increments, use element 2, 4, 6 &etc.
            addTimeLabel(calendar, hourDividerGuidelines[i * 2], timeFormat)
        }
    }

    private fun addTimeLabel(calendar: Calendar, guideline: Int, timeFormat: String) {
        val timeLabel = TextView(ContextThemeWrapper(context, R.style.dayAgendaTimeLabel))
        timeLabel.id = View.generateViewId()

        // SimpleDateFormat without a locale uses the default locale, so the AM/PM text follows the
        // device language.
        timeLabel.text = SimpleDateFormat(timeFormat).format(calendar.getTime())
        agendaConstraintLayout?.addView(timeLabel)

        // Add to the time labels list
        timeLabels.add(Pair(timeLabel, calendar[Calendar.HOUR_OF_DAY]))

        val constraintSet = ConstraintSet()
        constraintSet.clone(agendaConstraintLayout)
        constraintSet.connect(
            timeLabel.id,
            ConstraintSet.END,
            R.id.day_agenda_left_guideline,
            ConstraintSet.END
        )
        constraintSet.connect(timeLabel.id, ConstraintSet.TOP, guideline, ConstraintSet.TOP)
        constraintSet.connect(
            timeLabel.id,
            ConstraintSet.BOTTOM,
            guideline,
            ConstraintSet.BOTTOM
        )
        constraintSet.applyTo(agendaConstraintLayout)
    }

    /**
     * Whole-hour lines use the first colour and half-hour lines the second, and a closing line in
     * the first colour sits at index 48.
     */
    private fun addHourDividers() {
        val heightPx = Utilities.dpToPx(context, 1f)

        val oddLineColor = ContextCompat.getColor(context, R.color.colorBlackAlpha20)
        val evenLineColor = ContextCompat.getColor(context, R.color.colorBlackAlpha10)

        // Loop for each hour, alternate colors to differentiate hours
        for (i in 0..47 step 2) { // Guidelines 0 through 47 cover 12am through 11:30pm
            addHourDivider(hourDividerGuidelines[i], heightPx, oddLineColor)
            addHourDivider(hourDividerGuidelines[i + 1], heightPx, evenLineColor)
        }

        // Add divider for the end (12:00am)
        addHourDivider(hourDividerGuidelines[48], heightPx, oddLineColor)
    }

    /**
     * A 1 dp strip whose only vertical constraint is its top, so it starts at the guideline and
     * extends down by its height.
     */
    private fun addHourDivider(guideline: Int, height: Int, color: Int) {
        val hourDividerLayout = View(context)
        val hourDividerParams = LayoutParams(0, height)
        hourDividerLayout.id = View.generateViewId()
        hourDividerLayout.layoutParams = hourDividerParams
        hourDividerLayout.setBackgroundColor(color)
        agendaConstraintLayout?.addView(hourDividerLayout)

        val constraintSet = ConstraintSet()
        constraintSet.clone(agendaConstraintLayout)
        constraintSet.connect(
            hourDividerLayout.id,
            ConstraintSet.START,
            R.id.day_agenda_left_guideline,
            ConstraintSet.START
        )
        constraintSet.connect(
            hourDividerLayout.id,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END
        )
        constraintSet.connect(hourDividerLayout.id, ConstraintSet.TOP, guideline, ConstraintSet.TOP)
        constraintSet.applyTo(agendaConstraintLayout)
    }

    /**
     * Holds the event views and covers the whole agenda layout from the label guideline to the
     * right edge. Event tops are measured from the layout top, which is why they add
     * agendaMarginFromTopDp.
     */
    private fun addEventContainer() {
        val containerLayout = ConstraintLayout(context)
        val containerParams = LayoutParams(0, 0)
        containerLayout.id = View.generateViewId()
        containerLayout.layoutParams = containerParams
        agendaConstraintLayout?.addView(containerLayout)
        eventContainerLayout = containerLayout

        val containerBarConstraintSet = ConstraintSet()
        containerBarConstraintSet.clone(agendaConstraintLayout)

        containerBarConstraintSet.connect(
            containerLayout.id,
            ConstraintSet.START,
            R.id.day_agenda_left_guideline,
            ConstraintSet.START
        )
        containerBarConstraintSet.connect(
            containerLayout.id,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END
        )
        containerBarConstraintSet.connect(
            containerLayout.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP
        )
        containerBarConstraintSet.connect(
            containerLayout.id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM
        )
        containerBarConstraintSet.applyTo(agendaConstraintLayout)
    }

    /**
     * Cancels the running timer and redraws on the UI thread. For today it moves the marker
     * guideline to the current offset, hides the hour label within ten minutes of the marker and
     * schedules the next minute. For other days it hides the marker and shows every label. The
     * timer thread reaches the views only through this runOnUiThread hop.
     */
    private fun updateCurrentTime() {
        stopCurrentTimeListener()
        (context as? Activity)?.let { activity ->
            try {
                activity.runOnUiThread {
                    // Timer callbacks can arrive after the activity starts finishing; this check
                    // skips view work in that case.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        val currentTimeText = this.currentTimeText
                        val currentTimeCircle = this.currentTimeCircle
                        val currentTimeLine = this.currentTimeLine

                        val dateIsToday = Utilities.isDateToday(this.currentDate)

                        var collidingTimeDropDown: Int? = null

                        if(dateIsToday) {
                            val now = Calendar.getInstance()
                            // Pixel position of the marker from the layout top. For example, 14:30
                            // at density 2 gives 740 dp = 1480 px.
                            val margin = Utilities.dpToPx(this.context, getTimeHeightOffsetFromParentDp(now).toFloat())

                            if (currentTimeText != null && currentTimeCircle != null && currentTimeLine != null) {
                                currentTimeText.visibility = View.VISIBLE
                                currentTimeText.text = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT)
                                    .format(now.timeInMillis)
                                currentTimeCircle.visibility = View.VISIBLE
                                currentTimeLine.visibility = View.VISIBLE
                                // Update current time circle.
                                val constraintSet = ConstraintSet()
                                constraintSet.clone(this.agendaConstraintLayout)
                                constraintSet.setGuidelineBegin(R.id.day_agenda_current_time_guideline, margin)
                                constraintSet.applyTo(this.agendaConstraintLayout)
                            }

                            val minutes = now[Calendar.MINUTE]
                            var hour = now[Calendar.HOUR_OF_DAY]
                            // Picks the label that the time text would cover: at 9:05 the 9 label
                            // is hidden, at 9:55 the 10 label. From minute 11 to minute 49 all
                            // labels stay visible.
                            if (minutes <= 10) {
                                collidingTimeDropDown = hour
                            } else if (minutes >= 50) {
                                collidingTimeDropDown = ++hour
                            }
                        }
                        else {
                            currentTimeText?.visibility = View.GONE
                            currentTimeCircle?.visibility = View.GONE
                            currentTimeLine?.visibility = View.GONE
                        }

                        for (i in timeLabels.indices) {
                            val textView = timeLabels[i].first
                            val label = timeLabels[i].second

                            textView.visibility = if(dateIsToday) {
                                // INVISIBLE keeps the label's space, so hiding it does not shift
                                // the other views.
                                if (collidingTimeDropDown == null || label != collidingTimeDropDown) View.VISIBLE else View.INVISIBLE
                            }
                            else {
                                View.VISIBLE
                            }
                        }

                        if(dateIsToday) {
                            startCurrentTimeListener()
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to update current time: ${e.message}")
            }
        }
    }

    /**
     * Schedules a one-shot task for the next whole minute; 10:15:42 gives 10:16:00. The task calls
     * updateCurrentTime, which cancels and reschedules, giving one update per minute while this
     * view is visible and shows today.
     */
    private fun startCurrentTimeListener() {
        stopCurrentTimeListener()
        if (this.visibility == View.VISIBLE) {
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.add(Calendar.MINUTE, 1)

            this.currentTimeTask = object : TimerTask() {
                override fun run() {
                    this@DayAgenda.updateCurrentTime()
                }
            }
            java.text.DateFormat.getTimeInstance().apply {
                // A new Timer is created for each scheduling, and the task runs on that timer's
                // thread.
                Timer().schedule(this@DayAgenda.currentTimeTask, calendar.time)
            }
        }
    }

    /**
     * Drops the reference after cancelling, so the next start begins a fresh chain.
     */
    private fun stopCurrentTimeListener() {
        try {
            this.currentTimeTask?.cancel()
            this.currentTimeTask = null
        }
        catch(ex: Exception) {
            Log.e(TAG, "Unable to stop current time task")
        }
    }

    /**
     * The arrow buttons move the same Calendar object by one day and request a debounced fetch, so
     * a burst of taps ends in one request for the final day. The today button and pull-to-refresh
     * fetch at once.
     */
    private fun setupDatePicker() {
        // Update event day methods.
        previousDateBtn?.setOnClickListener {
            this.currentDate.add(Calendar.DAY_OF_YEAR, -1)
            this.setDate(this.currentDate)
            this.updateEvents(true)
        }

        todayDateBtn?.setOnClickListener{
            val now = Calendar.getInstance()
            this.setDate(now)
            this.updateEvents(true)
        }

        nextDateBtn?.setOnClickListener {
            this.currentDate.add(Calendar.DAY_OF_YEAR, 1)
            this.setDate(this.currentDate)
            this.updateEvents(true)
        }

        agendaDatePicker?.setOnClickListener {
            openDatePickerDialog()
        }

        agendaDatePickerArrow?.setOnClickListener {
            openDatePickerDialog()
        }

        this.swipeRefresh?.setOnRefreshListener {
            swipeRefresh?.isRefreshing = false
            // The refresh spinner is turned off right away because progressBar shows the progress.
            // A refresh during a pending fetch for the same poi and day is ignored by
            // updateEvents.
            this.updateEvents()
        }
    }

    /**
     * Shows a date picker dialog starting at the current date.
     */
    private fun openDatePickerDialog() {
        // Create a dialog to display a date picker.
        val dateDialog =
            ProlificCalendar.asDialog(this.getActivity(this.context), this.currentDate)?.apply {
                // OK with a date switches the agenda and fetches at once. OK and cancel both drop
                // the month state and cancel a queued month fetch, so a late response cannot
                // change the closed picker.
                this.setOkPressedListener {
                    if (it != null) {
                        this@DayAgenda.setDate(it)
                        this@DayAgenda.updateEvents(false)
                    }

                    this@DayAgenda.isUpdatingMonthScheduleDate = null
                    this@DayAgenda.currentProlificCalendar = null

                    this@DayAgenda.updateMonthlyEventsDebounce(true)
                }
                this.setCancelPressedListener {
                    this@DayAgenda.isUpdatingMonthScheduleDate = null
                    this@DayAgenda.currentProlificCalendar = null

                    this@DayAgenda.updateMonthlyEventsDebounce(true)
                }
            }

        // Month markers are loaded only for hotel units under the reservation model. The opening
        // month loads at once; later months go through the 500 ms debouncer as the user pages.
        val unit = poi as? IndoorsUnit
        if(unit != null && unit.isHotel && MapManager.getInstance().useIndoorsReservationModel() && dateDialog != null) {
            setMonthSchedule(this.currentDate, dateDialog, false)

            dateDialog.setMonthChangedListener { cal ->
                if (cal != null) {
                    setMonthSchedule(cal, dateDialog, true)
                }
            }
        }
    }

    /**
     * Records which month and picker the next month fetch belongs to, and blanks that month's
     * markers first so old markers are not shown while the new month loads.
     */
    private fun setMonthSchedule(month: Calendar, prolificCalendar: ProlificCalendar, useDebounce: Boolean) {
        this.isUpdatingMonthScheduleDate = month
        this.currentProlificCalendar = prolificCalendar;

        // Clear the calendar of its previous events before any new ones can get there.
        prolificCalendar.setScheduledEvents(emptyList(), month)

        if (useDebounce) {
            this.updateMonthlyEventsDebounce(false)
        }
        else {
            this.updateMonthlyEventsDebounce(true)
            this.doSetMonthSchedule()
        }
    }

    /**
     * Reads month, picker and poi at run time, so a debounced call fetches the month requested
     * last. Results are applied only while the same month and an equal poi are still current.
     * After the picker closes the month is null, so responses are dropped.
     */
    private fun doSetMonthSchedule() {
        val isUpdatingMonthScheduleDate = this.isUpdatingMonthScheduleDate
        val currentProlificCalendar = this.currentProlificCalendar
        val poi = this.poi
        if(isUpdatingMonthScheduleDate != null && currentProlificCalendar != null && poi != null) {
            IndoorsReservationModelHelper.getInstance().getDayAgendaEventsForMonth(poi.unitId, isUpdatingMonthScheduleDate).successUi { events ->
                if(this.isUpdatingMonthScheduleDate == isUpdatingMonthScheduleDate && this.poi == poi) {
                    val currentMonthEvents = events.map { Pair(it.startTime, it.endTime) }
                    currentProlificCalendar.setScheduledEvents(currentMonthEvents, isUpdatingMonthScheduleDate)
                }
            }.failUi { ex ->
                if(this.isUpdatingMonthScheduleDate == isUpdatingMonthScheduleDate && this.poi == poi) {
                    // The month name is in English and is used only for the log.
                    val monthName = isUpdatingMonthScheduleDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US)
                    Log.e(TAG, "Unable to get reservations for month of ${monthName}: ${ex.message}")
                }
            }
        }
    }

    /**
     * Sets the click listener for the Add Event button/fab & the Schedule onTouch methods for empty time slots.
     */
    private fun setupScheduleClick() {
        // Add Event button click listener
        addEventBtn?.setOnClickListener {
            val activity = context as? Activity
            val proposedBeginning = Utilities.copyCalendar(this.currentDate)
            val now = Calendar.getInstance()

            // The proposed start comes from the displayed date and the time now, and is then
            // rounded by Utilities.roundToNextHalfHour. A free 30-minute block is searched from
            // there; when none exists, a message names the proposed time.
            val proposedStart = Utilities.setCalendarTime(proposedBeginning, now)

            Utilities.roundToNextHalfHour(proposedStart)

            val nextAvailableBlock = getNextAvailableBlock(proposedStart, 30)

            if (nextAvailableBlock != null) {
                createEvent(nextAvailableBlock.first, nextAvailableBlock.second, activity)
            } else {
                val timeString = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
                    .format(proposedStart.timeInMillis)

                MessageHelper.showMessage(
                    activity,
                    String.format(
                        activity?.getString(R.string.no_event_times_available) ?: "",
                        timeString
                    )
                )
            }
        }

        // Returns false so the touch is not consumed and the click listener still fires, reading
        // the y stored here.
        eventContainerLayout?.setOnTouchListener { _, event ->
            eventContainerTouchY = event.y
            false
        }

        // Handles a tap on the event area. It is ignored while a fetch is pending; otherwise the
        // tap is turned into a time, rounded to the nearest half hour, and accepted only when
        // later than now.
        eventContainerLayout?.setOnClickListener {
            if (isUpdating) {
                return@setOnClickListener
            }
            val activity = context as? Activity
            val time = getTimeFromPixels(eventContainerTouchY)
            Utilities.roundToNearestHalfHour(time)

            if (time != null && time.after(Calendar.getInstance())) {
                val endCalendar = Utilities.copyCalendar(time)
                // A 1-minute probe at the tapped time; the slot counts as free when no event
                // overlaps it. At 10:30 with an event 10:00–10:30, the probe 10:30–10:31 passes
                // because touching blocks do not overlap.
                endCalendar.add(Calendar.MINUTE, 1)

                val empty = InternalAgendaEvent("", time, endCalendar)

                if (this.agendaEvents.none { doEventsOverlap(it, empty) }) {
                    // The reservation model gets a 30-minute proposal. Otherwise the end is left
                    // null for Utilities.createEvent.
                    if(MapManager.getInstance().useIndoorsReservationModel()) {
                        val insertEndCalendar = Utilities.copyCalendar(time)
                        insertEndCalendar.add(Calendar.MINUTE, 30)
                        createEvent(time, insertEndCalendar, activity)
                    }
                    else {
                        createEvent(time, null, activity)
                    }
                }
            }
        }
    }

    /**
     * Routes a proposed time. Hotel units open the booking card. Under the reservation model the
     * meeting-room confirmation dialog opens and the day is fetched again when its callback runs.
     * Any other poi goes to Utilities.createEvent with the poi title and schedule email.
     */
    private fun createEvent(
        startTime: Calendar?,
        endTime: Calendar?,
        activity: Activity?,
        isAllDay: Boolean = false,
        eventDescription: String = "",
        eventTitle: String = ""
    ) {
        val unit = poi as? IndoorsUnit
        if(unit != null && unit.isHotel) {
            NavigationManager.getInstance().showBookHotelInfoCard(poi, startTime, endTime)
        }
        else if(MapManager.getInstance().useIndoorsReservationModel()) {
            IndoorsReservationModelHelper.getInstance()
                .showMeetingRoomConfirmationDialog(
                    activity,
                    startTime ?: Calendar.getInstance(),
                    endTime ?: Calendar.getInstance(),
                    poi,
                    null,
                    true,
                    true,
                    false
                ) {
                    updateEvents()
                }
        }
        else {
            val availability = if(unit != null && unit.isHotel) {
                Utilities.CalendarStatus.AVAILABILITY_FREE
            } else {
                Utilities.CalendarStatus.AVAILABILITY_BUSY
            }

            Utilities.createEvent(
                startTime,
                endTime,
                poi?.getTitle(this.context),
                poi?.scheduleEmail,
                activity,
                isAllDay,
                eventDescription,
                eventTitle,
                availability
            )
        }
    }

    /**
     * Attempts to get the next available block of time that is the set duration after a given start time and finds the sooner/closer time
     * - Find if the block at the exact time passed is available
     * - Squash (combine) and sort all the events in the day
     * @param proposedStartTime the date/time of when you want the available block to be after
     * @param durationInMinutes the length/width that you want the block to be (presumably this is the event length)
     * @return a pair of the next available start and end times, or null if impossible
     */
    private fun getNextAvailableBlock(
        proposedStartTime: Calendar,
        durationInMinutes: Int
    ): Pair<Calendar, Calendar>? {
        val proposedStartCalendar = Utilities.copyCalendar(proposedStartTime)
        val proposedEndCalendar = Utilities.copyCalendar(proposedStartCalendar)
        proposedEndCalendar.add(Calendar.MINUTE, durationInMinutes)

        val proposedEvent =
            InternalAgendaEvent("", proposedStartCalendar, proposedEndCalendar)

        // The exact proposed time is free
        if (this.agendaEvents.none { doEventsOverlap(it, proposedEvent) }) {
            return Pair(proposedStartCalendar, proposedEndCalendar)
        }

        // Otherwise the first free gap starting at or after the proposed start is taken. Because that gap
        // end is later than the proposed start, the second condition always holds once the first
        // does. With an event from 10:00 to 11:00 and a proposed 10:30, the gaps are 0:00–10:00
        // and 11:00–24:00, so the suggestion is 11:00–11:30.
        val availableBlock = this.getAvailableBlocks(
            proposedStartTime,
            durationInMinutes
        ).find { event ->
            val overlapEndsAfterStart = event.agendaStartTime >= proposedStartTime // i.e. [1:00pm-2:00pm] starts at or after 12:30pm
            val overLapWithin1Duration =
                (proposedStartTime.timeInMillis - event.agendaEndTime.timeInMillis) < (60000 * durationInMinutes) // i.e. 12:30pm - [11am-12pm] < 30 minutes
            return@find overlapEndsAfterStart && overLapWithin1Duration
        }

        var suggestedEvent: Pair<Calendar, Calendar>? = null

        // The suggestion starts at the gap's start and lasts the requested duration. It fits
        // because getAvailableBlocks returns only gaps at least that long. Null means no such gap
        // begins at or after the proposed start.
        if (availableBlock != null) {
            suggestedEvent = Pair(
                Utilities.copyCalendar(availableBlock.agendaStartTime),
                Utilities.copyCalendar(availableBlock.agendaStartTime).apply {
                    add(Calendar.MINUTE, durationInMinutes)
                }
            )
        }

        return suggestedEvent
    }

    /**
     * Gets a list of all blocks of time within a day that are the same or greater than the set duration
     * - Squash (combine) & sort all the events in the day
     * - Find the empty blocks of time between the squashed events
     * @param date the date to get available blocks of time for
     * @param intervalInMinutes the duration that you want the block to be (presumably this the event length)
     * @return the list of available blocks of time
     */
    private fun getAvailableBlocks(
        date: Calendar,
        intervalInMinutes: Int
    ): List<InternalAgendaEvent> {
        // Walks the squashed events with a running gap that begins at the start of the day or at
        // the end of the previous event. With merged blocks 9:00–10:00 and 13:00–14:00 and 30
        // minutes, the gaps are 0:00–9:00, 10:00–13:00 and 14:00 to the end of the day.
        val blocks = ArrayList<InternalAgendaEvent>()

        // Length in ms as an Int; 30 minutes is 1,800,000.
        val duration = intervalInMinutes * 60000

        val availableBlockCollector: (InternalAgendaEvent) -> Unit = {
            val timeAmount = it.agendaEndTime.timeInMillis - it.agendaStartTime.timeInMillis
            if (timeAmount >= duration) {
                blocks.add(it)
            }
        }

        var queueEvents =
            InternalAgendaEvent(
                "",
                Utilities.getCalendarAtBeginningOfDay(date),
                Utilities.getCalendarAtEndOfDay(date)
            )
        // Each event closes the current gap at its start and opens the next one at its end. A gap
        // of zero length, such as the one before an event starting at midnight, fails the length
        // check.
        this.getSquashedEvents().forEach {
            queueEvents.agendaEndTime = Utilities.copyCalendar(it.agendaStartTime)
            availableBlockCollector(queueEvents)
            queueEvents = InternalAgendaEvent(
                "",
                Utilities.copyCalendar(it.agendaEndTime),
                Utilities.getCalendarAtEndOfDay(date)
            )
        }
        availableBlockCollector(queueEvents)

        return blocks
    }

    /**
     * @return a sorted list of the events with the overlaps squashed (combined)
     */
    private fun getSquashedEvents(): List<InternalAgendaEvent> {
        // One pass over the events sorted by start, merging each into the open block when they
        // overlap or touch. 9:00–10:00, 10:00–11:00, 10:30–12:00 and 13:00–14:00 give 9:00–12:00
        // and 13:00–14:00. The blocks are new objects with copied times, so agendaEvents changes
        // only by being re-sorted.
        val squashedEvents = ArrayList<InternalAgendaEvent>()
        var queueEvent: InternalAgendaEvent? = null
        this.sortEvents()
        this.agendaEvents.forEach {
            when {
                queueEvent == null -> {
                    queueEvent = InternalAgendaEvent(
                        "",
                        Utilities.copyCalendar(it.agendaStartTime),
                        Utilities.copyCalendar(it.agendaEndTime)
                    )
                }

                // Calendar != compares with equals, so an event that starts exactly where the
                // block ends is merged rather than split off.
                !doEventsOverlap(it, queueEvent!!) && queueEvent!!.agendaEndTime != it.agendaStartTime -> {
                    squashedEvents.add(queueEvent!!)
                    queueEvent = InternalAgendaEvent(
                        "",
                        Utilities.copyCalendar(it.agendaStartTime),
                        Utilities.copyCalendar(it.agendaEndTime)
                    )
                }

                else -> {
                    if (it.agendaStartTime < queueEvent!!.agendaStartTime) {
                        queueEvent!!.agendaStartTime =
                            Utilities.copyCalendar(it.agendaStartTime)
                    }
                    // Only a later end widens the block; an event lying inside it changes nothing.
                    if (it.agendaEndTime > queueEvent!!.agendaEndTime) {
                        queueEvent!!.agendaEndTime =
                            Utilities.copyCalendar(it.agendaEndTime)
                    }
                }
            }
        }
        queueEvent?.let {
            squashedEvents.add(it)
        }
        return squashedEvents
    }

    /**
     * Given a distance along the y-axis from the beginning of an agenda this returns the time at the offset.
     * @param y the value along the y-axis.
     * @return A calendar representing the given time at the given y-axis, or null if time is out of field.
     */
    private fun getTimeFromPixels(y: Float?): Calendar? {
        if (y == null) {
            return null
        }

        val context = this.context
        // Example at density 2: the margin is 30 px and the day is 2400 px. y = 1045 gives 1015 /
        // 2400 × 24 = 10.15 h, which is 10:09.
        val top = Utilities.dpToPx(context, agendaMarginFromTopDp.toFloat())

        val agendaY = y - top

        if (agendaY < 0) {
            return null
        }

        val maxY = Utilities.dpToPx(context, (hourHeightDp * 24.0).toFloat())

        val time = (agendaY / maxY) * 24f

        // A tap at or below the end-of-day line maps to 24 h or more, so it yields null like a tap
        // above midnight.
        if (time >= 24f) {
            return null
        }

        val timeHour = time.toInt()
        val timeMinute = ((time - timeHour) * 60f).roundToInt()

        return Utilities.copyCalendar(currentDate).apply {
            set(Calendar.HOUR_OF_DAY, timeHour)
            set(Calendar.MINUTE, timeMinute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }

    /**
     * Tints the date controls with the on-white brand colour. The add button gets the other
     * pairing: notOnWhiteColor for its icon and onWhiteColor for its background.
     */
    private fun applyBranding() {
        val onWhiteColor = BrandingManager.getInstance().onWhiteColor
        val notOnWhiteColor = BrandingManager.getInstance().notOnWhiteColor

        BrandingManager.setIconTint(nextDateBtn, onWhiteColor)
        BrandingManager.setIconTint(todayDateBtn, onWhiteColor)
        BrandingManager.setIconTint(previousDateBtn, onWhiteColor)
        BrandingManager.setIconTint(agendaDatePickerArrow, onWhiteColor)
        agendaDatePicker?.setTextColor(onWhiteColor)
        BrandingManager.setIconTint(addEventBtn, notOnWhiteColor)
        addEventBtn?.backgroundTintList = BrandingManager.getColorStateList(onWhiteColor)
    }

    /**
     * Follows baseContext through wrapper contexts until an Activity appears. A theme wrapper
     * around an activity yields that activity; a context that is neither an Activity nor a
     * ContextWrapper ends with null.
     */
    private fun getActivity(context: Context?): Activity? {
        if (context == null) {
            return null
        } else if (context is ContextWrapper) {
            if (context is Activity) {
                return context
            }
            return getActivity(context.baseContext)
        }

        return null
    }
}
