/*
 * Shows an event filter screen with a list of event types, a start-time label that opens a time
 * picker, and a button that clears both. The filter state is kept in
 * CalendarManager.getInstance(), not in the fragment, so each handler writes there and then
 * re-reads the label through updateStartTimeLabel. Views are looked up in onCreateView, the
 * toolbar and branding are applied in onActivityCreated, and listeners, the Realm instance and
 * list data are set up in onStart. The Realm is closed in onStop, and onHiddenChanged refreshes
 * the screen when it is shown again.
 */
package com.esri.indoors.fragment

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.esri.indoors.R
import com.esri.indoors.adapter.EventTypesAdapter
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.CalendarManager
import io.realm.Realm
import java.util.Calendar

/**
 * A fragment representing a list of filter options.
 */
class EventsFilterFragment : Fragment() {

  /**
   * Opened in onStart and closed in onStop, so it is only held while the fragment is started.
   */
  private var realm: Realm? = null

  private var eventTypesListView: ListView? = null
  private var startTime: TextView? = null
  private var clearButton: Button? = null

  /**
   * Created lazily by updateData on the first call that has an attached activity, then reused.
   */
  private var eventTypesAdapter: EventTypesAdapter? = null

  private var actionToolBar: Toolbar? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.fragment_events_filter, container, false)

    actionToolBar = view?.findViewById(R.id.action_toolbar)
    eventTypesListView = view?.findViewById(R.id.event_types_list)
    startTime = view?.findViewById(R.id.start_time)
    clearButton = view?.findViewById(R.id.button_clear)

    return view
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    setupToolbar()
    applyBranding()
  }

  override fun onHiddenChanged(hidden: Boolean) {
    super.onHiddenChanged(hidden)

    // Hiding and showing a fragment does not rerun onStart, so this path is what refreshes the
    // toolbar, list and label each time the screen reappears.
    if (hidden) {
      return
    }

    setupToolbar()
    updateData()
    updateStartTimeLabel()
  }

  override fun onStart() {
    super.onStart()

    realm = Realm.getDefaultInstance()
    clearButton?.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        // Clear a user's filter choices
        CalendarManager.getInstance().startTimeCalendar = null
        // Once startTimeCalendar is null, the label falls back to the no-time string.
        updateStartTimeLabel()
        CalendarManager.getInstance().resetAllAvailableEventTypes()
        eventTypesAdapter?.updateData()
      }
    })
    startTime?.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        val timeSetListener = object : TimePickerDialog.OnTimeSetListener {
          override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
            // The time of day is set on CalendarManager's calendar, which keeps its date.
            val calendar = CalendarManager.getInstance().calendar
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
            calendar.set(Calendar.MINUTE, minute)
            // Zeroing seconds and milliseconds makes a pick of 9:30 give exactly 9:30:00.000,
            // whatever the calendar held before.
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            CalendarManager.getInstance().startTimeCalendar = calendar
            updateStartTimeLabel()
          }
        }

        // The picker opens at the current clock time, not at any stored start time; at 14:05 it
        // shows 14:05.
        val calendar = Calendar.getInstance()
        val timePickerDialog = TimePickerDialog(activity, timeSetListener,
            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
            DateFormat.is24HourFormat(activity))
        timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), object :
            DialogInterface.OnClickListener {
          override fun onClick(dialog: DialogInterface?, which: Int) {
            val calendar = CalendarManager.getInstance().calendar
            calendar.get(Calendar.HOUR_OF_DAY)
            calendar.get(Calendar.MINUTE)
            DateFormat.is24HourFormat(activity)
            // The stored calendar is saved and shown first; the delegated onClick then lets
            // TimePickerDialog call onTimeSet with the picked hour and minute, which saves and
            // relabels again.
            CalendarManager.getInstance().startTimeCalendar = calendar
            updateStartTimeLabel()
            timePickerDialog.onClick(timePickerDialog, which)
          }
        })
        timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), object :
            DialogInterface.OnClickListener {
          override fun onClick(dialog: DialogInterface?, which: Int) {
            // Cancel only dismisses, so any start time set earlier stays in effect.
            timePickerDialog.dismiss()
          }
        })
        timePickerDialog.show()
      }
    })

    updateData()
  }

  override fun onStop() {
    super.onStop()

    realm?.close()
  }

  private fun updateData() {
    val activity = activity
    if (activity != null) {
      // The adapter is bound to the list only once; later calls just reload its data.
      if (eventTypesAdapter == null) {
        eventTypesAdapter = EventTypesAdapter(activity)
        eventTypesListView?.adapter = eventTypesAdapter
      }
      eventTypesAdapter?.updateData()
    }
  }

  private fun setupToolbar() {
    val activity = activity
    // The toolbar can only become the action bar inside an AppCompatActivity; with any other host
    // this does nothing.
    if (activity is AppCompatActivity) {
      activity.setSupportActionBar(actionToolBar)
      activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
      activity.supportActionBar?.title = getString(R.string.menu_events_filter)
    }
  }

  internal fun updateStartTimeLabel() {
    val calendar = CalendarManager.getInstance().startTimeCalendar
    val context = context
    // A detached fragment has no context, so even a set time falls to the else branch, where the
    // text becomes null.
    if ((calendar != null) && (context != null)) {
      startTime?.text = Utilities.formatEventTime(context, calendar.timeInMillis)
    } else {
      startTime?.text = context?.resources?.getString(R.string.filter_no_time_set)
    }
  }

  private fun applyBranding() {
    val brandedColor = BrandingManager.getInstance().onWhiteColor
    val onBrandedColor = BrandingManager.getInstance().notOnWhiteColor

    BrandingManager.getInstance().brandToolbar(actionToolBar)
    startTime?.setTextColor(brandedColor)
    // The button background takes the same color as the label text, and the button text takes the
    // other branding color.
    clearButton?.backgroundTintList = BrandingManager.getColorStateList(brandedColor)
    clearButton?.setTextColor(onBrandedColor)
  }

  companion object {
    fun newInstance(): EventsFilterFragment {
      return EventsFilterFragment()
    }

    private val TAG = EventsFilterFragment::class.java.simpleName
  }
}
