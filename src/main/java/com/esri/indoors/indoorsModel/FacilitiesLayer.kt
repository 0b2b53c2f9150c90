/*
 * Represents the facilities layer of a floor-aware map. It maps facility id, site id and name from
 * the facility-layer properties and clears every level-related field. readBuildings queries the
 * layer's features and fills a shared queue with one Building per feature that has a facility id.
 * The level and vertical-order overrides return null and leave geometry untouched, so facilities
 * are never tied to a level.
 */
package com.esri.indoors.indoorsModel

import android.content.Context
import android.util.Log
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.indoors.R
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.helpers.OverrideMessageException
import com.esri.indoors.models.Building
import com.esri.indoors.models.Level
import java.util.concurrent.ConcurrentLinkedQueue
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.then

class FacilitiesLayer(mapLayer: MapLayerRef, floorAwareProperties: FloorAwareProperties.FloorAwareLayerProperties?, facilityLayerFloorAwareProperties: FloorAwareProperties.FacilityLayerProperties?) :
    IndoorsLayer(mapLayer, IndoorsLayer.Role.FACILITIES, floorAwareProperties) {
    val facilityLayerFloorAwareProperties = facilityLayerFloorAwareProperties
    /**
     * Cleared at the start of every readBuildings call and refilled only when the query succeeds,
     * so a failed read leaves it empty.
     */
    val buildings: ConcurrentLinkedQueue<Building> = ConcurrentLinkedQueue()

    override fun mapAllFields() {
        super.mapAllFields()
        mapFacilitiesFields()
    }

    init {
        mapFacilitiesFields()
    }

    private fun mapFacilitiesFields() {
        // Without facility properties, only the name-based and level-field steps below apply.
        if (facilityLayerFloorAwareProperties != null) {
            facilityIdField = this.getField(this.facilityLayerFloorAwareProperties.facilityIdFieldName)
            // Keeps the existing uidField when the configured facility id field does not exist.
            uidField = facilityIdField ?: uidField
            siteIdField = this.getField(this.facilityLayerFloorAwareProperties.siteIdFieldName)
            val nameField = this.getField(this.facilityLayerFloorAwareProperties.nameFieldName)
            val defaultNameAttribute = this.nameField
            // Falls back to the name field from the base mapping when the configured name field is
            // absent.
            this.nameField = nameField ?: defaultNameAttribute
        }
        // The facility name is therefore read from the same attribute as the feature name.
        facilityNameField = nameField
        // The level-related fields are cleared to match the overrides below, which report no level
        // data for facilities.
        verticalOrderField = null
        levelIdField = null
        levelNameField = null
        levelNumberField = null
        locationTypeField = null
    }

    fun readBuildings(context: Context): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        val table = featureTable
        // Cleared before the table check, so even a missing table leaves no stale buildings
        // behind.
        buildings.clear()
        if (table == null) {
            Log.e(TAG, "Facilities feature table is null")
            deferred.reject(OverrideMessageException(context.getString(R.string.cannot_read_facilities_layer)))
        } else {
            val params = QueryParameters()
            val whereClause = FeatureHelper.composeLayerBaseDefinitionExpression(this)
            // An empty base definition expression becomes "1=1", which selects every feature.
            params.whereClause = if (whereClause.isEmpty()) "1=1" else whereClause
            FeatureHelper.queryAllFeatures(this, params, true).then { queryResult ->
                for (feature in queryResult) {
                    val building = getBuildingFromFeature(feature)
                    // Features without a facility id are logged in getBuildingFromFeature and left
                    // out.
                    building?.let {
                        buildings.add(building)
                    }
                }
                deferred.resolve()
            }.fail { ex ->
                Log.e(TAG, "Error reading the facilities layer: " + ex.message)
                deferred.reject(OverrideMessageException(context.getString(R.string.cannot_read_facilities_layer)))
            }
        }
        return deferred.promise
    }

    private fun getBuildingFromFeature(feature: Feature): Building? {
        val facilityId = IndoorsLayer.getAttribute(facilityIdField, feature.attributes) as? String
        val facilityName = IndoorsLayer.getAttribute(nameField, feature.attributes) as? String
        val mergeFacilityId = IndoorsLayer.getAttribute(siteIdField, feature.attributes) as? String
        var building: Building? = null
        if (facilityId != null) {
            // A missing name becomes an empty string; the site id may stay null.
            building = Building(facilityId, facilityName ?: "", mergeFacilityId, feature.geometry.getExtent(), feature.getAttributes())
        } else {
            Log.w(TAG, "readBuildings: Could not retrieve facility ($facilityId) - facilityName ($facilityName)")
        }
        return building
    }

    override fun getGeometryWithZ(geometry: Geometry?, attributes: Map<String, Any?>?, featureLevel: Level?): Geometry? {
        // Facilities keep their original geometry; no Z values are added.
        return geometry
    }

    override fun getVerticalOrderDefinitionExpression(verticalOrder: Int?): String? {
        // No vertical-order filter is applied to this layer.
        return null
    }

    override fun getLevel(attributes: Map<String, Any?>?, geometry: Geometry?): Level? {
        return null
    }

    override fun getLevelId(attributes: Map<String, Any?>?, geometry: Geometry?, featureLevel: Level?): String? {
        return null
    }

    override fun getLevelName(attributes: Map<String, Any?>?, geometry: Geometry?, featureLevel: Level?): String? {
        return null
    }

    override fun getVerticalOrder(attributes: Map<String, Any?>?, geometry: Geometry?, featureLevel: Level?): Int? {
        return null
    }

    companion object {
        val TAG: String = FacilitiesLayer::class.java.simpleName
    }
}
