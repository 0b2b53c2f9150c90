/*
 * Drives a search screen made of a SearchView, a category filter spinner and a result list, backed
 * by in-memory feature maps and by queries against service layers. Typing submits a debounced
 * query, while spinner changes, swipe-to-refresh and adapter creation submit at once. An empty
 * query shows saved search history; any other text searches cached categories locally first and
 * then runs SQL LIKE queries on non-cached layers, merging both. Each submission gets a fresh UUID
 * in currentQueryId, and late results or errors from older submissions are dropped. The fragment
 * listens on the EventBus only while resumed, to refresh the distance banner.
 */
package com.esri.indoors.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.esri.arcgisruntime.data.FeatureQueryResult
import com.esri.indoors.R
import com.esri.indoors.adapter.CategorySpinnerAdapter
import com.esri.indoors.adapter.SearchResultListAdapter
import com.esri.indoors.customComponents.LayerErrorBanner
import com.esri.indoors.customComponents.NearestResultsRefreshBanner
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.Debouncer
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.CategoriesManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.models.BaseCategory
import com.esri.indoors.models.Category
import com.esri.indoors.models.CategoryGroup
import com.esri.indoors.models.IndoorsPoint
import com.esri.indoors.models.IndoorsQueryParameters
import com.esri.indoors.models.Poi

import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.Dispatchers

import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Also acts as the category spinner's selection listener; updateCategorySpinner attaches it each
 * time the spinner is rebuilt.
 */
class SearchFragment : Fragment(), AdapterView.OnItemSelectedListener {

    private var backBtn: ImageView? = null
    private var categorySpinner: Spinner? = null
    private var searchHintText : TextView? = null
    private var searchHistoryTitle: TextView? = null
    private var searchProgressBar : ProgressBar? = null
    private var searchLayerErrorBanner : LayerErrorBanner? = null
    private var refreshResultsBanner : NearestResultsRefreshBanner? = null

    private var searchResultListAdapter: SearchResultListAdapter? = null
    private var searchResultListView : RecyclerView? = null
    private var searchResultSwipeRefresh: SwipeRefreshLayout? = null
    /**
     * Matched case-insensitively against "source" and "destination" in setHintText; while
     * non-null, showing the fragment clears the query text and the adapter receives it before
     * every data update.
     */
    private var routeSearchType : String? = null
    private var searchView: SearchView? = null
    /**
     * The setter keeps the list adapter's filter in step, so every assignment, including the one
     * in setCategorySpinner, reaches the adapter.
     */
    private var selectedFilterCategory: BaseCategory? = null
        set(value) {
            field = value
            searchResultListAdapter?.selectedFilterCategory = selectedFilterCategory
        }
    /**
     * Last query text; the debounced callback reads this field rather than a passed value, so it
     * must be updated before submitQuery is called.
     */
    private var searchQuery: String? = null
    /**
     * UUID of the newest submission; updateListData and the failure handlers compare against it to
     * discard results from superseded queries.
     */
    internal var currentQueryId: String? = null
    /**
     * Pending service searches; getServiceFeatures adds to it and clearAllSearchQueryPromises
     * cancels the unfinished entries before a new search starts.
     */
    private var searchQueriesPromises = ConcurrentLinkedQueue<Promise<Pair<List<Poi>, Map<String, Exception>?>, Exception>>()
    private var searchHistoryPromises = ConcurrentLinkedQueue<Promise<Pair<String, FeatureQueryResult>, Exception>>()
    /**
     * Reset to null at the start of each submission and set from the result in updateListData; the
     * refresh banner is only updated while it is non-null.
     */
    private var latestDistanceSourcePoint: IndoorsPoint? = null
    /**
     * Layers with these roles never appear as spinner categories, are never searched, and are not
     * checked by the layer error banner.
     */
    private val excludedSearchRoles = listOf(
            IndoorsLayer.Role.DETAILS,
            IndoorsLayer.Role.TRANSITIONS,
            IndoorsLayer.Role.PATHWAYS,
            IndoorsLayer.Role.TRACKING_ZONES,
            IndoorsLayer.Role.DEAD_ZONES,
            IndoorsLayer.Role.RESERVATIONS
    )
    /**
     * Only a false argument triggers a submission, and it uses the searchQuery field; submitQuery
     * passes true on its immediate path and calls doSubmitQuery itself. The debouncer is created
     * with a 500 ms delay on Dispatchers.Default.
     */
    private val searchDebounce = Debouncer.debounce<Boolean>(500L, Dispatchers.Default) {
        if (!it) {
            doSubmitQuery(searchQuery)
        }
    }

    /**
     * Only binds views and reads arguments; listeners, adapters and styling are set in onStart so
     * they are rebuilt each time the fragment starts.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_search, container, false)
        backBtn = view?.findViewById(R.id.search_back_button)
        searchHintText = view?.findViewById(R.id.search_hint_text)
        searchView = view?.findViewById(R.id.search_view)
        searchResultSwipeRefresh = view?.findViewById(R.id.search_list_swipe_refresh)

        searchResultListView = view?.findViewById<RecyclerView>(R.id.search_result_list)?.apply {
            layoutManager = LinearLayoutManager(this@SearchFragment.context)
        }

        categorySpinner = view?.findViewById(R.id.category_spinner)
        searchHistoryTitle = view?.findViewById(R.id.search_history_title)

        searchProgressBar = view?.findViewById(R.id.search_progress_bar)
        searchLayerErrorBanner = view?.findViewById(R.id.search_layer_error_banner)
        searchLayerErrorBanner?.useCustomBannerTextForSearch = true
        refreshResultsBanner = view?.findViewById(R.id.refresh_results_banner)
        routeSearchType = arguments?.let { it.get("routeSearchType") as String }

        return view
    }

    /**
     * A saved route type overrides the one read from arguments in onCreateView; branding only
     * tints the progress bar.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        savedInstanceState?.let {
            routeSearchType = it.getString("routeSearchType")
        }
        applyBranding()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.apply {
            putString("routeSearchType", routeSearchType)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * When shown again after being hidden, the fragment re-reads its arguments, expands the search
     * field (hidden is false here), rebuilds the spinner and refreshes the adapter, since onStart
     * does not run for a hide/show.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            return
        }

        searchView?.isIconified = hidden
        searchProgressBar?.visibility = View.GONE
        updateCategorySpinner()
        routeSearchType = arguments?.let { it.get("routeSearchType") as String }
        searchResultListAdapter?.setRouteSearchType(routeSearchType)
        searchResultListAdapter?.notifyDataSetChanged()
        if (routeSearchType != null) {
            // If this changes the text, the query listener set in onStart submits a debounced
            // empty query, which shows search history.
            searchView?.setQuery("", true)
        }
        setHintText()
    }

    /**
     * Submits without debounce, with the current text, whenever the filter changes, including the
     * selection made programmatically by setCategorySpinner.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
        val hostActivity = activity ?: return
        // A position outside 0..count-1 leaves the filter and results unchanged.
        if (pos < 0 || parent.count - 1 < pos) {
            return // Ignore positions outside of the adapter's items
        }

        val item = parent.getItemAtPosition(pos)
        selectedFilterCategory = item as? BaseCategory
        searchQuery = searchView?.query.toString()
        submitQuery(searchQuery, false)

        try {
            // Child 0 is the view shown in the closed spinner; it is restyled on every selection,
            // and any failure while doing so is ignored.
            val selectedItemTextView = parent.getChildAt(0) as? TextView
            selectedItemTextView?.apply {
                setTextColor(ContextCompat.getColor(hostActivity, R.color.colorText))
                textSize = 16f
            }
        } catch (ignore: Exception) {}
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
        Log.d(TAG, "Nothing selected!")
    }

    /**
     * Resets text, banner and the two promise queues; clear() only drops the references, so
     * running promises are not cancelled here.
     */
    fun clearSearch() {
        searchView?.setQuery("", true)
        searchQuery = ""
        searchLayerErrorBanner?.hide()
        searchQueriesPromises.clear()
        searchHistoryPromises.clear()
    }

    /**
     * Builds a fresh adapter from the current category list on each start or show, attaching the
     * listener before setCategorySpinner so the chosen position reaches onItemSelected.
     */
    private fun updateCategorySpinner() {
        activity?.applicationContext?.let {
            val categories = fillCategoriesSpinner()
            val adapter = CategorySpinnerAdapter(it, android.R.layout.simple_spinner_dropdown_item, categories).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            categorySpinner?.adapter = adapter
            categorySpinner?.onItemSelectedListener = this
            setCategorySpinner(categories)
        }
    }

    /**
     * Position 0 is always a synthetic top-level group titled with the "no category filter"
     * string; setCategorySpinner falls back to it.
     */
    private fun fillCategoriesSpinner(): List<BaseCategory> {
        // Create dummy top level category group
        val noCategoryTitle = context?.getString(R.string.no_category_filter) ?: ""
        val topLevelCategories = CategoryGroup("__top_level_category_group__", noCategoryTitle).apply {
            isTopLevel = true
        }

        val results: MutableList<BaseCategory> = mutableListOf(topLevelCategories)
        results.addAll(getSearchableCategories())
        return results
    }

    /**
     * A category is kept if at least one of its layers has a role outside excludedSearchRoles; a
     * category with no layers is dropped, because any() is false on an empty list.
     */
    private fun getSearchableCategories(): List<BaseCategory> {
        return CategoriesManager.getListOfAllCategories().filter { category ->
            category.layers.any { layer ->
                !excludedSearchRoles.contains(layer.role)
            }
        }
    }

    /**
     * Resets visibility, spinner and hint, styles SearchView internals by resolving platform view
     * ids at runtime, and installs every listener; it can run many times per fragment instance.
     */
    override fun onStart() {
        super.onStart()
        val hostActivity = activity

        searchProgressBar?.visibility = View.GONE
        updateCategorySpinner()

        searchView?.visibility = View.VISIBLE
        setHintText()
        searchHintText?.visibility = View.GONE
        if (isVisible) {
            searchView?.isIconified = isHidden
        }

        val searchPlateId = searchView?.context
            ?.resources
            ?.getIdentifier("android:id/search_plate", null, null)
        searchPlateId?.let {
            searchView?.findViewById<View>(it)?.setBackgroundColor(Color.TRANSPARENT)
        }

        // Set the color of the search text
        if (hostActivity != null) {
            val searchTextViewId = searchView?.context
                ?.resources
                ?.getIdentifier("android:id/search_src_text", null, null)
            searchTextViewId?.let {
                searchView?.findViewById<TextView>(it)?.setTextColor(ContextCompat.getColor(hostActivity, R.color.colorText))
            }
        }

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit handling to SearchView; results already follow
                // each text change.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                searchQuery = newText
                // Every keystroke goes through the debouncer, so rapid typing yields one
                // submission after input pauses.
                submitQuery(newText, true)

                return false
            }
        })
        searchView?.setOnClickListener {
            if (searchView?.isIconified == true) {
                searchView?.isIconified = false
                searchHintText?.visibility = View.INVISIBLE
            }
        }
        // Losing focus collapses the field and restores the hint only when the text is empty, so a
        // typed query stays visible.
        searchView?.setOnQueryTextFocusChangeListener { view, hasFocus ->
            val v = view as SearchView
            if (hasFocus) {
                searchHintText?.visibility = View.INVISIBLE
                v.isIconified = false
            } else {
                if (v.query?.isEmpty() == true) {
                    (v as SearchView).clearFocus()
                    v.isIconified = true
                    searchHintText?.visibility = View.VISIBLE
                }
            }
        }
        backBtn?.setOnClickListener(SearchFragmentOnStartClickListener)

        // The adapter survives later onStart calls, so a fresh one is built only once per
        // instance; on the first build searchQuery is null and the resubmission shows history.
        if (hostActivity != null && searchResultListAdapter == null) {
            // Without an adapter a new one is needed and the most recent query has to be submitted again.
            SearchResultListAdapter(hostActivity, activity).apply {
                searchResultListAdapter = this
                searchResultListView?.adapter = this
                setRouteSearchType(this@SearchFragment.routeSearchType)
            }
            submitQuery(searchQuery, false)
        } else if (hostActivity != null) {
            searchResultListAdapter?.setRouteSearchType(routeSearchType)
            searchResultListAdapter?.notifyDataSetChanged()
        }
        if (routeSearchType != null) {
            searchView?.setQuery("", true)
        }

        // The swipe spinner is stopped at once and searchProgressBar shows progress instead; the
        // current query is resubmitted without debounce.
        searchResultSwipeRefresh?.setOnRefreshListener {
            searchResultSwipeRefresh?.isRefreshing = false
            submitQuery(searchQuery, false)
        }
    }

    /**
     * Registration is guarded so repeated resumes do not register the fragment twice on the bus.
     */
    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            // Removes every sticky event on the default bus, not only those posted for this
            // fragment.
            EventBus.getDefault().removeAllStickyEvents()
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Only UPDATE_DISTANCE_CACHE is handled, by refreshing the banner on the main thread; every
     * other action is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UIEvent) {
        when (event.action) {
            "UPDATE_DISTANCE_CACHE" -> updateRefreshBanner(context)
        }
    }

    /**
     * Prefers the navigation's displayed category when search was opened from categories,
     * otherwise keeps the current filter. indexOf returns -1 for a null or missing category, which
     * maps to entry 0; the filter field is still set to that category.
     */
    private fun setCategorySpinner(categories: List<BaseCategory>) {
        val nav = NavigationManager.getInstance()
        val currentlyDisplayedCategory = if (nav.isSearchOpenedFromCategories) {
            nav.displayedCategory
        } else {
            selectedFilterCategory
        }

        var selection = currentlyDisplayedCategory?.let { categories.indexOf(it) } ?: -1
        if (selection < 0) {
            selection = 0
        }

        categorySpinner?.setSelection(selection)
        selectedFilterCategory = currentlyDisplayedCategory
    }

    /**
     * useDebounce=true defers to the debouncer; otherwise true is sent to the debouncer, which
     * submits nothing from that value, and the query runs immediately.
     */
    private fun submitQuery(query: String?, useDebounce: Boolean = false) {
        if (useDebounce) {
            searchDebounce(false)
        } else {
            searchDebounce(true)
            doSubmitQuery(query)
        }
    }

    /**
     * Each call mints a new id, so only the last submission can update the list. The UI reset is
     * posted to the UI thread because the debounced path arrives from a background dispatcher.
     */
    private fun doSubmitQuery(query: String?) {
        searchQuery = query
        val queryId = UUID.randomUUID().toString()
        currentQueryId = queryId

        if (query.isNullOrEmpty()) {
            // Search: Display search history if no other search parameters are set
            activity?.runOnUiThread {
                latestDistanceSourcePoint = null
                hideRefreshBanner()
                searchResultListAdapter?.clearData()
                searchProgressBar?.visibility = View.VISIBLE
                searchHistoryTitle?.visibility = View.VISIBLE
            }
            // History results pass isFromSearchHistory=true, so an empty history does not switch
            // the title to the no-results text.
            getSearchHistoryWithDistanceUpdate(context).successUi { (pois, sourcePoint) ->
                updateListData(pois, sourcePoint, queryId, true)
            }.failUi {
                if (queryId == currentQueryId) {
                    Log.e(TAG, "Search: Error getting search history list (${it.message})")
                    updateListData(emptyList(), null, queryId, true)
                }
            }
        } else {
            activity?.runOnUiThread {
                latestDistanceSourcePoint = null
                hideRefreshBanner()
                searchResultListAdapter?.clearData()
                searchProgressBar?.visibility = View.VISIBLE
                searchHistoryTitle?.visibility = View.GONE
            }
            // The third value, the per-layer exceptions, is ignored here; the layer banner is
            // refreshed separately in updateListData.
            getSearchFeaturesWithDistanceUpdate(query, selectedFilterCategory, queryId).successUi { (pois, sourcePoint, _) ->
                updateListData(pois, sourcePoint, queryId)
            }.failUi {
                if (queryId == currentQueryId) {
                    Log.e(TAG, "Search: Error getting search list (${it.message})")
                    updateListData(emptyList(), null, queryId)
                }
            }
        }
    }

    /**
     * A result whose id no longer matches currentQueryId is dropped without touching the UI.
     */
    private fun updateListData(pois: List<Poi>, sourcePoint: IndoorsPoint?, queryId: String?, isFromSearchHistory: Boolean = false) {
        if (queryId == currentQueryId) {
            latestDistanceSourcePoint = sourcePoint

            // Limit the results to the 100 nearest
            val filteredResults = pois.sortedWith(Poi.distanceComparator).take(100)

            searchProgressBar?.visibility = View.GONE
            searchResultListAdapter?.apply {
                this.isFromSearchHistory = isFromSearchHistory
                setRouteSearchType(this@SearchFragment.routeSearchType)
                updateData(filteredResults)
            }
            // An empty search result makes the title visible with the no-results text; otherwise
            // only the text is reset, and its visibility stays as doSubmitQuery set it (GONE for
            // searches).
            if (filteredResults.isEmpty() && !isFromSearchHistory) {
                searchHistoryTitle?.visibility = View.VISIBLE
                searchHistoryTitle?.text = getString(R.string.no_search_result_title)
            } else {
                searchHistoryTitle?.text = getString(R.string.search_history_title)
            }
            updateLayerErrorBanner()
        }
    }

    /**
     * A null filter or an all-category filter checks the map category group's layers; any other
     * filter checks its own layers, with excluded roles removed in both cases.
     */
    private fun updateLayerErrorBanner() {
        val layersToCheck = selectedFilterCategory?.let {
            if (it.isAllCategory) {
                MapManager.getInstance().mapCategoryGroup?.layers
            } else {
                it.layers
            }
        } ?: MapManager.getInstance().mapCategoryGroup?.layers
        val filteredLayers = layersToCheck?.filter { !excludedSearchRoles.contains(it.role) }
        searchLayerErrorBanner?.layersToCheck = filteredLayers
        searchLayerErrorBanner?.update()
    }

    /**
     * Attaches the source point as it stands when results arrive. getSearchFeatures only ever
     * resolves, so handling success alone settles this promise; queryId is not read here.
     */
    private fun getSearchFeaturesWithDistanceUpdate(query: String?, category: BaseCategory?, queryId: String?): Promise<Triple<List<Poi>, IndoorsPoint?, Map<String, Exception>?>, Exception> {
        val deferred = deferred<Triple<List<Poi>, IndoorsPoint?, Map<String, Exception>?>, Exception>()
        getSearchFeatures(query, category)
                .success { (pois, exceptions) ->
                    deferred.resolve(Triple(pois, latestDistanceSourcePoint, exceptions))
                }
        return deferred.promise
    }

    /**
     * Get search features, with exceptions per layer
     *
     * @param query The query
     * @return A [Promise] with a [Pair] of query results and optional [Map] of exceptions (per layer id)
     */
    private fun getSearchFeatures(query: String?, category: BaseCategory?): Promise<Pair<List<Poi>, Map<String, Exception>?>, Exception> {
        val deferred = deferred<Pair<List<Poi>, Map<String, Exception>?>, Exception>()

        var featuresCached = listOf<Poi>()
        var featuresService = listOf<Poi>()
        var serviceException: Map<String, Exception>? = null

        // determine which cached categories have to be filtered
        val filterCategories = if (category == null || category.isAllCategory) {
            CategoriesManager.getAllNonGroupCategories(MapManager.getInstance().mapCategoryGroup)
        } else {
            CategoriesManager.getAllNonGroupCategories(category)
        }.filter {
            // Filter all categories where the related feature layer is in the excluded search roles.
            // Categories without a related layer are filtered out as well.
            (it.layer != null) && !excludedSearchRoles.contains(it.layer?.role)
        }.let { part ->
            part.partition { it.isCached() }
        }

        // first holds the categories reporting isCached() and second holds the rest, as split by
        // partition above.
        getCachedFeaturesForSearch(query, filterCategories.first)
                .success {
                    featuresCached = it.toList()
                }
                .fail {
                    // if cached features search has exception just get the query service features as well
                    Log.e(TAG, "Error getting cached search features ($it)")
                }
                .always {
                    getServiceFeatures(query, filterCategories.second)
                            .success {
                                featuresService = it.first
                                serviceException = it.second
                            }
                            .always {
                                deferred.resolve(Pair(featuresCached.union(featuresService).toList(), serviceException))
                            }
                }

        return deferred.promise
    }

    /**
     * Runs the in-memory filtering on Kovenant's background worker instead of the calling thread.
     */
    private fun getCachedFeaturesForSearch(query: String?, filterCategories: List<Category>): Promise<List<Poi>, Exception> {
        return task {
            filterAllCachedCategoryFeaturesBySearchFields(query, filterCategories).toList()
        }
    }

    /**
     * Get service features with exceptions per layer
     *
     * @param query The query
     * @return A [Promise] with a [Pair] of query results and optional [Map] of exceptions (per layer id)
     */
    internal fun getServiceFeatures(query: String?, filterCategories: List<Category>): Promise<Pair<List<Poi>, Map<String, Exception>?>, Exception> {
        val deferred = deferred<Pair<List<Poi>, Map<String, Exception>?>, Exception>()

        // stop all running search requests
        clearAllSearchQueryPromises()

        val searchQueryPromise = startQueriesFromCategories(query, filterCategories)
                .success { deferred.resolve(it) }
                .fail { deferred.reject(it) }

        searchQueriesPromises.add(searchQueryPromise)

        return deferred.promise
    }

    /**
     * Builds one where clause per category and skips categories whose clause is null or blank, so
     * a category without text search fields is never queried. An empty category list resolves at
     * once with an empty list and null exceptions.
     */
    private fun startQueriesFromCategories(query: String?, searchCategories: List<Category>): Promise<Pair<List<Poi>, Map<String, Exception>?>, Exception> {
        val deferred = deferred<Pair<List<Poi>, Map<String, Exception>?>, Exception>()

        if (searchCategories.isEmpty()) {
            deferred.resolve(Pair(listOf(), null))
            return deferred.promise
        }

        val searchQueries = mutableMapOf<String, IndoorsQueryParameters>()
        val searchCategoriesWithQueries = mutableListOf<Category>()
        searchCategories.forEach {
            val composedClause = composeWhereClauseForFeatureSearch(it, query)
            if (!composedClause.isNullOrBlank()) {
                searchQueries[it.id] = IndoorsQueryParameters(composedClause)
                searchCategoriesWithQueries.add(it)
            }
        }

        CategoriesManager.getClosestPoisForCategoriesWithExceptions(context, searchCategoriesWithQueries, null, searchQueries)
                .success {
                    val resultToCallback = Pair(filterFeaturesWithMultipleAssignments(it.first), it.second)
                    // Trailing whitespace is trimmed from the SQL, so results are re-checked with
                    // doSearch against the untrimmed query. For "room " the SQL matches "%room%";
                    // then "Room 12" and "Room" stay and "Roomy" is dropped.
                    val queryTrimmedEnd = searchQuery?.trimEnd()
                    if (queryTrimmedEnd != searchQuery) { // the query ends with whitespace
                        val filtered = resultToCallback.first.filter { poi -> doSearch(query, poi, searchCategoriesWithQueries) }
                        deferred.resolve(Pair(filtered, it.second))
                    } else {
                        deferred.resolve(resultToCallback)
                    }
                }
                .fail { deferred.reject(it) }

        return deferred.promise
    }

    /**
     * People POIs are keyed by lower-cased name and email; the first one is kept and marked true
     * when a duplicate follows, and the duplicates are dropped. Other POIs pass through, and order
     * is preserved. Example: three entries for the same person give one POI with
     * hasMultipleAssignments=true. Two people with null name and null email share the key (null,
     * null).
     */
    internal fun filterFeaturesWithMultipleAssignments(features: List<Poi>): List<Poi> {
        val assignmentMap = mutableMapOf<Pair<String?, String?>, Poi>()
        val cleanList = mutableListOf<Poi>()

        for (feature in features) {
            var addToList = true
            if (feature.peoplePoi) {
                val identifier = Pair(feature.name?.toLowerCase(Locale.getDefault()), feature.email?.toLowerCase(Locale.getDefault()))
                val existingPoi = assignmentMap[identifier]

                if (existingPoi != null) {
                    existingPoi.hasMultipleAssignments = true
                } else {
                    assignmentMap[identifier] = feature
                    feature.hasMultipleAssignments = false
                }

                addToList = existingPoi == null
            }

            if (addToList) {
                cleanList.add(feature)
            }
        }

        return cleanList
    }

    /**
     * Returns null for a null or empty query, or when the category has no text search fields. The
     * query "Lab " is trimmed and lower-cased to "lab" before escaping; for fields NAME and ROOM
     * it yields "(LOWER(NAME) LIKE '%<escaped>%' OR LOWER(ROOM) LIKE '%<escaped>%')".
     */
    private fun composeWhereClauseForFeatureSearch(category: Category?, query: String?): String? {
        if (query.isNullOrEmpty()) {
            return null
        }

        val searchFields = category?.getTextSearchFields()

        val searches = mutableListOf<String>()
        val cleanQuery = Utilities.escapeSql(query.trimEnd().toLowerCase(Locale.getDefault()))

        searchFields?.forEach {
            val fieldName = it.name
            searches.add("LOWER($fieldName) LIKE '%$cleanQuery%'")
        }

        return if (searches.isNotEmpty()) {
            "(" + searches.joinToString(" OR ") + ")"
        } else {
            null
        }
    }

    /**
     * Gets a set of all features that match the specified query and filter categories and are cached.
     *
     * @param query The query
     * @param filterCategories All categories that should be filtered
     * @return A set of features that match.
     */
    private fun filterAllCachedCategoryFeaturesBySearchFields(query: String?, filterCategories: List<Category>): Set<Poi> {
        if (filterCategories.isEmpty()) {
            return setOf()
        }

        val categoryFeatures = MapManager.getInstance().categoryFeatures
        val peopleFeatures = MapManager.getInstance().peopleFeatures

        val filteredCategories = categoryFeatures.filter {
            it.value.isInCategories(filterCategories) && doSearch(query, it.value, filterCategories)
        }.values.toList()
        val filteredPeople = filterFeaturesWithMultipleAssignments(peopleFeatures.filter {
            it.value.isInCategories(filterCategories) && doSearch(query, it.value, filterCategories)
        }.values.toList())
        return filteredCategories.union(filteredPeople)
    }

    /**
     * Searches only the distinct text fields of the given categories that the POI belongs to, and
     * returns false when there are none. Attribute values that are not strings become null and
     * never match.
     */
    private fun doSearch(query: String?, poi: Poi, categories: List<Category>): Boolean {
        val searchableFields = categories
            .filter { poi.categories.contains(it) }
            .let { part -> part.flatMap { it.getTextSearchFields() }.distinct() }
            .ifEmpty { return false }

        val attributes = poi.attributes ?: mapOf()
        val searchFieldValues = searchableFields.map { IndoorsLayer.getAttribute(it, attributes) as? String }
        return searchFieldValues.any { searchFieldValue ->
            if (query!!.toLowerCase(Locale.getDefault()).trimEnd() == searchFieldValue?.toLowerCase(Locale.getDefault()) ||
                query.trimEnd().isEmpty()) {
                searchFieldValue?.contains(query.trimEnd(), true) == true
            } else {
                searchFieldValue?.contains(query, true) == true
            }
        }
    }

    /**
     * Walks the concurrent queue with its weakly consistent iterator, which allows removal during
     * iteration. Settled promises are removed; pending ones are cancelled through Kovenant with an
     * exception and stay queued until a later call finds them done.
     */
    private fun clearAllSearchQueryPromises() {
        Log.d(TAG, "Search-Query: clearAllSearchQueryPromises: ${searchQueriesPromises.size} entries")
        val iterator = searchQueriesPromises.iterator()
        while (iterator.hasNext()) {
            val searchQueryPromise = iterator.next()
            Log.d(TAG, "Search-Query: Promise status ${searchQueryPromise.isDone()} | ${searchQueryPromise.isSuccess()} | ${searchQueryPromise.isFailure()}")
            if (!searchQueryPromise.isDone() && !searchQueryPromise.isSuccess() && !searchQueryPromise.isFailure()) {
                Log.d(TAG, "Search-Query: Cancel promise $searchQueryPromise")
                Kovenant.cancel(searchQueryPromise, Exception("Search query canceled"))
            } else {
                searchQueriesPromises.remove(searchQueryPromise)
            }
        }
    }

    /**
     * Retrieve the most recently searched features (search history), optionally with the source point for
     * setting the distances for the search history features.
     */
    private fun getSearchHistoryWithDistanceUpdate(context: Context?): Promise<Pair<List<Poi>, IndoorsPoint?>, Exception> {
        val deferred = deferred<Pair<List<Poi>, IndoorsPoint?>, Exception>()
        if (context == null) {
            deferred.resolve(Pair(listOf(), null))
            return deferred.promise
        }

        getSearchHistory(context)
                .success { deferred.resolve(Pair(it, latestDistanceSourcePoint)) }
                .fail { deferred.reject(it) }

        return deferred.promise
    }

    /**
     * Retrieve the most recently searched for features.
     */
    private fun getSearchHistory(context: Context): Promise<List<Poi>, Exception> {
        val savedFeatures = AppSharedPreferences.getSearchHistory(context)
                .reversed()
                .toMutableList()

        val deferred = deferred<List<Poi>, Exception>()

        // Restore not-cached features
        val notCachedLayers = MapManager.getInstance().indoorsMap?.layers
                ?.filter { !it.isCached }?.map { it.name }
        val savedNotCachedUniqueIds = savedFeatures.filter {
            notCachedLayers?.contains(Poi.parseUniqueId(it).first) == true
        }

        savedFeatures.removeAll(savedNotCachedUniqueIds)

        // all() keeps list order, so service results precede cached ones after flatten, and one
        // rejected promise rejects the combined result; updateListData later re-sorts by distance.
        val allPromises = queryForSearchHistory(savedNotCachedUniqueIds) + getCachedSearchHistory(savedFeatures)

        all(allPromises)
                .success { deferred.resolve(it.flatten()) }
                .fail { deferred.reject(it) }

        return deferred.promise
    }

    /**
     * Ids missing from both in-memory maps are silently skipped by mapNotNull.
     */
    private fun getCachedSearchHistory(savedUniqueIds: List<String>): Promise<List<Poi>, Exception> {
        val deferred = deferred<List<Poi>, Exception>()

        task {
            savedUniqueIds.mapNotNull {
                MapManager.getInstance().categoryFeatures[it] ?: MapManager.getInstance().peopleFeatures[it]
            }
        }
                .success { deferred.resolve(it) }
                .fail { deferred.reject(it) }

        return deferred.promise
    }

    /**
     * Issues one lookup per layer with all of that layer's feature ids, for example ids in layers
     * A, A, B give two calls. An empty input returns a single already-resolved empty promise so
     * all() still has an entry.
     */
    private fun queryForSearchHistory(savedUniqueIds: List<String>): List<Promise<List<Poi>, Exception>> {
        // Abort, if there are no saved built-in features
        if (savedUniqueIds.isEmpty()) {
            return listOf(deferred<List<Poi>, Exception>().apply {
                resolve(listOf())
            }.promise)
        }

        // Aggregate saved unique ids by layer
        return savedUniqueIds
                .map {
                    val uniqueIdComponents = Poi.parseUniqueId(it)
                    val layerName = uniqueIdComponents.first
                    val fid = uniqueIdComponents.second
                    Pair(layerName, fid)
                }
                .groupBy { pair ->
                    pair.first
                }
                .toList()
                .map { pair ->
                    val layerName = pair.first
                    val fids = pair.second.map { it.second }
                    MapManager.getInstance().getPoiFromLayerAndUID(layerName, fids, true, false, null, true)
                }
    }

    /**
     * Lower-cases with Locale.US so "Source" and "SOURCE" match; null or any other value uses the
     * generic hint.
     */
    private fun setHintText() {
        val hint = when (routeSearchType?.toLowerCase(Locale.US)) {
            "source" -> {
                activity?.resources?.getString(R.string.search_hint_source)
            }
            "destination" -> {
                activity?.resources?.getString(R.string.search_hint_destination)
            }
            else -> {
                activity?.resources?.getString(R.string.search_hint)
            }
        }

        searchView?.queryHint = hint
    }

    /**
     * Does nothing until a result has set a source point, so events arriving before results load
     * are ignored.
     */
    private fun updateRefreshBanner(context: Context?) {
        latestDistanceSourcePoint?.let { point ->
            refreshResultsBanner?.update(context, point)
        }
    }

    private fun hideRefreshBanner() {
        refreshResultsBanner?.hide()
    }

    private fun applyBranding() {
        val brandingOnWhiteColor = BrandingManager.getInstance().onWhiteColor
        val progressBarColorTint = BrandingManager.getProgressBarColor(brandingOnWhiteColor)
        val progressBarColor = BrandingManager.getBasicColorStateList(progressBarColorTint)
        searchProgressBar?.indeterminateTintList = progressBarColor
    }

    /**
     * newInstance passes no arguments, so routeSearchType stays unset unless arguments are
     * supplied afterwards.
     */
    companion object {
        internal val TAG: String = SearchFragment::class.java.simpleName
        fun newInstance() = SearchFragment()
    }
}
