/*
 * Loads the tracking view layer at sublayer 1 of the service and reads that layer's JSON through
 * the portal to learn which users the view definition query admits. It then answers
 * last-known-location queries for those users. load must finish first: it sets the table, schema,
 * observable user set and the loaded flag that queryLastKnownLocation checks before querying.
 * Results flow through Kovenant promises that are settled from ArcGIS load and request callbacks.
 */
package com.esri.indoors.locationTracking

import android.database.DatabaseUtils
import android.net.Uri
import android.util.Log
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.portal.Portal
import com.esri.indoors.helpers.FeatureHelper
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONObject
import java.util.Calendar
import java.util.regex.Pattern

class LocationTrackingViewService
constructor(private val portal: Portal, private val serviceUrl: Uri) {

    private val TAG = LocationTrackingViewService::class.java.simpleName

    private var tracksLayer: ServiceFeatureTable? = null
    // Reset to false at the start of every load call and set true only after both the layer and
    // its JSON have loaded.
    var loaded: Boolean = false
        private set

    private var lastKnownsLayer: ServiceFeatureTable? = null
    private var schema: LocationTrackingSchema.SchemaInfo? = null
    // Stays empty unless a view definition query is found and parsed, and load does not clear it
    // before reloading.
    var observableUsers: Set<String> = setOf()
        private set

    // The promise resolves rather than rejects: the Pair holds true and null on success, or false
    // and the cause on failure. The JSON request goes through the portal parameter.
    fun load(portal: Portal): Promise<Pair<Boolean, Exception?>, Exception> {
        val deferred = deferred<Pair<Boolean, Exception?>, Exception>()

        loaded = false

        // Appends the sublayer index, so a service path ending in FeatureServer becomes one ending
        // in FeatureServer/1.
        val layerUrl = serviceUrl.buildUpon().appendPath(1.toString()).build().toString()
        val layer = ServiceFeatureTable(layerUrl)
        layer.featureRequestMode = ServiceFeatureTable.FeatureRequestMode.ON_INTERACTION_NO_CACHE
        layer.loadAsync()
        layer.addDoneLoadingListener {
            if (layer.loadStatus == LoadStatus.LOADED) {
                val layerJsonFuture = portal.sendRequestAsync(layerUrl)

                if (layerJsonFuture == null) {
                    Log.w(TAG, "Unable to load location tracking view layer: $layerUrl: Unable to get layer json to get view definition query.")
                    deferred.resolve(Pair(false, Exception("Unable to get view definition query.")))
                } else {
                    layerJsonFuture.addDoneListener {
                        try {
                            val layerJson: String = layerJsonFuture.get() as String

                            val json = JSONObject(layerJson)
                            lastKnownsLayer = layer
                            // The schema is stored before parsing because the parser reads the
                            // creator field name from it.
                            schema = LocationTrackingSchema.getSchemaInfo(layer)

                            // optString gives an empty string when the key is absent, so a view
                            // without a definition query leaves observableUsers as it was.
                            val viewDefQueryString = json.optString("viewDefinitionQuery")
                            if (viewDefQueryString.isNotBlank()) {
                                observableUsers = parseUserListFromDefQuery(viewDefQueryString)
                            }

                            loaded = true
                            deferred.resolve(Pair(true, null))
                        } catch (e: Exception) {
                            Log.w(TAG, "Unable to load location tracking view layer view definition query: $layerUrl: ${e.message}")
                            deferred.resolve(Pair(false, e))
                        }
                    }
                }

            } else {
                Log.w(TAG, "Unable to load location tracking view layer: $layerUrl: ${layer.loadError?.message}: ${layer.loadError?.cause?.message}")
                deferred.resolve(Pair(false, Exception("Unable to load the location tracking view layer.")))
            }
        }

        return deferred.promise
    }

    // An empty set, as when no definition query was parsed, makes every user unobservable.
    fun canObserve(userId: String): Boolean {
        return try {
            observableUsers.contains(userId)
        } catch (ignored: Exception) {
            false
        }
    }

    fun queryLastKnownLocation(userId: String): Promise<TrackLocation?, Exception> {
        val deferred = deferred<TrackLocation?, Exception>()

        // An unloaded service or an unlisted user resolves with null instead of rejecting, as does
        // a missing table, schema or creator field below.
        if (!loaded || !canObserve(userId)) {
            deferred.resolve(null)
            return deferred.promise
        }

        val table = lastKnownsLayer
        val schema = schema
        val creatorField = schema?.creatorField

        if (table == null || schema == null || creatorField == null) {
            deferred.resolve(null)
            return deferred.promise
        }

        val queryParams = QueryParameters()
        // sqlEscapeString quotes the id and doubles embedded single quotes, so with creator field
        // created_user the id o'neil gives created_user='o''neil'.
        queryParams.whereClause = creatorField.name + "=" + DatabaseUtils.sqlEscapeString(userId)
        queryParams.isReturnGeometry = true
        if (schema.locationTimestampField != null) {
            val field = schema.locationTimestampField!!
            // Newest timestamp first, so the first returned feature is the latest fix; without a
            // timestamp field, the first feature returned is used.
            queryParams.orderByFields.add(QueryParameters.OrderBy(field.name, QueryParameters.SortOrder.DESCENDING))
        }

        if (table.loadStatus == LoadStatus.LOADED) {
            val c = Calendar.getInstance()
            val now = c.timeInMillis
            // Appends an always-true condition built from the current time in milliseconds, so the
            // where clause text differs per call but matches the same rows: filter X at time 1234
            // becomes (X) AND 1234 = 1234.
            queryParams.whereClause = "("+queryParams.whereClause+") AND "+now+" = "+now
        }

        FeatureHelper.queryAllFeatures(table, queryParams, true)
            .success { result ->
                var latestFeature: TrackLocation? = null
                if (result.count() > 0) {
                    val feature = result.firstOrNull()
                    if (feature != null) {
                        latestFeature = TrackLocation(feature, schema!!)
                    }
                }
                deferred.resolve(latestFeature)
            }
            .fail { exc ->
                Log.d(TAG, "Could not find last known location for $userId from ${table.uri}: ${exc.message}")
                deferred.reject(exc)
            }

        return deferred.promise
    }


    //region Utility

    private fun parseUserListFromDefQuery(defQuery: String): Set<String> {
        // Falls back to created_user when the schema has no creator field.
        val creatorFieldName = schema?.creatorField?.name ?: "created_user"

        /**
         * GOAL: to identify queries like:
         *  - "created_user IN ('first', 'second') AND (other_field = 'value')"
         *  - "created_user IN ('first')"
         *  and retrieve the set of quoted strings in single quotes: first, second
         *
         *  The creator field name is typically something like: created_user.
         *  The strings in an 'in' list are essentially the same as if they were 'or' conditions.
         */

        val regex = "^\\s*\\(?\\s*$creatorFieldName\\s+" +
                "(?:in|IN)" + "\\s+" +     // `created_user in`
                "\\(\\s*((?:'[^']*')(?:\\s*,\\s*'[^']*')*)\\s*\\)" +  // any list of comma separated strings in single quotes in parenthesis: `('a', 'b', 'c')`
                "(?:\\s+((?:and|AND).*))?\\s*" + // some other condition that may follow
                "\\)?\\s*$"

        val ids: MutableSet<String> = mutableSetOf()
        try {
            val matcher = Pattern.compile(regex).matcher(defQuery)
            // The whole string must match, so for created_user IN ('a', 'b') AND x = 1, group 1
            // holds 'a', 'b'.
            if (matcher.matches() && matcher.groupCount() > 1) {
                // Group 1 holds the ", "-separated strings in single quotes
                val userListString = matcher.group(1) ?: null
                // Splits on commas, trims each part, drops its first and last character (the
                // quotes) and discards empty names, so 'a', 'b' yields a and b, and '' is dropped.
                val userNames = userListString?.split(",")?.map { it.trim().let { trimmed -> trimmed.substring(1, trimmed.length - 1) } }?.filter { it.length > 0 }
                if (userNames != null) {
                    for (userName in userNames) ids.add(userName)
                }
            }
        } catch (ignored: Exception) {
            Log.d(TAG,"Unable to parse view definition query to find users in tracking view")
        }
        // A query of any other shape, such as an OR chain or a condition on another field, returns
        // an empty set.
        return ids
    }

    //endregion

}
