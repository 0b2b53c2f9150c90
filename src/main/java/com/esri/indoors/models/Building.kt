/*
 * Immutable holder for one facility: its ID and name, an optional site ID, its envelope and an
 * optional attribute map, all read-only properties assigned once by the constructor.
 */
package com.esri.indoors.models

import com.esri.arcgisruntime.geometry.Envelope

class Building {

    val facilityId: String
    val facilityName: String
    val siteId: String?
    val envelope: Envelope
    val attributes: Map<String, Any>?


    constructor(facilityId: String,
                facilityName: String,
                siteId: String?,
                envelope: Envelope,
                attributes: Map<String, Any>?) {

        this.facilityId = facilityId
        this.facilityName = facilityName
        this.siteId = siteId
        this.envelope = envelope
        this.attributes = attributes
    }

}
