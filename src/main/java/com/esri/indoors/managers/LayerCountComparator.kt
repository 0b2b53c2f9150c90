/*
 * Orders layer/count pairs by ascending count, so (A,5) comes after (B,2). The layer itself is
 * ignored.
 */
package com.esri.indoors.managers

import com.esri.indoors.indoorsModel.IndoorsLayer

internal class LayerCountComparator: Comparator<Pair<IndoorsLayer, Long>> {
    override fun compare(o: Pair<IndoorsLayer, Long>, o2: Pair<IndoorsLayer, Long>): Int {
        return compareValues(o.second, o2.second)
    }
}
