package com.esri.indoors.helpers

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log

import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.indoors.R
import com.esri.indoors.adapter.PortalItemListAdapter
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.PortalManager
import com.esri.indoors.models.Category
import com.esri.indoors.models.DBReservationNotificationData
import com.esri.indoors.models.Poi
import com.esri.indoors.models.Reservation

import io.realm.Realm

import java.util.Locale

import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

/**
 * Static utility class for building/parsing smart launch uris.
 *
 * How to use:
 * - Build/parse uri using SmartLaunch object.
 * - See SmartLaunch.QueryString.* objects for how to build/parse uri query.
 *
 * Example:
 *   // build smart launch uri
 *   val POIUri = SmartLaunch.generateLink(poi)
 *
 *   // parse smart launch uri
 *   val uri = Uri.parse("arcgis-indoors://?mapid=<mapId>&itemSourceKey=<layerName>&itemUniqueIdField=<uidFieldName>&itemUniqueId=<uid>")
 *   val poi = SmartLaunch.parseUri(uri, realm, context).success {
 *               if (it.poi != null) Log.d(TAG, "POI found: ${it.poi.getTitle(context)}")
 *             }
 */
object SmartLaunch {
    /** URI scheme for magic URIs */
    private const val SCHEME = "arcgis-indoors"
    /** Logging tag. */
    private val TAG = SmartLaunch::class.java.simpleName

    /**
     * The pre-defined hosts for the [SCHEME].
     */
    enum class SchemeHost(val raw: String) {
        LOC("loc"),
        CHECK_IN("checkin"),
        CHECK_OUT("checkout")
        ;

        companion object {
            private val map = SchemeHost.values().associateBy(SchemeHost::raw)
            /**
             * Lowercases with Locale.US so host matching ignores case and does not change with the
             * device locale. A null or unknown host gives null.
             */
            fun fromString(str: String?) = map[str?.toLowerCase(Locale.US)]
        }
    }

    /**
     * The query parameter keys for smart launch queries.
     */
    object QueryString {
        const val LAYER_NAME = "itemSourceKey"
        const val MAP_ID = "mapid"
        const val UNIQUE_ID = "itemUniqueId"
        const val UNIQUE_ID_FIELD = "itemUniqueIdField"
        const val VERTICAL_ORDER = "l"
        const val X = "x"
        const val Y = "y"
    }

    /**
     * The POI result of parsing a smart launch URI.
     *
     * @param poi The POI parsed from the smart launch URI.
     * @param point The [Point] representation from smart launch URI.
     * @param verticalOrder The vertical order parsed from smart launch URI.
     * @param identifyAtLocation If true, a location identify will be run based on the URI.
     * @param host The requested smart launch URI host.
     * @param errorMessage Error message regarding parsing smart launch URI (ie. POI not found, etc.)
     */
    data class SmartLaunchUriResult(val poi: Poi?, val point: Point?, val verticalOrder: Int?, val identifyAtLocation: Boolean, val host: SchemeHost?, val errorMessage: String? = null)

    /**
     * Generate a smart launch uri string from Poi.
     *
     * @param poi The [Poi] from which the smart launch uri string will be generated
     * @return The smart launch uri string.
     */
    fun generateLink(poi: Poi?): String? {
        /**
         * Returns null only for a null POI. If no link can be built, the empty string is returned.
         */
        var shareUriString = ""
        if (poi == null) return null

        val geom = Utilities.getGeometryLabelPoint(poi, SpatialReferences.getWgs84())
        val l = poi.verticalOrder

        var shareUriBuilder: Uri.Builder? = null
        try {
            // If indoors web map is available, link to that. Otherwise, link to user's portal.
            val indoorsMapUrl = MapManager.getInstance().indoorsConfig?.indoorsWebUrl
            if (!indoorsMapUrl.isNullOrBlank()) {
                shareUriBuilder = Uri.parse(indoorsMapUrl).buildUpon()
            } else {
                val baseUrl = PortalManager.getInstance().getCurrentPortalUrl()
                if (!baseUrl.isNullOrBlank()) {
                    // With no indoors web URL, the link targets the portal's "apps/indoors" path,
                    // e.g. "<portal>/apps/indoors?mapid=...".
                    shareUriBuilder = Uri.parse(baseUrl).buildUpon().appendPath("apps").appendPath("indoors")
                }
            }

            // Null or blank values are skipped, so absent data leaves the parameter out instead of
            // writing an empty one.
            fun addQuery(key: String, value: String?) {
                if (!value.isNullOrBlank()) shareUriBuilder?.appendQueryParameter(key, value)
            }

            if (shareUriBuilder != null) {
                addQuery(QueryString.MAP_ID, MapManager.getInstance().indoorsMap?.itemId)
                val unitsLayer = MapManager.getInstance().indoorsMap?.unitsLayer
                // A reservation is linked through its unit in the units layer, so the link opens
                // the space rather than the reservation record.
                if (poi is Reservation && unitsLayer != null) {
                    addQuery(QueryString.LAYER_NAME, unitsLayer.layer.name)
                    addQuery(QueryString.UNIQUE_ID_FIELD, unitsLayer.unitIdField?.name)
                    addQuery(QueryString.UNIQUE_ID, poi.unitId)
                } else {
                    addQuery(QueryString.LAYER_NAME, poi.layer?.name)
                    addQuery(QueryString.UNIQUE_ID_FIELD, poi.layer?.uidField?.name)
                    addQuery(QueryString.UNIQUE_ID, poi.uid)
                }
                val projectedGeom = Utilities.projectGeometry(geom, SpatialReferences.getWgs84()) as? Point
                val projectedGeomX = projectedGeom?.x?.toString()
                val projectedGeomY = projectedGeom?.y?.toString()
                // x and y are written only as a pair, because the parser needs both to build a
                // point.
                if (!projectedGeomX.isNullOrBlank() && !projectedGeomY.isNullOrBlank()) {
                    addQuery(QueryString.X, projectedGeomX)
                    addQuery(QueryString.Y, projectedGeomY)
                }
                addQuery(QueryString.VERTICAL_ORDER, l.toString())
            } else {
                Log.e(TAG, "Unable to generate smart launch link. No shareUriBuilder created.")
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Unable to generate smart launch link: ${ex.message}")
            // Clearing the builder stops a half-filled link from being returned. The result is
            // then the empty string.
            shareUriBuilder = null
        }

        try {
            // Only a successful build overwrites the empty default.
            shareUriBuilder?.build()?.toString()?.let { shareUriString = it }
        } catch (ex: Exception) {
            Log.e(TAG, "Unable to build smart launch link: ${ex.message}")
        }

        return shareUriString
    }

    /**
     * Share the given POI.
     *
     * @param poi The [Poi] to be shared.
     * @param activity The [Activity] in which the share intent will be launched.
     */
    fun shareLocation(poi: Poi, activity: Activity) {
        // The share sheet is opened only when a link string was produced.
        generateLink(poi)?.takeIf { it.isNotEmpty() }?.let {
            val title = poi.getTitle(activity)
            val subject = if (title.isNotBlank()) {
                String.format(activity.getString(R.string.share_location_subject_with_title), title)
            } else {
                activity.getString(R.string.share_location_subject)
            }
            Utilities.shareMessage(activity, it, subject)
        }
    }

    /**
     * Get smart launch uri from [DBReservationNotificationData].
     *
     * @param reservationData The [DBReservationNotificationData] from which the smart launch uri will be generated.
     * @param action The [Reservation.ReservationAction] associated with this notification.
     * @return A new smart launch [Uri], or null if there was exception thrown.
     */
    fun getReservationNotificationUri(reservationData: DBReservationNotificationData, action: Reservation.ReservationAction): Uri? {
        var uri: Uri? = null

        var shareUriBuilder: Uri.Builder? = null
        try {
            // CHECK_IN and CHECK_OUT get their own hosts. Every other action falls back to "loc".
            shareUriBuilder = Uri.parse("$SCHEME://${when (action) {
                Reservation.ReservationAction.CHECK_IN -> SchemeHost.CHECK_IN.raw
                Reservation.ReservationAction.CHECK_OUT -> SchemeHost.CHECK_OUT.raw
                else -> SchemeHost.LOC.raw
            }}").buildUpon()

            // Same rule as in generateLink: blank or null values are left out of the query.
            fun addQuery(key: String, value: String?) {
                if (!value.isNullOrBlank()) shareUriBuilder?.appendQueryParameter(key, value)
            }

            if (shareUriBuilder != null) {
                addQuery(QueryString.MAP_ID, reservationData.portalItemId)
                addQuery(QueryString.LAYER_NAME, reservationData.reservationsLayerName)
                addQuery(QueryString.UNIQUE_ID_FIELD, reservationData.reservationsLayerUidFieldName)
                addQuery(QueryString.UNIQUE_ID, reservationData.uid)
            } else {
                Log.e(TAG, "Unable to generate reservation notification link. No shareUriBuilder created.")
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Unable to generate reservation notification link: ${ex.message}")
            // Cleared so that a partly built URI is never returned. The method then returns null.
            shareUriBuilder = null
        }

        try {
            uri = shareUriBuilder?.build()
        } catch (ex: Exception) {
            Log.e(TAG, "Unable to build reservation notification link: ${ex.message}")
        }

        return uri
    }

    /**
     * Parse [Poi] from the given smart launch [Uri].
     *
     * @param uri The smart launch [Uri] from which a POI will be parsed.
     * @param realm The realm instance for caller to use for parsing reservations.
     * @param context The context for localized string.
     * @return The promise containing a result containing the poi parsed from the smart launch [Uri], and/or a message about the result/error parsing to display to user (ie. POI not found, etc.).
     */
    fun parseUri(uri: Uri?, realm: Realm, context: Context?): Promise<SmartLaunchUriResult, Exception> {
        val deferred = deferred<SmartLaunchUriResult, Exception>()

        if (uri == null) {
            // A null URI resolves with an empty result. Every path in parseUri resolves the
            // promise and none rejects it.
            deferred.resolve(SmartLaunchUriResult(null, null, null, false, null))
            return deferred.promise
        }

        // The map check runs first. When the wrong map is active, its message becomes the result's
        // errorMessage, and any x/y in the URI is still returned.
        isCorrectMapActive(uri, realm, context).success {
            val layerName = getQueryParam(QueryString.LAYER_NAME, uri)
            val uidField = getQueryParam(QueryString.UNIQUE_ID_FIELD, uri)
            val poiUid = getQueryParam(QueryString.UNIQUE_ID, uri)
            // Without all three identifiers there is no feature to look up, so the result asks for
            // an identify at the parsed location instead.
            if (layerName.isNullOrBlank() || uidField.isNullOrBlank() || poiUid.isNullOrBlank()) {
                resolveParseWithXY(uri, true, null, deferred)
            } else {
                // Tries the map's layers by name first, then a category with that name.
                val layer = MapManager.getInstance().indoorsMap?.getLayerByName(layerName) ?: (MapManager.getInstance().getCategory(layerName) as? Category)?.layer
                val uidFieldInstance = layer?.getField(uidField)

                if (layer != null && uidFieldInstance != null) {
                    // Only the first matching POI is used.
                    MapManager.getInstance().getPoiFromLayerAndUID(layer, listOf(poiUid), true, true, uidFieldInstance).success {
                        val poi = it.firstOrNull()
                        if (poi != null) {
                            // Found a poi, go to it
                            val host = SchemeHost.fromString(uri.host)

                            // When a POI is found, point and vertical order are left null even if
                            // the URI carries them.
                            deferred.resolve(SmartLaunchUriResult(poi, null, null, false, host))
                        } else {
                            // Didn't find a poi, try xy
                            resolveParseWithXY(uri, false, context?.getString(R.string.smart_launch_feature_not_found), deferred)
                        }
                    }.fail {
                        // A failed query is treated like a missing feature. The x/y fallback runs
                        // without a location identify.
                        Log.e(TAG, "Error querying for smart launch poi: ${it.message}")
                        // Poi query failed, try xy
                        resolveParseWithXY(uri, false, context?.getString(R.string.smart_launch_feature_not_found), deferred)
                    }
                } else {
                    Log.e(TAG, "Unable to find layer \"$layerName\" or field \"$uidField\" from smart launch url.")
                    resolveParseWithXY(uri, false, context?.getString(R.string.smart_launch_feature_not_found), deferred)
                }
            }
        }.fail { ex ->
            resolveParseWithXY(uri, false, ex.message, deferred)
        }

        return deferred.promise
    }

    /**
     * Resolve the parse result with the point and vertical order found in the [Uri] query.
     *
     * @param uri The smart launch [Uri] from which the point and vertical order will be parsed.
     * @param identifyAtLocation If true, a location identify will be run based on the URI.
     * @param errorMessage Error message to pass on with the result.
     * @param deferred The [Deferred] to resolve.
     */
    internal fun resolveParseWithXY(uri: Uri, identifyAtLocation: Boolean, errorMessage: String?, deferred: Deferred<SmartLaunchUriResult, Exception>) {
        val poi: Poi? = null

        // A missing or non-integer value gives null instead of failing the parse.
        val verticalOrder = getQueryParam(QueryString.VERTICAL_ORDER, uri)?.toIntOrNull()

        val xDouble = getQueryParam(QueryString.X, uri)?.toDoubleOrNull()
        val yDouble = getQueryParam(QueryString.Y, uri)?.toDoubleOrNull()
        // A point is built only when both coordinates parse. They are read as WGS84, which is the
        // reference generateLink writes them in.
        val pt = if (xDouble != null && yDouble != null) Point(xDouble, yDouble, SpatialReferences.getWgs84()) else null

        val host = SchemeHost.fromString(uri.host)

        deferred.resolve(SmartLaunchUriResult(poi, pt, verticalOrder, identifyAtLocation, host, errorMessage))
    }

    /**
     * Check if correct map is active for smart launch to work, if not throw exception.
     *
     * @param uri The [Uri] from which the map portal item id as query parameter will be parsed.
     * @param realm The [Realm] instance which caller should manage that it has read permission.
     * @param context The context for localized strings.
     */
    private fun isCorrectMapActive(uri: Uri, realm: Realm, context: Context?): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        // If reading the map ID throws, the blank fallback makes the check below pass, as if no
        // map were requested.
        val mapId: String? = try {
            uri.getQueryParameter(QueryString.MAP_ID)
        } catch (ex: Exception) {
            Log.w(TAG, "Unable to parse smart launch map ID: ${ex.message}")
            ""
        }
        // Resolves when no map is named or the named map is already open. Only a different map
        // triggers the portal lookup and a rejection.
        if (mapId.isNullOrBlank() || mapId == MapManager.getInstance().indoorsMap?.itemId) {
            deferred.resolve(Unit)
        } else {
            PortalManager.getInstance().selectPortalItems(context, realm, Utilities.isNetworkAvailable(context)).success { portalList ->
                val portalItemHelper = portalList.firstOrNull { it.portalItemId == mapId }
                val portalItemTitle = portalItemHelper?.portalItemTitle ?: mapId
                // With a null context the exception carries a null message, so parseUri passes on
                // a null errorMessage.
                deferred.reject(Exception(context?.let {
                    when {
                        portalItemHelper == null -> context.getString(R.string.smart_launch_unavailable_map)
                        // A map still in the ONLINE group has not been downloaded yet, so the user
                        // is told to download it. A map found in any other group only needs to be
                        // opened.
                        portalItemHelper.groupKey == PortalItemListAdapter.MapGroup.ONLINE.ordinal -> String.format(context.getString(R.string.smart_launch_download_map), portalItemTitle)
                        else -> String.format(context.getString(R.string.smart_launch_open_map), portalItemTitle)
                    }
                }))
            }.fail {
                Log.e(TAG, "Error loading maps from portal: ${it.message}")
                deferred.reject(Exception(context?.getString(R.string.smart_launch_unavailable_map)))
            }
        }

        return deferred.promise
    }

    /**
     * Get query parameter from [Uri] as String.
     *
     * @param key The query parameter key.
     * @param uri The [Uri] from which the query parameter will be parsed.
     * @return The query parameter string.
     */
    internal fun getQueryParam(key: String, uri: Uri): String? {
        // Android's getQueryParameter throws for opaque (non-hierarchical) URIs. Such a URI is
        // treated as having no value for the key, so callers only ever see a string or null.
        return try {
            uri.getQueryParameter(key)
        } catch (ex: Exception) {
            Log.e(TAG, "Unable to parse smart launch uri for $key: ${ex.message}")
            null
        }
    }
}
