package com.esri.indoors.fragment

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.esri.indoors.R
import com.esri.indoors.adapter.CalendarSettingsAdapter
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.CalendarManager
import com.esri.indoors.models.DBCalendar

import io.realm.Realm

import nl.komponents.kovenant.ui.successUi

/**
 * This UI will show the list of calendars available on the device. It will allow the user to toggle
 * the usage for the calendar sync.
 */
class CalendarSettingsFragment : Fragment() {
    // action bar
    private var actionToolBar: Toolbar? = null
    // list view for calendars
    private var calendarsListView: ListView? = null
    // adapter for calendar settings
    var calendarSettingsAdapter: CalendarSettingsAdapter? = null
    // realm instance for sync operations
    var realm: Realm? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_calendar_settings, container, false)
        // action bar
        actionToolBar = view?.findViewById(R.id.action_toolbar)
        // list view for calendars
        calendarsListView = view?.findViewById(R.id.calendars_list)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupToolbar()
        applyBranding()
    }

    /**
     * Hiding and showing skip onStart, so the toolbar and list are refreshed here instead.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            return
        }

        setupToolbar()
        updateData()
    }

    override fun onStart() {
        super.onStart()
        // Opened on every start and closed in onStop. The click handler and updateData read this
        // field, so they use the instance from the current start.
        realm = Realm.getDefaultInstance()
        calendarsListView?.let { calendars ->
            calendars.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                    // ignore the tap when the fragment is not attached
                    val activity = activity
                    if (activity != null) {
                        // The field is read at tap time, not captured earlier, so a tap uses the
                        // realm opened by the latest start.
                        val realm = this@CalendarSettingsFragment.realm
                        if (realm != null) {
                            // get the item clicked and update the usage
                            val calendar = calendarSettingsAdapter?.getItem(position) as? DBCalendar
                            // persist the changed usage to the db
                            CalendarManager.getInstance().updateCalendarUsage(realm, calendar)
                                    .successUi {
                                        // successUi runs this on the UI thread, where the list
                                        // adapter can be replaced.
                                        Log.d(TAG, "Successfully updated calendar usage.")
                                        // refresh the calendars in the view
                                        if (!realm.isClosed) {
                                            setSyncedCalendarsSorted(activity, realm)
                                        }
                                    }
                                    .fail {
                                        Log.e(TAG, "Error updateCalendarUsage (${it.message})")
                                    }
                        }

                    }
                }
            }
        }

        // initialize the calendars list data
        updateData()
    }

    override fun onStop() {
        super.onStop()
        realm?.close()
    }

    /**
     * Updates all of the ui elements with latest data for this ui
     */
    private fun updateData() {
        // skip when the fragment is not attached
        val activity = activity
        if (activity != null) {
            val realm = realm
            if (realm != null) {
                Log.d(TAG, "syncAvailableCalendars: start")
                // The device calendars are synced into the database first, and the list is built
                // from the database afterwards.
                CalendarManager.getInstance().syncAvailableCalendars(activity, realm)
                        .successUi {
                            Log.d(TAG, "syncAvailableCalendars: show result in UI")
                            // add the calendars to the view
                            if (!realm.isClosed) {
                                setSyncedCalendarsSorted(activity, realm)
                            }
                        }.fail {
                            Log.e(TAG, "Error loading available calendars: ${it.message}")
                        }
            }
        }
    }

    /**
     * sortedWith returns a new list. The adapter therefore holds a snapshot that changes only when
     * this method runs again.
     */
    fun setSyncedCalendarsSorted(context: Context, realm: Realm) {
        // sort calendars by sync account and calendar name
        val calendars = realm.where(DBCalendar::class.java).findAll().filterNotNull().sortedWith(CalendarSettingsSortComparator())
        // add the calendars to the view
        calendarSettingsAdapter = CalendarSettingsAdapter(context, calendars)
        calendarsListView?.adapter = calendarSettingsAdapter
    }

    /**
     * Sort comparator for calendar settings sorts based upon account name and display name.
     */
    private class CalendarSettingsSortComparator : Comparator<DBCalendar?> {
        /**
         * Orders calendars by account name first and then by display name. Null calendars and null
         * names compare as empty strings, so they sort before any named entry. String.compareTo is
         * case-sensitive, so "Z" sorts before "a".
         */
        override fun compare(o1: DBCalendar?, o2: DBCalendar?): Int {
            val o1AccountName = o1?.accountName ?: ""
            val o2AccountName = o2?.accountName ?: ""
            val o1DisplayName = o1?.displayName ?: ""
            val o2DisplayName = o2?.displayName ?: ""

            val accountNameCompareValue = o1AccountName.compareTo(o2AccountName)
            if (accountNameCompareValue == 0) {
                return o1DisplayName.compareTo(o2DisplayName)
            }
            return accountNameCompareValue
        }

    }

    private fun setupToolbar() {
        // replace the default app bar with our own
        val activity = activity as? AppCompatActivity
        activity?.setSupportActionBar(actionToolBar)
        activity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        activity?.supportActionBar?.title = getString(R.string.menu_calendar_settings)
    }

    private fun applyBranding() {
        BrandingManager.getInstance().brandToolbar(actionToolBar)
    }

    companion object {
        val TAG = CalendarSettingsFragment::class.java.simpleName
        fun newInstance(): CalendarSettingsFragment {
            return CalendarSettingsFragment()
        }
    }
}
