package com.esri.indoors.managers

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.Point
import com.esri.indoors.R
import com.esri.indoors.adapter.CategoryGridAdapter
import com.esri.indoors.adapter.CategoryPoiListAdapter
import com.esri.indoors.customComponents.LayerErrorBanner
import com.esri.indoors.customComponents.NearestResultsRefreshBanner
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.models.BaseCategory
import com.esri.indoors.models.Category
import com.esri.indoors.models.CategoryGroup
import com.esri.indoors.models.IndoorsPoint
import com.esri.indoors.models.IndoorsQueryParameters
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

/**
 * The categories panel: a grid of the categories of a group, or the nearest places of one
 * category. The companion queries the places of categories for the map, the search and the cache.
 */
class CategoriesManager {

    private var backButton: ImageView? = null
    private var titleText: TextView? = null
    private var sortButton: ImageView? = null

    private var categoryGrid: GridView? = null
    private var poiListSwipeRefresh: SwipeRefreshLayout? = null
    private var poiList: RecyclerView? = null
    private var poiListAdapter: CategoryPoiListAdapter? = null
    private var progressBar: ProgressBar? = null
    private var emptyText: TextView? = null
    private var layerErrorBanner: LayerErrorBanner? = null
    private var refreshBanner: NearestResultsRefreshBanner? = null

    private var onPoiListUpdate: () -> Unit = OnPoiListUpdateAction
    private var onCategoryGridUpdate: () -> Unit = OnCategoryGridUpdateAction

    // The point the shown distances were measured from; the refresh banner compares against it.
    private var distanceSourcePoint: IndoorsPoint? = null
    // Only the latest places request may fill the list.
    private var poiRequestId = 0

    var displayedCategory: BaseCategory? = null
        private set

    /**
     * True while the top level, the map's own category group, is shown.
     */
    var isFirstLevelShown = false
        private set

    fun setHeaderView(headerView: RelativeLayout?, activity: Activity?) {
        backButton = headerView?.findViewById(R.id.categories_back_button)
        titleText = headerView?.findViewById(R.id.categories_title)
        sortButton = headerView?.findViewById(R.id.categories_sort_button)

        backButton?.setOnClickListener { goBack(activity) }
        sortButton?.setOnClickListener { poiListAdapter?.showWorkorderSortDialog(activity as? FragmentActivity) }
    }

    fun setDetailsView(detailsView: RelativeLayout?, activity: Activity?) {
        categoryGrid = detailsView?.findViewById(R.id.categories_grid)
        poiListSwipeRefresh = detailsView?.findViewById(R.id.categories_poi_list_swipe_refresh)
        poiList = detailsView?.findViewById(R.id.categories_poi_list)
        progressBar = detailsView?.findViewById(R.id.categories_progress_bar)
        emptyText = detailsView?.findViewById(R.id.categories_empty_text)
        layerErrorBanner = detailsView?.findViewById(R.id.categories_layer_error_banner)
        refreshBanner = detailsView?.findViewById(R.id.categories_refresh_banner)

        layerErrorBanner?.useCategories = true
        if (activity != null) {
            poiList?.layoutManager = LinearLayoutManager(activity)
            poiListAdapter = CategoryPoiListAdapter(activity)
            poiList?.adapter = poiListAdapter
        }
        poiListSwipeRefresh?.setOnRefreshListener { updatePoiList(activity) }
    }

    fun setOnPoiListUpdate(listener: () -> Unit) {
        onPoiListUpdate = listener
    }

    fun setOnCategoryGridUpdate(listener: () -> Unit) {
        onCategoryGridUpdate = listener
    }

    /**
     * A group shows the grid of its categories, a category the list of its nearest places.
     */
    fun showCategory(category: BaseCategory, activity: Activity?) {
        displayedCategory = category
        NavigationManager.instance.displayedCategory = category
        isFirstLevelShown = category == MapManager.instance.mapCategoryGroup

        titleText?.text = if (isFirstLevelShown) activity?.getString(R.string.categories) ?: "" else category.name
        layerErrorBanner?.categoriesToCheck = listOf(category)
        layerErrorBanner?.update()

        if (category is Category) {
            showPoiList(category, activity)
        } else {
            showCategoryGrid(category as? CategoryGroup, activity)
        }
    }

    /**
     * Goes up to the group of the shown category; from the top level back to the explore panel.
     */
    fun goBack(activity: Activity?) {
        val topLevel = MapManager.instance.mapCategoryGroup
        val current = displayedCategory
        if (current == null || isFirstLevelShown || topLevel == null) {
            NavigationManager.instance.popPanelNavigationTo(NavigationManager.MapMode.EXPLORE)
        } else {
            showCategory(current.parent ?: topLevel, activity)
        }
    }

    /**
     * Shows the banner asking to pull down once the user has moved away from where the shown
     * distances were measured.
     */
    fun updateRefreshBanner(context: Context?) {
        if (displayedCategory is Category) {
            distanceSourcePoint?.let { refreshBanner?.update(context, it) }
        }
    }

    private fun showCategoryGrid(group: CategoryGroup?, activity: Activity?) {
        poiRequestId++
        distanceSourcePoint = null
        refreshBanner?.hide()
        sortButton?.visibility = View.GONE
        poiListSwipeRefresh?.visibility = View.GONE
        progressBar?.visibility = View.GONE
        emptyText?.visibility = View.GONE
        categoryGrid?.visibility = View.VISIBLE

        val categories = group?.categories?.toList() ?: emptyList()
        if (activity != null) {
            categoryGrid?.adapter = CategoryGridAdapter(activity, categories)
        }
        categoryGrid?.setOnItemClickListener { _, _, position, _ ->
            categories.getOrNull(position)?.let { showCategory(it, activity) }
        }

        onCategoryGridUpdate()
    }

    private fun showPoiList(category: Category, activity: Activity?) {
        categoryGrid?.visibility = View.GONE
        poiListSwipeRefresh?.visibility = View.VISIBLE

        // Work orders have their own rows and can be sorted.
        val isWorkorders = category.layer?.role == IndoorsLayer.Role.WORKORDERS
        sortButton?.visibility = if (isWorkorders) View.VISIBLE else View.GONE
        poiListAdapter?.isShowingWorkorders = isWorkorders
        poiListAdapter?.updateData(emptyList())

        onPoiListUpdate()
        updatePoiList(activity)
    }

    private fun updatePoiList(context: Context?) {
        val category = displayedCategory as? Category
        if (context == null || category == null) {
            poiListSwipeRefresh?.isRefreshing = false
            return
        }

        val requestId = ++poiRequestId
        if (poiListSwipeRefresh?.isRefreshing != true) {
            progressBar?.visibility = View.VISIBLE
        }
        emptyText?.visibility = View.GONE
        refreshBanner?.hide()

        MapManager.instance.getPoisWithDistanceForCategories(context, listOf(category))
            .successUi { (pois, sourcePoint) ->
                if (requestId == poiRequestId) {
                    distanceSourcePoint = sourcePoint
                    poiListAdapter?.updateData(pois ?: emptyList())
                    if (pois.isNullOrEmpty()) {
                        emptyText?.text = context.getString(R.string.no_locations_available)
                        emptyText?.visibility = View.VISIBLE
                    }
                }
            }
            .failUi {
                if (requestId == poiRequestId) {
                    distanceSourcePoint = null
                    poiListAdapter?.updateData(emptyList())
                    emptyText?.text = context.getString(R.string.category_item_list_service_unavailable)
                    emptyText?.visibility = View.VISIBLE
                }
            }
            .alwaysUi {
                if (requestId == poiRequestId) {
                    progressBar?.visibility = View.GONE
                    poiListSwipeRefresh?.isRefreshing = false
                    layerErrorBanner?.update()
                    onPoiListUpdate()
                }
            }
    }

    companion object {
        val TAG: String = CategoriesManager::class.java.simpleName

        /**
         * The non-group categories of the map whose layer is the events layer.
         */
        val eventCategories: List<Category>
            get() = getAllNonGroupCategories(MapManager.instance.mapCategoryGroup).filter {
                it.layer?.role == IndoorsLayer.Role.EVENTS
            }

        /**
         * The leaf categories below the given categories, depth first; groups themselves are left
         * out.
         */
        fun getAllNonGroupCategories(categories: List<BaseCategory>?): List<Category> {
            val allCategories = mutableListOf<BaseCategory>()
            val collector = AllCategoriesCollector(allCategories)
            categories?.forEach { category ->
                allCategories.add(category)
                if (category is CategoryGroup) {
                    collector(category)
                }
            }
            return allCategories.filterIsInstance<Category>()
        }

        fun getAllNonGroupCategories(category: BaseCategory?): List<Category> {
            return getAllNonGroupCategories(category?.let { listOf(it) })
        }

        /**
         * Every category and group of the map, each before its children.
         */
        fun getListOfAllCategories(): List<BaseCategory> {
            val allCategories = mutableListOf<BaseCategory>()
            MapManager.instance.mapCategoryGroup?.let { AllCategoriesCollector(allCategories)(it) }
            return allCategories
        }

        fun getAllCategoriesForLayer(layerName: String): List<Category> {
            return getAllNonGroupCategories(MapManager.instance.mapCategoryGroup).filter { it.layer?.name == layerName }
        }

        /**
         * Queries the places of the categories, with the query parameters of each layer keyed by
         * layer name.
         */
        fun queryCategories(categories: List<BaseCategory>, layerQueryParams: Map<String, IndoorsQueryParameters?>): Promise<List<Poi>, Exception> {
            val deferred = deferred<List<Poi>, Exception>()
            val layerParams = layerQueryParams.entries.mapNotNull { (name, params) -> params?.let { name to it } }.toMap()
            queryNonGroupCategories(getAllNonGroupCategories(categories), layerParams, emptyMap(), null)
                .success { deferred.resolve(it.first) }
                .fail(CategoriesQueryErrorHandler { deferred.reject(it) })
            return deferred.promise
        }

        /**
         * Queries the places of the categories nearest the source point (all places without one),
         * with the query parameters of each category keyed by category id. Failures are reported
         * per category id next to the places found.
         */
        fun getClosestPoisForCategoriesWithExceptions(context: Context?, categories: List<Category>, sourcePoint: Point?,
                                                      categoryQueryParams: MutableMap<String, IndoorsQueryParameters>):
                Promise<Pair<List<Poi>, Map<String, Exception>?>, Exception> {
            val deferred = deferred<Pair<List<Poi>, Map<String, Exception>?>, Exception>()
            queryNonGroupCategories(categories, emptyMap(), categoryQueryParams, sourcePoint)
                .success(ClosestPoisWithExceptionsResultHandler(deferred))
                .fail(ClosestPoisWithExceptionsErrorHandler(categories, deferred))
            return deferred.promise
        }

        fun getClosestPoisForCategories(context: Context?, categories: List<Category>, sourcePoint: Point? = null): Promise<List<Poi>, Exception> {
            val deferred = deferred<List<Poi>, Exception>()
            getClosestPoisForCategoriesWithExceptions(context, categories, sourcePoint, mutableMapOf())
                .success(ClosestPoisResultHandler(deferred))
                .fail(ClosestPoisErrorHandler(deferred))
            return deferred.promise
        }

        /**
         * The cached places that belong to any of the categories.
         */
        fun getPoisForCategoriesFromCache(categories: List<BaseCategory>): List<Poi> {
            val nonGroupCategories = getAllNonGroupCategories(categories).toSet()
            val cachedPois = MapManager.instance.categoryFeatures.values + MapManager.instance.peopleFeatures.values
            return cachedPois.filter { poi -> poi.categories.any { it in nonGroupCategories } }
        }

        fun getPoisForCategoriesFromCacheAsync(categories: List<Category>): Promise<List<Poi>, Exception> {
            return task { PoisFromCacheSupplier(categories)() }
        }

        /**
         * One query for a category whose filter cannot be applied on the device.
         */
        fun queryComplexCategory(category: Category, queryParams: IndoorsQueryParameters,
                                 result: Pair<MutableList<Poi>, MutableMap<String, Exception>?>, fromPoint: Point?): Promise<List<Poi>, Exception> {
            val deferred = deferred<List<Poi>, Exception>()
            category.query(queryParams, result, fromPoint)
                .success(ComplexCategoryResultHandler(deferred))
                .fail(ComplexCategoryErrorHandler(category, deferred))
            return deferred.promise
        }

        /**
         * One query for all categories of a layer whose filters are "field = 'value'"; each place
         * found gets the categories whose value it holds.
         */
        fun querySimpleCategories(layer: IndoorsLayer, categories: List<Category>, queryParams: IndoorsQueryParameters,
                                  categoryQueryParamsMap: Map<String, IndoorsQueryParameters>,
                                  result: Pair<MutableList<Poi>, MutableMap<String, Exception>?>, fromPoint: Point?): Promise<List<Poi>, Exception> {
            val deferred = deferred<List<Poi>, Exception>()

            // Each category's filter, narrowed by its own parameters; a place may match any of them.
            val categoriesParams = IndoorsQueryParameters()
            categories.forEach { category ->
                val categoryParams = IndoorsQueryParameters(category.filterExpression)
                categoryParams.appendToWhereClause(categoryQueryParamsMap[category.id]?.whereClause)
                categoriesParams.appendToWhereClause(categoryParams.whereClause, "OR")
            }
            queryParams.appendToWhereClause(categoriesParams.whereClause)

            layer.queryForPois(queryParams, fromPoint, false)
                .success(CategoriesQueryResultHandler(categories, layer, Pair(result.first, true), deferred))
                .fail(SimpleCategoriesErrorHandler(categories, layer, result, deferred))
            return deferred.promise
        }

        /**
         * With a point, each layer is first given one distance buffer that holds enough places
         * near it, shared by the queries of that layer.
         */
        private fun queryNonGroupCategories(categories: List<Category>, layerQueryParams: Map<String, IndoorsQueryParameters>,
                                            categoryQueryParams: Map<String, IndoorsQueryParameters>, fromPoint: Point?):
                Promise<Pair<List<Poi>, Map<String, Exception>?>, Exception> {
            val deferred = deferred<Pair<List<Poi>, Map<String, Exception>?>, Exception>()
            getDistanceBuffersForLayers(categories, layerQueryParams, fromPoint)
                .success { buffers ->
                    QueryCategoriesTask(categories, buffers, fromPoint, layerQueryParams, categoryQueryParams, deferred)()
                }
                .fail {
                    // Without buffers each query limits itself around the point.
                    QueryCategoriesTask(categories, emptyMap(), fromPoint, layerQueryParams, categoryQueryParams, deferred)()
                }
            return deferred.promise
        }

        private fun getDistanceBuffersForLayers(categories: List<Category>, layerQueryParams: Map<String, IndoorsQueryParameters>,
                                                fromPoint: Point?): Promise<Map<String, Pair<Geometry?, Exception?>>, Exception> {
            val deferred = deferred<Map<String, Pair<Geometry?, Exception?>>, Exception>()
            val layers = categories.mapNotNull { it.layer }.filter { it.name != null }.distinct()
            if (fromPoint == null || layers.isEmpty()) {
                deferred.resolve(emptyMap())
                return deferred.promise
            }

            val bufferPromises = layers.map { layer ->
                val params = layer.name?.let { layerQueryParams[it] }?.copy() ?: IndoorsQueryParameters()
                FeatureHelper.getDistanceBufferToLimitResults(layer, params, fromPoint)
            }
            all(bufferPromises)
                .success(DistanceBufferLayersResultHandler(layers.mapNotNull { it.name }, mutableMapOf(), deferred))
                .fail(DistanceBufferErrorHandler(deferred))
            return deferred.promise
        }
    }
}
