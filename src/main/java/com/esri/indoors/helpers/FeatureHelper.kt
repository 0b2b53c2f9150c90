package com.esri.indoors.helpers

import android.content.Context
import android.net.Uri
import android.util.Log

import com.esri.arcgisruntime.arcgisservices.ArcGISFeatureLayerInfo
import com.esri.arcgisruntime.data.ArcGISFeatureTable
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.FeatureQueryResult
import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.geometry.GeodeticCurveType
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.LinearUnit
import com.esri.arcgisruntime.geometry.LinearUnitId
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.symbology.SimpleRenderer
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.managers.PortalManager
import com.esri.indoors.models.IndoorsQueryParameters
import com.esri.indoors.models.Poi

import java.util.Locale

import kotlin.math.min

import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.task
import nl.komponents.kovenant.then
import nl.komponents.kovenant.unwrap

object FeatureHelper {

    internal val TAG = FeatureHelper::class.java.simpleName

    const val generalizationMaxDeviation = 0.1
    /**
     * Only these roles have the layer's time query ANDed into their definition expression.
     */
    private val honorTimeOnRoles = listOf(
        IndoorsLayer.Role.POINT_BARRIERS,
        IndoorsLayer.Role.LINE_BARRIERS,
        IndoorsLayer.Role.POLYGON_BARRIERS,
        IndoorsLayer.Role.RESERVATIONS
    )

    /**
     * Compose a layer definition expression representing what is visible, including the display filter expression and any other
     * criteria actively applied to the layer.
     *
     * @param layer the layer for which to compose the expression.
     * @param verticalOrder the vertical order to query, if provided.
     * @param ignoreScaleDefinitionExpression whether to ignore any scale definition expressions that might be currently applied to the layer.
     */
    fun composeLayerDefinitionExpression(layer: IndoorsLayer?, verticalOrder: Int? = null, ignoreScaleDefinitionExpression: Boolean = false): String {
        // A null layer gives an empty expression, which callers treat as no filter.
        if (layer == null) {
            return ""
        }

        // ANDs a non-blank expression onto the composite expression.
        fun combineExpressions(composite: String, expression: String?): String {
            if (expression.isNullOrBlank()) return composite
            if (composite.isBlank()) return "($expression)"
            return "$composite AND ($expression)"
        }

        // Layer's original definition expression.
        val originalDefinitionExpression =
            layer.originalDefinitionExpression
        // Vertical order definition expression.
        val verticalOrderDefinitionExpression =
            layer.getVerticalOrderDefinitionExpression(
                verticalOrder
            )
        // Scale definition expression, unless ignored.
        val scaleDefinitionExpression =
            if (ignoreScaleDefinitionExpression) null else layer.scaleDefinitionExpression
        // Time query, only for layers whose role honors time.
        val timeDefinitionExpression =
            if (honorTimeOnRoles.contains(layer.role)) layer.getTimeQuery() else null

        // The pieces are ANDed in a fixed order: original, vertical order, scale, time, each
        // wrapped in parentheses. For example, "A=1" and "VO=2" give "(A=1) AND (VO=2)". If every
        // piece is blank, the result is an empty string.
        val composite1 = combineExpressions("", originalDefinitionExpression)
        val composite2 = combineExpressions(composite1, verticalOrderDefinitionExpression)
        // If external feature layer, don't include scale definition expression.
        val composite3 =
            if (layer.isExternalFeatureLayer) composite2 else combineExpressions(composite2, scaleDefinitionExpression)

        return combineExpressions(composite3, timeDefinitionExpression)
    }

    /**
     * Compose layer base definition expression: the layer's original definition expression, or empty.
     */
    fun composeLayerBaseDefinitionExpression(layer: IndoorsLayer?): String {
        return layer?.originalDefinitionExpression ?: ""
    }


    /**
     * Compose a where clause for feature identify operations. Features whose USE_TYPE is Circulation or Wall are excluded.
     *
     * @param layer the layer for which to compose the expression.
     * @param verticalOrder the vertical order to query.
     * @param ignoreScaleDefinitionExpression whether to ignore any scale definition expressions that might be currently applied to the layer.
     */
    fun composeWhereClauseForFeatureIdentify(
        layer: IndoorsLayer,
        verticalOrder: Int,
        ignoreScaleDefinitionExpression: Boolean = false
    ): String? {
        val definitionExpression = composeLayerDefinitionExpression(
            layer,
            verticalOrder,
            ignoreScaleDefinitionExpression
        )
        var useTypeClause: String? = null
        layer.getField("USE_TYPE")?.run {
            // Features with a null USE_TYPE are kept. The field's own name, as returned by
            // getField, is used in the clause.
            useTypeClause = "($name <> 'Circulation' AND $name <> 'Wall') OR $name IS NULL"
        }

        val expressions = mutableListOf<String>()
        if (definitionExpression.isNotBlank()) expressions.add("($definitionExpression)")
        if (!useTypeClause.isNullOrBlank()) expressions.add("($useTypeClause)")

        // The result is null, not an empty string, when there is neither a definition expression
        // nor a USE_TYPE field.
        return if (expressions.isNotEmpty()) expressions.joinToString(separator = " AND ") else null
    }

    fun getFeatureCount(layer: IndoorsLayer?, queryParams: QueryParameters): Promise<Long, Exception> {
        val deferred = deferred<Long, Exception>()
        if (layer == null) {
            Log.e(TAG, "Cannot get feature count for null indoors layer.")
            deferred.reject(Exception("getFeatureCount: Indoors layer is null"))
            return deferred.promise
        }

        // getLayerReadyForQuery may set the where clause of queryParams to "1=1" before the count
        // runs.
        getLayerReadyForQuery(layer, queryParams)
                .then { retryLoadFeatureTable(layer.featureTable) }
                .unwrap()
                .success { table ->
                    if (table == null) {
                        // The table can be null here because retryLoadFeatureTable resolves null
                        // for a layer with no feature table.
                        deferred.reject(Exception("getFeatureCount: ${layer.name} feature table is null"))
                    } else {
                        val countFuture = table.queryFeatureCountAsync(queryParams)
                        countFuture.addDoneListener {
                            try {
                                deferred.resolve(countFuture.get())
                            } catch (ex: Exception) {
                                deferred.reject(ex)
                            }
                        }
                    }
                }
                .fail { ex ->
                    Log.e(TAG, "Unable to get feature count for ${layer.name}: ${ex.message}")
                    deferred.reject(ex)
                }

        return deferred.promise
    }

    fun queryAllFeaturesWithoutDefinitionExpression(layer: IndoorsLayer?, queryParams: QueryParameters, loadAllFields: Boolean = true, fromPoint: Point? = null)
            : Promise<FeatureQueryResult, Exception> {
        val deferred = deferred<FeatureQueryResult, Exception>()
        if (layer == null) {
            Log.e(TAG, "Cannot query null indoors layer.")
            deferred.reject(Exception("queryAllFeaturesWithoutDefinitionExpression: Indoors layer is null"))
            return deferred.promise
        }

        // Because of always, the query runs even if the reload fails. The definition expression is
        // not applied here, unlike in the other queryAllFeatures overload.
        layer.reloadIfNeeded()
                .always {
                    queryAllFeatures(layer.featureTable, queryParams, loadAllFields, fromPoint)
                            .success { deferred.resolve(it) }
                            .fail { deferred.reject(it) }
                }

        return deferred.promise
    }

    fun queryAllFeatures(layer: IndoorsLayer?, queryParams: QueryParameters, loadAllFields: Boolean = true): Promise<FeatureQueryResult, Exception> {
        val deferred = deferred<FeatureQueryResult, Exception>()
        if (layer == null) {
            Log.e(TAG, "Cannot query null indoors layer.")
            deferred.reject(Exception("queryAllFeatures: Indoors layer is null"))
            return deferred.promise
        }

        layer.reloadIfNeeded()
                .always {
                    // Restrict the query to the layer's definition expression.
                    val definitionExpression = composeLayerDefinitionExpression(layer)
                    // This rewrites the caller's QueryParameters in place. For example, "X=1"
                    // becomes "(X=1) AND ((A=1))". Reusing the same parameters for a second call
                    // ANDs the definition expression on again.
                    if (definitionExpression.isNotBlank()) {
                        val whereClause = queryParams.whereClause
                        queryParams.whereClause =
                            if (whereClause.isNullOrBlank()) definitionExpression else "($whereClause) AND ($definitionExpression)"
                    }
                    // No fromPoint is passed here, so this overload never limits results to a
                    // buffer.
                    queryAllFeatures(layer.featureTable, queryParams, loadAllFields)
                            .success { deferred.resolve(it) }
                            .fail { deferred.reject(it) }
                }

        return deferred.promise
    }

    /**
     * Get all features from the feature table using the query parameters.
     * When a point is given, results are limited to a buffer around it.
     *
     * @param featureTable the feature table to query for features.
     * @param queryParams the parameters to be applied to the query result.
     * @param loadAllFields True to load all fields prior to query. Best to avoid when possible unless needed.
     * @param fromPoint the point around which to limit the results, if any.
     *
     */
    fun queryAllFeatures(featureTable: FeatureTable?, queryParams: QueryParameters, loadAllFields: Boolean = true, fromPoint: Point? = null): Promise<FeatureQueryResult, Exception> {
        val deferred = deferred<FeatureQueryResult, Exception>()
        if (featureTable == null) {
            // On a null table, toString() yields "null", so the message reads "null feature table
            // is null".
            featureTable.toString().run {
                Log.e(TAG, "$this feature table is null")
                deferred.reject(Exception("queryAllFeatures: $this feature table is null"))
                return deferred.promise
            }
        }

        // always lets the query go ahead even when the table fails to load. Any resulting error
        // then comes back through queryFuture.
        retryLoadFeatureTable(featureTable)
                .always {
                    addDistanceBufferToLimitResults(featureTable, queryParams, fromPoint, true)
                            .always {
                                // Only a ServiceFeatureTable honors loadAllFields. Other tables
                                // are queried with their default field loading.
                                val queryFuture = if (featureTable is ServiceFeatureTable) {
                                    featureTable.queryFeaturesAsync(
                                        queryParams,
                                        if (loadAllFields) ServiceFeatureTable.QueryFeatureFields.LOAD_ALL
                                        else ServiceFeatureTable.QueryFeatureFields.MINIMUM
                                    )
                                } else {
                                    featureTable.queryFeaturesAsync(queryParams)
                                }
                                queryFuture.addDoneListener {
                                    try {
                                        deferred.resolve(queryFuture.get())
                                    } catch (ex: Exception) {
                                        deferred.reject(ex)
                                    }
                                }
                            }
                }

        return deferred.promise
    }

    fun getDistanceBufferToLimitResults(
        layer: IndoorsLayer?,
        indoorsQueryParams: IndoorsQueryParameters,
        fromPoint: Point?
    ): Promise<Pair<Geometry?, Exception?>, Exception> {
        val deferred = deferred<Pair<Geometry?, Exception?>, Exception>()
        if (layer == null) {
            // No layer to query for any filtering
            deferred.resolve(Pair(null, null))
            return deferred.promise
        }

        val queryParameters = QueryParameters()
        indoorsQueryParams.addToQueryParameters(queryParameters)
        // The parameters get "1=1" when no clause is given, so the feature count covers
        // everything.
        if (queryParameters.whereClause.isNullOrBlank()) {
            queryParameters.whereClause = "1=1"
        }

        getLayerReadyForQuery(layer, queryParameters)
            .then { retryLoadFeatureTable(layer.featureTable) }
            .unwrap()
            .then { table ->
                addDistanceBufferToLimitResults(
                    table,
                    queryParameters,
                    fromPoint
                )
            }
            .unwrap()
            .success { deferred.resolve(Pair(queryParameters.geometry, null)) }
            .fail { ex -> deferred.resolve(Pair(null, ex)) }
        return deferred.promise
    }

    internal fun addDistanceBufferToLimitResults(
        table: FeatureTable?,
        queryParams: QueryParameters,
        fromPoint: Point?,
        resolveOnError: Boolean = false
    ): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        // With no point or no table, the query is left unrestricted and the promise resolves at
        // once.
        if (fromPoint == null || table == null) {
            deferred.resolve()
            return deferred.promise
        }

        val serviceTable = table as? ServiceFeatureTable
        val layerInfo: ArcGISFeatureLayerInfo? = serviceTable?.layerInfo
        // Use the service's max record count, capped at 2000.
        val maxRecordCount = if (serviceTable != null && layerInfo != null) layerInfo.maxRecordCount
        else 2000L
        // The service's maxRecordCount is used only for a ServiceFeatureTable whose layerInfo is
        // present, and it is never allowed above 2000. Any other table gets 2000.
        val maxRecordsAllowed = min(maxRecordCount, 2000L)
        val totalCount = 200
        val incrementCount = 400.0
        val incrementFeetBuffer = 5.0

        // Grows a buffer around fromPoint until it holds enough features, and sets it as the query geometry.
        fun bufferQuery(
            previousBuffer: Geometry?,
            bufferDistance: Double = incrementFeetBuffer,
            bufferDeferred: Deferred<Unit, Exception> = nl.komponents.kovenant.deferred(),
            previousCount: Long? = null
        ): Promise<Unit, Exception> {
            // Each call widens the buffer: 5, 10, 20, 40, 80, 160, 320, 640 feet. It stops at the
            // first size holding at least 200 features, or at 640 feet, because 320 is still below
            // 400. The same bufferDeferred is passed down every level, so the outer promise
            // settles once, at the end.
            val buffer = GeometryEngine.bufferGeodetic(
                fromPoint,
                bufferDistance,
                LinearUnit(LinearUnitId.FEET),
                Double.NaN,
                GeodeticCurveType.GEODESIC
            )
            // queryParams.geometry is set before the count runs. If the count fails, the last
            // buffer tried is left on the caller's parameters. With resolveOnError, that buffer is
            // what the later query uses.
            queryParams.geometry = buffer
            val countFuture = table.queryFeatureCountAsync(queryParams)
            countFuture.addDoneListener {
                try {
                    val count = countFuture.get()
                    when {
                        count > maxRecordsAllowed -> {
                            // Too many features: fall back to the previous, smaller buffer if there is one.
                            queryParams.geometry = if (previousCount != null) previousBuffer else buffer
                            bufferDeferred.resolve()
                        }
                        count >= totalCount || bufferDistance >= incrementCount -> bufferDeferred.resolve()
                        else -> bufferQuery(buffer, bufferDistance * 2, bufferDeferred, count)
                    }
                } catch (ex: Exception) {
                    bufferDeferred.reject(ex)
                }
            }
            return bufferDeferred.promise
        }

        bufferQuery(null)
            .success { deferred.resolve() }
            .fail { ex ->
                Log.e(TAG, "Unable to limit results for ${table.tableName}: ${ex.message}")
                // With resolveOnError, a failed count still lets the caller go on to query.
                // queryAllFeatures relies on this by passing true.
                if (resolveOnError) {
                    deferred.resolve()
                } else {
                    deferred.reject(ex)
                }
            }

        return deferred.promise
    }

    fun queryAllRelatedFeatures(poi: Poi, layer: IndoorsLayer): Promise<Pair<IndoorsLayer,List<Poi>?>, Exception> {
        val deferred = deferred<Pair<IndoorsLayer,List<Poi>?>, Exception>()
        // Failures resolve with a null list instead of rejecting. The layer is paired with the
        // result so callers can tell which layer each result came from.
        if (!Utilities.isValidGeometry(poi.geometry)) {
            Log.e(TAG, "Related Items: queryAllRelatedFeatures[${layer.name}]: No poi geometry")
            deferred.resolve(Pair(layer, null))
            return deferred.promise
        }

        val queryParams = IndoorsQueryParameters()
        // Restrict by vertical order unless either layer is the facilities layer
        if (layer.role != IndoorsLayer.Role.FACILITIES && poi.layer?.role != IndoorsLayer.Role.FACILITIES) {
            queryParams.whereClause = layer.getVerticalOrderDefinitionExpression(poi.verticalOrder)
        }
        queryParams.spatialRelationship = QueryParameters.SpatialRelationship.INTERSECTS
        queryParams.geometry = poi.geometry

        layer.queryForPoisAndAddCategories(queryParams)
            .success { pois -> deferred.resolve(Pair(layer, pois)) }
            .fail { ex ->
                Log.e(TAG, "Related Items: queryAllRelatedFeatures[${layer.name}]: ${ex.message}")
                deferred.resolve(Pair(layer, null))
            }

        return deferred.promise
    }

    fun createServiceFeatureLayer(url: String?, name: String, definitionExpression: String = ""): Promise<FeatureLayer?, Exception> {
        val deferred = deferred<FeatureLayer?, Exception>()
        if (url.isNullOrBlank()) {
            Log.e(TAG, "Unable to load feature layer $name: No url provided.")
            deferred.resolve(null)
            return deferred.promise
        }

        // loadFeatureTable is called with its default, so a table that fails to load still
        // resolves. The layer is then built on it anyway.
        loadFeatureTable(ServiceFeatureTable(url))
                .then { table -> loadFeatureLayer(FeatureLayer(table)) }
                .unwrap()
                .success { featureLayer ->
                    featureLayer.name = name
                    // The default empty string for definitionExpression is assigned as well,
                    // replacing whatever the service layer had.
                    featureLayer.definitionExpression = definitionExpression
                    deferred.resolve(featureLayer)
                }
                .fail { ex ->
                    Log.e(TAG, "Unable to load feature layer $name from $url: ${ex.message}")
                    deferred.reject(ex)
                }

        return deferred.promise
    }

    fun createServiceFeatureTable(url: String?, name: String): Promise<FeatureTable?, Exception> {
        val deferred = deferred<FeatureTable?, Exception>()
        if (url.isNullOrBlank()) {
            Log.e(TAG, "Unable to load feature table $name: No url provided.")
            deferred.resolve(null)
            return deferred.promise
        }

        loadFeatureTable(ServiceFeatureTable(url))
                .success { table -> deferred.resolve(table) }
                .fail { ex ->
                    Log.e(TAG, "Unable to load feature table $name from $url: ${ex.message}")
                    deferred.reject(ex)
                }

        return deferred.promise
    }

    /**
     * Load a feature layer.
     *
     * @param layer the feature layer to load.
     * @param rejectOnLoadError whether to reject the deferred with an exception if the layer fails to load, or just resolve.
     */
    fun loadFeatureLayer(layer: FeatureLayer, rejectOnLoadError: Boolean = false): Promise<FeatureLayer, Exception> {
        val deferred = deferred<FeatureLayer, Exception>()

        val doneLoadingListener = Runnable {
            // With the default rejectOnLoadError of false, this resolves even when loading failed.
            // Callers must check loadStatus themselves.
            if (layer.loadStatus == LoadStatus.LOADED || !rejectOnLoadError) {
                deferred.resolve(layer)
            } else {
                deferred.reject(layer.loadError ?: Exception("Unable to load feature layer ${layer.name}."))
            }
        }
        layer.loadAsync()
        layer.addDoneLoadingListener(doneLoadingListener)
        return deferred.promise
    }

    /**
     * Load a feature table.
     *
     * @param agsTable the feature table to load.
     * @param rejectOnLoadError whether to reject the deferred with an exception if the table fails to load, or just resolve.
     */
    fun loadFeatureTable(agsTable: FeatureTable, rejectOnLoadError: Boolean = false): Promise<FeatureTable, Exception> {
        val deferred = deferred<FeatureTable, Exception>()

        val doneLoadingListener = Runnable {
            if (agsTable.loadStatus == LoadStatus.LOADED || !rejectOnLoadError) {
                deferred.resolve(agsTable)
            } else {
                deferred.reject(agsTable.loadError ?: Exception("Unable to load feature table ${agsTable.tableName}."))
            }
        }
        agsTable.loadAsync()
        agsTable.addDoneLoadingListener(doneLoadingListener)
        return deferred.promise
    }

    /**
     * Retry loading the given feature table if it isn't loaded yet.
     */
    fun retryLoadFeatureTable(agsTable: FeatureTable?): Promise<FeatureTable?, Exception> {
        val deferred = deferred<FeatureTable?, Exception>()
        // A null table resolves with null instead of rejecting. A table that is already loaded
        // resolves at once, with no retry.
        agsTable?.let { table ->
            if (table.loadStatus == LoadStatus.LOADED) {
                deferred.resolve(table)
            } else {
                val doneLoadingListener = Runnable {
                    if (table.loadStatus == LoadStatus.LOADED) {
                        deferred.resolve(table)
                    } else {
                        deferred.reject(table.loadError ?: Exception("Unable to load feature table ${table.tableName}."))
                    }
                }
                // retryLoadAsync is used rather than loadAsync, so a table whose earlier load
                // failed is attempted again.
                table.retryLoadAsync()
                table.addDoneLoadingListener(doneLoadingListener)
            }
        } ?: deferred.resolve(agsTable)
        return deferred.promise
    }

    /**
     * Whether the given field name exists for the given feature layer.
     *
     * @param layer the layer from which to search the fields.
     * @param fieldName the name of the field to search for.
     */
    fun hasField(layer: FeatureLayer, fieldName: String): Boolean {
        return hasField(layer.featureTable, fieldName)
    }

    /**
     * Whether the given field name exists for the given feature table.
     *
     * @param table the feature table from which to search the fields.
     * @param fieldName the name of the field to search for.
     */
    fun hasField(table: FeatureTable, fieldName: String): Boolean {
        return hasField(table.fields, fieldName)
    }

    /**
     * Whether the given field name exists for the given fields list.
     *
     * @param fields the list of fields in which to search.
     * @param fieldName the name of the field to search for.
     */
    fun hasField(fields: List<Field>, fieldName: String): Boolean {
        return getField(fieldName, fields) != null
    }

    /**
     * Get the ObjectId field for the given indoors layer, if any.
     *
     * @param layer the indoors layer for which to return the ObjectId field.
     */
    fun getObjectIdField(layer: IndoorsLayer): Field? {
        // First, try to get using object id field from layer feature table
        val serviceFeatureTable = layer.featureTable as? ArcGISFeatureTable
        // The table's declared object id name is looked up in the layer's fields first. If that
        // finds nothing, the first field of type OID is used.
        val objectIdField = getField(serviceFeatureTable?.objectIdField, layer.fields)
        if (objectIdField != null) {
            return objectIdField
        }

        // Object id didn't return a field. Try to search the layer fields for ObjectId type.
        return getObjectIdField(layer.fields)
    }

    /**
     * Get the ObjectId field for the given feature table, if any.
     *
     * @param arcgisFeatureTable the feature table for which to find the ObjectId field.
     */
    fun getObjectIdField(arcgisFeatureTable: ArcGISFeatureTable?): Field? {
        // First, try to get using object id field from feature table
        val objectIdField = getField(arcgisFeatureTable?.objectIdField, arcgisFeatureTable?.fields)
        if (objectIdField != null) {
            return objectIdField
        }

        // Object id didn't return a field. Try to search the table fields for ObjectId type.
        return getObjectIdField(arcgisFeatureTable?.fields)
    }

    private fun getObjectIdField(fields: List<Field>?): Field? {
        return fields?.find { field -> field.fieldType == Field.Type.OID }
    }

    /**
     * Get the Global ID field for the given indoors layer, if any.
     *
     * @param layer the indoors layer for which to return the GlobalId field.
     */
    fun getGlobalIdField(layer: IndoorsLayer): Field? {
        // First, try to get using global id field from layer feature table
        val serviceFeatureTable = layer.featureTable as? ArcGISFeatureTable
        // The table's declared global id name is looked up in the layer's fields first. If that
        // finds nothing, the first field of type GLOBALID is used.
        val globalIdField = getField(serviceFeatureTable?.globalIdField, layer.fields)
        if (globalIdField != null) {
            return globalIdField
        }

        // Global id didn't return a field. Try to search the layer fields for GlobalId type.
        return getGlobalIdField(layer.fields)
    }

    /**
     * Get the Global ID field for the given list of Fields, if any.
     *
     * @param fields the list of fields for which to find any GlobalId field.
     */
    fun getGlobalIdField(fields: List<Field>?): Field? {
        return fields?.find { field -> field.fieldType == Field.Type.GLOBALID }
    }

    /**
     * Find a field by name from a list of fields.
     *
     * @param fieldName the name of the field we want to find from the fields list.
     * @param fields the list of fields we want to search for the given name.
     */
    fun getField(fieldName: String?, fields: List<Field>?): Field? {
        if (fieldName == null || fields == null) return null
        // Locale.US keeps the case-insensitive match independent of the device locale. Otherwise,
        // for example, a Turkish locale would lowercase "I" to a dotless i.
        val nameToLower = fieldName.toLowerCase(Locale.US)
        return fields.firstOrNull {
            it.name.toLowerCase(Locale.US) == nameToLower
        }
    }

    /**
     * Add Feature to given feature table.
     *
     * @param agsTable  The feature table to which the feature should be added.
     * @param feature  The feature to be added.
     */
    fun addFeature(agsTable: FeatureTable, feature: Feature): Promise<Boolean, Exception> {
        val deferred = deferred<Boolean, Exception>()
        // add the new feature to the feature table
        val addFeatureFuture = agsTable.addFeatureAsync(feature)
        addFeatureFuture?.addDoneListener(Runnable {
            try {
                addFeatureFuture.get()
                deferred.resolve(true)
            } catch (ex: Exception) {
                deferred.reject(ex)
            }
        })

        return deferred.promise
    }

    /**
     * Update Feature to given layer.
     *
     * @param layer  The IndoorsLayer to which the feature should be updated.
     * @param feature  The feature to be updated.
     */
    fun updateFeature(layer: IndoorsLayer?, feature: Feature?): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        if (layer == null || feature == null) {
            deferred.reject(Exception("No layer or feature to update."))
            return deferred.promise
        }

        // Null parameters are passed, so readiness is checked without touching any where clause.
        getLayerReadyForQuery(layer, null)
            .success {
                val table = layer.featureTable
                if (table == null) {
                    deferred.reject(Exception("No feature table to update."))
                    return@success
                }
                updateFeature(table, feature)
                    .success { deferred.resolve() }
                    .fail { deferred.reject(it) }
            }
            .fail { deferred.reject(it) }

        return deferred.promise
    }

    /**
     * Update Feature to given feature table.
     *
     * @param agsTable  The feature table to which the feature should be updated.
     * @param feature  The feature to be updated.
     */
    fun updateFeature(agsTable: FeatureTable, feature: Feature): Promise<Boolean, Exception> {
        val deferred = deferred<Boolean, Exception>()
        // update the feature
        val updateFeatureFuture = agsTable.updateFeatureAsync(feature)
        updateFeatureFuture?.addDoneListener(Runnable {
            try {
                updateFeatureFuture.get()
                deferred.resolve(true)
            } catch (ex: Exception) {
                deferred.reject(ex)
            }
        })

        return deferred.promise
    }

    /**
     * Delete Feature from given feature table.
     *
     * @param agsTable  The feature table from which the feature should be deleted.
     * @param feature  The feature to be deleted.
     */
    fun deleteFeature(agsTable: FeatureTable, feature: Feature): Promise<Boolean, Exception> {
        val deferred = deferred<Boolean, Exception>()
        // delete the feature
        val deleteFeatureFuture = agsTable.deleteFeatureAsync(feature)
        deleteFeatureFuture?.addDoneListener(Runnable {
            try {
                deleteFeatureFuture.get()
                deferred.resolve(true)
            } catch (ex: Exception) {
                deferred.reject(ex)
            }
        })

        return deferred.promise
    }

    /**
     * Apply edits done to features from given layer to service table.
     *
     * @param layer  The layer from which the edits should be applied.
     */
    fun applyEdits(layer: IndoorsLayer?): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        if (layer == null) {
            deferred.reject(Exception("No layer to apply edits to."))
            return deferred.promise
        }

        layer.getUnfilteredFeatureTable()
            .success { table ->
                val serviceTable = table as? ServiceFeatureTable
                if (serviceTable == null) {
                    deferred.reject(Exception("No service feature table to apply edits to."))
                    return@success
                }
                applyEdits(serviceTable)
                    .success { deferred.resolve() }
                    .fail { deferred.reject(it) }
            }

        return deferred.promise
    }

    /**
     * Apply edits done to features to given ServiceFeatureTable.
     *
     * @param featureTable  The service feature table to which the edits should be applied.
     */
    fun applyEdits(featureTable: ServiceFeatureTable): Promise<Boolean, Exception> {
        val deferred = deferred<Boolean, Exception>()
        val applyEditsFuture = featureTable.applyEditsAsync()
        applyEditsFuture?.addDoneListener(Runnable {
            try {
                val editResults = applyEditsFuture.get()
                // The result is false if any edit result has errors. It is true when there are
                // none, including when the result list is empty.
                deferred.resolve(editResults.none { it.hasCompletedWithErrors() })
            } catch (ex: Exception) {
                // Local edits are undone when applyEdits throws. The rejection does not wait for
                // the undo to finish.
                clearEdits(featureTable)
                deferred.reject(ex)
            }
        })

        return deferred.promise
    }

    internal fun clearEdits(featureTable: ServiceFeatureTable): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        val undoLocalEditsFuture = featureTable.undoLocalEditsAsync()
        // The promise resolves however the undo turns out; an undo failure is never reported.
        undoLocalEditsFuture.addDoneListener(Runnable { deferred.resolve() })

        return deferred.promise
    }

    /**
     * Get the feature service url (non query) and where clause (if any) from the given url.
     *
     * @param url the feature service url from which to parse the base feature service and query elements.
     * @param context the containing app context (required).
     *
     *  @return a pair of strings representing the base url and the where clause.
     */
    fun getFeatureServiceBaseUrlAndWhereClause(url: String?, context: Context?): Pair<String?, String?> {
        // A null context, a blank url, or any parse error all give Pair(null, "").
        if (context == null || url.isNullOrBlank()) return Pair(null, "")

        try {
            val uri = Uri.parse(url)
            var whereClause = getWhereClauseFromUrl(url, context)
            whereClause = if(whereClause == null) "" else whereClause
            // The query string is cleared, then a trailing "/" and then "/query" are removed. For
            // example, ".../FeatureServer/0/query/?where=x" gives ".../FeatureServer/0".
            val baseUrl = uri.buildUpon().clearQuery().toString().trim()
                .removeSuffix("/")
                .removeSuffix("/query")
            return Pair(baseUrl, whereClause)
        } catch (ex: Exception) {
            Log.e(TAG, "Unable to get feature service base url and where clause: ${ex.message}")
        }
        return Pair(null, "")
    }

    /**
     * Get the where clause from the given url. Returns null if no where clause found.
     */
    fun getWhereClauseFromUrl(url: String?, context: Context?) : String? {
        try {
            val uri = Uri.parse(url)
            // getQueryParameter returns the decoded value. Any exception during parsing is
            // swallowed and gives null.
            val whereClause = uri.getQueryParameter("where")
            return parseWhereClauseForConfigurableFields(whereClause, context)
        } catch (ex: Exception) {
        }
        return null
    }

    /**
     * Format a url where clause, replacing the username placeholder if any.
     */
    fun formatUrlWhereClause(url: String?, context: Context?): String? {
        // The whole url, not just its where parameter, goes through the placeholder replacement.
        return parseWhereClauseForConfigurableFields(url, context)
    }

    fun parseWhereClauseForConfigurableFields(whereClause: String?, context: Context?) : String? {
        // A null context or a blank clause returns the input unchanged, with any placeholder left
        // in place.
        if (whereClause?.isNotBlank() == true && context != null) {
            val username = PortalManager.getInstance().getUsername(context) ?: ""
            // The placeholder match ignores case. A missing username is replaced by the escaped
            // empty string.
            return whereClause.replace("{user.username}", Utilities.escapeSql(username), true)
        }
        return whereClause
    }

    fun copyPropertiesOfExistingLayer(newLayer: FeatureLayer, existingLayer: FeatureLayer) {
        newLayer.isVisible = existingLayer.isVisible
        newLayer.maxScale = existingLayer.maxScale
        newLayer.minScale = existingLayer.minScale
        newLayer.opacity = existingLayer.opacity
        newLayer.id = existingLayer.id
        newLayer.name = existingLayer.name
        newLayer.description = existingLayer.description
        newLayer.isLabelsEnabled = existingLayer.isLabelsEnabled
        newLayer.popupDefinition = existingLayer.popupDefinition
        newLayer.isPopupEnabled = existingLayer.isPopupEnabled
        newLayer.isScaleSymbols = existingLayer.isScaleSymbols
        newLayer.setCanShowInLegend(existingLayer.canShowInLegend())
        newLayer.timeOffset = existingLayer.timeOffset
        newLayer.renderingMode = existingLayer.renderingMode
        newLayer.refreshInterval = existingLayer.refreshInterval
        newLayer.definitionExpression = existingLayer.definitionExpression

        // The renderer object is moved, not shared. The existing layer gets a blank SimpleRenderer
        // first, so afterwards the two layers never hold the same renderer instance.
        existingLayer.renderer?.let { renderer ->
            existingLayer.renderer = SimpleRenderer()
            newLayer.renderer = renderer
        }

        // The list is cleared first, so repeated calls don't pile up duplicates. The same label
        // definition objects are then added to the new layer.
        newLayer.labelDefinitions.clear()
        newLayer.labelDefinitions.addAll(existingLayer.labelDefinitions)
    }

    fun queryResultToPois(queryResult: Iterable<Feature>, layer: IndoorsLayer) : Promise<List<Poi>, Exception> {
        val deferred = deferred<List<Poi>, Exception>()
        // The mapping runs in a background kovenant task. Features for which Poi.createFromFeature
        // returns null are dropped. One exception rejects the whole list.
        task {
            try {
                val pois = queryResult.mapNotNull { feature -> Poi.createFromFeature(feature, layer) }
                deferred.resolve(pois)
            } catch (ex: Exception) {
                deferred.reject(ex)
            }
        }
        return deferred.promise
    }

    /**
     * Using the query might result in more features than expected from a query geometry
     * (when query geometry is an envelope), so filter those results.
     *
     * @param queryResult the query result to apply the filter to.
     * @param queryGeom the query geometry to use to filter the results.
     * @param layerName the layer name (used only for exception logging).
     */
    fun filterEnvelopeIntersectsResults(queryResult: FeatureQueryResult, queryGeom: Geometry?, layerName: String?) : Iterable<Feature> {
        if (queryGeom == null) return queryResult
        // Only features proven not to intersect are dropped. Features with a null geometry, a null
        // generalized geometry, or an exception during the check are kept.
        return queryResult.filter { feature ->
            try {
                feature?.geometry?.let {
                    // The geometry is generalized with a maximum deviation of 0.1, in the
                    // geometry's own units, and degenerate parts are removed before the
                    // intersection test.
                    val generalizedResultGeom = GeometryEngine.generalize(
                        it,
                        generalizationMaxDeviation,
                        true
                    )
                    generalizedResultGeom?.let { resultGeom ->
                        if (!GeometryEngine.intersects(queryGeom, resultGeom)) return@filter false
                    }
                }
            } catch (ex: Exception) {
                Log.w(TAG, "Exception filtering envelope intersects for $layerName: ${ex.message}")
            }

            true
        }
    }

    /**
     * Reloads the layer if needed so that it is ready for queries.
     */
    fun getLayerReadyForQuery(layer: IndoorsLayer, queryParams: QueryParameters?) : Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        // A failed reload is ignored. Readiness depends only on whether the feature table's load
        // status is LOADED.
        layer.reloadIfNeeded()
                .always {
                    // Query everything when no where clause is given.
                    if (queryParams != null && queryParams.whereClause.isNullOrBlank()) {
                        queryParams.whereClause = "1=1"
                    }
                    if (layer.featureTable?.loadStatus == LoadStatus.LOADED) {
                        deferred.resolve()
                    } else {
                        deferred.reject(Exception("Layer ${layer.name} is not ready for query."))
                    }
                }

        return deferred.promise
    }

}
