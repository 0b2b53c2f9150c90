/*
 * Loads the level features of a floor-aware layer into a thread-safe queue of Level objects. Field
 * mapping runs at construction and again on each mapAllFields call. With level-layer properties it
 * uses the configured field names, otherwise fixed column names. readLevels clears the queue,
 * queries every feature matching the layer's base definition expression, converts each one through
 * getLevelFromFeature, and resolves or rejects the returned promise. getGeometryWithZ returns
 * geometries unchanged.
 */
package com.esri.indoors.indoorsModel

import android.content.Context
import android.util.Log
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.indoors.R
import com.esri.indoors.helpers.FeatureHelper
import com.esri.indoors.helpers.OverrideMessageException
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.models.Level
import java.util.concurrent.ConcurrentLinkedQueue
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.then

class LevelsLayer(mapLayer: MapLayerRef, floorAwareProperties: FloorAwareProperties.FloorAwareLayerProperties?,
                  val levelLayerFloorAwareProperties: FloorAwareProperties.LevelLayerProperties?)
    : IndoorsLayer(mapLayer, IndoorsLayer.Role.LEVELS, floorAwareProperties) {
    /**
     * mapLevelsFields assigns this only in the branch without level-layer properties, so with
     * those properties it stays null unless set from outside.
     */
    var elevationRelativeField: Field? = null
    var nameShortField: Field? = null
    /**
     * This is a concurrent queue because the query callback that fills it may run on a different
     * thread from the callers that read it.
     */
    val levels = ConcurrentLinkedQueue<Level>()
    init {
        mapLevelsFields()
    }

    override fun mapAllFields() {
        super.mapAllFields()

        mapLevelsFields()
    }

    private fun mapLevelsFields() {
        if (levelLayerFloorAwareProperties != null) {
            levelIdField = getField(levelLayerFloorAwareProperties.levelIdFieldName)
            // If the configured level id field is not found, the existing uid field is kept rather
            // than being set to null.
            uidField = levelIdField ?: uidField
            facilityIdField = getField(levelLayerFloorAwareProperties.facilityIdFieldName)
            verticalOrderField = getField(levelLayerFloorAwareProperties.verticalOrderFieldName)
            levelNumberField = getField(levelLayerFloorAwareProperties.levelNumberFieldName)
            nameShortField = getField(levelLayerFloorAwareProperties.shortNameFieldName)
            nameField = getField(levelLayerFloorAwareProperties.longNameFieldName) ?: nameField

            // These fields are cleared in this branch, so any values left by super.mapAllFields do
            // not carry over for level layers.
            locationTypeField = null
            facilityNameField = null
            levelNameField = null

            siteIdField = null
            siteNameField = null
        } else {
            elevationRelativeField = getField("ELEVATION_RELATIVE")
            nameShortField = getField("NAME_SHORT")
            nameField = getField("NAME")
            // This only fills levelNameField when it is unset, so an existing mapping wins over
            // NAME.
            if (levelNameField == null) {
                levelNameField = nameField
            }
        }
    }

    fun readLevels(context: Context): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        val featureTable = featureTable
        // The queue is cleared before the null check and before the query, so a failed read leaves
        // no levels from an earlier call.
        levels.clear()
        if (featureTable == null) {
            Log.e(TAG, "Levels feature table is null")
            deferred.reject(OverrideMessageException(context.getString(R.string.cannot_read_levels_layer)))

            return deferred.promise
        }

        val queryParameters = QueryParameters()
        // An empty base expression becomes "1=1", a clause that matches every row, so the query
        // still has a where clause.
        queryParameters.whereClause = FeatureHelper.composeLayerBaseDefinitionExpression(this).let {
            if (it.isEmpty()) "1=1" else it
        }

        FeatureHelper.queryAllFeaturesWithoutDefinitionExpression(this, queryParameters, true).then { featureQueryResult ->
            // Zero only counts as a valid Z value when some feature has a non-zero Z value
            val zeroIsAValidZValue = featureQueryResult.any { feature ->
                Utilities.getFirstValidZValue(feature?.geometry, false) != null
            }
            featureQueryResult.forEach { feature ->
                val level = getLevelFromFeature(feature, zeroIsAValidZValue)
                if (level != null) {
                    levels.add(level)
                }
            }

            Log.d(TAG, "${levels.size} levels loaded.")

            deferred.resolve()
        }.fail {
            Log.e(TAG, "Error reading the levels layer: ${it.message}")

            deferred.reject(OverrideMessageException(context.getString(R.string.cannot_read_levels_layer)))
        }
        return deferred.promise
    }

    private fun getLevelFromFeature(feature: Feature, zeroIsAValidZValue: Boolean): Level? {
        // A safe cast yields null on any other type. For example, a vertical order stored as a
        // Long gives null, and that feature is then skipped.
        val vertical_order = IndoorsLayer.getAttribute(verticalOrderField, feature.attributes) as? Int
        val elevationAttribute = IndoorsLayer.getAttribute(levelNumberField, feature.attributes) as? Int
        val baseElevation = IndoorsLayer.getAttribute(elevationRelativeField, feature.attributes) as? Double
        val facilityId = IndoorsLayer.getAttribute(facilityIdField, feature.attributes) as? String
        val shortName = IndoorsLayer.getAttribute(nameShortField, feature.attributes) as? String
        val longName = IndoorsLayer.getAttribute(nameField, feature.attributes) as? String
        val id = IndoorsLayer.getAttribute(levelIdField, feature.attributes) as? String
        val elevationGeometry = Utilities.getFirstValidZValue(feature.geometry, zeroIsAValidZValue)
        // A Z value read from the geometry takes precedence over the relative-elevation attribute,
        // which is used only when no valid Z is found.
        val finalBaseElevation = elevationGeometry ?: baseElevation

        var level: Level? = null
        if (vertical_order != null && finalBaseElevation != null) {
            // Missing names default to the one-based vertical order, so vertical order 2 gives
            // short and long names of "3". A missing facility id becomes an empty string.
            level = Level(vertical_order, elevationAttribute, shortName ?: "${vertical_order + 1}", facilityId ?: "",
                            id, longName ?: "${vertical_order + 1}", finalBaseElevation, feature.attributes)
        } else {
            Log.w(TAG, "readLevels: Could not retrieve floor ($vertical_order) - baseElevation ($baseElevation)")
        }

        return level
    }

    /**
     * Level geometries are returned exactly as given. The attributes and level arguments are
     * ignored.
     */
    override fun getGeometryWithZ(geometry: Geometry?, attributes: Map<String, Any?>?, featureLevel: Level?): Geometry? {
        return geometry
    }

    companion object {
        val TAG = LevelsLayer::class.java.simpleName
    }
}
