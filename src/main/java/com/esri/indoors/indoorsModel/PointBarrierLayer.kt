/*
 * Turns point-barrier features into network-analysis PointBarrier objects for routing. The curb
 * approach, name and barrier type fields are resolved on construction and again whenever the base
 * class remaps fields. Added-cost fields are found on first use and then cached.
 * createBarrierFromFeature is the entry point: it takes the feature's point geometry, then fills
 * in the name, curb approach, barrier type and added costs from the attribute map, using the
 * resolved fields and the code tables below.
 */
package com.esri.indoors.indoorsModel

import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.tasks.networkanalysis.BarrierType
import com.esri.arcgisruntime.tasks.networkanalysis.CostAttribute
import com.esri.arcgisruntime.tasks.networkanalysis.CurbApproach
import com.esri.arcgisruntime.tasks.networkanalysis.PointBarrier
import com.esri.indoors.helpers.Utilities

class PointBarrierLayer(mapLayer: MapLayerRef,
                        floorAwareProperties: FloorAwareProperties.FloorAwareLayerProperties?)
    : IndoorsLayer(mapLayer, IndoorsLayer.Role.POINT_BARRIERS, floorAwareProperties) {

    var barrierTypeField: Field? = null
    /**
     * Pairs of an added-cost field and the cost attribute name it feeds. It stays null until
     * getAddCostFields first sees a non-empty map, and after that it is reused unchanged.
     */
    private var addedCostFields: List<Pair<Field, String>>? = null
    var curbApproachField: Field? = null
    var barrierNameField: Field? = null

    init {
        mapPointBarrierFields()
    }

    override fun mapAllFields() {
        super.mapAllFields()
        mapPointBarrierFields()
    }

    private fun mapPointBarrierFields() {
        curbApproachField = getField(PointBarrierFields.CURB_APPROACH)
        barrierNameField = getField(PointBarrierFields.BARRIER_NAME)
        barrierTypeField = getField(PointBarrierFields.BARRIER_TYPE)
    }

    fun getAddCostFields(costAttributes: Map<String, CostAttribute>?): List<Pair<Field, String>> {
        // For each cost attribute key this looks for a field named ATTR_ plus the key, so the key
        // "Minutes" needs a field "ATTR_Minutes"; keys with no matching field are dropped. After
        // the first build, later calls return the cached list whatever map they pass. A build that
        // matched nothing caches an empty list.
        if (addedCostFields == null && costAttributes != null && costAttributes.isNotEmpty()) {
            val fields = mutableListOf<Pair<Field, String>>()

            costAttributes.entries.forEach { attr ->

                val field =
                        if (attr.key != null) {
                            val field = getField(PointBarrierFields.ADDED_COST_PREFIX + attr.key)
                            if (field != null) {
                                Pair(field, attr.key)
                            } else {
                                null
                            }
                        } else {
                            null
                        }

                if (field != null) {
                    fields.add(field)
                }
            }

            addedCostFields = fields
        }

        return addedCostFields?: emptyList()
    }

    fun createBarrierFromFeature(attributes: Map<String, Any>?,
                                 geometry: Geometry?,
                                 costAttributes: Map<String, CostAttribute>?): PointBarrier? {

        val geometry2d = getGeometryWithZ(geometry, attributes)
        var barrier: PointBarrier? = null
        // Only a Point can become a barrier; any other geometry casts to null.
        val point = geometry2d as? Point

        // When this check fails the method returns null, so callers must handle features that
        // yield no barrier.
        if (Utilities.isValidGeometry(point)) {
            barrier = PointBarrier(point)

            barrier.name = getAttribute(barrierNameField, attributes) as? String ?: ""

            val curbApproach = getCurbApproach(attributes)
            // Codes outside 0 to 2 leave the barrier's default curb approach in place.
            if (curbApproach != null) {
                barrier.curbApproach = curbApproach
            }

            barrier.type = getBarrierType(attributes)

            if (costAttributes != null && costAttributes.isNotEmpty()) {
                val addCostFields = getAddCostFields(costAttributes)

                addCostFields.forEach { pair ->
                    val field = pair.first
                    val attrName = pair.second

                    val addCostAttribute = getAttribute(field, attributes) as? Double

                    // Only a finite Double is applied, so a null, NaN, infinite or otherwise typed
                    // value skips that cost for this barrier.
                    if (addCostAttribute != null && !addCostAttribute.isNaN() && !addCostAttribute.isInfinite()) {
                        barrier.setAddedCost(attrName, addCostAttribute)
                    }
                }
            }
        }
        return barrier
    }

    private fun getCurbApproach(attributes: Map<String, Any>?): CurbApproach? {
        val value = getAttribute(curbApproachField, attributes)
        // Matching is by equality with Int constants: an Int 1 gives RIGHT_SIDE, while a Long 1 or
        // a missing field gives null.
        return when (value) {
            0 -> CurbApproach.EITHER_SIDE
            1 -> CurbApproach.RIGHT_SIDE
            2 -> CurbApproach.LEFT_SIDE
            else -> null
        }
    }

    private fun getBarrierType(attributes: Map<String, Any>?): BarrierType {
        val value = getAttribute(barrierTypeField, attributes)
        // Only code 2 gives a cost adjustment; any other value, including null from a missing
        // field, makes the barrier a restriction.
        return if (value == 2) {
            BarrierType.COST_ADJUSTMENT
        } else {
            BarrierType.RESTRICTION
        }
    }

    private object PointBarrierFields {
        const val CURB_APPROACH = "CURBAPPROACH"
        const val BARRIER_NAME = "NAME"
        const val BARRIER_TYPE = "BARRIERTYPE"
        const val ADDED_COST_PREFIX = "ATTR_"
    }

    companion object {
        val TAG = PointBarrierLayer::class.java.simpleName
    }
}
