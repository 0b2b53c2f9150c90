/*
 * Maps person-specific fields (known-as name, email, area id) onto the generic indoors layer and
 * works out which areas the signed-in user is assigned to. Field mapping runs at construction and
 * again whenever the base class remaps its fields. getAreasForSignedInUser finds the user's person
 * features by name and email, collects their distinct area ids, asks the areas table for those
 * areas plus unrestricted ones, and caches the result in areasForSignedInUser, which
 * isHotelAssignedToUser reads. Results come back through Kovenant promises, and missing inputs
 * resolve to empty lists rather than failing.
 */
package com.esri.indoors.indoorsModel

import android.content.Context
import android.util.Log
import com.esri.arcgisruntime.data.Field
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.PortalManager
import com.esri.indoors.models.Area
import com.esri.indoors.models.IndoorsUnit
import com.esri.indoors.models.Poi
import java.util.Locale
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.then
import nl.komponents.kovenant.unwrap

class PeopleLayer(
    mapLayer: MapLayerRef,
    floorAwareProperties: FloorAwareProperties.FloorAwareLayerProperties?
    ): IndoorsLayer(mapLayer, IndoorsLayer.Role.PEOPLE, floorAwareProperties) {
    
    companion object {
        private val TAG = PeopleLayer::class.java.simpleName

        /**
         * These names are checked only by hasRequiredPeopleFields, so they matter only for loaded
         * external feature layers.
         */
        val REQUIRED_FIELDS = listOf(
            "KNOWNAS",
            "EMAIL"
        )
    }

    var knownAsField: Field? = null

    var emailField: Field? = null

    var areaIdField: Field? = null

    init {
        mapPeopleFields()
    }

    override fun mapAllFields() {
        super.mapAllFields()
        mapPeopleFields()
    }

    private fun mapPeopleFields() {
        val knownAs = getField("KNOWNAS")
        knownAsField = knownAs
        // If KNOWNAS is absent, nameField keeps its earlier value, but knownAsField becomes null,
        // so getAllFeaturesForPerson then returns an empty list.
        nameField = knownAs ?: nameField
        emailField = getField("EMAIL") ?: emailField

        areaIdField = getField("AREA_ID")
        
        val globalIdField = globalIdField
        val objectIdField = objectIdField
        // A uid field that is neither the global id nor the object id field is replaced,
        // preferring the global id and falling back to the object id when there is no global id.
        if (uidField != globalIdField && uidField != objectIdField) {
            uidField = globalIdField ?: objectIdField
        }
    }

    override fun hasRequiredFields(): Boolean {
        return super.hasRequiredFields() && hasRequiredPeopleFields()
    }

    private fun hasRequiredPeopleFields(): Boolean {
        // Every layer that is not both external and loaded passes this check.
        if (isExternalFeatureLayer && isLoaded) {
            return REQUIRED_FIELDS.all { FeatureHelper.getField(it, layer.fields) != null }
        }
        return true
    }
    
    var currentUsersOnlyAssignedHotelArea: Area? = null
    
    private var areasForSignedInUser: List<Area>? = null

    /**
     * Returns false when the unit is null or when the areas cache has not been filled by a
     * successful getAreasForSignedInUser call.
     */
    fun isHotelAssignedToUser(indoorsUnit: IndoorsUnit?) =
            indoorsUnit?.let { unit ->
                areasForSignedInUser?.let { areas ->
                    areas.any { it.areaId == unit.areaId }
                }
            } ?: false

    fun getHotelAreasForSignedInUser(context: Context?): Promise<List<Area>, Exception> {
        val deferred = deferred<List<Area>, Exception>()
        getAreasForSignedInUser(context)
                .success {
                    // Filtering happens after the full lookup, so a failure is passed on
                    // unchanged.
                    deferred.resolve(it.filter { it.areaType == IndoorsSchema.AreaType.HOTEL })
                }
                .fail {
                    deferred.reject(it)
                }
        return deferred.promise
    }

    fun getAreasForSignedInUser(context: Context?): Promise<List<Area>, Exception> {
        val deferred = deferred<List<Area>, Exception>()
        val areasTable = MapManager.getInstance().indoorsMap?.areasTable

        // With no context, a visitor user or no areas table, no query is run and the result is an
        // empty list.
        if (context == null || PortalManager.getInstance().isVisitorUser(context) || areasTable == null) {
            deferred.resolve(listOf())
        } else {
            areasForSignedInUser?.let {
                // The cache is reused only when neither this layer nor the areas table is
                // external; otherwise the query below runs again.
                if (isExternalFeatureLayer || areasTable.isExternalFeatureLayer) {
                    // External layers are not cached; query again below
                } else {
                    // Return the cached areas
                    deferred.resolve(it)
                    return@getAreasForSignedInUser deferred.promise
                }
            }

            val userInfo = PortalManager.getInstance().getIndoorsUserInfo(context)
            // Captured by the success handler so that hotels the user is directly assigned to can
            // be told apart from hotels returned only as unrestricted areas.
            var assignedAreaIds = emptyList<String>()

            getAllFeaturesForPerson(userInfo.fullName, userInfo.email)
                    .then { pois ->
                        assignedAreaIds = pois.mapNotNull { poi -> poi.areaId.takeUnless { it.isNullOrBlank() }
                        }.distinct()
                        
                        // The then block returns a promise, so unwrap flattens the nested promise
                        // before success and fail are attached.
                        areasTable.getAreasForIdsAndUnrestrictedAreas(assignedAreaIds)
                    }
                    .unwrap()
                    .success {
                        areasForSignedInUser = it
                        
                        // Find the user's only assigned hotel
                        currentUsersOnlyAssignedHotelArea = it
                                .filter { it.areaType == IndoorsSchema.AreaType.HOTEL
                                        && assignedAreaIds.contains(it.areaId)
                                }
                                .let {
                                    // Exactly one assigned hotel is required; with two assigned
                                    // hotels, or none, the value becomes null.
                                    if (it.count() == 1) {
                                        it.firstOrNull()
                                    } else null
                                }
                        
                        deferred.resolve(it)
                    }
                    .fail {
                        // Clearing the cache makes the next call query again instead of serving
                        // stale areas.
                        areasForSignedInUser = null

                        Log.e(TAG, "Unable to get areas for signed in user '${userInfo.fullName}' - '${userInfo.email}' : ${it.message}")

                        deferred.reject(it)
                    }
        }
        return deferred.promise
    }
    
    fun getAllFeaturesForPerson(person: Poi?) = getAllFeaturesForPerson(person?.name, person?.email)
    
    fun getAllFeaturesForPerson(name: String?, email: String?): Promise<List<Poi>, Exception> {
        val deferred = deferred<List<Poi>, Exception>()

        val knownAsField = knownAsField
        val emailField = emailField
        
        // An empty name or a missing KNOWNAS field resolves to an empty list without a query.
        if (name.isNullOrEmpty() || knownAsField == null) {
            deferred.resolve(listOf())
            
        } else {
            val knownAs = Utilities.escapeSql(name!!)
            var whereClause = "(" +
                    "UPPER(${knownAsField.name}) = '${knownAs.toUpperCase(Locale.getDefault())}'" +
                    ")"
            if (emailField != null) {
                // A null email is compared as an empty string rather than dropping the email
                // condition.
                val escapedEmail = Utilities.escapeSql(email ?: "")
                whereClause += " AND (" +
                        "UPPER(${emailField.name}) = '${escapedEmail.toUpperCase(Locale.getDefault())}'" +
                        ")"
            }

            queryForPois(whereClause = whereClause)
                    .success {
                        deferred.resolve(it)
                    }
                    .fail {
                        Log.e(TAG, "Unable to get all features for person '$name' - '$email' : ${it.message}")

                        deferred.reject(it)
                    }
        }

        return deferred.promise
    }
}
