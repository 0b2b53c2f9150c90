/*
 * Marks a zone as tracked or excluded.
 */
package com.esri.indoors.locationTracking

enum class TrackType {
    /**
     * Zone code 1 gives TRACK; other or missing codes give DO_NOT_TRACK.
     */
    TRACK, DO_NOT_TRACK
}
