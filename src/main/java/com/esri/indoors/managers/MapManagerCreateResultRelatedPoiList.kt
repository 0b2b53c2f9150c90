/*
 * Poi filter: with a UNITS or PEOPLE search layer it accepts only office pois, and any other role
 * or a null layer rejects every poi.
 */
package com.esri.indoors.managers

import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.models.Poi

class MapManagerCreateResultRelatedPoiList(private val searchLayer: IndoorsLayer?) : (Poi) -> Boolean {
    override fun invoke(poi: Poi): Boolean =
            when (searchLayer?.role) {
                IndoorsLayer.Role.UNITS, IndoorsLayer.Role.PEOPLE -> poi.isOffice
                else -> false
            }
}
