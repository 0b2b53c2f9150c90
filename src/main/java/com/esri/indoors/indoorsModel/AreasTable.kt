/*
 * Wraps the indoor Areas table and turns its features into Area objects delivered through Kovenant
 * promises. Every query goes through queryForAreas, which builds the QueryParameters and converts
 * each returned feature. readAreasTable fills two in-memory caches, and getAreaNameForAreaId and
 * getAreasFromAreaType read only those caches, so they return nothing useful until a read has
 * succeeded. The companion functions look for an Areas table inside the feature service of an
 * external people layer by fetching the service's JSON description.
 */
package com.esri.indoors.indoorsModel

import android.net.Uri
import android.util.Log
import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.helpers.RequestHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.Area
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale

class AreasTable(mapLayer: MapLayerRef) : IndoorsLayer(mapLayer, IndoorsLayer.Role.AREAS, null, true) {

    /**
     * Each field stays null when getField finds no match; getUnrestrictedAreas checks
     * restrictedField for this before building SQL.
     */
    var areaIdField: Field? = null
    var areaNameField: Field? = null
    var areaTypeField: Field? = null
    var restrictedField: Field? = null

    /**
     * Id-to-name cache filled only by readAreasTable; if an id repeats, the later row's name
     * overwrites the earlier one.
     */
    private val areaIdToAreaName = LinkedHashMap<String, String>()
    private val areas = ArrayList<Area>()

    /**
     * Fields are mapped at construction, and mapAllFields maps them again whenever the layer's
     * fields are remapped.
     */
    init {
        mapAreasFields()
    }

    /**
     * The base mapping runs first, and the area fields are read after it.
     */
    override fun mapAllFields() {
        super.mapAllFields()

        mapAreasFields()
    }

    private fun mapAreasFields() {
        areaIdField = getField("AREA_ID")
        areaNameField = getField("AREA_NAME")
        areaTypeField = getField("AREA_TYPE")
        restrictedField = getField("RESTRICTED")
    }

    //region Query

    fun getAreaNameForAreaId(id: String?): String? {
        // Null comes back for a null id and for any id not yet cached, including every id before
        // readAreasTable has succeeded.
        if (id == null) return null
        return areaIdToAreaName[id]
    }

    fun getAreasById(ids: List<String>): Promise<List<Area>, Exception> {
        // An empty id list resolves at once with an empty result and sends no query.
        if (ids.isEmpty()) return Promise.of(emptyList())

        val whereClause = MapManager.instance.composeUidsWhereClause(this, ids, areaIdField)
        return queryForAreas(whereClause)
    }

    fun getUnrestrictedAreas(): Promise<List<Area>, Exception> {
        val deferred = deferred<List<Area>, Exception>()
        // Without a RESTRICTED field no area can count as unrestricted, so the result is empty
        // rather than a failed query.
        if (restrictedField == null) {
            deferred.resolve(emptyList())
            return deferred.promise
        }

        // Rows whose restriction value is null are treated as unrestricted along with rows holding
        // the unrestricted code.
        val whereClause = "(${restrictedField?.name} = ${IndoorsSchema.AreaRestrictionType.UNRESTRICTED.raw}) " +
                "OR (${restrictedField?.name} IS NULL)"

        queryForAreas(whereClause).success { unrestrictedAreas ->
            deferred.resolve(unrestrictedAreas)
        }.fail { error ->
            Log.e(TAG, "Error querying for unrestricted areas: ${error.message}")
            deferred.reject(error)
        }

        return deferred.promise
    }

    fun getAreasForIdsAndUnrestrictedAreas(areaIds: List<String>): Promise<List<Area>, Exception> {
        val deferred = deferred<List<Area>, Exception>()

        // The two queries run one after the other, since the unrestricted query starts only once
        // the id query has finished. A failure of either query is tolerated while the other
        // succeeds; the promise is rejected only when both fail.
        getAreasById(areaIds).success { assignedAreas ->
            getUnrestrictedAreas().success { unrestrictedAreas ->
                val combined = (assignedAreas + unrestrictedAreas).distinct()

                deferred.resolve(combined)
            }.fail { error ->
                Log.w(TAG, "Unable to get unrestricted areas ${error.message}")
                // With assigned areas in hand, a failed unrestricted query still resolves, using
                // the assigned areas alone.
                deferred.resolve(assignedAreas)
            }
        }.fail { idsQueryError ->

            Log.w(TAG, "Unable to get assigned areas ${idsQueryError.message}")

            getUnrestrictedAreas().success { unrestrictedAreas ->
                deferred.resolve(unrestrictedAreas)
            }.fail { unresError ->
                Log.e(TAG, "Unable to get unrestricted and assigned area ${unresError.message}")
                deferred.reject(unresError)
            }
        }

        return deferred.promise
    }

    fun queryForAreas(whereClause: String? = null): Promise<List<Area>, Exception> {
        val deferred = deferred<List<Area>, Exception>()

        val queryParams = QueryParameters()
        // Without a where clause all areas are queried.
        queryParams.whereClause = whereClause ?: "1=1"

        FeatureHelper.queryAllFeaturesWithoutDefinitionExpression(this, queryParams, true)
            .success { features ->
                val areas = ArrayList<Area>()

                for (feature in features) {
                    // Features for which createFromFeature returns null are skipped, so the list
                    // can be shorter than the feature count.
                    Area.createFromFeature(feature, this)?.let { area ->
                        areas.add(area)
                    }
                }

                deferred.resolve(areas)
            }.fail { error ->
                Log.e(TAG, "Error querying for areas: ${error.message}")
                deferred.reject(error)
            }

        return deferred.promise
    }

    fun readAreasTable(): Promise<List<Area>, Exception> {
        val deferred = deferred<List<Area>, Exception>()

        // The area list is emptied before the query starts, but the name map is cleared only on
        // success. During a read, and after a failed one, the list is empty while the map keeps
        // the previous names.
        areas.clear()

        queryForAreas().success { result ->
            areaIdToAreaName.clear()

            for (area in result) {
                areas.add(area)
                areaIdToAreaName[area.areaId] = area.areaName
            }

            // A copy is resolved, so later clears of the cache do not change what callers
            // received.
            deferred.resolve(areas.toList())
        }.fail { error ->
            Log.e(TAG, "Error reading areas table: ${error.message}")
            deferred.reject(error)
        }

        return deferred.promise
    }

    fun getAreasFromAreaType(areaType: IndoorsSchema.AreaType): Map<String, String> {
        // Reads only the cached list. Example: two cached areas of the requested type with ids A1
        // and A2 give a map of A1 and A2 to their names, and if an id repeats, the last name wins.
        return areas.filter { it.areaType == areaType }.map { it.areaId to it.areaName }.toMap()
    }

    fun refreshAreasFromAreaType(areaType: IndoorsSchema.AreaType): Promise<Map<String, String>, Exception> {
        val deferred = deferred<Map<String, String>, Exception>()

        // The whole table is re-read before filtering, so the result reflects the latest query;
        // the lambda's list is not used directly.
        readAreasTable().success { areas ->
            deferred.resolve(getAreasFromAreaType(areaType))
        }.fail { error ->
            Log.e(TAG, "Unable to get areas ${error.message}")
            deferred.reject(error)
        }

        return deferred.promise
    }

    //endregion

    companion object {
        val TAG: String = AreasTable::class.java.simpleName

        /**
         * Looks for an Areas table in the feature service of the given people layer.
         * @param peopleLayer the people layer whose feature service is checked
         * @return the Areas table wrapped in a Promise, or null when there is none
         */
        fun getFeatureTableFromPeopleService(peopleLayer: PeopleLayer?): Promise<FeatureTable?, Exception> {
            val deferred = deferred<FeatureTable?, Exception>()

            val peopleServiceUrl = peopleLayer?.url

            // The result is null when the URL is null or cannot be parsed.
            val peopleFeatureServiceUrl = getFeatureServiceUrlFromFeatureLayerUrl(peopleServiceUrl)

            // Only a loaded, external people layer with a feature service URL is checked.
            if (peopleLayer == null || peopleFeatureServiceUrl.isNullOrEmpty() || !peopleLayer.isExternalFeatureLayer || !peopleLayer.isLoaded) {
                deferred.resolve(null)
                return deferred.promise
            }

            getAreasTableUrl(peopleFeatureServiceUrl).success { areasTableUrl ->

                if (areasTableUrl != null) {
                    // The table name is built from TableNames.AREAS capitalized in the US locale.
                    val tableName = Utilities.capitalizeString(IndoorsSchema.TableNames.AREAS, Locale.US)

                    FeatureHelper.createServiceFeatureTable(areasTableUrl, tableName).success { serviceFeatureTable ->

                        deferred.resolve(serviceFeatureTable)

                    }.fail { error ->
                        // Resolve with null when the table can't be created.
                        deferred.resolve(null)
                    }
                } else {
                    deferred.resolve(null)
                }
            }.fail { error ->
                Log.e(TAG, "Could not check for Areas table in the People feature service: ${error.message}")
                // Only a failed lookup of the service description rejects; a missing table
                // resolves null.
                deferred.reject(error)
            }

            return deferred.promise
        }

        /**
         * Try to get an Areas table URL from the people service URL.
         * Return null if an Areas table does not exist in the service
         */
        private fun getAreasTableUrl(peopleServiceUrl: String): Promise<String?, Exception> {
            val deferred = deferred<String?, Exception>()

            // Asks the service endpoint for its description as JSON by adding f=json.
            val requestUrl = Utilities.appendQueryParameterToUrl(peopleServiceUrl, "f", "json")

            RequestHelper.instance.sendJSONRequest(requestUrl, true).success { response ->
                try {
                    var linkedAreasTableUrl: String? = null

                    // A response without a tables array resolves null.
                    val tables = response.optJSONArray("tables")

                    if (tables != null) {
                        var id: String? = null
                        for (i in 0 until tables.length()) {
                            val table = tables.optJSONObject(i) ?: continue
                            val name = table.optString("name")

                            // Each name is upper-cased in the US locale before the comparison, and
                            // the loop stops at the first match.
                            if (name.toUpperCase(Locale.US) == IndoorsSchema.TableNames.AREAS) {
                                // A matching table without an id yields an empty string, which
                                // leaves the URL null.
                                id = table.optString("id", "")
                                break
                            }
                        }

                        if (!id.isNullOrEmpty()) {
                            // The table id becomes an extra path segment. Example: a service URL
                            // ending in FeatureServer with id 3 gives a URL ending in
                            // FeatureServer/3.
                            linkedAreasTableUrl = Uri.parse(peopleServiceUrl).buildUpon()
                                    .appendPath(id)
                                    .build().toString()
                        }
                    }

                    deferred.resolve(linkedAreasTableUrl)
                } catch (e: Exception) {
                    deferred.reject(e)
                }
            }.fail { error ->
                deferred.reject(error)
            }

            return deferred.promise
        }

        private fun getFeatureServiceUrlFromFeatureLayerUrl(featureLayerUrl: String?): String? {
            if (featureLayerUrl == null) return null

            var result: String? = null
            try {
                val uri = Uri.parse(featureLayerUrl)

                // Drops the last path segment, turning a layer URL ending in FeatureServer/0 into
                // one ending in FeatureServer, while buildUpon keeps any query string. A URL with
                // no path segments makes take receive -1, which throws; the catch below logs this
                // and null is returned.
                val newPath = uri.pathSegments.take(uri.pathSegments.size - 1).joinToString("/")
                result = uri.buildUpon().path(newPath).build().toString()
            } catch (e: Exception) {
                Log.d(TAG, "Could not check for Areas table in the People feature service: ${e.message}")
            }

            return result
        }
    }
}
