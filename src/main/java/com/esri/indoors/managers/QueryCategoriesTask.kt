package com.esri.indoors.managers

import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.Point
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.models.Category
import com.esri.indoors.models.IndoorsQueryParameters
import com.esri.indoors.models.Poi

import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all

// queries the non-group categories (one by one, or together per layer when they can be filtered client side)
// and resolves with the merged pois and the errors by category id
internal class QueryCategoriesTask(
    private val nonGroupCategories: List<Category>,
    private val buffersForLayers: Map<String, Pair<Geometry?, Exception?>>,
    private val fromPoint: Point?,
    private val layerQueryParamsMap: Map<String, IndoorsQueryParameters>,
    private val categoryQueryParamsMap: Map<String, IndoorsQueryParameters>,
    private val deferred: Deferred<Pair<List<Poi>, Map<String, Exception>?>, Exception>
) : () -> Unit {

    override fun invoke() {
        // break out categories to handle based on if complex query or simple
        // client side filtering
        val simpleCategoriesByLayer = mutableMapOf<IndoorsLayer, MutableList<Category>>()
        // queried one category at a time
        val complexCategories = mutableListOf<Category>()

        nonGroupCategories.forEach { category ->
            val layer = category.layer ?: return@forEach
            if (category.canFilterClientSide) {
                // Client-side filterable categories share one query per layer. Every other
                // category gets its own query.
                simpleCategoriesByLayer.getOrPut(layer, { mutableListOf() })?.add(category)
            } else {
                complexCategories.add(category)
            }
        }

        val allQueries = mutableListOf<Promise<List<Poi>, Exception>>()
        // Every result pair below holds this same map, so errors from all queries gather here.
        val errors = mutableMapOf<String, Exception>()
        // query poi outside Promise as update-in-place deferred results
        val poisByQuery = mutableListOf<Pair<MutableList<Poi>, MutableMap<String, Exception>?>>()

        // Returns the point to query from, or null when a buffer geometry was set on the params
        // instead.
        val queryPointFor: (String, IndoorsQueryParameters) -> Point? =
            queryPointFor@{ layerName, indoorsQueryParams ->
                val geom = Utilities.mapGetOrDefault(
                    buffersForLayers,
                    layerName,
                    null
                )
                // A layer with no buffer entry also passes this check when other layers have
                // buffers. It then returns null without setting any geometry. The start point is
                // used only when there are no buffers at all, or when this layer's buffer failed.
                if (geom?.second == null && buffersForLayers.any()) {
                    // if using buffers to query layers and the buffer has no error,
                    // set the query geometry to the buffer
                    val bufferGeom = geom?.first
                        ?: return@queryPointFor null
                    // This mutates the params passed in. The simple-category path passes a copy of
                    // the layer params.
                    indoorsQueryParams.geometry = bufferGeom
                    indoorsQueryParams.spatialRelationship = QueryParameters.SpatialRelationship.ENVELOPE_INTERSECTS
                    null
                } else {
                    fromPoint
                }
            }

        complexCategories.forEach { category ->
            val poiResult = mutableListOf<Poi>()
            val poisErrors = errors
            poisByQuery.add(Pair(poiResult, poisErrors))
            val layerQueryParams =
                Utilities.mapGetOrDefault(layerQueryParamsMap, category.layerName, null)
            val categoryQueryParams =
                Utilities.mapGetOrDefault(categoryQueryParamsMap, category.id, null)
            // IndoorsQueryParameters can come to us category level and/or layer level, take both.
            // Either may be null.
            val queryParams = IndoorsQueryParameters.combine(
                layerQueryParams,
                categoryQueryParams
            ) ?: IndoorsQueryParameters()
            // This local shadows the constructor's fromPoint for this query only.
            val fromPoint = queryPointFor(category.layerName, queryParams)
            allQueries.add(
                CategoriesManager.queryComplexCategory(
                    category,
                    queryParams,
                    Pair(poiResult, poisErrors),
                    fromPoint
                )
            )
        }

        simpleCategoriesByLayer.forEach { layerCategoryPair ->
            val layer = layerCategoryPair.key
            val categories = layerCategoryPair.value
            val poisResult = mutableListOf<Poi>()
            val poisErrors = errors
            poisByQuery.add(Pair(poisResult, poisErrors))
            val layerQueryParams =
                Utilities.mapGetOrDefault(layerQueryParamsMap, layer.name, null)
            val queryParams =
                layerQueryParams?.copy() ?: IndoorsQueryParameters()
            val fromPoint = queryPointFor(layer.name, queryParams)
            allQueries.add(
                CategoriesManager.querySimpleCategories(
                    layer,
                    categories,
                    queryParams,
                    categoryQueryParamsMap,
                    Pair(poisResult, poisErrors),
                    fromPoint
                )
            )
        }

        // Reached when every category lacks a layer. The error map is null here, not empty.
        if (allQueries.none()) {
            // nothing to do
            deferred.resolve(Pair(listOf(), null))
        } else {
            // wait on all outstanding queries to come in, then finish
            all(allQueries, cancelOthersOnError = false).always {
                val allPois = mutableListOf<Poi>()
                val allPoisMap = mutableMapOf<String, Poi>()
                // aggregate pois from all queries, update categories
                poisByQuery.fold(allPois) { allPois, pair ->
                    pair.first.forEach { poi ->
                        val uniqueId = poi.uniqueId ?: ""
                        // The first instance of a poi is kept and later duplicates add their
                        // categories to it. Complex-query results come first, then simple-query
                        // results layer by layer.
                        if (allPoisMap.containsKey(uniqueId)) {
                            allPoisMap[uniqueId]?.categories?.addAll(poi.categories)
                        } else {
                            allPois.add(poi)
                            allPoisMap[uniqueId] = poi
                        }
                    }
                    allPois
                }
                // The error map is never null here, though it may be empty.
                deferred.resolve(Pair(allPois, errors))
            }
        }
    }

}
