/*
 * Loads the sites of an indoor map into an in-memory queue of Site objects. The layer reuses the
 * shared layer base but drops every level, facility and vertical-order concept: field mapping
 * clears those fields, and the overrides return null or the geometry unchanged. readSites must be
 * called to fill sites. It clears the queue, queries all matching features asynchronously and adds
 * one Site for each feature that has a string site id.
 */
package com.esri.indoors.indoorsModel

import android.util.Log
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.models.Building
import com.esri.indoors.models.Level
import com.esri.indoors.models.Site
import java.util.concurrent.ConcurrentLinkedQueue
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.then

class SitesLayer(mapLayer: MapLayerRef,
                 floorAwareProperties: FloorAwareProperties.FloorAwareLayerProperties?,
                 val siteLayerFloorAwareProperties: FloorAwareProperties.SiteLayerProperties?)
    : IndoorsLayer(mapLayer, IndoorsLayer.Role.SITES, floorAwareProperties) {

    /**
     * Thread-safe queue that the query callback in readSites fills; each read empties it first, so
     * it stays empty until that read completes.
     */
    val sites: ConcurrentLinkedQueue<Site> = ConcurrentLinkedQueue()

    init {
        mapSitesFields()
    }

    override fun mapAllFields() {
        super.mapAllFields()
        mapSitesFields()
    }

    // The level, locationType, facility and vertical order fields do not exist for the Sites layer.
    // Clearing them guarantees that they are discarded.
    private fun mapSitesFields() {
        // With these properties, a missing site-id field leaves uidField as the base mapping set
        // it, and a missing name field leaves nameField unchanged.
        siteLayerFloorAwareProperties?.let {
            siteIdField = getField(it.siteIdFieldName)
            uidField = siteIdField ?: uidField
            nameField = getField(it.nameFieldName)?: nameField
        }
        // Assigned after the optional override so the site name follows the final name field.
        siteNameField = nameField
        verticalOrderField = null
        levelIdField = null
        levelNameField = null
        levelNumberField = null
        facilityIdField = null
        facilityNameField = null
        locationTypeField = null
    }

    override fun getLevel(attributes: Map<String, Any?>?, geometry: Geometry?): Level? {
        return null
    }
    override fun getVerticalOrder(attributes: Map<String, Any?>?, geometry: Geometry?, featureLevel: Level?): Int? {
        return null
    }
    override fun getVerticalOrderDefinitionExpression(verticalOrder: Int?): String? {
        return null
    }
    override fun getLevelId(attributes: Map<String, Any?>?, geometry: Geometry?, featureLevel: Level?): String? {
        return null
    }
    override fun getLevelName(attributes: Map<String, Any?>?, geometry: Geometry?, featureLevel: Level?): String? {
        return null
    }
    /**
     * Site geometry is passed through as is, with no Z value taken from a level.
     */
    override fun getGeometryWithZ(geometry: Geometry?, attributes: Map<String, Any?>?, featureLevel: Level?): Geometry? {
        return geometry
    }
    override fun getFacility(attributes: Map<String, Any?>?, featureLevel: Level?): Building? {
        return null
    }
    override fun getFacilityId(attributes: Map<String, Any?>?, featureFacility: Building?): String? {
        return null
    }
    override fun getFacilityName(attributes: Map<String, Any?>?, featureFacility: Building?): String? {
        return null
    }

    /**
     * The returned promise resolves even when the table is missing or the query fails, so callers
     * see an empty sites queue and only the log tells the cases apart.
     */
    fun readSites() : Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        // Copying the property into a local lets the null check smart-cast it.
        val featureTable = featureTable
        sites.clear()
        if (featureTable == null) {
            Log.e(TAG, "Sites feature table is null")
            deferred.resolve()
            return deferred.promise
        }

        val params = QueryParameters()
        val definitionExpression = FeatureHelper.composeLayerBaseDefinitionExpression(this)
        // An empty definition expression becomes "1=1", a clause that matches every feature.
        params.whereClause = if (definitionExpression.isEmpty()) "1=1" else definitionExpression
        FeatureHelper.queryAllFeatures(this, params, true)
        .then { featureSet ->

            featureSet.forEach { feature ->
                getSiteFromFeature(feature)?.let {
                    sites.add(it)
                }
            }

            deferred.resolve()

        }.fail { err ->
            Log.e(TAG, "Error reading the sites layer: ${err.message}")
            deferred.resolve()
        }

        return deferred.promise
    }

    private fun getSiteFromFeature(feature: Feature): Site? {
        // A site id that is missing or not a String drops the feature, and a missing name becomes
        // an empty string.
        val siteId = getAttribute(siteIdField, feature.attributes) as? String
        val siteName = getAttribute(nameField, feature.attributes) as? String?: ""
        var site: Site? = null
        if (siteId != null) {
            site = Site(siteId, siteName, feature.attributes, feature.geometry)
        } else {
            Log.w(TAG, "readSites: Could not retrieve site ($siteId) - siteName ($siteName)")
        }
        return site
    }

    companion object {
        val TAG = SitesLayer::class.java.simpleName
    }
}
