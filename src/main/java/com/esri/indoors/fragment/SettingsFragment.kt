/*
 * Settings screen that shows stored preferences (user position, location sharing and its schedule,
 * snap to path, units, calendars, Microsoft account), writes changes back through
 * AppSharedPreferences and posts UIEvent messages on EventBus so other components react.
 * onCreateView binds the views and sets up the device tracking section, and onStart loads stored
 * values into them before attaching the listeners that write changes back. onHiddenChanged runs
 * the same sync whenever the fragment is shown again. onAllowLocationSharingChange is shared by
 * the show-position listener, the sharing switch and the sync step, and keeps sharing off unless
 * the portal user is logged in and position display is on. Snap to path is compared with the value
 * recorded in onStart when the fragment is hidden, and a changed value triggers an IPS restart
 * event.
 */
package com.esri.indoors.fragment

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.esri.arcgisruntime.UnitSystem
import com.esri.indoors.R
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.DayTimePickerHelper
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.MicrosoftGraphHelper
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.managers.PortalManager

import com.sothree.slidinguppanel.SlidingUpPanelLayout

import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

import org.greenrobot.eventbus.EventBus

class SettingsFragment : Fragment() {

    /**
     * Used only for the restart log; the location sharing logs pass the class name as a literal.
     */
    private val TAG = SettingsFragment::class.java.simpleName

    private var actionToolBar: Toolbar? = null
    private var locationPermissionDisabledLabel: TextView? = null
    private var showUserPositionSwitch: SwitchCompat? = null
    /**
     * Shown only when MapManager reports that device tracking settings apply; its visibility
     * decides whether the sync steps re-run onAllowLocationSharingChange.
     */
    private var deviceTrackingLayout: RelativeLayout? =null
    private var allowLocationSharingSwitch: SwitchCompat? = null
    private var snapToPathSwitch: SwitchCompat? = null
    /**
     * Null until onStart records the stored preference. It is compared with the stored preference when
     * the fragment is hidden.
     */
    private var snapToPathValueOnOpen: Boolean? = null
    private var showCalendarsLayout: RelativeLayout? = null
    private var calendarChevron: ImageView? = null
    private var unitsRadioGroup: RadioGroup? = null
    private var trackerScheduleLayout: RelativeLayout? = null
    /**
     * Holds the schedule switch and schedule view driven by onAllowLocationSharingChange; its
     * deviceTrackingLayout is assigned in updateDeviceTrackingSettings before the picker is
     * initialized.
     */
    private var dayTimePickerHelper = DayTimePickerHelper()
    private var snapDeviceDisabled: TextView? = null
    private val reqCalendarPermission = arrayOf(Manifest.permission.READ_CALENDAR)
    private val requestcalendarCode = 111

    private var microsoftAccountLayout: View? = null
    private var microsoftDescriptionText: TextView? = null
    /**
     * The text of this button also records the sign-in state: the click handler signs in only when
     * the text equals the sign-in string that updateMicrosoftAccount sets for a missing username.
     */
    var microsoftSigninSignoutBtn: TextView? = null
    var microsoftProgressBar: ProgressBar? = null

    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Every view field is looked up from this inflated root; they stay null if an id is
        // absent, so later code reaches them through safe calls.
        val rootView = inflater.inflate(R.layout.fragment_settings, container, false)
        actionToolBar = rootView?.findViewById(R.id.action_toolbar)
        showUserPositionSwitch = rootView?.findViewById<SwitchCompat>(R.id.location_switch)
        locationPermissionDisabledLabel = rootView?.findViewById<TextView>(R.id.location_disabled_text)
        deviceTrackingLayout = rootView?.findViewById<RelativeLayout>(R.id.device_tracking_layout)
        allowLocationSharingSwitch = rootView?.findViewById<SwitchCompat>(R.id.device_tracking_switch)
        snapToPathSwitch = rootView?.findViewById<SwitchCompat>(R.id.snap_to_path_switch)
        // Looked up by the same id as deviceTrackingLayout, so both fields refer to the same view.
        trackerScheduleLayout = rootView?.findViewById<RelativeLayout>(R.id.device_tracking_layout)
        showCalendarsLayout = rootView?.findViewById<RelativeLayout>(R.id.calendars_layout)
        calendarChevron= rootView?.findViewById<ImageView>(R.id.calendar_chevron)
        unitsRadioGroup = rootView?.findViewById<RadioGroup>(R.id.units_radio_group)
        snapDeviceDisabled = rootView?.findViewById<TextView>(R.id.snap_device_disabled_text)
        microsoftAccountLayout = rootView?.findViewById(R.id.microsoft_account_layout)
        microsoftDescriptionText = rootView?.findViewById(R.id.microsoft_account_description)
        microsoftSigninSignoutBtn = rootView?.findViewById(R.id.microsoft_account_signin_signout_btn)
        microsoftProgressBar = rootView?.findViewById(R.id.microsoft_account_progress_bar)

        // Runs before onStart attaches any switch listeners, so setting up the tracking section
        // here cannot trigger the show-position handler.
        activity?.let {
            updateDeviceTrackingSettings(it)
        }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Toolbar and branding run here because both need the host activity; branding also reads
        // the fragment context.
        setupToolbar()
        applyBranding()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // On hide, only snap to path is checked; the other settings are saved as soon as they
        // change.
        if (hidden) {
            activity?.let { activityContext ->
                val snapToPathValueOnClose = AppSharedPreferences.getSnapToPath(activityContext)
                // If onStart found no activity, snapToPathValueOnOpen is still null, so any stored
                // value differs and the restart is posted.
                if (snapToPathValueOnClose != snapToPathValueOnOpen) {
                    // Updating the remembered value means hiding again without another change does
                    // not post a second restart.
                    snapToPathValueOnOpen = snapToPathValueOnClose
                    Log.i(TAG, "Restart IPS to get new snap to path: $snapToPathValueOnClose")
                    EventBus.getDefault().post(UIEvent("RESTART_IPS"))
                }
            }
        } else {
            // When shown again, the toolbar is reattached and every view is reloaded from
            // preferences.
            setupToolbar()
            updateSettingsData()
        }
    }

    override fun onStart() {
        super.onStart()

        // On the first start no listeners are attached yet, so writing the stored values into the
        // switches and radio group does not save them back.
        updateSettingsData()

        // remember the initial snap to path value on start
        snapToPathValueOnOpen = activity?.let { AppSharedPreferences.getSnapToPath(it) }

        // registers listeners for user clicks on the switches
        showUserPositionSwitch?.setOnCheckedChangeListener { _, b ->
            activity?.let { activityContext ->
                //user location showing
                AppSharedPreferences.setShowUserPosition(activityContext, b)

                // if turning on, restart IPS
                if (b) {
                    // Only turning position display on restarts IPS; turning it off relies on the
                    // UPDATE_LOCATION_DISPLAY event below, which carries "true" or "false".
                    EventBus.getDefault().post(UIEvent("RESTART_IPS"))
                }

                val showPositionMessage = UIEvent("UPDATE_LOCATION_DISPLAY").apply {
                    message = b.toString()
                }
                EventBus.getDefault().post(showPositionMessage)

                // post message to update the displayed floor
                val floorChangeMessage = UIEvent("FLOOR_CHANGED").apply {
                    // Sent as a sticky event, so a subscriber that registers later still receives
                    // the currently displayed floor.
                    message = MapManager.instance.displayedFloor.toString()
                }
                EventBus.getDefault().postSticky(floorChangeMessage)
            }

            // updates device tracking settings section after updating location preferences
            activity?.let {
                // Location sharing depends on position display, so the tracking section and its
                // enabled state are worked out again after every toggle.
                updateDeviceTrackingSettings(it)
            }

            deviceTrackingLayout?.let {
                if (it.visibility == View.VISIBLE) {
                    // update schedule tracking settings
                    onAllowLocationSharingChange(null)
                }
            }
        }

        snapToPathSwitch?.setOnCheckedChangeListener { _, b ->
            activity?.let { activityContext ->
                //snap to path
                AppSharedPreferences.setSnapToPath(activityContext, b)
            }
        }

        // Without READ_CALENDAR permission this asks for it first; with it, the calendars panel is
        // pushed straight away.
        showCalendarsLayout?.setOnClickListener {
            val activityContext = activity ?: return@setOnClickListener
            if (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                // the result is handled in onRequestPermissionsResult with request code 123
                requestPermissions(reqCalendarPermission, 123)
            } else {
                NavigationManager.instance.pushPanelNavigation(NavigationManager.MapMode.CALENDARS_SHOWN)
            }
        }

        unitsRadioGroup?.setOnCheckedChangeListener {_, checkedId: Int ->
            when(checkedId) {
                // Stores the name of the unit enum; updateSettingsData reads the preference back
                // as a UnitSystem.
                R.id.feet_radio_button -> AppSharedPreferences.setUnitSystem(activity as Context,UnitSystem.IMPERIAL.toString())
                R.id.meters_radio_button -> AppSharedPreferences.setUnitSystem(activity as Context,UnitSystem.METRIC.toString())
                else -> {
                    // Any other id, such as the one reported when the group is cleared, stores an
                    // empty string, which updateSettingsData then shows as meters.
                    AppSharedPreferences.setUnitSystem(activity as Context,"")
                }
            }
        }

        locationPermissionDisabledLabel?.setOnClickListener {
            Utilities.openApplicationSettings(activity)
        }

        microsoftSigninSignoutBtn?.setOnClickListener {
            // if we don't have a username, then we will try to sign in.  Otherwise, we will present
            // a confirmation dialog, and if the user clicks OK, then we will sign out.
            if (microsoftSigninSignoutBtn?.text == getString(R.string.microsoft_account_sign_in)) {
                // The button is hidden while the request runs, so it cannot be pressed twice; the
                // success and failure handlers both show it again.
                microsoftProgressBar?.visibility = View.VISIBLE
                microsoftSigninSignoutBtn?.visibility = View.GONE

                // The reopen flag is set only when the sliding panel is anchored or expanded at
                // the moment sign-in starts.
                if (NavigationManager.instance.slidingPanelState == SlidingUpPanelLayout.PanelState.ANCHORED ||
                    NavigationManager.instance.slidingPanelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    NavigationManager.instance.reopenSlidingPanel = true
                }

                MicrosoftGraphHelper.instance.signIn(activity).successUi {
                    microsoftProgressBar?.visibility = View.GONE
                    microsoftSigninSignoutBtn?.visibility = View.VISIBLE
                    updateMicrosoftAccount()
                }.failUi {
                    microsoftProgressBar?.visibility = View.GONE
                    microsoftSigninSignoutBtn?.visibility = View.VISIBLE
                    // A sign-in the user cancelled shows no message; otherwise a missing network
                    // gets a plain message and other failures get a reportable error with the
                    // problem text.
                    if (!it.isAuthCancelled) {
                        val context = activity as? Context
                        if (context != null && !Utilities.isNetworkAvailable(context)) {
                            MessageHelper.showMessage(activity,
                                activity?.getString(R.string.unable_to_sign_into_microsoft_no_network))
                        } else {
                            MessageHelper.showReportableErrorMessage(activity,
                                activity?.getString(R.string.unable_to_sign_into_microsoft),
                                it.problem.message)
                        }
                    }
                    // Refreshing after a failure resets the description and button text to the
                    // current username state.
                    updateMicrosoftAccount()
                }
            } else {
                MessageHelper.showConfirmMessage(activity,
                    activity?.getString(R.string.logout_question_microsoft))
                { ok ->
                    if (ok) {
                        microsoftProgressBar?.visibility = View.VISIBLE
                        microsoftSigninSignoutBtn?.visibility = View.GONE

                        // alwaysUi restores the button and refreshes the account text whether
                        // sign-out succeeds or fails.
                        MicrosoftGraphHelper.instance.signOut().alwaysUi {
                            microsoftProgressBar?.visibility = View.GONE
                            microsoftSigninSignoutBtn?.visibility = View.VISIBLE
                            updateMicrosoftAccount()

                        }
                    }
                }
            }
        }
    }

    fun updateMicrosoftAccount() {
        // When the feature is disabled the whole section is hidden and the labels are left
        // unchanged.
        if (MicrosoftGraphHelper.instance.isEnabled(activity)) {
            microsoftAccountLayout?.visibility = View.VISIBLE

            val username = MicrosoftGraphHelper.instance.username

            microsoftDescriptionText?.text = username ?: getString(R.string.microsoft_account_settings_description)
            microsoftSigninSignoutBtn?.text = if (username == null) {
                getString(R.string.microsoft_account_sign_in)
            } else {
                getString(R.string.microsoft_account_sign_out)
            }
        } else {
            microsoftAccountLayout?.visibility = View.GONE
        }
    }

    /**
     * Called from onCreateView, from each sync and from each position toggle, so the picker is
     * initialized and the sharing listener replaced every time the section is shown.
     */
    private fun updateDeviceTrackingSettings(activityContext: FragmentActivity) {
        // check if the device tracking settings should be shown
        if (MapManager.instance.showDeviceTrackingSettings(activityContext)) {
            deviceTrackingLayout?.visibility = View.VISIBLE

            // initialize day time picker, called only if the settings are visible
            if (deviceTrackingLayout != null) {
                trackerScheduleLayout?.let {
                    dayTimePickerHelper.deviceTrackingLayout = it
                    dayTimePickerHelper.initializeDayTimePicker(activityContext)
                    dayTimePickerHelper.configureScheduler(activityContext)
                }
            }

            // The switch passes its new value directly, unlike the sync paths, which pass null so
            // the stored value is used.
            allowLocationSharingSwitch?.setOnCheckedChangeListener { _, b ->
                if (activity != null) {
                    onAllowLocationSharingChange(b)
                }
            }
        } else {
            deviceTrackingLayout?.visibility = View.GONE
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // Only request code 123, the one used by the calendars click, is handled; an empty
            // result, as from a cancelled request, counts as a denial.
            123 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    NavigationManager.instance.pushPanelNavigation(NavigationManager.MapMode.CALENDARS_SHOWN)
                } else {
                    // On denial the dialog offers to open the app settings page, since the
                    // permission may no longer be requestable from the app.
                    MessageHelper.showConfirmMessage(activity,
                        getString(R.string.no_calendar_permission), null, getString(R.string.menu_settings), null)
                    { ok ->
                        if (ok) {
                            Utilities.openApplicationSettings(activity)
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates all the settings to coincide with their corresponding user settings.
     */
    private fun updateSettingsData() {
        // Set location permission checkbox according to location permission state
        val hasPermissionToAccessLocation =
            activity?.let { Utilities.hasPermissionToAccessLocation(it) } ?: true
        // With no activity the permission defaults to true, so the label stays hidden and the
        // switch stays enabled.
        locationPermissionDisabledLabel?.visibility =
            if (activity == null || hasPermissionToAccessLocation) View.GONE else View.VISIBLE
        showUserPositionSwitch?.isEnabled = hasPermissionToAccessLocation

        //set location showing according to location permission state
        showUserPositionSwitch?.isChecked = activity?.let { AppSharedPreferences.getShowUserPosition(it) } ?: false

        activity?.let {
            updateDeviceTrackingSettings(it)
        }

        // Re-applies the sharing rules from the stored value; this writes preferences and posts a
        // tracking event even when nothing changed.
        deviceTrackingLayout?.let {
            if (it.visibility == View.VISIBLE) {
                // update schedule tracking settings
                onAllowLocationSharingChange(null)
            }
        }

        updateMicrosoftAccount()

        if (MapManager.instance.hasPathwaysLayer()) {
            snapDeviceDisabled?.visibility = View.GONE
            // The listener is set here and removed in the else branch, so forcing the switch off
            // when there is no pathways layer does not overwrite the stored preference.
            snapToPathSwitch?.setOnCheckedChangeListener { _, b ->
                activity?.let { activityContext ->
                    //snap to path
                    AppSharedPreferences.setSnapToPath(activityContext, b)
                }
            }
            snapToPathSwitch?.isClickable = true

            // With no activity the switch defaults to on.
            snapToPathSwitch?.isChecked = activity?.let { AppSharedPreferences.getSnapToPath(it) } ?: true
        }
        else {
            snapDeviceDisabled?.visibility = View.VISIBLE
            snapToPathSwitch?.setOnCheckedChangeListener(null)
            snapToPathSwitch?.isChecked = false
            snapToPathSwitch?.isClickable = false
        }

        // Any stored value other than IMPERIAL, including the default METRIC, selects the meters
        // button.
        val selectedUnits = (activity?.let { AppSharedPreferences.getUnitSystem(it) } ?: UnitSystem.METRIC)
        val unitValue =
            if(selectedUnits == UnitSystem.IMPERIAL) R.id.feet_radio_button
            else R.id.meters_radio_button
        unitsRadioGroup?.check(unitValue)
    }

    /**
     * A null argument means reuse the stored sharing value. Example: logged in, position shown,
     * stored sharing true and stored schedule true gives a checked sharing switch, a checked and
     * enabled schedule view, and all-time tracking saved as false.
     */
    private fun onAllowLocationSharingChange(theNewValue: Boolean?) {
        activity?.let { activityContext ->
            var changeValue = theNewValue ?: AppSharedPreferences.getAllowLocationSharing(activityContext)
            if (PortalManager.instance.isLoggedIn &&
                AppSharedPreferences.getShowUserPosition(activityContext)) {
                allowLocationSharingSwitch?.isEnabled = true
                dayTimePickerHelper.scheduleManagerSwitch?.isEnabled = true
            } else {
                allowLocationSharingSwitch?.isEnabled = false
                dayTimePickerHelper.scheduleManagerSwitch?.isEnabled = false
                dayTimePickerHelper.enableDisableScheduleView(activityContext, false)
                // Not logged in or not showing position forces sharing off and saves that,
                // replacing any stored true.
                changeValue = false
            }

            AppSharedPreferences.setAllowLocationSharing(activityContext, changeValue)
            // If the switch has a listener and its state changes, this re-enters the method with
            // the same value; the nested call finds the state unchanged, so it goes only one level
            // deep.
            allowLocationSharingSwitch?.isChecked = changeValue

            val scheduledTrackingPreviouslyEnabled = AppSharedPreferences.getDeviceTrackingScheduleChecked(activityContext)
            Log.d("SettingsFragment", "onAllowLocationSharingChange - allow location sharing set to " + changeValue)

            // Reads the switch, not changeValue; they agree unless the switch is null, in which
            // case the schedule is disabled.
            if (allowLocationSharingSwitch?.isChecked == true) {
                dayTimePickerHelper.scheduleManagerSwitch?.isChecked = scheduledTrackingPreviouslyEnabled
                Log.d("SettingsFragment", "onAllowLocationSharingChange - location sharing schedule set to " + changeValue)
                dayTimePickerHelper.enableDisableScheduleView(activityContext, scheduledTrackingPreviouslyEnabled)
                // Scheduled tracking and all-time tracking are stored as opposites, so a restored
                // schedule turns all-time tracking off.
                AppSharedPreferences.setAllowAllTimeTracking(activityContext, !scheduledTrackingPreviouslyEnabled)
            } else {
                dayTimePickerHelper.scheduleManagerSwitch?.isEnabled = false
                dayTimePickerHelper.enableDisableScheduleView(activityContext, false)
            }

            // The 24-hour flag is re-read from the system setting on every call, so the picker
            // follows changes made while the app was away.
            DayTimePickerHelper.is24HourTimeFormat = DateFormat.is24HourFormat(getActivity())
            dayTimePickerHelper.updateTimeFormat(DayTimePickerHelper.is24HourTimeFormat, activityContext)

            // Posted on every call, changed or not, with "true" or "false" so listeners start or
            // stop tracking to match.
            EventBus.getDefault().post(UIEvent("START_STOP_DEVICE_TRACKING").apply {
                message = changeValue.toString()
            })
        }
    }

    /**
     * Set the Toolbar appearance.
     */
    private fun setupToolbar() {
        (activity as? AppCompatActivity)?.setSupportActionBar(actionToolBar)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as? AppCompatActivity)?.supportActionBar?.title = getString(R.string.menu_settings)
    }

    /**
     * One color from the branding is used for the toolbar, all three switches, the radio group and
     * the button text; only the progress bar gets a derived tint list.
     */
    private fun applyBranding() {
        val color = BrandingManager.instance.onWhiteColor
        val progressBarColor = BrandingManager.getProgressBarColor(color)
        val progressBarColorList = BrandingManager.getBasicColorStateList(progressBarColor)

        // apply branding to the toolbar, switches, radio group, sign in button and progress bar
        BrandingManager.instance.brandToolbar(actionToolBar)
        BrandingManager.setSwitchColor(showUserPositionSwitch, color, context)
        BrandingManager.setSwitchColor(allowLocationSharingSwitch, color, context)
        BrandingManager.setSwitchColor(snapToPathSwitch, color, context)
        BrandingManager.setRadioGroupColor(unitsRadioGroup, color)

        microsoftSigninSignoutBtn?.setTextColor(color)
        microsoftProgressBar?.indeterminateTintList = progressBarColorList
    }
}
