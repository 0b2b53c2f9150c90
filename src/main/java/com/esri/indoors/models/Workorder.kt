package com.esri.indoors.models

import android.util.Log
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.indoorsModel.WorkorderLayer
import java.util.Calendar

/**
 * A work order feature. Its values come from the fields the workorder layer maps from the category
 * configuration.
 */
class Workorder : Poi() {

    var workorderId: String? = null
    var createdDate: Calendar? = null
    var createdBy: String? = null
    var status: String? = null
    var assignedTo: String? = null
    // The stored priority code orders the list; the label is what is shown.
    var priority: Any? = null
    var priorityLabel: String? = null

    fun compare(compareItem: Workorder, workorderComparator: Comparator<Workorder>): Int {
        return workorderComparator.compare(this, compareItem)
    }

    class DistanceComparator : Comparator<Workorder> {
        override fun compare(w1: Workorder, w2: Workorder): Int {
            return Poi.distanceCompare(w1, w2)
        }
    }

    /**
     * The longer a work order has been open, the larger it sorts. Work orders without a created
     * date sort last.
     */
    class DaysOpenedComparator : Comparator<Workorder> {
        override fun compare(w1: Workorder, w2: Workorder): Int {
            val created1 = w1.createdDate?.timeInMillis
            val created2 = w2.createdDate?.timeInMillis
            return when {
                created1 == created2 -> 0
                created1 == null -> 1
                created2 == null -> -1
                else -> created2.compareTo(created1)
            }
        }
    }

    /**
     * Numeric codes compare as numbers, anything else by its text. Work orders without a priority
     * sort last.
     */
    class PriorityComparator : Comparator<Workorder> {
        override fun compare(w1: Workorder, w2: Workorder): Int {
            val priority1 = w1.priority
            val priority2 = w2.priority
            return when {
                priority1 == null && priority2 == null -> 0
                priority1 == null -> 1
                priority2 == null -> -1
                priority1 is Number && priority2 is Number -> priority1.toDouble().compareTo(priority2.toDouble())
                else -> priority1.toString().compareTo(priority2.toString(), ignoreCase = true)
            }
        }
    }

    companion object {
        private val TAG = Workorder::class.java.simpleName

        fun createWorkorderFromAttributes(attributes: Map<String, Any>, geometry: Geometry?, layer: WorkorderLayer): Workorder {
            val workorder = Workorder()
            Poi.createPoiFromAttributes(attributes, geometry, layer, workorder)
            try {
                workorder.workorderId = IndoorsLayer.getAttribute(layer.workorderIdField, attributes)?.toString()
                workorder.createdDate = IndoorsLayer.getDateAttribute(layer.createdOnField, attributes)
                workorder.createdBy = layer.getAttributeLabel(layer.createdByField, attributes)?.toString()
                workorder.status = layer.getAttributeLabel(layer.statusField, attributes)?.toString()
                workorder.assignedTo = layer.getAttributeLabel(layer.assignedToField, attributes)?.toString()
                workorder.priority = IndoorsLayer.getAttribute(layer.priorityField, attributes)
                workorder.priorityLabel = layer.getAttributeLabel(layer.priorityField, attributes)?.toString()
            } catch (ex: Exception) {
                Log.e(TAG, "Couldn't convert feature to workorder: ${ex.message}")
            }
            return workorder
        }
    }
}
