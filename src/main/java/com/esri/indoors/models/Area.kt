/*
 * Holds one area's id, name, type and restriction type, and builds it from a feature by reading
 * each value through the areas table's field definitions. A feature without a String area ID
 * yields null instead of an Area, and a missing or non-String name becomes an empty string.
 */
package com.esri.indoors.models

import android.util.Log

import com.esri.arcgisruntime.data.Feature
import com.esri.indoors.indoorsModel.AreasTable
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.indoorsModel.IndoorsSchema

data class Area(val areaId: String,
                val areaName: String,
                val areaType: IndoorsSchema.AreaType?,
                val restrictionType: IndoorsSchema.AreaRestrictionType?) {

    companion object {
        private val TAG = Area::class.java.simpleName

        fun createFromFeature(feature: Feature, areasTable: AreasTable): Area? {
            try {
                // The area ID is the only required value; the type and restriction type may come
                // back null from their parsers.
                val areaId = IndoorsLayer.getAttribute(areasTable.areaIdField, feature.attributes) as? String ?: return null
                val areaName = IndoorsLayer.getAttribute(areasTable.areaNameField, feature.attributes) as? String ?: ""
                val areaType = IndoorsSchema.AreaType.fromFieldValue(IndoorsLayer.getAttribute(areasTable.areaTypeField, feature.attributes))
                val restrictionType = IndoorsSchema.AreaRestrictionType.fromFieldValue(IndoorsLayer.getAttribute(areasTable.restrictedField, feature.attributes))

                return Area(areaId, areaName, areaType, restrictionType)

            } catch (ex: Exception) {
                Log.e(TAG, "Couldn't convert feature to area: ${ex.message}")
                return null
            }
        }
    }
}
