/*
 * Runs the app's single screen: it hosts the map, the overlay panels, the side drawer and the
 * bottom navigation, and drives start-up from stored credential to loaded map. onCreate binds the
 * views and shared singletons, and onStart either restarts the location service for a loaded map
 * or, after a 1500 ms splash delay, picks sign-in, an online portal refresh or an offline
 * continuation. Once permissions are accepted, setNewMap checks the portal item for updates and
 * loadMap chains MapLoader, IndoorsMap.load and initializeIndoors before showing MapFragment.
 * Panels are opened and closed by UIEvent strings arriving over EventBus, which is registered only
 * between onResume (or onActivityResult) and onPause. The isUserAndMapLoaded and
 * signInActivityShown flags, the stored map item id and TrackingManager.isAppInBackground decide
 * which lifecycle branch runs and whether LocationService commands are sent.
 */
package com.esri.indoors

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.esri.arcgisruntime.LicenseStatus
import com.esri.arcgisruntime.portal.PortalItem
import com.esri.arcgisruntime.security.AuthenticationManager
import com.esri.indoors.adapter.PortalItemListAdapter
import com.esri.indoors.fragment.AboutFragment
import com.esri.indoors.fragment.CalendarSettingsFragment
import com.esri.indoors.fragment.DebugFragment
import com.esri.indoors.fragment.DisclaimerFragment
import com.esri.indoors.fragment.EventsFilterFragment
import com.esri.indoors.fragment.MapFragment
import com.esri.indoors.fragment.MapListFragment
import com.esri.indoors.fragment.PermissionsFragment
import com.esri.indoors.fragment.SearchFragment
import com.esri.indoors.fragment.SettingsFragment
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.FileDoesNotExistException
import com.esri.indoors.helpers.IndoorsReservationModelHelper
import com.esri.indoors.helpers.MapLoader
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.MicrosoftGraphHelper
import com.esri.indoors.helpers.OverrideMessageException
import com.esri.indoors.helpers.RequestHelper
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.IndoorsMap
import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.locationTracking.LocationTrackingManager
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.CalendarManager
import com.esri.indoors.managers.ListHotelManager
import com.esri.indoors.managers.ListMeetingRoomsManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.managers.PortalManager
import com.esri.indoors.managers.TrackingManager
import com.esri.indoors.models.PortalItemHelper
import com.esri.indoors.services.LocationService
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView

import io.realm.Realm

import java.io.File

import kotlin.collections.mapOf

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.task
import nl.komponents.kovenant.then
import nl.komponents.kovenant.unwrap
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Lifecycle callbacks, EventBus events and promise callbacks all read and write the same flags and
 * singleton managers here, so a change to one branch can alter which path a later callback takes.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Log tag used by every Log call in this activity.
         */
        internal val TAG = MainActivity::class.java.simpleName
    }

    // permissions
    private val reqPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Request code passed to ActivityCompat.requestPermissions in loadMap and matched in
     * onRequestPermissionsResult; only grantResults[0], the fine location answer, is read there.
     */
    private val requestAllCode = 999

    // login result code
    internal val requestLoginActivityCode = 123

    // whether the menu button is shown again when a panel is closed
    private var showMenuButton = true

    // indicates if the user is signed in and the map has been loaded
    private var isUserAndMapLoaded = false

    // flag to remember whether the sign in activity has been shown or not
    internal var signInActivityShown = false

    // the map item id for the previous selected map (passed as second item id)
    private var prevSelectedMapItemId: String? = null

    // database
    internal var realm: Realm? = null

    // intent the activity was started or resumed with
    var deepLinkIntent: Intent? = null

    // network callback to react to connection changes
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // UI elements
    private var mainLayout: RelativeLayout? = null
    /**
     * Overlay that covers the screen while a portal or map request runs; showProgressSpinner and
     * hideProgressSpinner toggle it through runOnUiThread so promise callbacks on worker threads
     * can use them.
     */
    private var progressBarHolder: FrameLayout? = null
    /**
     * Drawer button shown whenever no map is on screen (after sign in, offline continuation,
     * failed load) and hidden once a map loads; SHOW_ panel events store its visibility in
     * showMenuButton so the matching CLEAR_ event can restore it.
     */
    internal var backupMenuButton: ImageView? = null

    /**
     * Made visible only in the success branch of loadMap and in CLEAR_ROUTE; logout, SHOW_ROUTE
     * and clearLoadedMap hide it again.
     */
    private var bottomNavigation: BottomNavigationView? = null

    private var splashScreenImageView: ImageView? = null
    private var poweredByIndoorsImageView: ImageView? = null

    // drawer layout
    private var drawerLayout: DrawerLayout? = null
    private var navigationView: NavigationView? = null
    private var navHeaderLayout: RelativeLayout? = null
    private var navHeaderImage: ImageView? = null
    private var userIcon: ImageView? = null
    private var logoutButton: TextView? = null
    private var fullNameTextView: TextView? = null
    private var usernameTextView: TextView? = null

    // fragments
    private var mapFragment: Fragment? = null
    /**
     * Each panel field mirrors whatever fragment sits in its container: the show and hide methods
     * re-read it with findFragmentById before use, and onSaveInstanceState stores it only while it
     * is added.
     */
    private var searchFragment: Fragment? = null
    private var mapListFragment: Fragment? = null
    private var settingsFragment: Fragment? = null
    private var aboutFragment: Fragment? = null
    private var calendarsFragment: Fragment? = null
    private var disclaimerFragment: Fragment? = null
    private var eventFiltersFragment: Fragment? = null
    private var permissionsFragment: Fragment? = null
    private var debugFragment: Fragment? = null

    // updates the portal credentials when the credential cache changes
    private val credentialCacheChangedListener = AuthenticationManager.CredentialCache.CredentialCacheChangedListener {
        // update credentials in PortalManager
        PortalManager.getInstance().updateCredentials(this)
    }

    /**
     * Sets up the activity in a fixed order: preferences and credential listener first, then
     * singletons that need this activity, then views and listeners, then restored panels,
     * licensing, the Realm instance and branding. Sign-in and map loading are not started here;
     * onStart does that, so a recreated activity follows the same start-up path.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // remove preferences that may no longer be used
        AppSharedPreferences.clearUnusedPreferences(this)

        // update the portal credentials when the credential cache changes
        AuthenticationManager.CredentialCache.addCredentialCacheChangedListener(credentialCacheChangedListener)

        // PortalManager keeps a reference to this activity; onDestroy releases it through
        // clearMainActivity(this).
        PortalManager.getInstance().mainActivity = this
        RequestHelper.getInstance().initialize(applicationContext)
        BrandingManager.getInstance().init(this)

        // store the intent the activity was started with
        deepLinkIntent = intent

        // create the view
        setContentView(R.layout.activity_main)

        // set the UI elements
        mainLayout = findViewById(R.id.main_layout)
        splashScreenImageView = findViewById(R.id.splash_screen_image)
        poweredByIndoorsImageView = findViewById(R.id.powered_by_indoors_image)

        drawerLayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.nav_view)
        progressBarHolder = findViewById(R.id.progress_bar_holder)
        backupMenuButton = findViewById(R.id.button_menu_main)

        bottomNavigation = findViewById(R.id.bottom_navigation)

        // Every drawer header view is looked up inside header 0 of the NavigationView; with no
        // header those fields stay null and later ?. calls on them do nothing.
        val headerView = navigationView?.getHeaderView(0 /* index */)

        // set drawer menu elements
        navHeaderLayout = headerView?.findViewById(R.id.nav_header_layout)
        navHeaderImage = headerView?.findViewById(R.id.nav_header_image)
        userIcon = headerView?.findViewById(R.id.nav_user_icon)
        logoutButton = headerView?.findViewById(R.id.nav_logout)
        fullNameTextView = headerView?.findViewById(R.id.nav_full_name)
        usernameTextView = headerView?.findViewById(R.id.nav_username)

        // consume taps on the progress spinner so the views beneath are not touched
        progressBarHolder?.setOnClickListener { }

        // hide UI elements
        hideProgressSpinner()
        // The drawer button and the bottom bar stay hidden until start-up decides whether a map or
        // the map list is shown.
        backupMenuButton?.visibility = View.GONE
        bottomNavigation?.visibility = View.GONE

        // disable all bottom navigation buttons
        setBottomNavigationItems(false)

        // Tapping a tab toggles its panel: each showHide method pops back to EXPLORE when its own
        // mode is on top of the panel stack and pushes it otherwise, so a second tap on the same
        // tab closes the panel.
        bottomNavigation?.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.action_explore -> showHideCategories()
                R.id.action_schedules -> showHideSchedules()
                R.id.action_places ->  showHidePlaces()
                R.id.action_book_workspace -> showHideWorkspaces()
                R.id.action_meeting_rooms -> showHideMeetingRooms()
            }

            // Returns true only for the five known tab ids, which makes the tapped item the
            // selected one; any other id leaves the selection unchanged.
            item.itemId == R.id.action_explore
                    || item.itemId == R.id.action_schedules
                    || item.itemId == R.id.action_places
                    || item.itemId == R.id.action_book_workspace
                    || item.itemId == R.id.action_meeting_rooms
        }

        // Drawer items push a panel mode onto NavigationManager; returning false keeps the tapped
        // entry from being shown as selected in the drawer.
        navigationView?.setNavigationItemSelectedListener {
            // close drawer when item is tapped
            drawerLayout?.closeDrawers()

            // react to item selection
            when (it.itemId) {
                R.id.nav_about -> NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.ABOUT_SHOWN)
                R.id.nav_maps -> NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.MAP_LIST_SHOWN)
                R.id.nav_settings -> NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.SETTINGS_SHOWN)
            }

            false
        }

        // set up drawer menu logout button func
        logoutButton?.setOnClickListener {
            drawerLayout?.closeDrawers()
            // When no user is logged in the button reads "login" (see updateDrawerMenu) and
            // doLogout runs without a prompt; a logged-in user is asked to confirm first.
            logout(!PortalManager.getInstance().isLoggedIn)
        }

        // set up backup menu button
        backupMenuButton?.setOnClickListener { drawerLayout?.openDrawer(GravityCompat.START) }

        // set the ArcGIS Runtime version
        MapManager.getInstance().versionAgsRuntime = String.format(getString(R.string.ags_runtime_version), getString(R.string.AGS_RUNTIME_VERSION))
        // versionAgsRuntime is the formatted display text while agsRuntimeVersion keeps the raw
        // version string from resources.
        MapManager.getInstance().agsRuntimeVersion = getString(R.string.AGS_RUNTIME_VERSION)

        // set the app version selectable text
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // longVersionCode exists only from API 28 (P); on older devices the int versionCode is
            // widened to Long so both branches feed the same format. For example versionName "2.1"
            // and code 45 are both passed into the app_version and app_version_value strings.
            val versionCode = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                packageInfo.versionCode.toLong()
            } else {
                packageInfo.longVersionCode
            }

            MapManager.getInstance().versionApp =
                    String.format(getString(R.string.app_version), packageInfo.versionName, versionCode)

            MapManager.getInstance().appVersion =
                    String.format(getString(R.string.app_version_value), packageInfo.versionName, versionCode)
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package lookup fails, the display text falls back to app_version_missing and
            // appVersion becomes null rather than a formatted value.
            MapManager.getInstance().versionApp =
                    getString(R.string.app_version_missing)

            MapManager.getInstance().appVersion = null
        }

        // set the default version IPS
        MapManager.getInstance().versionIPS =
                String.format(getString(R.string.ips_version), getString(R.string.ips_not_started))

        // Fragments survive recreation under the same keys written in onSaveInstanceState; every
        // restored panel except the map and debug fragments is hidden, so the recreated screen
        // starts with those panels closed.
        if (savedInstanceState != null) {
            // restore fragments from save instance state
            mapFragment = supportFragmentManager.getFragment(savedInstanceState, "savedMapFragment")

            searchFragment = supportFragmentManager.getFragment(savedInstanceState, "savedSearchFragment")
            if (searchFragment != null) {
                hideSearchFragment()
            }

            mapListFragment = supportFragmentManager.getFragment(savedInstanceState, "savedMapListFragment")
            if (mapListFragment != null) {
                hideMapListFragment()
            }

            settingsFragment = supportFragmentManager.getFragment(savedInstanceState, "savedSettingsFragment")
            if (settingsFragment != null) {
                hideSettingsFragment()
            }

            aboutFragment = supportFragmentManager.getFragment(savedInstanceState, "savedAboutFragment")
            if (aboutFragment != null) {
                hideAboutFragment()
            }

            calendarsFragment = supportFragmentManager.getFragment(savedInstanceState, "savedCalendarsFragment")
            if (calendarsFragment != null) {
                hideCalendarsFragment()
            }

            disclaimerFragment = supportFragmentManager.getFragment(savedInstanceState, "savedDisclaimerFragment")
            if (disclaimerFragment != null) {
                hideDisclaimerFragment()
            }

            eventFiltersFragment = supportFragmentManager.getFragment(savedInstanceState, "savedEventFiltersFragment")
            if (eventFiltersFragment != null) {
                hideEventFiltersFragment()
            }

            permissionsFragment = supportFragmentManager.getFragment(savedInstanceState, "savedPermissionsFragment")
            if (permissionsFragment != null) {
                hidePermissionsFragment()
            }

            // The debug fragment is restored but not hidden, unlike the panels above.
            debugFragment = supportFragmentManager.getFragment(savedInstanceState, "savedDebugFragment")
        }

        // license the ArcGIS Runtime
        val result = Utilities.licenseAGSRuntimeApp()
        // A license that is INVALID or EXPIRED only produces a toast; start-up carries on
        // regardless.
        if (result.licenseStatus == LicenseStatus.INVALID || result.licenseStatus == LicenseStatus.EXPIRED) {
            MessageHelper.showToast(this, resources.getString(R.string.license_error))
        }

        // get a Realm instance for this thread
        realm = Realm.getDefaultInstance()

        // apply branding
        applyBranding()
    }

    /**
     * Keeps the newest intent so a deep link that arrives while the activity already exists
     * replaces the one stored in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        this.deepLinkIntent = intent

        super.onNewIntent(intent)
    }

    /**
     * Undoes the registrations from onCreate and closes the Realm instance. The location service
     * stop is forced here so the command is sent even while isAppInBackground is true on Android O
     * and later, but it is skipped while device tracking is active so tracking keeps running after
     * the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        AuthenticationManager.CredentialCache.removeCredentialCacheChangedListener(credentialCacheChangedListener)
        realm?.close()
        PortalManager.getInstance().clearMainActivity(this)
        RequestHelper.getInstance().stop()

        // stop location service on destroy if feature tracking is not enabled
        if (!TrackingManager.getInstance().isDeviceTrackingActive(this)) {
            Log.d(TAG, "Stop location service on destroy.")
            stopLocationService(true)
        }
    }

    /**
     * After 1500 ms on the main looper the stored credential picks one of three paths: no
     * credential clears the preferences and launches SignInActivity, a network connection
     * refreshes the portal, and no network continues offline with the last used portal. The
     * offline user fields are reset first so only the offline path sets them again.
     */
    private fun showSplashScreenAndProceed() {
        // show the splash screen before proceeding
        Handler(Looper.getMainLooper()).postDelayed({
            // A missing stored credential is treated like an empty one and so leads to the sign-in
            // branch below.
            val jsonUserCredential = AppSharedPreferences.getJsonUserCredential(this) ?: ""

            // reset the offline user information
            PortalManager.getInstance().noNetworkUser = null
            PortalManager.getInstance().noNetworkPortalUrl = null

            if (jsonUserCredential.isEmpty()) {
                // there is no user information/credentials, sign in
                signInActivityShown = false

                // clear preferences
                clearAppPreferences()

                // display login activity
                val loginIntent = Intent(this, SignInActivity::class.java)

                // The outcome arrives in onActivityResult under requestLoginActivityCode.
                startActivityForResult(loginIntent, requestLoginActivityCode)
            } else if (Utilities.isNetworkAvailable(this)) {
                refreshPortalInformationAndProceed(jsonUserCredential)
            } else {
                // Falls back to an empty portal URL when no portal has been used before.
                val lastUsedPortal = AppSharedPreferences.getLastUsedPortal(this) ?: ""

                // continue, no network available
                continueWithUnreachablePortal(jsonUserCredential, lastUsedPortal)
            }
        }, 1500)
    }

    /**
     * Continues without access to the last used portal, using the stored credential and map.
     */
    private fun continueWithUnreachablePortal(userCredential: String, portalUrl: String) {
        // The offline user name is derived from the stored credential so the rest of the app can
        // identify the user without contacting the portal.
        PortalManager.getInstance().noNetworkUser = PortalManager.getInstance().getUsernameFromCredential(userCredential)

        // apply a user credential in case the credentials were updated
        PortalManager.getInstance().setAuthenticationHandler(portalUrl, this)
        PortalManager.getInstance().noNetworkPortalUrl = portalUrl

        // With no portal the map list cannot be offered automatically, so the drawer button is the
        // user's way into the menu here.
        backupMenuButton?.visibility = View.VISIBLE
        updateDrawerMenu()

        val mapItemId = AppSharedPreferences.getMapItemId(this)
        // loadMap is called directly instead of setNewMap because the portal item cannot be
        // fetched offline; with no item name, loadMap reads the title from the local database.
        // Without a stored map id nothing further is loaded.
        if (!mapItemId.isNullOrBlank()) {
            loadMap(mapItemId)
        }
    }

    /**
     * Shows the spinner while updatePortalInformation runs; alwaysUi hides it on both outcomes. On
     * success, unaccepted permissions lead to the permissions panel first, true continues online
     * with the stored map or the map list, and false falls back to the offline continuation with
     * the same credential and portal.
     */
    internal fun refreshPortalInformationAndProceed(userCredential: String) {
        val lastUsedPortal = AppSharedPreferences.getLastUsedPortal(this) ?: ""

        showProgressSpinner()

        updatePortalInformation(userCredential, lastUsedPortal).alwaysUi {
            hideProgressSpinner()
        }.successUi {
            if (AppSharedPreferences.getPermissionsAccepted(this)) {
                if (it) {
                    backupMenuButton?.visibility = View.VISIBLE
                    updateDrawerMenu()

                    val mapItemId = AppSharedPreferences.getMapItemId(this)

                    if (!mapItemId.isNullOrBlank()) {
                        setNewMap(mapItemId)
                    } else {
                        NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.MAP_LIST_SHOWN)
                    }
                } else {
                    // continue, no network available or no access to portal
                    continueWithUnreachablePortal(userCredential, lastUsedPortal)
                }
            } else {
                showPermissionsFragment()
            }
        }.fail {
            // This handler is a plain fail, not failUi, which is why presentLoginErrorAlert posts
            // its dialog through runOnUiThread.
            Log.e(TAG, "Error re-loading portal $lastUsedPortal. (${it.message})")

            var message: String? = null
            var title: String? = null

            // Only an OverrideMessageException supplies its own text and title; any other error
            // shows an alert with a null message and the default title.
            if (it is OverrideMessageException) {
                message = it.message
                title = it.title
            }

            presentLoginErrorAlert(message, title)
        }
    }

    /**
     * A null or blank title becomes R.string.info. The dialog cannot be cancelled and its OK
     * button only dismisses it, so the user stays on the current screen.
     */
    private fun presentLoginErrorAlert(message: String?, title: String? = null) {
        val theTitle = if (title.isNullOrBlank()) getString(R.string.info) else title

        runOnUiThread {
            AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(theTitle)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), null)
                .show()
        }
    }

    // handle return from login activity
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // EventBus is registered here as well as in onResume because the platform delivers this
        // callback before onResume, and the panel navigation triggered below may post UIEvents
        // that this activity must receive.
        super.onActivityResult(requestCode, resultCode, data)

        // check if event bus is registered
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        if (requestCode == requestLoginActivityCode) {
            if (resultCode == Activity.RESULT_OK) {
                // the sign in activity has been shown
                signInActivityShown = true

                // Same permission gate as the refresh path: without accepted permissions the
                // permissions panel is shown and permissionsAccepted continues later.
                if (AppSharedPreferences.getPermissionsAccepted(this)) {
                    // show the menu button
                    backupMenuButton?.visibility = View.VISIBLE

                    updateDrawerMenu()

                    // navigate to the map list
                    NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.MAP_LIST_SHOWN)
                } else {
                    showPermissionsFragment()
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Resetting the flag lets the next onStart run the splash flow again; with no
                // stored credential that flow relaunches SignInActivity.
                signInActivityShown = false

                PortalManager.getInstance().cancelAuthentication()
            }
        }
    }

    // update the portal information and proceed
    private fun updatePortalInformation(userCredential: String, portalUrl: String): Promise<Boolean, Exception> {
        // Resolves true only when the portal check reports reachable and the stored credential
        // could be parsed; it resolves false for either failure and rejects only when the check
        // itself throws. shouldProceed is read before restoreCredential runs.
        val deferred = deferred<Boolean, Exception>()

        val shouldProceed = PortalManager.getInstance().getUserCredential(userCredential) != null

        PortalManager.getInstance().restoreCredential(userCredential)

        // task runs the reachability check on a Kovenant worker thread, keeping the network
        // request off the main thread.
        task {
            // check if the portal can be reached
            UpdatePortalHostCheck(portalUrl)()
        }.success { portalReachable ->
            if (portalReachable && shouldProceed) {
                // apply the restored credential to the portal, and load it (the user, share links)
                PortalManager.getInstance().setAuthenticationHandler(portalUrl, this)
                // always resolves true whether the portal reload succeeds or fails, so once the
                // host is reachable the caller proceeds online.
                PortalManager.getInstance().reloadPortalIfNeeded().always { deferred.resolve(true) }
            } else {
                deferred.resolve(false)
            }
        }.fail {
            deferred.reject(it)
        }

        return deferred.promise
    }

    /**
     * Visitors see "login" on the button instead of "logout". With a blank full name the username
     * moves into the full-name line and the second line is hidden; for example fullName "" and
     * username "user1" show only "user1".
     */
    private fun updateDrawerMenu() {
        val indoorsUserInfo = PortalManager.getInstance().getIndoorsUserInfo(this)

        logoutButton?.text = if (indoorsUserInfo.isVisitor) getString(R.string.login) else getString(R.string.menu_logout)

        if (indoorsUserInfo.fullName.isNullOrBlank()) {
            fullNameTextView?.text = indoorsUserInfo.username
            usernameTextView?.visibility = View.GONE
            usernameTextView?.text = ""
        } else {
            fullNameTextView?.text = indoorsUserInfo.fullName
            usernameTextView?.visibility = View.VISIBLE
            usernameTextView?.text = indoorsUserInfo.username
        }
    }

    /**
     * Only fragments still added to the manager are saved, because putFragment rejects a fragment
     * that is not attached; the keys must match those read in onCreate, and super is called last
     * so the bundle already holds them.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        mapFragment?.let {
            if (it.isAdded) {
                // save map fragment
                supportFragmentManager.putFragment(outState, "savedMapFragment", it)
            }
        }

        searchFragment?.let {
            if (it.isAdded) {
                // save search fragment
                supportFragmentManager.putFragment(outState, "savedSearchFragment", it)
            }
        }

        mapListFragment?.let {
            if (it.isAdded) {
                // save map list fragment
                supportFragmentManager.putFragment(outState, "savedMapListFragment", it)
            }
        }

        settingsFragment?.let {
            if (it.isAdded) {
                // save settings fragment
                supportFragmentManager.putFragment(outState, "savedSettingsFragment", it)
            }
        }

        aboutFragment?.let {
            if (it.isAdded) {
                // save about fragment
                supportFragmentManager.putFragment(outState, "savedAboutFragment", it)
            }
        }

        calendarsFragment?.let {
            if (it.isAdded) {
                // save calendars fragment
                supportFragmentManager.putFragment(outState, "savedCalendarsFragment", it)
            }
        }

        disclaimerFragment?.let {
            if (it.isAdded) {
                // save disclaimer fragment
                supportFragmentManager.putFragment(outState, "savedDisclaimerFragment", it)
            }
        }

        eventFiltersFragment?.let {
            if (it.isAdded) {
                // save event filters fragment
                supportFragmentManager.putFragment(outState, "savedEventFiltersFragment", it)
            }
        }

        permissionsFragment?.let {
            if (it.isAdded) {
                // save permissions fragment
                supportFragmentManager.putFragment(outState, "savedPermissionsFragment", it)
            }
        }

        debugFragment?.let {
            if (it.isAdded) {
                // save debug fragment
                supportFragmentManager.putFragment(outState, "savedDebugFragment", it)
            }
        }

        super.onSaveInstanceState(outState)
    }

    /**
     * Three cases: with a map loaded, the location service stopped in onStop is started again;
     * before sign-in has been shown, the splash flow runs; after sign-in but before a map loads,
     * nothing is started. Calendars are synced on every start once Realm exists.
     */
    override fun onStart() {
        super.onStart()

        if (isUserAndMapLoaded) {
            // start location service
            startLocationService()
        } else if (!signInActivityShown) {
            // show the splash screen and proceed
            showSplashScreenAndProceed()
        }

        // sync the available calendars
        realm?.let { CalendarManager.getInstance().syncAvailableCalendars(this, it) }
    }

    override fun onStop() {
        super.onStop()

        // The network callback lives only while the activity is visible; onResume or a successful
        // map load registers it again.
        unregisterNetworkCallback()

        // stop location service on stop if feature tracking is not enabled
        if (!TrackingManager.getInstance().isDeviceTrackingActive(this)) {
            stopLocationService()
        }
    }

    /**
     * isAppInBackground is cleared first because sendCommandToLocationService reads it.
     * Registering EventBus delivers any sticky UIEvent at once. The layer recovery check, network
     * callback and portal update check run only with a network and a loaded map.
     */
    override fun onResume() {
        super.onResume()
        TrackingManager.getInstance().isAppInBackground = false

        // check if event bus is registered
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        if (Utilities.isNetworkAvailable(this) && isUserAndMapLoaded) {
            registerNetworkCallback()

            // check layers from recovery
            MapManager.getInstance().checkIfLayersNeedToBeLoaded(applicationContext)

            checkMapInPortal()
        }
    }

    /**
     * Sticky events are removed before unregistering so an old UIEvent is not replayed at the next
     * registration. isAppInBackground is then set, which on Android O and later blocks unforced
     * location service commands until onResume.
     */
    override fun onPause() {
        super.onPause()

        // unregister event bus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().removeAllStickyEvents()
            EventBus.getDefault().unregister(this)
        }
        TrackingManager.getInstance().isAppInBackground = true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // load the saved map once the user responded to the location permission request
        if (requestCode == requestAllCode) {
            // The first grant result becomes checkPermissions for setNewMap: granted means loadMap
            // checks again and passes; denied or an empty result means loadMap skips the check and
            // loads the map without location, so the user is not prompted in a loop.
            setNewMap(AppSharedPreferences.getMapItemId(this), grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        }
    }

    // EVENT BUS MESSAGES
    // ThreadMode is MAIN so that the method is called on the main thread, for obvious UI reasons :)
    // if sticky is marked TRUE, this method will receive the most recent event of this type even if this method is instantiated later
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    // react to UIEvents from Event Bus
    fun onEventMainThread(event: UIEvent) {
        // Dispatches on the action string and ignores unknown actions. Because the subscription is
        // sticky, the most recent UIEvent is delivered as soon as onResume or onActivityResult
        // registers this activity.
        when (event.action) {
            "SHOW_SEARCH" -> showSearchFragment()
            "SHOW_ROUTE_SEARCH" -> showSearchFragment(event.message)
            "CLEAR_SEARCH" -> hideSearchFragment()
            "CLEAR_ROUTE_SEARCH" -> hideSearchFragment()

            "SHOW_MAP_LIST" -> {
                // hide the menu button
                showMenuButton = backupMenuButton?.visibility == View.VISIBLE
                // Visibility is recorded before hiding so CLEAR_MAP_LIST restores the button only
                // if it was showing; showMenuButton holds just one value, so it reflects whichever
                // SHOW_ event came last.
                backupMenuButton?.visibility = View.GONE

                // A non-empty message is passed on as the map item id the list should flag for
                // update.
                showMapListFragment(event.message)
            }
            "CLEAR_MAP_LIST" -> {
                hideMapListFragment()
                if (showMenuButton) {
                    backupMenuButton?.visibility = View.VISIBLE
                }
            }
            "SHOW_MAP_EXPLORE" -> {
                // The message may be "mapId" or "mapId,previousId"; setNewMap splits it.
                setNewMap(event.message)
            }
            "CLEAR_CURRENT_MAP" -> {
                // The stored map id is cleared before the map is torn down, so a restart does not
                // load it again.
                clearMapItemId()
                clearLoadedMap()

                backupMenuButton?.visibility = View.VISIBLE

                // reset panels stack and navigate to map list
                NavigationManager.getInstance().initPanelsStack()
                // The panel stack is reset first so the map list becomes the only panel on it.
                NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.MAP_LIST_SHOWN)
            }

            "SHOW_SETTINGS" -> {
                // hide the menu button
                showMenuButton = backupMenuButton?.visibility == View.VISIBLE
                backupMenuButton?.visibility = View.GONE

                showSettingsFragment()
            }
            "CLEAR_SETTINGS" -> {
                hideSettingsFragment()
                if (showMenuButton) {
                    backupMenuButton?.visibility = View.VISIBLE
                }
            }
            "SHOW_ABOUT" -> {
                // hide the menu button
                showMenuButton = backupMenuButton?.visibility == View.VISIBLE
                backupMenuButton?.visibility = View.GONE

                showAboutFragment()
            }
            "CLEAR_ABOUT" -> {
                hideAboutFragment()
                if (showMenuButton) {
                    backupMenuButton?.visibility = View.VISIBLE
                }
            }
            "SHOW_CALENDARS" -> showCalendarsFragment()
            "CLEAR_CALENDARS" -> {
                hideCalendarsFragment()
                if (showMenuButton) {
                    backupMenuButton?.visibility = View.VISIBLE
                }
            }
            "SHOW_DISCLAIMER" -> showDisclaimerFragment()
            "CLEAR_DISCLAIMER" -> {
                hideDisclaimerFragment()
                if (showMenuButton) {
                    backupMenuButton?.visibility = View.VISIBLE
                }
            }
            "SHOW_EVENT_FILTER" -> showEventFiltersFragment()
            "CLEAR_EVENT_FILTER" -> hideEventFiltersFragment()

            "SHOW_DEBUG" -> showDebugFragment()
            "CLEAR_DEBUG" -> hideDebugFragment()

            "SHOW_SIDE_MENU" -> drawerLayout?.openDrawer(GravityCompat.START)
            "SHOW_ALERT_NO_IPS" -> {
                AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle(getString(R.string.info))
                    .setMessage(getString(R.string.invalid_indoor_positioning_data))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.ok), null)
                    .show()
            }

            "START_STOP_DEVICE_TRACKING" -> {
                // toBoolean matches "true" regardless of case; any other message stops tracking.
                if (event.message.toBoolean()) {
                    startDeviceTracking()
                } else {
                    stopDeviceTracking()
                }
            }
            "RESTART_IPS" -> {
                // The stop command is sent before the start command so the service restarts
                // instead of receiving two start commands.
                stopLocationService()
                startLocationService()
            }
            "REFRESH_DEVICE_TRACKING" -> {
                stopDeviceTracking()
                startDeviceTracking()
            }
            "SHOW_ROUTE" -> {
                // A route takes the full layout: the bottom bar is hidden and its items unchecked,
                // and requestLayout re-measures the main layout without it.
                bottomNavigation?.visibility = View.GONE
                setBottomNavigationItems(false)
                mainLayout?.requestLayout()
            }
            "CLEAR_ROUTE" -> {
                bottomNavigation?.visibility = View.VISIBLE
                mainLayout?.requestLayout()
            }
            "SHOW_FEATURE" -> setBottomNavigationItems(false)
            "SHOW_NAVIGATION" -> mainLayout?.requestLayout()
            "SHOW_POI_SCHEDULE" -> setBottomNavigationItems(false)

            "SHOW_BOOK_HOTEL_POI" -> setBottomNavigationItems(false)

            // bottom navigation
            "CLEAR_BOTTOM_NAV_BUTTONS" -> setBottomNavigationItems(false)
            "SHOW_MULTIPLE_ASSIGNMENTS" -> setBottomNavigationItems(false)
            "SHOW_CURRENT_LOCATION" -> setBottomNavigationItems(false)
            "SHOW_CATEGORIES" -> setBottomNavigationItems(true)
            "CLEAR_CATEGORIES" -> setBottomNavigationItems(false)
            "CLEAR_EXPLORE" -> setBottomNavigationItems(false)
            "CLEAR_SCHEDULES" -> setBottomNavigationItems(false)
            "CLEAR_PLACES" -> setBottomNavigationItems(false)
            "CLEAR_WORKSPACES" -> setBottomNavigationItems(false)

            "SHOW_AVAILABLE_MEETING_ROOMS" -> setBottomNavigationItems(true)
            "CLEAR_AVAILABLE_MEETING_ROOMS" -> setBottomNavigationItems(false)
            "SHOW_AVAILABLE_WORKSPACES" -> setBottomNavigationItems(true)
        }
    }

    /**
     * Toggles isCheckable on every bottom bar item rather than enabling or disabling it; an item
     * that cannot be checked shows no selection, so true is passed when a tab's panel opens and
     * false when panels close.
     */
    private fun setBottomNavigationItems(enableItems: Boolean) {
        bottomNavigation?.menu?.let {
            for (i in 0 until it.size()) {
                val item = it.getItem(i)
                item.isCheckable = enableItems
            }
        }
    }

    /**
     * Tears down in order: calendar sign-out, device tracking for the current map (before the map
     * and caches are cleared), the location service, caches, panel stack, stored preferences and
     * credentials, tracking state and the map fragment. Both flags are reset so later lifecycle
     * callbacks treat the app as signed out before SignInActivity is started.
     */
    private fun doLogout() {
        MicrosoftGraphHelper.getInstance().signOut()

        // stop device tracking for the current map
        realm?.let {
            TrackingManager.getInstance().stopDeviceTrackingFeatureService(this, MapManager.getInstance().currentMap, it)
        }

        // stop location service on logout
        stopLocationService()

        clearAllCaches()

        // reset panels stack
        NavigationManager.getInstance().initPanelsStack()

        clearAppPreferences()

        PortalManager.getInstance().clearCredentials()

        // reset tracking.
        LocationTrackingManager.getInstance().reset()

        removeMapFragment()
        bottomNavigation?.visibility = View.GONE

        // reset signInActivityShown flag
        signInActivityShown = false
        isUserAndMapLoaded = false

        // navigate to the sign in activity
        val loginIntent = Intent(this, SignInActivity::class.java)

        startActivityForResult(loginIntent, requestLoginActivityCode)
    }

    /**
     * skipConfirmation true logs out immediately; otherwise doLogout runs only if the user
     * confirms the dialog.
     */
    private fun logout(skipConfirmation: Boolean = false) {
        if (skipConfirmation) {
            doLogout()
        } else {
            MessageHelper.showConfirmMessage(this, getString(R.string.logout_question), callback = { confirm ->
                if (confirm) {
                    doLogout()
                }
            })
        }
    }

    // clear the shared preferences
    internal fun clearAppPreferences() {
        // An empty stored credential is what sends showSplashScreenAndProceed to sign in, and a
        // timestamp of 0 goes with the cleared map id.
        AppSharedPreferences.setJsonUserCredential(this, "")
        AppSharedPreferences.setMapItemId(this, "")
        AppSharedPreferences.setMapModifiedTimestamp(this, 0)
    }

    /**
     * "Now" routes the update through the map list: if the list is showing and its fragment is
     * found, the item id is set on it and the list refreshed; otherwise, or if that throws, the id
     * goes into NavigationManager.message and the map list panel is pushed. "Later" hands both
     * flags on to showUpdateLaterAlert.
     */
    private fun askToUpdateMap(portalItem: PortalItem, checkPermissions: Boolean = true, loadOldMap: Boolean = false) {
        AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
            .setTitle(getString(R.string.info))
            .setMessage(PortalManager.getInstance().makePortalUpdateMessage(this, portalItem.name))
            .setPositiveButton(getString(R.string.now)) { _, _ ->
                var handled = false

                if (NavigationManager.getInstance().isMapListShown) {
                    try {
                        val mapListFragment = supportFragmentManager.findFragmentById(R.id.fragment_map_list)
                        if (mapListFragment is MapListFragment) {
                            mapListFragment.updateMapItemId = portalItem.itemId
                            mapListFragment.refreshMapList()

                            handled = true
                        }
                    } catch (e: Exception) {
                    }
                }

                if (!handled) {
                    NavigationManager.getInstance().message = portalItem.itemId
                    NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.MAP_LIST_SHOWN)
                }
            }
            .setNegativeButton(getString(R.string.later)) { _, _ ->
                showUpdateLaterAlert(portalItem.itemId, checkPermissions, loadOldMap)
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Sets the feature layers and load the map.
     * @param itemIds       A string with comma separated itemId's : The first item is map item id, the second optional item is the previous selected map item id.
     * @param checkPermissions  A boolean.
     */
    private fun setNewMap(itemIds: String? = null, checkPermissions: Boolean = true) {
        // itemIds "a,b" gives map "a" and sets the previous map to "b"; "a" leaves the previous
        // map unchanged; null or "" falls back to the stored map id. With no portal the local copy
        // is loaded directly; otherwise the portal item decides between an update prompt and a
        // plain load.
        var componentMapItemId: String? = null

        // get the component's itemIds
        if (!itemIds.isNullOrEmpty()) {
            val idsList = itemIds.split(',')

            componentMapItemId = idsList[0]

            // Only the second element is kept; for "a,b,c" the "c" is ignored.
            if (idsList.size > 1) {
                prevSelectedMapItemId = idsList[1]
            }
        }

        val mapItemId = if (componentMapItemId.isNullOrEmpty())
            AppSharedPreferences.getMapItemId(this)
        else componentMapItemId

        if (!mapItemId.isNullOrEmpty()) {
            val portal = PortalManager.getInstance().arcGISPortal

            if (portal != null) {
                // The spinner is hidden in both promise branches below before any further work
                // starts.
                showProgressSpinner()

                val portalItem = PortalItem(PortalManager.getInstance().arcGISPortal, mapItemId)

                PortalManager.getInstance().loadPortalItem(portalItem).successUi {
                    hideProgressSpinner()

                    // The helper is built for the CURRENT map group so its update check compares
                    // against the map already on the device.
                    val portalItemHelper = PortalItemHelper(portalItem, PortalItemListAdapter.MapGroup.CURRENT.ordinal)

                    // Only map packages have a local file name; web maps skip it.
                    if (!portalItemHelper.isWebMap) {
                        val localFileName = PortalManager.getInstance().getFileNameForItem(this, mapItemId)

                        // set map package file name
                        portalItemHelper.mmpkFileName = localFileName
                    }

                    // check if map needs to be updated
                    if (Utilities.isNetworkAvailable(this) && portalItemHelper.doesPortalItemNeedUpdate(this)) {
                        // loadOldMap is true here so choosing "Later" still loads the existing
                        // local copy.
                        askToUpdateMap(portalItem, checkPermissions, true)
                    } else {
                        // load the new map
                        MapManager.getInstance().updateForCurrentMapPackageAvailable = false

                        // Clearing updateForCurrentMapPackageAvailable marks the map about to load
                        // as current.
                        loadMap(mapItemId, portalItemHelper.portalItemTitle, checkPermissions)
                    }
                }.failUi {
                    hideProgressSpinner()

                    // If the portal item cannot be loaded, the locally stored copy is opened
                    // instead of failing.
                    Log.w(TAG, "Unable to load portal item ${portalItem.itemId} from ${portal.uri}: ${it.message}")

                    // open the stored copy of the map
                    loadMap(mapItemId, checkPermissions = checkPermissions)
                }
            } else {
                // runOnUiThread keeps loadMap's view changes on the main thread whichever thread
                // calls setNewMap.
                runOnUiThread {
                    loadMap(mapItemId, checkPermissions = checkPermissions)
                }
            }
        } else {
            Log.w(TAG, "Could not set new map - no mapItemId saved.")
        }
    }

    // show a message if the user chooses to update a map package at another time
    private fun showUpdateLaterAlert(itemId: String, checkPermissions: Boolean = true, loadOldMap: Boolean = false) {
        // OK marks an update as pending in MapManager. The old map is loaded when loadOldMap is
        // set or when nothing is loaded yet; from loadMapPortalItem, with a map already on screen
        // and loadOldMap false, nothing is reloaded.
        AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
            .setTitle(getString(R.string.info))
            .setMessage(getString(R.string.map_update_how_to))
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                // set update layers flag to true
                MapManager.getInstance().updateForCurrentMapPackageAvailable = true

                if (loadOldMap || !isUserAndMapLoaded) { // also load old map
                    loadMap(itemId, checkPermissions = checkPermissions)
                }
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Loads a map package or webmap and sets the map view.
     * @param itemId            A string.
     * @param itemName          A string or null.
     * @param checkPermissions  A boolean.
     */
    internal fun loadMap(itemId: String, itemName: String? = null, checkPermissions: Boolean = true) {
        // cleanup if necessary
        clearLoadedMap()

        // Read before clearPanelNavigation changes the stack; the failure branch uses it to decide
        // whether to return to the map list.
        val isMapListShown = NavigationManager.getInstance().isMapListShown

        // clear the panel navigation up to the map list
        NavigationManager.getInstance().clearPanelNavigation(NavigationManager.MapMode.MAP_LIST_SHOWN)

        // if checkPermission is false, assume permission exists
        if (!checkPermissions || ContextCompat.checkSelfPermission(this, reqPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
            // initialize the default list of categories
            MapManager.getInstance().initCategories(this)
        } else {
            // Only fine location (reqPermissions[0]) is checked. Without it the request is made,
            // the map list is shown and loading stops; onRequestPermissionsResult later calls
            // setNewMap again.
            hideProgressSpinner()
            // request permissions
            ActivityCompat.requestPermissions(this, reqPermissions, requestAllCode)

            // show the map list
            NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.MAP_LIST_SHOWN)

            return
        }

        // show the progress bar
        showProgressSpinner()

        // get the map name (was passed or load from feature item)
        val name = if (itemName.isNullOrBlank()) {
            // The title comes from the locally stored portal item and may be null when the item is
            // not in the database.
            PortalManager.getInstance().getPortalItemFromDB(itemId)?.title
        } else {
            itemName
        }

        // Each step returns a promise inside the promise, so unwrap flattens it: MapLoader.load
        // yields the loaded map, an IndoorsMap is built and published on MapManager before its own
        // load runs, then initializeIndoors completes the chain below.
        val loadMap = MapLoader.load(itemId, name, this).then { loadedMap ->
            // create an indoors map object
            val indoorsMap = IndoorsMap(loadedMap.itemId, loadedMap.itemName, loadedMap.map, loadedMap.mmpk, loadedMap.mmpkFileName)

            MapManager.getInstance().indoorsMap = indoorsMap

            indoorsMap.load(applicationContext)
        }.unwrap()

        val initMap = loadMap.then {
            it.initializeIndoors(applicationContext, this)
        }.unwrap()

        // Only the second value of the result pair, the portal item description, is used; any
        // failure in the chain skips to failUi.
        initMap.successUi { (_, portalItemDescription) ->
            registerNetworkCallback()

            hideProgressSpinner()

            portalItemDescription?.let { description ->
                val message = description.message

                // A description message with details is shown as a reportable error; a message
                // alone is shown plainly; no message shows nothing.
                if (!message.isNullOrEmpty()) {
                    if (!description.details.isNullOrEmpty()) {
                        MessageHelper.showReportableErrorMessage(this, description.message!!, description.details!!)
                    } else {
                        MessageHelper.showMessage(this, description.message!!)
                    }
                }
            }

            // start location service
            startLocationService()

            // Set only after a full successful load; onStart and onResume use it to decide whether
            // to restart the location service and watch the network.
            isUserAndMapLoaded = true

            // hide the menu button
            backupMenuButton?.visibility = View.GONE

            // hide the workspace and meeting room items until their configuration is checked
            bottomNavigation?.menu?.let {
                // The workspace and meeting room tabs start hidden and are shown again only by the
                // asynchronous configuration checks started below.
                for (i in 0 until it.size()) {
                    val item = it.getItem(i)
                    if (item.itemId == R.id.action_book_workspace || item.itemId == R.id.action_meeting_rooms) {
                        item.isVisible = false
                    }
                }
            }

            bottomNavigation?.visibility = View.VISIBLE

            showMapFragment()

            updateBottomNavigationIfHotelsConfigured()
            updateBottomNavigationIfMtgRoomsConfigured()

            // Feature caching runs in the background; only success is logged and nothing waits for
            // it.
            MapManager.getInstance().cacheAllFeatures().successUi {
                Log.d(TAG, "All features cached")
            }
        }.failUi { err ->
            hideProgressSpinner()
            // The stored map id is cleared on any failure so the next start does not try the same
            // map again.
            clearMapItemId()

            // A map file that does not exist produces no message, but it always returns the user
            // to the map list; any other error shows a message and returns to the list only if the
            // list was showing when loading began.
            val fileDoesNotExistError = (err is FileDoesNotExistException)

            if (!fileDoesNotExistError) {
                var details: String? = null
                val message: String

                if (err is OverrideMessageException) {
                    details = err.details
                    message = err.message ?: getString(R.string.map_loading_failed)
                } else {
                    message = getString(R.string.map_loading_failed)
                }

                Log.e(TAG, "Error loading map: $message: ${details ?: ""}")

                if (!details.isNullOrEmpty()) {
                    MessageHelper.showReportableErrorMessage(this, message, details)
                } else {
                    MessageHelper.showMessage(this, message)
                }
            }

            if (isMapListShown || fileDoesNotExistError) {
                // show the menu button
                backupMenuButton?.visibility = View.VISIBLE

                // show the Map List panel
                NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.MAP_LIST_SHOWN)
            }
        }
    }

    /**
     * Runs only when the map has a units layer; otherwise the workspace tab stays hidden from
     * loadMap. The check is asynchronous: HotelsNavigationVisibility handles its result, and a
     * failed check hides the tab.
     */
    private fun updateBottomNavigationIfHotelsConfigured() {
        val unitsLayer = MapManager.getInstance().indoorsMap?.unitsLayer
        if (unitsLayer != null) {
            bottomNavigation?.menu?.let {
                for (i in 0 until it.size()) {
                    val item = it.getItem(i)
                    if (item.itemId == R.id.action_book_workspace) {
                        unitsLayer.doesUnitsLayerContainHotels().successUi(HotelsNavigationVisibility(item)).failUi {
                            item.isVisible = false
                        }
                    }
                }
            }
        }
    }

    private fun updateBottomNavigationIfMtgRoomsConfigured() {
        val unitsLayer = MapManager.getInstance().indoorsMap?.unitsLayer
        if (unitsLayer != null) {
            bottomNavigation?.menu?.let {
                for (i in 0 until it.size()) {
                    val item = it.getItem(i)
                    if (item.itemId == R.id.action_meeting_rooms) {
                        // Visitor users never get the meeting room tab; for other users the
                        // asynchronous units layer check decides, and a failed check hides it.
                        if (PortalManager.getInstance().isVisitorUser(this)) {
                            item.isVisible = false
                        } else {
                            unitsLayer.doesUnitsLayerContainMeetingRooms().successUi(MeetingRoomsNavigationVisibility(item)).failUi {
                                item.isVisible = false
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears only the map id and its timestamp, leaving the stored credential in place, unlike
     * clearAppPreferences.
     */
    internal fun clearMapItemId() {
        Log.d(TAG, "Clear map itemId!")

        AppSharedPreferences.setMapItemId(this, "")
        AppSharedPreferences.setMapModifiedTimestamp(this, 0)
    }

    /**
     * Called from onResume with a loaded map. It needs a portal with a URL and a stored map id;
     * the reachability check runs on a worker thread, and an unreachable portal or a failed check
     * ends it without any message.
     */
    private fun checkMapInPortal() {
        val mapItemId = AppSharedPreferences.getMapItemId(this) ?: ""

        val portal = PortalManager.getInstance().arcGISPortal
        val portalUrl = portal?.uri

        if (PortalManager.getInstance().arcGISPortal != null && portalUrl != null) {
            if (mapItemId.isNotEmpty()) {
                task {
                    // check if the portal can be reached
                    CheckMapInPortalLambda(portalUrl)()
                }.success { reachable ->
                    if (reachable) {
                        val portalItem = PortalItem(PortalManager.getInstance().arcGISPortal, mapItemId)

                        Log.d(TAG, "Check map $mapItemId in portal")

                        // Reached from the task's success callback; loadMapPortalItem switches
                        // back to the UI thread through successUi.
                        loadMapPortalItem(portalItem, mapItemId, portalUrl)
                    }
                }
            }
        } else {
            Log.e(TAG, "Portal is null!")
        }
    }

    /**
     * Only prompts for an update: with a network and a newer portal item, askToUpdateMap is shown
     * with its defaults, so choosing "Later" keeps the map already on screen. Load failures are
     * only logged.
     */
    private fun loadMapPortalItem(portalItem: PortalItem, mapItemId: String, portalUrl: String) {
        // load the portal item
        PortalManager.getInstance().loadPortalItem(portalItem).successUi {
            val localFileName = PortalManager.getInstance().getFileNameForItem(this, mapItemId)
            val portalItemHelper = PortalItemHelper(portalItem, PortalItemListAdapter.MapGroup.CURRENT.ordinal)

            portalItemHelper.mmpkFileName = localFileName

            if (Utilities.isNetworkAvailable(this) && portalItemHelper.doesPortalItemNeedUpdate(this)) {
                askToUpdateMap(portalItem)
            }
        }.failUi {
            Log.w(TAG, "Unable to load map $mapItemId from portal $portalUrl: ${it.message}")
        }
    }

    /**
     * Device tracking is stopped while MapManager.currentMap still names the old map, before the
     * fragment is removed and the caches are cleared.
     */
    internal fun clearLoadedMap() {
        realm?.let {
            TrackingManager.getInstance().stopDeviceTrackingFeatureService(this, MapManager.getInstance().currentMap, it)
        }
        stopLocationService()

        bottomNavigation?.visibility = View.GONE

        removeMapFragment()
        clearAllCaches()
    }

    /**
     * Clears the map caches and any text or results held by the search panel, if it exists.
     */
    private fun clearAllCaches() {
        MapManager.getInstance().clearAllCaches()

        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_search)
        if (fragment is SearchFragment) {
            fragment.clearSearch()
        }
    }

    // map fragment
    private fun showMapFragment() {
        // A new MapFragment is created on every call, added to an empty container or replacing the
        // one already there. commitAllowingStateLoss does not throw when state has already been
        // saved, which can be the case when a load promise completes while the activity is
        // stopped.
        val transaction = supportFragmentManager.beginTransaction()

        val existingMapFragment = supportFragmentManager.findFragmentById(R.id.fragment_map)

        mapFragment = MapFragment.newInstance()

        if (existingMapFragment == null) {
            transaction.add(R.id.fragment_map, mapFragment!!)
        } else {
            transaction.replace(R.id.fragment_map, mapFragment!!)
        }

        transaction.commitAllowingStateLoss()
    }

    /**
     * The field is pointed at the fragment actually in the container; if there is none, no
     * transaction is committed. The removed fragment is no longer added, so onSaveInstanceState
     * skips it.
     */
    private fun removeMapFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        val existingMapFragment = supportFragmentManager.findFragmentById(R.id.fragment_map)
        mapFragment = existingMapFragment
        mapFragment?.let {
            transaction.remove(it)
            transaction.commitAllowingStateLoss()
        }
    }

    // search fragment
    private fun showSearchFragment(routeSearchType: String? = null) {
        // The map's own menu button is disabled while search is open and re-enabled in
        // hideSearchFragment. Arguments are replaced on each call, so a search without a route
        // type receives null arguments.
        val transaction = supportFragmentManager.beginTransaction()

        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)

        // disable the menu button on the map fragment
        disableMenuButton()

        searchFragment = supportFragmentManager.findFragmentById(R.id.fragment_search)

        if (searchFragment == null) {
            searchFragment = SearchFragment.newInstance()
            searchFragment?.arguments = makeRouteSearchBundle(routeSearchType)
            transaction.add(R.id.fragment_search, searchFragment!!)
        } else {
            (searchFragment as SearchFragment).arguments = makeRouteSearchBundle(routeSearchType)
            transaction.show(searchFragment as SearchFragment)
        }

        transaction.commit()
    }

    /**
     * "to" gives a Bundle holding routeSearchType "to"; null or "" gives null.
     */
    private fun makeRouteSearchBundle(routeSearchType: String? = null): Bundle? {
        var bundle: Bundle? = null

        if (!routeSearchType.isNullOrEmpty()) {
            bundle = Bundle()
            bundle?.putString("routeSearchType", routeSearchType)
        }

        return bundle
    }

    /**
     * The keyboard is dismissed first; if the search fragment was never created, the menu button
     * is not touched and nothing is committed.
     */
    private fun hideSearchFragment() {
        // remove keyboard if necessary
        Utilities.hideKeyboard(this)

        val transaction = supportFragmentManager.beginTransaction()
        searchFragment = supportFragmentManager.findFragmentById(R.id.fragment_search)

        searchFragment?.let {
            transaction.hide(it as SearchFragment)

            // enable the menu button on the map fragment
            enableMenuButton()

            transaction.commit()
        }
    }

    // map list fragment
    private fun showMapListFragment(message: String?) {
        // Same show pattern as the other panels: find the fragment in its container, create and
        // add it if absent, otherwise show it. A non-empty message flags that map id for update in
        // either case.
        val transaction = supportFragmentManager.beginTransaction()
        mapListFragment = supportFragmentManager.findFragmentById(R.id.fragment_map_list)

        if (mapListFragment == null) {
            val mapListFragment = MapListFragment.newInstance()
            if (!message.isNullOrEmpty()) {
                mapListFragment.updateMapItemId = message
            }
            this.mapListFragment = mapListFragment
            transaction.add(R.id.fragment_map_list, mapListFragment)
        } else {
            if (!message.isNullOrEmpty()) {
                (mapListFragment as MapListFragment).updateMapItemId = message
            }
            transaction.show(mapListFragment as MapListFragment)
        }

        transaction.commit()
    }

    /**
     * Hiding rather than removing keeps the list's state for the next SHOW_MAP_LIST; nothing is
     * committed if it was never added.
     */
    private fun hideMapListFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        mapListFragment = supportFragmentManager.findFragmentById(R.id.fragment_map_list)

        mapListFragment?.let {
            transaction.hide(it as MapListFragment)
            transaction.commit()
        }
    }

    // settings fragment
    private fun showSettingsFragment() {
        // Created on first use and only shown or hidden afterwards; the drawer button is handled
        // by the SHOW_SETTINGS and CLEAR_SETTINGS events, not here.
        val transaction = supportFragmentManager.beginTransaction()
        settingsFragment = supportFragmentManager.findFragmentById(R.id.fragment_settings)

        if (settingsFragment == null) {
            val settingsFragment = SettingsFragment.newInstance()
            this.settingsFragment = settingsFragment
            transaction.add(R.id.fragment_settings, settingsFragment)
        } else {
            transaction.show(settingsFragment as SettingsFragment)
        }

        transaction.commit()
    }

    /**
     * The keyboard is hidden first because the panel may have had focus on an input field.
     */
    private fun hideSettingsFragment() {
        // remove keyboard if necessary
        Utilities.hideKeyboard(this)

        val transaction = supportFragmentManager.beginTransaction()
        settingsFragment = supportFragmentManager.findFragmentById(R.id.fragment_settings)

        settingsFragment?.let {
            transaction.hide(it as SettingsFragment)
            transaction.commit()
        }
    }

    // about fragment
    private fun showAboutFragment() {
        // Created on first use and only shown or hidden afterwards.
        val transaction = supportFragmentManager.beginTransaction()
        aboutFragment = supportFragmentManager.findFragmentById(R.id.fragment_about)

        if (aboutFragment == null) {
            val aboutFragment = AboutFragment.newInstance()
            this.aboutFragment = aboutFragment
            transaction.add(R.id.fragment_about, aboutFragment)
        } else {
            transaction.show(aboutFragment as AboutFragment)
        }

        transaction.commit()
    }

    private fun hideAboutFragment() {
        // remove keyboard if necessary
        Utilities.hideKeyboard(this)

        val transaction = supportFragmentManager.beginTransaction()
        aboutFragment = supportFragmentManager.findFragmentById(R.id.fragment_about)

        aboutFragment?.let {
            transaction.hide(it as AboutFragment)
            transaction.commit()
        }
    }

    // calendars fragment
    private fun showCalendarsFragment() {
        // The calendars panel is shown without hiding the drawer button, yet CLEAR_CALENDARS
        // restores it from showMenuButton.
        val transaction = supportFragmentManager.beginTransaction()
        calendarsFragment = supportFragmentManager.findFragmentById(R.id.fragment_calendars)

        if (calendarsFragment == null) {
            val calendarSettingsFragment = CalendarSettingsFragment.newInstance()
            calendarsFragment = calendarSettingsFragment
            transaction.add(R.id.fragment_calendars, calendarSettingsFragment)
        } else {
            transaction.show(calendarsFragment as CalendarSettingsFragment)
        }

        transaction.commit()
    }

    private fun hideCalendarsFragment() {
        // remove keyboard if necessary
        Utilities.hideKeyboard(this)

        val transaction = supportFragmentManager.beginTransaction()
        calendarsFragment = supportFragmentManager.findFragmentById(R.id.fragment_calendars)

        calendarsFragment?.let {
            transaction.hide(it as CalendarSettingsFragment)
            transaction.commit()
        }
    }

    // disclaimer fragment
    private fun showDisclaimerFragment() {
        // Like calendars, SHOW_DISCLAIMER does not change the drawer button, while
        // CLEAR_DISCLAIMER restores it from showMenuButton.
        val transaction = supportFragmentManager.beginTransaction()
        disclaimerFragment = supportFragmentManager.findFragmentById(R.id.fragment_disclaimer)

        if (disclaimerFragment == null) {
            val disclaimerFragment = DisclaimerFragment.newInstance()
            this.disclaimerFragment = disclaimerFragment
            transaction.add(R.id.fragment_disclaimer, disclaimerFragment)
        } else {
            transaction.show(disclaimerFragment as DisclaimerFragment)
        }

        transaction.commit()
    }

    private fun hideDisclaimerFragment() {
        // remove keyboard if necessary
        Utilities.hideKeyboard(this)

        val transaction = supportFragmentManager.beginTransaction()
        disclaimerFragment = supportFragmentManager.findFragmentById(R.id.fragment_disclaimer)

        disclaimerFragment?.let {
            transaction.hide(it as DisclaimerFragment)
            transaction.commit()
        }
    }

    /**
     * Continues start-up after the permissions panel in the same way as a successful online
     * refresh: drawer button and drawer text first, then the stored map through setNewMap, or the
     * map list when none is stored.
     */
    fun permissionsAccepted() {
        // hide the permissions description fragment
        hidePermissionsFragment()
        // show the menu button
        backupMenuButton?.visibility = View.VISIBLE
        updateDrawerMenu()

        // load the saved map or navigate to the map list
        val mapItemId = AppSharedPreferences.getMapItemId(this)

        if (!mapItemId.isNullOrBlank()) {
            setNewMap(mapItemId)
        } else {
            NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.MAP_LIST_SHOWN)
        }
    }

    // event filters fragment
    private fun showEventFiltersFragment() {
        // Created on first use and only shown or hidden afterwards.
        val transaction = supportFragmentManager.beginTransaction()
        eventFiltersFragment = supportFragmentManager.findFragmentById(R.id.fragment_event_filters)

        if (eventFiltersFragment == null) {
            val eventsFilterFragment = EventsFilterFragment.newInstance()
            eventFiltersFragment = eventsFilterFragment
            transaction.add(R.id.fragment_event_filters, eventsFilterFragment)
        } else {
            transaction.show(eventFiltersFragment as EventsFilterFragment)
        }

        transaction.commit()
    }

    private fun hideEventFiltersFragment() {
        // remove keyboard if necessary
        Utilities.hideKeyboard(this)

        val transaction = supportFragmentManager.beginTransaction()
        eventFiltersFragment = supportFragmentManager.findFragmentById(R.id.fragment_event_filters)

        eventFiltersFragment?.let {
            transaction.hide(it as EventsFilterFragment)
            transaction.commit()
        }
    }

    // permissions fragment
    private fun showPermissionsFragment() {
        // commitAllowingStateLoss is used because this panel is shown from promise callbacks and
        // onActivityResult, which may run after state has been saved.
        val transaction = supportFragmentManager.beginTransaction()
        permissionsFragment = supportFragmentManager.findFragmentById(R.id.fragment_permission_description)

        if (permissionsFragment == null) {
            val permissionsDescriptionFragment = PermissionsFragment.newInstance()
            permissionsFragment = permissionsDescriptionFragment
            transaction.add(R.id.fragment_permission_description, permissionsDescriptionFragment)
        } else {
            transaction.show(permissionsFragment as PermissionsFragment)
        }

        transaction.commitAllowingStateLoss()
    }

    /**
     * Uses commitAllowingStateLoss like showPermissionsFragment, since onCreate and
     * permissionsAccepted can hide it at any point of the lifecycle.
     */
    private fun hidePermissionsFragment() {
        // remove keyboard if necessary
        Utilities.hideKeyboard(this)

        val transaction = supportFragmentManager.beginTransaction()
        permissionsFragment = supportFragmentManager.findFragmentById(R.id.fragment_permission_description)

        permissionsFragment?.let {
            transaction.hide(it as PermissionsFragment)
            transaction.commitAllowingStateLoss()
        }
    }

    // debug fragment
    private fun showDebugFragment() {
        // Created on first use; CLEAR_DEBUG hides it without dismissing the keyboard, unlike the
        // other panels.
        val transaction = supportFragmentManager.beginTransaction()
        debugFragment = supportFragmentManager.findFragmentById(R.id.fragment_debug)

        if (debugFragment == null) {
            val debugFragment = DebugFragment.newInstance()
            this.debugFragment = debugFragment
            transaction.add(R.id.fragment_debug, debugFragment)
        } else {
            transaction.show(debugFragment as DebugFragment)
        }

        transaction.commit()
    }

    private fun hideDebugFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        debugFragment = supportFragmentManager.findFragmentById(R.id.fragment_debug)

        debugFragment?.let {
            transaction.hide(it as DebugFragment)
            transaction.commit()
        }
    }

    // show or hide categories panel
    private fun showHideCategories() {
        // If categories are on top of the panel stack, the items are unchecked and the stack pops
        // to EXPLORE; any other top mode checks the items and pushes categories.
        when (NavigationManager.getInstance().panelNavigationPeek) {
            NavigationManager.MapMode.EXPLORE_CATEGORIES -> {
                setBottomNavigationItems(false)
                NavigationManager.getInstance().popPanelNavigationTo(NavigationManager.MapMode.EXPLORE)
            }
            else -> {
                setBottomNavigationItems(true)
                NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.EXPLORE_CATEGORIES)
            }
        }
    }

    // show or hide schedules panel
    private fun showHideSchedules() {
        // Same toggle as categories, for the schedules panel.
        when (NavigationManager.getInstance().panelNavigationPeek) {
            NavigationManager.MapMode.EXPLORE_SCHEDULES -> {
                setBottomNavigationItems(false)
                NavigationManager.getInstance().popPanelNavigationTo(NavigationManager.MapMode.EXPLORE)
            }
            else -> {
                setBottomNavigationItems(true)
                NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.EXPLORE_SCHEDULES)
            }
        }
    }

    // show or hide places panel
    private fun showHidePlaces() {
        // Same toggle as categories, for the places panel.
        when (NavigationManager.getInstance().panelNavigationPeek) {
            NavigationManager.MapMode.EXPLORE_PLACES -> {
                setBottomNavigationItems(false)
                NavigationManager.getInstance().popPanelNavigationTo(NavigationManager.MapMode.EXPLORE)
            }
            else -> {
                setBottomNavigationItems(true)
                NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.EXPLORE_PLACES)
            }
        }
    }

    // show or hide hotels panel
    private fun showHideWorkspaces() {
        // Three configurations: with the reservation model, the panel opens only when the layer's
        // data types are valid and the user has privileges (invalid types do nothing here); with
        // schedule emails it opens directly; otherwise the user is told the configuration could
        // not be checked, or that there is no network.
        if (MapManager.getInstance().useIndoorsReservationModel()) {
            if (IndoorsReservationModelHelper.getInstance().reservationsLayerHasValidDataTypes(this)) {
                val (hasPrivileges, errorReport) =
                    IndoorsReservationModelHelper.getInstance().checkPrivilegesAndGiveErrorDetails(this, ReservationsLayer.ReservationType.HOTEL)

                if (hasPrivileges) {
                    doShowHideWorkspaces()
                } else {
                    MessageHelper.showReportableErrorMessage(
                        this, getString(R.string.cannot_book_hotel_error_title), errorReport, getString(R.string.info)
                    )
                }
            }
        } else if (MapManager.getInstance().hotelsContainsScheduleEmails) {
            doShowHideWorkspaces()
        } else {
            if (Utilities.isNetworkAvailable(this)) {
                val mapName = MapManager.getInstance().indoorsMap?.itemName

                // show an alert that the configuration could not be validated
                MessageHelper.showReportableErrorMessage(
                    this,
                    getString(R.string.cannot_book_workspace_no_configuration),
                    String.format(
                        getString(R.string.reportable_message_no_workspace_configuration),
                        mapName,
                        getString(R.string.reportable_error_microsoft_workspace_configuration),
                        getString(R.string.reportable_error_reservations_configuration)
                    ),
                    getString(R.string.info)
                )
            } else {
                MessageHelper.showMessage(this, getString(R.string.unable_to_find_workspaces_no_network))
            }
        }
    }

    /**
     * EXPLORE_WORKSPACES or AVAILABLE_WORKSPACES_SHOWN on top closes the panel and, with the
     * reservation model, resets the layer. Any other mode resets times, filters and stored
     * workspace preferences before opening, so each opening starts from defaults.
     */
    private fun doShowHideWorkspaces() {
        when (NavigationManager.getInstance().panelNavigationPeek) {
            NavigationManager.MapMode.EXPLORE_WORKSPACES -> {
                setBottomNavigationItems(false)
                NavigationManager.getInstance().popPanelNavigationTo(NavigationManager.MapMode.EXPLORE)

                if (MapManager.getInstance().useIndoorsReservationModel()) {
                    // update the reservations layer for the closed panel
                    IndoorsReservationModelHelper.getInstance().setReservationsLayerVisibilityWhenPanelClosed()
                }
            }
            NavigationManager.MapMode.AVAILABLE_WORKSPACES_SHOWN -> {
                setBottomNavigationItems(false)
                NavigationManager.getInstance().popPanelNavigationTo(NavigationManager.MapMode.EXPLORE)

                if (MapManager.getInstance().useIndoorsReservationModel()) {
                    // update the reservations layer for the closed panel
                    IndoorsReservationModelHelper.getInstance().setReservationsLayerVisibilityWhenPanelClosed()
                }
            }
            else -> {
                setBottomNavigationItems(true)

                ListHotelManager.setDefaultCheckInOutTimes(applicationContext)
                ListHotelManager.clearSelectedEquipmentFilter()

                // remove the Workspaces preferences
                AppSharedPreferences.removeHotelPreferences(this)

                // save the current user's assigned area (if available) as a filter
                MapManager.getInstance().indoorsMap?.peopleLayer?.currentUsersOnlyAssignedHotelArea?.let {
                    // The user's single assigned area becomes the only area filter, as a map of
                    // one areaId to its areaName.
                    AppSharedPreferences.setWorkspaceAreaTypes(this, mapOf(Pair(it.areaId, it.areaName)))
                }

                // show the Workspaces panel
                NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.EXPLORE_WORKSPACES)
            }
        }
    }

    // show or hide meeting rooms panel
    private fun showHideMeetingRooms() {
        // Same three configuration cases as showHideWorkspaces, checked for meeting room
        // reservations.
        if (MapManager.getInstance().useIndoorsReservationModel()) {
            if (IndoorsReservationModelHelper.getInstance().reservationsLayerHasValidDataTypes(this)) {
                val (hasPrivileges, errorReport) =
                    IndoorsReservationModelHelper.getInstance().checkPrivilegesAndGiveErrorDetails(this, ReservationsLayer.ReservationType.MEETING_ROOM)

                if (hasPrivileges) {
                    doShowHideMeetingRooms()
                } else {
                    MessageHelper.showReportableErrorMessage(
                        this, getString(R.string.cannot_book_meeting_rooms_error_title), errorReport, getString(R.string.info)
                    )
                }
            }
        } else if (MapManager.getInstance().meetingRoomsContainsScheduleEmails) {
            doShowHideMeetingRooms()
        } else {
            if (Utilities.isNetworkAvailable(this)) {
                val mapName = MapManager.getInstance().indoorsMap?.itemName

                // show an alert that the configuration could not be validated
                MessageHelper.showReportableErrorMessage(
                    this,
                    getString(R.string.cannot_book_workspace_no_configuration),
                    String.format(
                        getString(R.string.reportable_message_no_workspace_configuration),
                        mapName,
                        getString(R.string.reportable_error_microsoft_workspace_configuration),
                        getString(R.string.reportable_error_reservations_configuration)
                    ),
                    getString(R.string.info)
                )
            } else {
                MessageHelper.showMessage(this, getString(R.string.unable_to_find_workspaces_no_network))
            }
        }
    }

    /**
     * Only AVAILABLE_MEETING_ROOMS_SHOWN on top counts as open; opening resets times, equipment
     * and stored preferences before pushing the panel.
     */
    private fun doShowHideMeetingRooms() {
        when (NavigationManager.getInstance().panelNavigationPeek) {
            NavigationManager.MapMode.AVAILABLE_MEETING_ROOMS_SHOWN -> {
                setBottomNavigationItems(false)
                NavigationManager.getInstance().popPanelNavigationTo(NavigationManager.MapMode.EXPLORE)

                if (MapManager.getInstance().useIndoorsReservationModel()) {
                    // update the reservations layer for the closed panel
                    IndoorsReservationModelHelper.getInstance().setReservationsLayerVisibilityWhenPanelClosed()
                }
            }
            else -> {
                setBottomNavigationItems(true)

                ListMeetingRoomsManager.setDefaultStartEndTimes()
                ListMeetingRoomsManager.clearSelectedEquipment()

                // remove the Meeting Rooms preferences
                AppSharedPreferences.removeMeetingRoomsPreferences(this)

                // show the Meeting Rooms panel
                NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.AVAILABLE_MEETING_ROOMS_SHOWN)

                // The reservations layer is updated after the push, once the panel is on top of
                // the stack.
                if (MapManager.getInstance().useIndoorsReservationModel()) {
                    // update the reservations layer for the opened panel
                    IndoorsReservationModelHelper.getInstance().setReservationsLayerWhenPanelOpened()
                }
            }
        }
    }

    /**
     * Back is handled entirely by the panel stack: at EXPLORE the stack is reset and the task
     * moved to the background, so the activity is kept alive rather than finished; categories go
     * up one level or back to EXPLORE; the map list is asked to close; any other mode pops one
     * panel.
     */
    override fun onBackPressed() {
        when (NavigationManager.getInstance().panelNavigationPeek) {
            NavigationManager.MapMode.EXPLORE -> {
                // reset the panels stack and close the app
                NavigationManager.getInstance().initPanelsStack()

                this.moveTaskToBack(true)
            }
            NavigationManager.MapMode.EXPLORE_CATEGORIES -> {
                // the back button should either go back to the category list, or if on the top level,
                // back to the Explore panel
                if (NavigationManager.getInstance().isDisplayingTopLevelCategories) {
                    NavigationManager.getInstance().popPanelNavigationTo(NavigationManager.MapMode.EXPLORE)
                } else {
                    EventBus.getDefault().post(UIEvent("CATEGORY_GO_BACK"))
                }
            }
            NavigationManager.MapMode.MAP_LIST_SHOWN -> EventBus.getDefault().post(UIEvent("MAP_LIST_ASK_CLOSE"))
            else -> {
                NavigationManager.getInstance().popPanelNavigation()
            }
        }

        // the superclass method is not called
    }

    // APP BAR
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Sort and search are tinted with the brand colour and shown only while the map list is on
        // top of the panel stack.
        menuInflater.inflate(R.menu.map_list_menu, menu)

        val sortItem = menu?.findItem(R.id.action_sort)
        sortItem?.icon?.setTint(BrandingManager.getInstance().secondaryColor)

        val searchItem = menu?.findItem(R.id.action_search)
        searchItem?.icon?.setTint(BrandingManager.getInstance().secondaryColor)

        if (NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.MAP_LIST_SHOWN) {
            sortItem?.isVisible = true
            searchItem?.isVisible = true
        } else {
            sortItem?.isVisible = false
            searchItem?.isVisible = false
        }

        // correct the layout direction for phones set to RTL
        if (Utilities.isPhoneSetToRTL()) {
            searchItem?.actionView?.layoutDirection = View.LAYOUT_DIRECTION_LOCALE
            sortItem?.actionView?.layoutDirection = View.LAYOUT_DIRECTION_LOCALE
        } else {
            searchItem?.actionView?.layoutDirection = View.LAYOUT_DIRECTION_LTR
            sortItem?.actionView?.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home mirrors onBackPressed for the map list and other panels and returns true so the
            // event goes no further.
            android.R.id.home -> {
                if (NavigationManager.getInstance().panelNavigationPeek == NavigationManager.MapMode.MAP_LIST_SHOWN) {
                    EventBus.getDefault().post(UIEvent("MAP_LIST_ASK_CLOSE"))
                } else {
                    NavigationManager.getInstance().popPanelNavigation()
                }

                return true
            }
            // Search and sort only post events for the map list; they fall through to the
            // superclass afterwards.
            R.id.action_search -> {
                EventBus.getDefault().post(UIEvent("MAP_LIST_SHOW_SEARCH"))
            }
            R.id.action_sort -> {
                EventBus.getDefault().post(UIEvent("MAP_LIST_SHOW_SORT"))
            }
        }

        return super.onOptionsItemSelected(item)
    }

    // call a service method using the action name
    private fun sendCommandToLocationService(action: String, alwaysSendCommand: Boolean = false) {
        // Start actions are dropped without location permission, while stop actions always pass
        // this check. A command is sent only when forced, while in the foreground, or below
        // Android O; for example stopLocationService from onStop on API 26+ runs after onPause set
        // isAppInBackground, so it is not sent, whereas onDestroy forces it.
        if (!Utilities.hasPermissionToAccessLocation(this) && LocationService.startActions.contains(action)) {
            return
        }

        val intent = Intent(this, LocationService::class.java)
        intent.action = action

        if (alwaysSendCommand || !TrackingManager.getInstance().isAppInBackground || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(intent)
        }
    }

    /**
     * Device tracking starts together with the location service only when tracking is configured;
     * otherwise the location service starts alone.
     */
    private fun startLocationService() {
        val trackingManager = TrackingManager.getInstance()

        if (trackingManager.isDeviceTrackingConfigured(applicationContext)) {
            Log.d(TAG, "Start IPS in foreground and device tracking")
            sendCommandToLocationService("ACTION_START_LOCATION_SERVICE_AND_DEVICE_TRACKING")
        } else {
            Log.d(TAG, "Start IPS")
            sendCommandToLocationService("START_LOCATION_SERVICE_ACTION")
        }
    }

    /**
     * forceStop is true only from onDestroy, letting the command through while the app is in the
     * background.
     */
    private fun stopLocationService(forceStop: Boolean = false) {
        Log.d(TAG, "Stop IPS")
        sendCommandToLocationService("STOP_LOCATION_SERVICE_ACTION", forceStop)
    }

    /**
     * Subject to the same background rule as other commands, so a request made while in the
     * background on Android O or later is not sent.
     */
    private fun startDeviceTracking() {
        Log.d(TAG,"Start DeviceTracking")
        sendCommandToLocationService("ACTION_START_DEVICE_TRACKING")
    }

    private fun stopDeviceTracking() {
        Log.d(TAG,"Stop DeviceTracking")
        sendCommandToLocationService("ACTION_STOP_DEVICE_TRACKING")
    }

    /**
     * No effect when the map fragment or its view does not exist yet.
     */
    private fun disableMenuButton() {
        mapFragment?.view?.findViewById<View>(R.id.button_menu)?.isEnabled = false
    }

    private fun enableMenuButton() {
        mapFragment?.view?.findViewById<View>(R.id.button_menu)?.isEnabled = true
    }

    // apply the branding to the UI elements
    private fun applyBranding() {
        // Runs once from onCreate after the views are bound, so every view referenced here must
        // already be assigned.
        val primary = BrandingManager.getInstance().primaryColor
        val secondary = BrandingManager.getInstance().secondaryColor
        val secondaryStateList = BrandingManager.getColorStateList(secondary)
        val secondaryOnWhite = BrandingManager.getInstance().onWhiteColor

        // status bar
        Utilities.setStatusBarColor(window, primary)
        // main layout
        mainLayout?.setBackgroundColor(primary)
        // splash screen
        BrandingManager.getInstance().applySplashScreenImage(splashScreenImageView)
        // powered by indoors
        if (BrandingManager.getInstance().hasSplashScreenImageUrl()) {
            // A custom splash image gets the powered-by badge tinted with the secondary colour;
            // the default splash uses the logo drawable tinted white.
            poweredByIndoorsImageView?.setImageResource(R.drawable.ic_powered_by_indoors)
            BrandingManager.setIconTint(poweredByIndoorsImageView, secondary)
        } else {
            poweredByIndoorsImageView?.setImageResource(R.drawable.esri_logo)
            BrandingManager.setIconTint(poweredByIndoorsImageView, ContextCompat.getColor(this, R.color.colorWhite))
        }
        // nav header layout
        navHeaderLayout?.setBackgroundColor(primary)
        BrandingManager.setIconTint(userIcon, secondary)
        BrandingManager.getInstance().applyMenuImage(navHeaderImage)
        usernameTextView?.setTextColor(secondary)
        fullNameTextView?.setTextColor(secondary)
        // navigation ui items
        logoutButton?.backgroundTintList = secondaryStateList
        logoutButton?.setTextColor(secondaryStateList)
        // bottom navigation
        val colorPrimaryText = ContextCompat.getColor(applicationContext, R.color.colorText)
        // The bottom bar colours depend on checked state, which is why setBottomNavigationItems
        // toggling isCheckable changes how the tabs look.
        val whiteCheckableStateList = BrandingManager.getCheckedColorStateList(secondaryOnWhite, colorPrimaryText)
        bottomNavigation?.itemIconTintList = whiteCheckableStateList
        bottomNavigation?.itemTextColor = whiteCheckableStateList
    }

    /**
     * Only one callback is registered at a time. onAvailable runs on a connectivity thread and
     * checks availability again before asking MapManager to load pending layers; registration
     * errors are logged rather than thrown.
     */
    private fun registerNetworkCallback() {
        // react to connection changes
        if (networkCallback == null) {
            try {
                val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        if (applicationContext != null && Utilities.isNetworkAvailable(applicationContext)) {
                            networkConnectionIsAvailable()
                        }
                    }
                }
                networkCallback = callback
                callback.let { connectivityManager.registerDefaultNetworkCallback(it) }
            } catch (e: Exception) {
                Log.w(TAG, "Unable to register network callback: ${e.message}")
            }
        }
    }

    /**
     * Clearing the field lets registerNetworkCallback add a fresh callback on the next onResume or
     * map load.
     */
    private fun unregisterNetworkCallback() {
        try {
            networkCallback?.apply {
                val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                connectivityManager.unregisterNetworkCallback(this)
                networkCallback = null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Unable to unregister network callback: ${e.message}")
        }
    }

    /**
     * Loads layers that could not be loaded while the connection was down.
     */
    private fun networkConnectionIsAvailable() {
        MapManager.getInstance().checkIfLayersNeedToBeLoaded(applicationContext)
    }

    // show the progress spinner
    private fun showProgressSpinner(): Unit {
        // runOnUiThread runs at once on the main thread and posts otherwise, so promise callbacks
        // on worker threads can call this.
        runOnUiThread {
            progressBarHolder?.visibility = View.VISIBLE
        }
    }

    // hide the progress spinner
    internal fun hideProgressSpinner(): Unit {
        runOnUiThread {

            progressBarHolder?.visibility = View.GONE

        }
    }

    // remove map package when portal item is not shared or has been deleted
    internal fun removeUnsharedOrDeletedMmpk(itemId: String) {
        // Deletes the local map package on a worker thread; an item with no local file name is
        // skipped, and the result of delete is not checked.
        applicationContext?.let { context ->
            task {
                // delete the local map package file
                val fileName = PortalManager.getInstance().getFileNameForItem(context, itemId)
                fileName?.let { File(it).delete() }
            }
        }
    }
}
