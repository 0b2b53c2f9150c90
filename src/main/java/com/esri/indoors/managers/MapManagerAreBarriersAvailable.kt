/*
 * Reports whether a barriers layer is available; a null layer counts as available.
 */
package com.esri.indoors.managers

import com.esri.indoors.indoorsModel.IndoorsLayer

class MapManagerAreBarriersAvailable : (IndoorsLayer?) -> Boolean {
    override fun invoke(barriersLayer: IndoorsLayer?): Boolean =
            (barriersLayer?.isAvailable ?: true)
}
