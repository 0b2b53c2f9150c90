/*
 * Reads every row of the categories table and builds a two-level category tree from it.
 * readCategoriesCIMStyle queries all features asynchronously and hands the result to
 * populateCategoriesCIMStyle. That method uses splitLevel1And2Categories to sort rows into level-1
 * entries and per-layer lists of level-2 entries. It then attaches each level-2 list to the
 * level-1 entry with the same layer name, converts the level-1 entries to top-level BaseCategory
 * objects and appends them to the caller's list. The returned promise resolves only after that
 * list is filled, and it rejects when there is no feature table or the query fails.
 */
package com.esri.indoors.indoorsModel

import android.content.Context
import android.util.Log

import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.FeatureQueryResult
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.indoors.R
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.models.BaseCategory

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve

import org.json.JSONArray
import org.json.JSONObject

class CategoriesTable(mapLayer: MapLayerRef) : IndoorsLayer(mapLayer, IndoorsLayer.Role.CATEGORIES, null, true) {
    private var TAG = CategoriesTable::class.java.simpleName

    // ##### Class Variables #####
    val categoryLevelField = getField("CATEGORY_LEVEL")
    /**
     * These field handles are looked up by name once, at construction, and
     * splitLevel1And2Categories reads each row's attributes through them.
     */
    val configField = getField("CONFIG")
    val featureCountField = getField("FEATURE_COUNT")

    val layerField = getField("LAYER")
    val childField = getField("CHILD_FIELD")
    val urlField = getField("URL")
    val searchField = getField("SEARCH_FIELDS")
    val suggestionTemplateField = getField("SUGGESTION_TEMPLATE")

    // ##### Functions to Read/Populate Categories from CIM Style #####

    fun readCategoriesCIMStyle(categories: MutableList<BaseCategory>, context: Context): Promise<Unit, Exception> {
        // Resolution is deferred until populateCategoriesCIMStyle returns, so the caller's list is
        // complete by the time success handlers run.
        val deferred = deferred<Unit, Exception>()

        if (layer.featureTable != null) {
            val parameters = QueryParameters()
            // The where clause "1=1" matches every row, so no category is filtered out at query
            // time; filtering happens later, row by row.
            parameters.whereClause = "1=1"  // Select all

            FeatureHelper.queryAllFeatures(this, parameters, true).success { allFeatures ->
                populateCategoriesCIMStyle(allFeatures, categories, context)
                deferred.resolve()
            }.fail { deferred.reject(it) }
        }
        else deferred.reject(Exception("Categories feature table does not exist."))

        // The promise is returned at once and the list is filled later, so callers must wait for
        // success before reading categories.
        return deferred.promise
    }

    private fun populateCategoriesCIMStyle(
        features: FeatureQueryResult,
        levelOneCategories:MutableList<BaseCategory>,
        context: Context? = null
    ) {
        // Create interim level-1 category objects... For each, will also find list of its level-2 categories
        val (firstLevelCategories, layerToLevel2CatLists) = splitLevel1And2Categories(features, context)

        // Add second-level cats to their first-level cats
        for (firstLevelCat in firstLevelCategories) {
            // A level-1 category whose layer has no level-2 rows gets null rather than an empty
            // list. Two level-1 rows with the same layer name share one list.
            firstLevelCat.level2Cats = Utilities.mapGetOrDefault(layerToLevel2CatLists, firstLevelCat.layerName, null)
        }

        // Convert temp level-1 cats objects to BaseCategory objects, with the corresponding level-2 cats objects
        for (levelOneCategory in firstLevelCategories) {
            // Entries are appended and the list is never cleared, so calling this twice on the
            // same list duplicates every category.
            levelOneCategories.add(
                BaseCategory.fromCategoriesTable(levelOneCategory).apply { isTopLevel = true }
            )
        }
    }

    /**
     * This is an interim holder for a level-1 row; BaseCategory.fromCategoriesTable turns it into
     * the public model.
     */
    data class Level1Category(val name: String, val layerName: String,
                              val childField: String, val searchFields: JSONArray?,
                              val suggestionTemplate: String?, val config: JSONObject?,
                              val url: String?, val whereClause: String?,
                              val feature: Feature,
                              var configErrorMessage: String? = null,
                              var level2Cats: List<Level2Category>? = null)

    data class Level2Category(val name: String, val whereClause: String?, val feature: Feature)

    private fun splitLevel1And2Categories(features: FeatureQueryResult, context: Context? = null): Pair<MutableList<Level1Category>, Map<String, MutableList<Level2Category>>> {
        val level1Categories = mutableListOf<Level1Category>()
        val level2Categories = mutableMapOf<String, MutableList<Level2Category>>()  // Map of layer names to a list of their level-2 categories

        for (feature in features) {
            // Skip null features
            if (feature == null) continue

            // A missing or non-Int count becomes 0. Such a row is then skipped at either level, as
            // is a row with a blank layer name.
            val featureCount    = getAttribute(featureCountField, feature.attributes) as? Int ?: 0
            val layerName       = getAttribute(layerField, feature.attributes) as? String ?: ""

            // Skip features missing important fields
            if (layerName.isBlank() || featureCount <= 0) continue

            // Any value other than 1, including null or 3, sends the row to the level-2 bucket for
            // its layer.
            val catLevel        = getAttribute(categoryLevelField, feature.attributes) as? Int
            val name            = getAttribute(nameField, feature.attributes) as? String ?: ""

            val level1Field     = getAttribute(childField, feature.attributes) as? String
            val searchFields    = getAttribute(searchField, feature.attributes) as? String
            val suggestion      = getAttribute(suggestionTemplateField, feature.attributes) as? String
            val configJsonString = getAttribute(configField, feature.attributes) as? String
            val url             = getAttribute(urlField, feature.attributes) as? String
            // Only level-1 entries keep the formatted URL; level-2 entries keep just the where
            // clause taken from the URL.
            val formattedUrl    = FeatureHelper.formatUrlWhereClause(url, context)
            val whereClause     = FeatureHelper.getWhereClauseFromUrl(url, context)

            // Create interim level-1 or -2 category (will create BaseCategory object from it later)
            if (catLevel != 1) {
                // A layer's bucket is created on its first level-2 row, and rows keep their query
                // order inside it.
                if (!level2Categories.containsKey(layerName)) level2Categories[layerName] =
                    mutableListOf()

                level2Categories[layerName]?.add(Level2Category(name, whereClause, feature))
            } else {
                // Parse any fields loaded as String type JSON objects....
                // Since layername was checked, now need to read rest of fields expected to be present.
                // Populate missing fields with default values (when possible) to prevent crash.
                val childFieldValue = if (level1Field.isNullOrBlank()) "CATEGORY_SUBTYPE" else level1Field

                var searchFieldsJson: JSONArray? = null
                // If the search fields cannot be parsed, the value stays null and the category is
                // still kept.
                try { if (searchFields != null) searchFieldsJson = JSONArray(searchFields) }
                catch (e: Exception) { Log.w(TAG, "Unable to get search fields for category $name: ${e.message}") }

                var configJson: JSONObject? = null
                var configErrorMessage: String? = null
                // A blank or null config gives a null config with no error message. A parse
                // failure records a message only when a context is available.
                try { if (!configJsonString.isNullOrBlank()) configJson = JSONObject(configJsonString) }
                catch (e: Exception) {
                    Log.w(TAG, "Unable to parse category $name field mapping: ${e.message}")
                    if (context != null) {
                        val initialReport = String.format(
                            context.getString(R.string.unable_to_read_category_config_json_report),
                            name
                        )
                        // The message is the localized report with the category name, then a blank
                        // line, then the parser's exception message.
                        configErrorMessage = "$initialReport\n\n${e.message}"
                    }
                }

                level1Categories.add(Level1Category(name, layerName, childFieldValue, searchFieldsJson,
                    suggestion, configJson, formattedUrl, whereClause, feature, configErrorMessage))
            }
        }
        /**
         * The result is the level-1 list in query order, together with the level-2 lists keyed by
         * layer name.
         */
        return Pair(level1Categories, level2Categories)
    }
}
