/*
 * Describes one floor of a facility; the facility envelope and name are set after construction.
 */
package com.esri.indoors.models

import com.esri.arcgisruntime.geometry.Envelope

class Level(val verticalOrder: Int, val levelDisplay: Int?, val shortName: String, val facilityId: String, val levelId: String?, val displayName: String?, val zValue: Double, val attributes: Map<String, Any>) {
    var facilityEnvelope: Envelope? = null
    var facilityName: String? = null
}
