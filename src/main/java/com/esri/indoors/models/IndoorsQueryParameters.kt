/*
 * Holds optional where-clause, spatial relationship and geometry filters, merges two such filter
 * sets, and copies whichever values are set onto a runtime QueryParameters.
 */
package com.esri.indoors.models

import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.geometry.Geometry

data class IndoorsQueryParameters(var whereClause: String? = null, var spatialRelationship: QueryParameters.SpatialRelationship? = null, var geometry: Geometry? = null) {
    companion object {
        fun combine(first: IndoorsQueryParameters?, second: IndoorsQueryParameters?, appendWith: String = "AND"): IndoorsQueryParameters? {
            if(first == null && second == null) return null
            // The first set is copied, so setting fields on the result leaves that input
            // unchanged; a null first starts from empty filters.
            val newParams = first?.copy() ?: IndoorsQueryParameters()
            newParams.appendToWhereClause(second?.whereClause, appendWith)
            // The spatial filter comes from second only when first has neither part, e.g. a first
            // with geometry alone keeps it and a null relationship.
            if(newParams.spatialRelationship == null && newParams.geometry == null) {
                newParams.spatialRelationship = second?.spatialRelationship
                newParams.geometry = second?.geometry
            }
            return newParams
        }
    }

    fun addToQueryParameters(queryParameters: QueryParameters) {
        // An empty clause is skipped so it never overwrites a clause already set on
        // queryParameters.
        whereClause.takeIf { !it.isNullOrEmpty() }?.let {
            queryParameters.whereClause = it
        }
        spatialRelationship?.let {
            queryParameters.spatialRelationship = it
        }
        geometry?.let {
            queryParameters.geometry = it
        }
    }

    fun appendToWhereClause(appendWhereClause: String?, appendWith: String = "AND") {
        if (appendWhereClause.isNullOrBlank()) return

        if (whereClause.isNullOrBlank()) {
            whereClause = appendWhereClause
        } else {
            // Both sides are parenthesized so an OR inside either clause cannot bind across
            // appendWith, e.g. "a OR b" and "c" give "(a OR b) AND (c)".
            whereClause = "($whereClause) $appendWith ($appendWhereClause)"
        }
    }
}
