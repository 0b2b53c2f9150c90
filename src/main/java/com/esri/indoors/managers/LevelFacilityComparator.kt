package com.esri.indoors.managers

import com.esri.indoors.models.Level

/**
 * Comparator for levels, compares by descending facility name, then by descending vertical order
 *
 */
internal object LevelFacilityComparator: Comparator<Level> {
    override fun compare(level1: Level, level2: Level): Int {
        // Null facility names count as empty, so they group together and sort after named
        // facilities.
        val firstFacilityName = level1.facilityName ?: ""
        val otherFacilityName = level2.facilityName ?: ""
        return if (firstFacilityName == otherFacilityName) {
            // Arguments are swapped for descending order, so order 3 comes before 1.
            level2.verticalOrder.compareTo(level1.verticalOrder)
        } else {
            otherFacilityName.compareTo(firstFacilityName)
        }
    }
}
