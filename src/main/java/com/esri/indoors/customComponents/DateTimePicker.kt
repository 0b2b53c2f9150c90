/*
 * A compound view that shows a label above separate date and time texts; tapping either text opens
 * a platform date or time dialog whose result is stored in dateCal or timeCal. Each stored result
 * refreshes the shown text and the clear button, then fires the matching change callback and the
 * combined one. The public value properties read and write through Utilities.copyCalendarOrNull,
 * and dateTimeValue merges both halves onto the current moment. XML attributes read at
 * construction set label, colors, sizes, visibility and empty placeholders, and the clear button
 * resets both values and notifies every callback with null.
 */
package com.esri.indoors.customComponents

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.format.DateFormat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import com.esri.indoors.R
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.BrandingManager
import java.util.Calendar

class DateTimePicker : LinearLayout, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * When false, the date dialog's minimum is one second before now; a non-null minSelectableDate
     * is applied afterwards and replaces that limit.
     */
    var allowPastDates = true
    /**
     * Besides bounding the dialog, a value later than today hides the Today button.
     */
    var minSelectableDate: Calendar? = null
    /**
     * Placeholders shown while the matching calendar is null; they stay empty until
     * setEmptyDateText or setEmptyTimeText runs.
     */
    private var emptyDateText = ""
    private var emptyTimeText = ""
    /**
     * When false, the clear button is GONE whatever the values are.
     */
    private var showClearButton = false
    private var boldDateText = false

    /**
     * Each callback receives the result of the matching getter, and all three receive null after
     * clearDateAndTime.
     */
    var onDateChange: ((Calendar?) -> Unit)? = null
    var onTimeChange: ((Calendar?) -> Unit)? = null
    var onDateTimeChange: ((Calendar?) -> Unit)? = null

    private var dateCal: Calendar? = null

    // Times are kept to whole minutes
    private var timeCal: Calendar? = null
        set(value) {
            // Zeroing happens in the setter, so both timeValue and onTimeSet store whole minutes;
            // the calendar handed in is itself mutated before being kept.
            value?.set(Calendar.MILLISECOND, 0)
            value?.set(Calendar.SECOND, 0)
            field = value
        }

    /**
     * Writing also refreshes the date text and the clear button, but fires no callbacks.
     */
    var dateValue: Calendar?
        get() = Utilities.copyCalendarOrNull(dateCal)
        set(value) {
            dateCal = Utilities.copyCalendarOrNull(value)
            updateDateText()
        }

    var timeValue: Calendar?
        get() = Utilities.copyCalendarOrNull(timeCal)
        set(value) {
            timeCal = Utilities.copyCalendarOrNull(value)
            updateTimeText()
        }

    /**
     * The getter starts from the current moment and overlays whichever half is set: with only a
     * time of 14:30 it returns today at 14:30, and with only a date it returns that date at the
     * current hour and minute.
     */
    var dateTimeValue: Calendar?
        get() {
            val dateCal = dateCal
            val timeCal = timeCal
            if (dateCal == null && timeCal == null)
                return null
            else {
                val now = Calendar.getInstance()

                if (dateCal != null)
                    Utilities.setCalendarDate(now, dateCal)

                if (timeCal != null)
                    Utilities.setCalendarTime(now, timeCal)
                else {
                    // With no time chosen, seconds and milliseconds are still cleared, so the
                    // result is a whole minute like any stored time.
                    now.set(Calendar.MILLISECOND, 0)
                    now.set(Calendar.SECOND, 0)
                }

                return now
            }
        }
        set(value) {
            // One calendar feeds both halves, so setting 5 May 09:15 stores it as the date and as
            // the time, and null clears both; no callbacks fire here.
            dateValue = value
            timeValue = value
        }

    /**
     * All views are nullable because findViewById may return null, so each use goes through a safe
     * call.
     */
    private var label: TextView? = null
    private var dateText: TextView? = null
    private var timeText: TextView? = null
    private var valueSeparator: TextView? = null
    private var clearButton: ImageView? = null

    /**
     * With this constructor no attributes are read, so the placeholders stay empty and the texts
     * are not filled until a setter runs.
     */
    constructor(context: Context) : super(context) {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.date_time_picker, this, true)
        label = findViewById(R.id.date_time_picker_label)
        dateText = findViewById(R.id.date_time_picker_date)
        timeText = findViewById(R.id.date_time_picker_time)
        valueSeparator = findViewById(R.id.date_time_picker_value_separator)
        clearButton = findViewById(R.id.date_time_picker_clear_btn)

        dateText?.setOnClickListener { onDateTextClicked() }
        timeText?.setOnClickListener { onTimeTextClicked() }
        clearButton?.setOnClickListener { clearDateAndTime() }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.date_time_picker, this, true)
        label = findViewById(R.id.date_time_picker_label)
        dateText = findViewById(R.id.date_time_picker_date)
        timeText = findViewById(R.id.date_time_picker_time)
        valueSeparator = findViewById(R.id.date_time_picker_value_separator)
        clearButton = findViewById(R.id.date_time_picker_clear_btn)

        dateText?.setOnClickListener { onDateTextClicked() }
        timeText?.setOnClickListener { onTimeTextClicked() }
        clearButton?.setOnClickListener { clearDateAndTime() }

        // Must run after inflation, since every setter it calls works on the views found above.
        applyCustomAttrs(attrs)
    }

    /**
     * attrs may be null here; applyCustomAttrs then returns at once and leaves the layout
     * defaults.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.date_time_picker, this, true)
        label = findViewById(R.id.date_time_picker_label)
        dateText = findViewById(R.id.date_time_picker_date)
        timeText = findViewById(R.id.date_time_picker_time)
        valueSeparator = findViewById(R.id.date_time_picker_value_separator)
        clearButton = findViewById(R.id.date_time_picker_clear_btn)

        dateText?.setOnClickListener { onDateTextClicked() }
        timeText?.setOnClickListener { onTimeTextClicked() }
        clearButton?.setOnClickListener { clearDateAndTime() }

        applyCustomAttrs(attrs)
    }

    /**
     * Shows the placeholder or the formatted date, then rechecks the clear button because the date
     * may have just become null or non-null.
     */
    private fun updateDateText() {
        val dateCal = dateCal
        context?.let {
            if (dateCal == null)
                dateText?.text = emptyDateText
            else
                dateText?.text = Utilities.formatDayDatePickerText(it, dateCal)
        }

        updateClearButtonVisibility()
    }

    private fun updateTimeText() {
        val timeCal = timeCal
        context?.let {
            if (timeCal == null)
                timeText?.text = emptyTimeText
            else
                timeText?.text = Utilities.formatEventTime(it, timeCal.timeInMillis)
        }

        updateClearButtonVisibility()
    }

    /**
     * INVISIBLE keeps the button's space while both values are empty, so the row does not shift
     * when a value appears; GONE removes it from layout.
     */
    private fun updateClearButtonVisibility() {
        clearButton?.let {
            if (!showClearButton)
                it.visibility = GONE
            else if (dateCal == null && timeCal == null)
                it.visibility = INVISIBLE
            else
                it.visibility = VISIBLE
        }
    }

    /**
     * Opens at the stored date, or today when none is set, with this view as the dialog's date
     * listener.
     */
    internal fun onDateTextClicked() {
        context?.let {
            val calendar = dateCal ?: Calendar.getInstance()
            val minDate = minSelectableDate

            val datePickerDialog = DatePickerDialog(
                it, this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
            )

            if (!allowPastDates) {
                datePickerDialog.datePicker.minDate = System.currentTimeMillis() - 1000
            }

            if (minDate != null)
                datePickerDialog.datePicker.minDate = minDate.timeInMillis

            val now = Calendar.getInstance()

            // The Today button is offered only when today is selectable: no minimum, a minimum at
            // or before now, or one later today. A minimum of tomorrow hides it.
            if (minDate == null || minDate <= now || Utilities.isSameDay(minDate, now)) {
                datePickerDialog.setButton(
                    DatePickerDialog.BUTTON_NEUTRAL,
                    context.getString(R.string.today)
                ) { _, _ ->
                    val nowTemp = Calendar.getInstance()
                    // Today's fields go through onDateSet, so storage and callbacks match a date
                    // picked by hand.
                    onDateSet(
                        datePickerDialog.datePicker, nowTemp.get(Calendar.YEAR), nowTemp.get(Calendar.MONTH),
                        nowTemp
                            .get(
                                Calendar.DAY_OF_MONTH
                            )
                    )
                }
            }

            // OK reads the picker's current fields and calls onDateSet directly, replacing the
            // dialog's default positive handler.
            datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, context.getString(R.string.ok))
            { _, _ ->
                onDateSet(
                    datePickerDialog.datePicker, datePickerDialog.datePicker.year,
                    datePickerDialog.datePicker.month, datePickerDialog.datePicker.dayOfMonth
                )
            }
            datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel))
            { _, _ ->
                datePickerDialog.dismiss()
            }
            datePickerDialog.show()
        }
    }

    internal fun onTimeTextClicked() {
        context?.let {
            // Opens at the stored time, or now when none is set, in the 12 or 24 hour mode the
            // device uses.
            val calendar = timeCal ?: Calendar.getInstance()
            val timePickerDialog = TimePickerDialog(
                context, this,
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(context)
            )
            // Delegates to the dialog's own onClick, which for the positive button reports the
            // chosen hour and minute to this view's onTimeSet.
            timePickerDialog.setButton(TimePickerDialog.BUTTON_POSITIVE, context.getString(R.string.ok)) { dialog, which ->
                timePickerDialog.onClick(dialog, which)
            }
            timePickerDialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel))
            { _, _ ->
                timePickerDialog.dismiss()
            }
            timePickerDialog.show()
        }
    }

    /**
     * The picker reports months from zero; once the date is stored the text refreshes, then the
     * date callback fires before the combined one.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val cal = Calendar.getInstance()
        dateCal = Utilities.setCalendarDate(cal, year, month, dayOfMonth)

        updateDateText()
        onDateChange?.invoke(dateValue)
        onDateTimeChange?.invoke(dateTimeValue)
    }

    /**
     * The timeCal setter then zeroes the seconds, so a pick made at 09:05:42 is kept as 09:05:00.
     */
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        val cal = Calendar.getInstance()
        timeCal = Utilities.setCalendarTime(cal, hourOfDay, minute)

        updateTimeText()
        onTimeChange?.invoke(timeValue)
        onDateTimeChange?.invoke(dateTimeValue)
    }

    /**
     * Both texts refresh, so the placeholders appear and the clear button turns INVISIBLE when
     * enabled, before all three callbacks receive null.
     */
    internal fun clearDateAndTime() {
        timeCal = null
        dateCal = null

        updateDateText()
        updateTimeText()
        onDateChange?.invoke(dateValue)
        onTimeChange?.invoke(timeValue)
        onDateTimeChange?.invoke(dateTimeValue)
    }

    /**
     * White colors and zero sizes serve as the "not set" defaults, which the setters below ignore.
     */
    private fun applyCustomAttrs(attrs: AttributeSet?) {
        if (attrs == null)
            return

        val ta = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.DateTimePicker,
            0, 0
        )

        // An exception from any line stops the remaining attributes from being applied, while
        // finally still recycles the TypedArray.
        try {
            setLabelText(ta.getString(R.styleable.DateTimePicker_labelText) ?: "")
            setLabelTextColor(ta.getColor(R.styleable.DateTimePicker_labelTextColor, Color.WHITE))
            setLabelTextSize(ta.getDimensionPixelSize(R.styleable.DateTimePicker_labelTextSize, 0))
            setValueTextColor(ta.getColor(R.styleable.DateTimePicker_valueTextColor, Color.WHITE))
            setValueTextSize(ta.getDimensionPixelSize(R.styleable.DateTimePicker_valueTextSize, 0))
            setShowTime(ta.getBoolean(R.styleable.DateTimePicker_showTime, true))
            setShowDate(ta.getBoolean(R.styleable.DateTimePicker_showDate, true))
            setShowLabel(ta.getBoolean(R.styleable.DateTimePicker_showLabel, true))
            // The current field values serve as defaults, so a missing attribute leaves them
            // unchanged.
            setShowClearButton(ta.getBoolean(R.styleable.DateTimePicker_showClearButton, showClearButton))
            // A missing attribute yields null, which these setters replace with a string resource.
            setEmptyDateText(ta.getString(R.styleable.DateTimePicker_emptyDateText))
            setEmptyTimeText(ta.getString(R.styleable.DateTimePicker_emptyTimeText))
            setDateTextStyle(ta.getBoolean(R.styleable.DateTimePicker_boldDateText, boldDateText))
        } catch (e: Exception) {

        } finally {
            ta.recycle()
        }
    }

    fun setLabelText(value: String) {
        label?.text = value
    }

    /**
     * White means "keep the layout's color", so an explicit white cannot be applied through this
     * method.
     */
    fun setLabelTextColor(color: Int) {
        if (color != Color.WHITE)
            label?.setTextColor(color)
    }

    /**
     * Value texts, separator and clear icon share one color; white is skipped, as in
     * setLabelTextColor.
     */
    fun setValueTextColor(color: Int) {
        if (color != Color.WHITE) {
            dateText?.setTextColor(color)
            timeText?.setTextColor(color)
            valueSeparator?.setTextColor(color)
            BrandingManager.setIconTint(clearButton, color)
        }
    }

    /**
     * Each visibility change rechecks the separator, which shows only while both the date and the
     * time are visible.
     */
    fun setShowTime(show: Boolean) {
        timeText?.visibility = if (show) VISIBLE else GONE
        setShowSeparator()
    }

    fun setShowDate(show: Boolean) {
        dateText?.visibility = if (show) VISIBLE else GONE
        setShowSeparator()
    }

    fun setShowLabel(show: Boolean) {
        label?.visibility = if (show) VISIBLE else GONE
    }

    /**
     * The flag is stored first because updateClearButtonVisibility reads it.
     */
    fun setShowClearButton(show: Boolean) {
        showClearButton = show
        updateClearButtonVisibility()
    }

    /**
     * Falls back to a string resource, and to an empty string when context is null.
     */
    fun setEmptyDateText(str: String?) {
        emptyDateText = str ?: context?.getString(R.string.no_date_set) ?: ""
        updateDateText()
    }

    fun setEmptyTimeText(str: String?) {
        emptyTimeText = str ?: context?.getString(R.string.filter_no_time_set) ?: ""
        updateTimeText()
    }

    private fun setShowSeparator() {
        valueSeparator?.visibility =
            if (timeText?.visibility == VISIBLE && dateText?.visibility == VISIBLE)
                VISIBLE
            else
                GONE
    }

    /**
     * Sizes are raw pixels from getDimensionPixelSize; zero or less keeps the layout's size.
     */
    private fun setLabelTextSize(size: Int) {
        if (size > 0)
            label?.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
    }

    private fun setValueTextSize(size: Int) {
        if (size > 0) {
            dateText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
            timeText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
            valueSeparator?.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
        }
    }

    /**
     * Only turns bold on; passing false does not restore a normal typeface.
     */
    fun setDateTextStyle(boldText: Boolean) {
        if (boldText) {
            dateText?.setTypeface(null, Typeface.BOLD)
        }
    }
}
