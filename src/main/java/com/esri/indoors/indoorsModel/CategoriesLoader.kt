package com.esri.indoors.indoorsModel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import com.esri.arcgisruntime.data.ArcGISFeature
import com.esri.arcgisruntime.data.Feature
import com.esri.indoors.helpers.MmpkHelper
import com.esri.indoors.managers.CategoriesManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.BaseCategory
import com.esri.indoors.models.Category
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.then
import nl.komponents.kovenant.unwrap
import org.json.JSONObject
import java.util.Locale

object CategoriesLoader {
    private var TAG: String = CategoriesLoader::class.java.simpleName

    fun loadCategories(indoorsMap: IndoorsMap, mapxJson: JSONObject?, context: Context): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        getCategories(indoorsMap, mapxJson, context)
            .success {
                // Waits with always, so categories are converted even when adding external layers
                // fails. Conversion runs after those layers are added, so it also sees them.
                addExternalCategoryLayers(indoorsMap, context).always {
                    CategoriesManager.getAllNonGroupCategories(indoorsMap.mapCategoryGroup).forEach { category ->
                        convertPoiIndoorsLayers(category, indoorsMap)
                    }
                    // The only resolve of this promise. getCategories always resolves, so the fail
                    // handler below never runs on the current paths.
                    deferred.resolve()
                }
            }
            .fail {
                deferred.reject(it)
            }

        return deferred.promise
    }



    /**
     * Gets an Android bitmap icon from the category config. The largeIcon is tried first;
     * if it is missing, the medium and small icons are tried, in order.
     * @return the bitmap icon, or null if one couldn't be retrieved.
     */
    fun getIconFromCIM(jsonObj: JSONObject): Bitmap? {
        return try {
            // look for the largest icon first
            var iconData = getIconData(jsonObj.optJSONObject(CIMProps.LARGE_ICON))
            if (iconData.isNullOrBlank()) {
                iconData = getIconData(jsonObj.optJSONObject(CIMProps.MEDIUM_ICON))
            }

            if (iconData.isNullOrBlank()) {
                iconData = getIconData(jsonObj.optJSONObject(CIMProps.SMALL_ICON))
            }

            if (iconData.isNullOrBlank())
                return null

            // Invalid Base64 throws and yields null. Bytes that are not an image make
            // decodeByteArray return null.
            val decodedBytes = Base64.decode(iconData, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        } catch (e: Exception){ null }
    }

    private fun getIconData(jsonObj: JSONObject?): String? {
        return try {
            jsonObj?.optString(CIMProps.ICON_DATA)
        } catch (e: Exception){ null }
    }

    /**
     * Gets a category icon from its attachment
     */
    fun getIconFromTable(feature: Feature, category: BaseCategory) {
        // A feature that is not an ArcGISFeature is passed on as null, and getAttachment receives
        // null.
        val arcgisFeature = (feature as? ArcGISFeature)

        // Fire and forget: category.icon is set later on success, and failure is only logged.
        // Callers cannot wait for the icon.
        val iconRetrieved: Promise<Unit, Exception> = MapManager.getInstance().getAttachment(arcgisFeature, category.name)
            .then { attachment -> MapManager.getInstance().loadIconFromAttachment(attachment) }
            .unwrap()
            .then { bitmap ->
                category.icon = bitmap
            }

        iconRetrieved.fail {
            Log.w(TAG, "Could not load category icon for ${category.name}")
        }
    }

    /**
     * Adds the layer for each category found in the categories table if it has a url and
     * either has the name PEOPLE or OCCUPANTS, or the config is a workorder type of config
     * or has a config error message.
     */
    internal fun addExternalCategoryLayers(indoorsMap: IndoorsMap, context: Context): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        val allNonGroupCategories = CategoriesManager.getAllNonGroupCategories(indoorsMap.mapCategoryGroup)

        // <layerName, <url, config>>
        // A LinkedHashMap will guarantee ordering on iteration
        val layers = LinkedHashMap<String, Pair<String, JSONObject?>>()
        allNonGroupCategories.forEach { cat ->
            val categoryName = cat.layerName.uppercase(Locale.US)
            val isPeople = (categoryName == "PEOPLE" || categoryName == "OCCUPANTS")
            val isWorkorderCategory: Boolean = when {
                WorkorderLayer.isWorkorderCategoryConfig(cat.config) -> { true }
                // A category with a config error message counts as a workorder category and gets
                // its external layer added.
                cat.configErrorMessage?.isNotBlank() == true -> { true }
                else -> { false }
            }
            // Null and blank URLs both count as having no URL.
            val hasUrl = cat.url?.isBlank() == false
            if (hasUrl && (isPeople || isWorkorderCategory))
            {
                // Keyed by layerName, so when two categories share a layer name the later one's
                // URL and config win.
                layers[cat.layerName] = Pair(first = cat.url, second = cat.config)
            }
        }

        // add the layer for each url and config.
        val promises = ArrayList<Promise<Any?, Exception>>()
        layers.forEach { pair ->
            // Workorder layers are not rendered to the map view.
            val isShowOnMapView = !WorkorderLayer.isWorkorderCategoryConfig(pair.value.second)
            promises += indoorsMap.addExternalFeatureLayer(
                url = pair.value.first,
                layerName = pair.key,
                context = context,
                isShowOnMapView = isShowOnMapView
            )
        }

        // With no layers to add, the promise resolves at once.
        if (promises.isEmpty()) {
            deferred.resolve()
        } else {
            // Resolves whether the additions succeed or fail, so this promise never rejects.
            all(promises).always {
                deferred.resolve()
            }
        }

        return deferred.promise
    }

    /**
     * Reads the categories from the embedded CIM data or, if there are none, from the categories table.
     * The returned Promise resolves once reading is done, also when the table could not be read.
     */
    private fun getCategories(
        indoorsMap:IndoorsMap,
        mapxJson: JSONObject?,
        context: Context
    ): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        val categories = ArrayList<BaseCategory>()

        // Read all the categories and put the new categories into the category group now that it is loaded.
        // This precaution is needed if multiple maps are loaded with the same custom categoryGroup.
        indoorsMap.mapCategoryGroup.categories.clear()

        // First try to get the categories from the CIM. If it successful, it does not need to read from the table.
        if (readCategoriesFromCIM(categories, mapxJson, context)) {
            Log.d(
                TAG,
                "Categories are configured in the CIM. Ignore the categories table if it exists."
            )
            indoorsMap.areCategoriesFromCIM = true
            indoorsMap.mapCategoryGroup.categories.addAll(categories)
            deferred.resolve()
        } else {
            Log.d(TAG, "No categories configured in the CIM. Read them from the categories table.")
            // No categories found from the CIM. Read them from the table.
            indoorsMap.areCategoriesFromCIM = false
            // A missing or unreadable table is only logged, and the promise still resolves. The
            // map then has no categories.
            readCategoriesFromTable(categories, indoorsMap.categoriesTable, context)
                .success {
                    indoorsMap.mapCategoryGroup.categories.addAll(categories)
                    deferred.resolve()
                }
                .fail {
                    Log.e(TAG, "Unable to read categories from table: ${it.message}")
                    deferred.resolve()
                }
        }

        return deferred.promise
    }

    // Adds categories to the list from the JSONObject.
    // Returns true if the CIM has a non-empty categories array.
    private fun readCategoriesFromCIM(
        categories: MutableList<BaseCategory>,
        mapxJson: JSONObject?,
        context: Context
    ): Boolean {
        // The list is cleared on every path, so a false result leaves it empty.
        categories.clear()
        if (mapxJson == null) {
            Log.w(TAG, "An error occurred getting categories from CIM: No mapx json.")
            return false
        }
        val indoorsProperties = MmpkHelper.getIndoorsProperties(mapxJson)
        val cimPathToLayerName = MmpkHelper.getCIMPathToLayerName(mapxJson)

        if (indoorsProperties == null || cimPathToLayerName == null)
            return false

        return try {
            val cimCategories = indoorsProperties.optJSONArray(CIMProps.CATEGORIES)
            when {
                cimCategories == null -> false
                // An empty array counts as "no CIM categories", and the table is read instead.
                cimCategories.length() <= 0 -> false
                else -> {
                    for (i in 0 until cimCategories.length()) {
                        // A bad entry is skipped, and the next entries are still read.
                        try {
                            cimCategories.getJSONObject(i)?.let {
                                val category = BaseCategory.fromJSON(it, cimPathToLayerName, context)
                                // Categories read from the CIM are all top-level.
                                category.isTopLevel = true
                                categories.add(category)

                            }
                        } catch (ex: Exception) {
                            Log.w(TAG, "Unable to get category info: ${ex.message}")
                        }
                    }
                    // Returns true for any non-empty array, even when every entry failed to parse.
                    // The table is then not read.
                    return true
                }
            }
        } catch (ex: Exception) {
            Log.w(TAG, "Unable to get categories from CIM: ${ex.message}")
            false
        }
    }

    // Adds categories to the list from the table.
    // Returns a promise to retrieve all categories from the table.
    private fun readCategoriesFromTable(
        categories: MutableList<BaseCategory>,
        categoriesTable: CategoriesTable?,
        context: Context
    ): Promise<Unit, Exception> {
        categories.clear()


        if ( categoriesTable == null) {
            val deferred = deferred<Unit, Exception>()
            deferred.reject(Exception("Categories table does not exist."))
            return deferred.promise
        }

        return categoriesTable.readCategoriesCIMStyle(categories, context)
    }

    /**
     * Converts the layer with the same name as the category to a WorkorderLayer if its role is WORKORDERS.
     * If an IndoorsLayer is converted, it is replaced in the IndoorsMap layers.
     */
    internal fun convertPoiIndoorsLayers(category: Category, indoorsMap: IndoorsMap) {

        indoorsMap.getLayerByName(category.layerName)?.let { indoorsLayer ->
            // If an indoors layer is already converted, it has a fieldMapping.
            if (indoorsLayer.fieldMapping != null) {
                // fieldMapping is set below on every conversion, so a repeat call for the same
                // layer returns here, even for a POI layer that was never replaced.
                return
            }

            // Set the IndoorsLayer role from the category config if it is still unknown.
            if (indoorsLayer.role == IndoorsLayer.Role.UNKNOWN) {
                if (WorkorderLayer.isWorkorderCategoryConfig(category.config)) {
                    indoorsLayer.role = IndoorsLayer.Role.WORKORDERS
                } else {
                    indoorsLayer.role = IndoorsLayer.Role.POINTS_OF_INTEREST
                }
            }

            // Set before the upgrade, so a later call for the same layer stops at the check above.
            indoorsLayer.fieldMapping = category.config

            val newLayer: IndoorsLayer? = when (indoorsLayer.role) {
                IndoorsLayer.Role.WORKORDERS ->     // Workorder-capable Categories
                    WorkorderLayer(
                        indoorsLayer.layer,
                        indoorsLayer.floorAwareProperties
                    )
                else ->     // All other layers
                    null
            }

            // Only WORKORDERS layers are replaced. Other layers keep their IndoorsLayer type and
            // only gain the field mapping.
            if (newLayer != null) {
                indoorsMap.upgradeIndoorsLayerType(indoorsLayer, newLayer, true)
            }
        }
    }

    /**
     * JSON keys read from the CIM indoors properties and category entries.
     */
    object CIMProps {
        const val CATEGORIES = "categories"
        const val ICON_DATA = "data"
        const val NAME = "name"
        const val SUBTITLE_FIELD_NAME = "subtitleFieldName"
        const val DISPLAY_FIELD_NAME = "displayFieldName"
        const val FILTER_EXPRESSION = "filterExpression"
        const val SEARCH_FIELDS = "searchFields"
        const val SUGGESTION_TEMPLATE = "suggestionTemplate"
        const val LAYER_URI = "layerUri"
        const val LARGE_ICON = "largeIcon"
        const val MEDIUM_ICON = "mediumIcon"
        const val SMALL_ICON = "smallIcon"
        const val ID = "id"
    }

}
