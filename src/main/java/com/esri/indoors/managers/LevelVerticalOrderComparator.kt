package com.esri.indoors.managers

import com.esri.indoors.models.Level

/**
 * Comparator for levels based on vertical order
 *
 */
internal class LevelVerticalOrderComparator: Comparator<Level> {
    override fun compare(level1: Level, level2: Level): Int {
        // Ascending order, so lower verticalOrder sorts first and equal orders compare as 0.
        return compareValues(level1.verticalOrder, level2.verticalOrder)
    }
}
