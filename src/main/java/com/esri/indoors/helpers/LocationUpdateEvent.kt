/*
 * Carries one location update: a required action string plus optional position, heading and
 * progress, each defaulting to null; only error can be reassigned.
 */
package com.esri.indoors.helpers

import com.esri.indoors.models.IPSPosition

data class LocationUpdateEvent(val action: String,
                               val position: IPSPosition? = null,
                               val heading: Double? = null,
                               val progress: Int? = null,
                               var error: Exception? = null)
