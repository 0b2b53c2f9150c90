/*
 * Shows the portal's map items in a RecyclerView and loads them through PortalManager when the
 * fragment starts, when the user swipes to refresh and when it is shown again. A Realm instance
 * opened in onStart and closed in onStop is needed for loading; loading returns early when it is
 * null. UIEvent actions from EventBus, registered between onResume and onPause, close the panel,
 * open the search field or open the sort dialog. Closing or refreshing while downloads run first
 * asks for confirmation and cancels them. After each load, a requested item or a sole undownloaded
 * item starts downloading automatically.
 */
package com.esri.indoors.fragment

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.indoors.R
import com.esri.indoors.adapter.PortalItemListAdapter
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.SwipeToDeleteCallback
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.managers.PortalManager
import com.esri.indoors.models.PortalItemHelper
import io.realm.Realm
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MapListFragment : Fragment() {

    // Tracks the SwipeRefreshLayout
    internal var swipeRefreshLayout: SwipeRefreshLayout? = null

    // Recycler view adapter for Maps
    internal var portalItemListAdapter: PortalItemListAdapter? = null

    /**
     * onStop sets goingToBackground, and onResume turns it into resumingFromBackground; within
     * this class resumingFromBackground is only ever set to true.
     */
    var resumingFromBackground = false
    var goingToBackground = false

    /**
     * Gets its adapter lazily, on the first showPortalItems call.
     */
    private var mapsList: RecyclerView? = null
    private var actionToolBar: Toolbar? = null
    private var searchViewLayout: RelativeLayout? = null
    private var searchView: SearchView? = null
    private var searchHintText: TextView? = null
    private var searchCloseButton: ImageView? = null

    // Map to download automatically once the list is shown
    var updateMapItemId: String? = null

    /**
     * Valid only between onStart and onStop; updateMapList returns and showPortalItems does
     * nothing while it is null.
     */
    var realm: Realm? = null

    /**
     * Only finds views and configures the list here; listeners and data are set in onStart, since
     * they depend on the Realm opened there.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val mapListView = inflater.inflate(R.layout.fragment_map_list, container, false)

        mapsList = mapListView?.findViewById(R.id.map_list_view)
        mapsList?.layoutManager = LinearLayoutManager(context)
        swipeRefreshLayout = mapListView?.findViewById(R.id.swipe_refresh)
        actionToolBar = mapListView?.findViewById(R.id.action_toolbar)
        searchViewLayout = mapListView?.findViewById(R.id.search_layout)
        searchCloseButton = mapListView?.findViewById(R.id.search_back_button)
        searchHintText = mapListView?.findViewById(R.id.search_hint_text)
        searchView = mapListView?.findViewById(R.id.search_view)

        // disable the change animations of the list items
        val itemAnim = mapsList!!.itemAnimator
        (itemAnim as DefaultItemAnimator).supportsChangeAnimations = false

        return mapListView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs here rather than in onCreateView because setSupportActionBar needs the host
        // activity; branding follows so it styles the toolbar once it is installed.
        setupToolbar()
        applyBranding()
    }

    override fun onResume() {
        super.onResume()

        // register for eventbus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // Marks a return from onStop rather than a plain first resume.
        if (goingToBackground) {
            resumingFromBackground = true
            goingToBackground = false
        }
    }

    override fun onPause() {
        super.onPause()

        if (EventBus.getDefault().isRegistered(this)) {
            // removeAllStickyEvents clears every sticky event on the default bus, not only those
            // meant for this fragment.
            EventBus.getDefault().removeAllStickyEvents()
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Delivered on the main thread, so it can show dialogs and change views directly; actions
     * other than the three strings below are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UIEvent) {

        // handles the events on the main thread
        when (event.action) {
            "MAP_LIST_ASK_CLOSE" -> {

                val adapter = portalItemListAdapter
                val currentActivity = activity
                // Pops at once without asking when there is no activity, no adapter yet, or no
                // download running.
                if (currentActivity == null || adapter == null || !adapter.areDownloadsRunning()) {
                    NavigationManager.getInstance().popPanelNavigation()
                    return
                }

                // download is happening and the user hit a button to close
                // so show warning that we will stop if they continue

                // Display a confirmation message
                AlertDialog.Builder(currentActivity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle(currentActivity.getString(R.string.info))
                        .setMessage(currentActivity.getString(R.string.map_list_close))
                        .setPositiveButton(currentActivity.resources.getString(R.string.ok)) { dialogInterface, which ->

                            adapter.clearAllDownloadPortalItemPromises()
                            // The panel is popped only after the downloads are cancelled; the
                            // negative button leaves the fragment open with downloads running.
                            NavigationManager.getInstance().popPanelNavigation()

                        }
                        .setNegativeButton(currentActivity.resources.getString(R.string.cancel), null)
                        .show()
            }
            "MAP_LIST_SHOW_SEARCH" -> showSearchField()
            "MAP_LIST_SHOW_SORT" -> showSortDialog()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Reclaims the action bar for this fragment's toolbar and reloads; refreshMapList also
        // closes the search field.
        if (!hidden) {
            setupToolbar()
            refreshMapList()
        }
    }

    override fun onStop() {
        super.onStop()
        goingToBackground = true
        // Paired with the Realm.getDefaultInstance call in onStart, so each start/stop cycle opens
        // and closes one instance.
        realm?.close()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stop any running downloads
        val portalItemListAdapter = this.portalItemListAdapter
        // Cancels downloads only when some are running, so a fragment destroyed with no adapter
        // does nothing here.
        if (portalItemListAdapter != null && portalItemListAdapter.areDownloadsRunning()) {
            portalItemListAdapter.clearAllDownloadPortalItemPromises()
        }

        realm?.close()
    }

    override fun onStart() {
        super.onStart()

        // Must be opened before updateMapList at the end of this method, which returns early
        // without it.
        realm = Realm.getDefaultInstance()

        swipeRefreshLayout?.setOnRefreshListener {
            // reload the map list from the portal

            val adapter = portalItemListAdapter
            val currentActivity = activity

            // Same rule as the close action: with no running download, the refresh proceeds
            // without a prompt.
            if (currentActivity == null || adapter == null || !adapter.areDownloadsRunning()) {
                updateMapList()
                return@setOnRefreshListener
            }

            // download is happening and the user is going to refresh
            // so show warning that we will stop if they continue

            // Display a confirmation message
            AlertDialog.Builder(currentActivity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle(currentActivity.getString(R.string.info))
                    .setMessage(currentActivity.getString(R.string.map_list_close))
                    .setPositiveButton(currentActivity.resources.getString(R.string.ok)) { dialogInterface, which ->

                        adapter.clearAllDownloadPortalItemPromises()
                        // The reload runs only after pending downloads are cancelled.
                        updateMapList()

                    }
                    .setNegativeButton(currentActivity.resources.getString(R.string.cancel)) { dialogInterface, which ->
                        swipeRefreshLayout?.isRefreshing = false
                    }
                    .setOnCancelListener {
                        swipeRefreshLayout?.isRefreshing = false
                    }
                    .show()
        }

        // setup the search view
        searchViewLayout?.visibility = View.GONE

        if (searchView != null) {
            val act = activity
            val rsc = act?.resources
            val query = rsc?.getString(R.string.map_search_query_hint)
            searchView?.queryHint = query
        }

        searchHintText?.visibility = View.GONE
        searchView?.isIconified = true

        // remove the search_plate background
        val idSearchPlate = searchView?.context?.resources?.getIdentifier("android:id/search_plate", null, null)
        if (idSearchPlate != null) {
            val searchPlate = searchView?.findViewById<View>(idSearchPlate)
            searchPlate?.setBackgroundColor(Color.TRANSPARENT)
        }

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            // An empty query calls clearSelection instead of filtering; returning false leaves
            // SearchView's default handling in place.
            override fun onQueryTextChange(newText: String?): Boolean {

                if (newText.isNullOrEmpty()) {
                    portalItemListAdapter?.clearSelection()
                }
                else {
                    portalItemListAdapter?.filter?.filter(newText);
                }

                return false
            }
        })

        // A tap on the collapsed view expands it and hides the overlay hint text.
        searchView?.setOnClickListener({ view ->
            val v = view as SearchView

            if (v.isIconified == true) {
                v.isIconified = false
                searchHintText?.visibility = View.INVISIBLE
            }
        })

        searchView?.setOnQueryTextFocusChangeListener { view, hasFocus ->

            val v = view as SearchView

            // Losing focus collapses the view and shows the hint again only when the query is
            // empty; typed text keeps it expanded.
            if (hasFocus) {
                searchHintText?.visibility = View.INVISIBLE
                v.isIconified = false
            } else {
                if (v.query != null) {
                    val xtext = v.query
                    val len = xtext.length

                    if (len == 0) {
                        v.clearFocus()
                        v.isIconified = true
                        searchHintText?.visibility = View.VISIBLE
                    }
                }
            }
        }

        searchCloseButton?.setOnClickListener {
            hideSearchField()
        }

        // populate the portal maps
        updateMapList()
    }

    // loads the portal map list
    internal fun updateMapList() {

        // Returns without touching the spinner when the host isn't an AppCompatActivity or the
        // Realm is closed.
        val currentActivity = activity as? AppCompatActivity ?: return
        val realmVal = realm ?: return

        swipeRefreshLayout?.isRefreshing = true

        // The result is passed to selectPortalItems, which receives the flag along with the
        // activity and Realm.
        val networkAvailable = Utilities.isNetworkAvailable(currentActivity)

        // select the portal items, passing whether the network is available
        PortalManager.getInstance().selectPortalItems(currentActivity, realmVal, networkAvailable)
                .successUi { portalItems ->
                    Log.d(TAG, "Total mmpks: " + portalItems.size)
                    // The ui callbacks run on the main thread, so the list can be updated here
                    // directly.
                    showPortalItems(portalItems)
                }
                .alwaysUi {
                    // Runs on success and on failure alike, so the spinner always stops once the
                    // promise settles.
                    swipeRefreshLayout?.isRefreshing = false
                }
                .failUi { ex ->
                    showPortalItems(emptyList())
                    // On failure an empty list is shown, so stale entries are cleared and the
                    // follow-up checks still run.
                    Log.e(TAG, "Error loading maps from portal: " + ex.message)
                }
    }

    /**
     * Builds the adapter once, then on each later call only replaces its data and re-runs the
     * search, the pending download and the warning checks.
     */
    private fun showPortalItems(portalItems: List<PortalItemHelper>) {

        val currentActivity = activity as? AppCompatActivity ?: return

        val realmVal = realm

        if (realmVal != null) {

            // Creating the adapter only once also attaches a single ItemTouchHelper; attaching one
            // per load would stack swipe handlers.
            if (portalItemListAdapter == null) {

                // add the list of maps
                val adapter = PortalItemListAdapter(currentActivity, realmVal)
                portalItemListAdapter = adapter
                mapsList?.adapter = adapter

                // enable swipe to delete
                val swipeHandler = ItemTouchHelper(SwipeToDeleteCallback(adapter))
                swipeHandler.attachToRecyclerView(mapsList)
            }

            // give the data to the adapter
            portalItemListAdapter?.setAllListData(portalItems, true)

            // re-apply any existing search query
            val query = if (searchView != null && !searchView!!.isIconified) searchView!!.query else null
            // The query counts only while the search view is expanded; for example, typing a term
            // and then refreshing filters the new items by that term again.
            if (query != null && query.isNotEmpty()) {
                portalItemListAdapter?.filter?.filter(query);
            }
            else {
                portalItemListAdapter?.clearSelection()
            }

            // start the download of the map to update
            if (!updateMapItemId.isNullOrEmpty()) {
                // updateMapItemId is cleared only when the item is found, so an id missing from
                // this result is retried on the next load.
                val pos = portalItemListAdapter?.getPortalItemPosition(updateMapItemId ?: "")
                if (pos != null) {
                    portalItemListAdapter?.startDownloadAutomatically(pos)
                    mapsList?.scrollToPosition(pos)
                    updateMapItemId = null
                }
            }

            // determine if we should show a warning message
            showAlertIfNoMapsDownloaded(portalItems)

            // Runs after the warning; the warning needs more than one item and this needs exactly
            // one, so at most one of them acts on a given list.
            handleIfOnlyOneMapAvailableToDownload(portalItems)
        }
    }

    // If there's only one map available for download, then initiate the download automatically
    private fun handleIfOnlyOneMapAvailableToDownload(portalItems: List<PortalItemHelper>) {

        // An empty list or a list of two or more items returns here.
        if (portalItems.size != 1) {
            return
        }

        // check if the maps are on the device
        val isOnDevice = PortalManager.getInstance().isMobileMapPackageOnDevice(context,
                portalItems.firstOrNull()?.mmpkFileName)

        // With one item already on the device nothing starts; otherwise it downloads and the list
        // scrolls to it.
        if (!isOnDevice) {
            val pos = portalItemListAdapter?.getPortalItemPosition(portalItems.firstOrNull()?.getPortalItemId() ?: "")
            if (pos != null) {
                portalItemListAdapter?.startDownloadAutomatically(pos)
                mapsList?.scrollToPosition(pos)
                updateMapItemId = null
            }
        }
    }

    // Checks map ids for nulls before passing them to PortalManager method to verify if any maps are on device
    private fun showAlertIfNoMapsDownloaded(portalItems: List<PortalItemHelper>) {

        // Items without a file name are dropped; for example, three items with one null name give
        // two names to check.
        val mobileMapPackageIds = portalItems.mapNotNull { it.mmpkFileName }

        // show a message indicating how to download a map if none of the maps are on the device
        if (portalItems.size > 1 && !PortalManager.getInstance().areAnyMobilePackagesOnDevice(context,
                        mobileMapPackageIds)) {

            // map download instructions;
            MessageHelper.showMessage(activity,
                    getString(R.string.download_map_get_started_message))
        }
    }

    /**
     * Expanding the view also fires the focus listener above, which hides the hint.
     */
    private fun showSearchField() {

        searchViewLayout?.visibility = View.VISIBLE
        searchView?.isIconified = false
    }

    private fun hideSearchField() {

        searchViewLayout?.visibility = View.GONE
        // Setting an empty query passes empty text to the query listener, which calls
        // clearSelection on the adapter.
        searchView?.setQuery("", false);
        searchView?.clearFocus()
        searchView?.isIconified = true
    }

    /**
     * The option order defines the index given to changeSortType: 0 for title, 1 for date.
     */
    private fun showSortDialog() {

        val options = listOf(
            getString(R.string.sort_title),
            getString(R.string.sort_date)
        )

        // Stays -1 when the adapter is null or neither label matches its current sort type.
        var checked = -1
        for (item in options.withIndex()) {
            if (portalItemListAdapter?.isDisplayTextForCurrentSortType(item.value) == true) {
                checked = item.index
                break
            }
        }

        MessageHelper.showSortOptions(activity, options, checked, true, true) { result ->
            portalItemListAdapter?.changeSortType(result.selectedOptionIndex)
        }
    }

    /**
     * Hides search, empties the adapter so old items vanish during loading, then reloads from the
     * portal.
     */
    fun refreshMapList() {

        // clear the list of maps before reloading it
        hideSearchField()
        // Passes only the list; showPortalItems passes an extra true flag with its data.
        portalItemListAdapter?.setAllListData(emptyList())
        portalItemListAdapter?.notifyDataSetChanged()
        updateMapList()
    }

    // sets up the toolbar
    private fun setupToolbar() {
        (activity as? AppCompatActivity)?.setSupportActionBar(actionToolBar)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as? AppCompatActivity)?.supportActionBar?.title = getString(R.string.map_title)
    }

    /**
     * Needs actionToolBar, found in onCreateView, so it is only called after the view exists.
     */
    private fun applyBranding() {
        BrandingManager.getInstance().brandToolbar(actionToolBar)
    }

    companion object {
        /**
         * Log tag for the portal load results and errors.
         */
        private val TAG = MapListFragment::class.java.simpleName
        fun newInstance(): MapListFragment = MapListFragment()
    }
}
