/*
 * Holds the user position and one QueryAreaSize per QueryDataType. The type-keyed accessors and
 * the named getters and setters read and write the same three fields, and any field that was never
 * set is null.
 */
package com.esri.elss;

import android.util.Log;

/**
 * Centralized value object of querying input parameters.
 */
public class QueryInput {

    private PointInfo userPosition;

    private QueryAreaSize pathwaysQA;

    private QueryAreaSize floorTransitionsQA;

    private QueryAreaSize deadzonesQA;

    /**
     * Returns null for undefined and size, since neither maps to a stored field.
     */
    public QueryAreaSize getQueryAreaSize(QueryDataType type) {
        switch (type) {
            case Pathways:
                return pathwaysQA;
            case FloorTransitions:
                return floorTransitionsQA;
            case Deadzones:
                return deadzonesQA;
        }
        return null;
    }

    /**
     * For undefined or size, only a warning is logged and every field stays unchanged.
     */
    public void setQueryAreaSize(QueryDataType type, QueryAreaSize qas) {
        switch (type) {
            case Pathways:
                pathwaysQA = qas;
                break;
            case FloorTransitions:
                floorTransitionsQA = qas;
                break;
            case Deadzones:
                deadzonesQA = qas;
                break;
            default:
                Log.w("QueryInput", "unknown type");
                break;
        }
    }

    public void setUserPosition(PointInfo userPosition) {
        this.userPosition = userPosition;
    }

    public PointInfo getUserPosition() {
        return userPosition;
    }

    public QueryAreaSize getPathwaysQA() {
        return pathwaysQA;
    }

    public void setPathwaysQA(QueryAreaSize pathwaysQA) {
        this.pathwaysQA = pathwaysQA;
    }

    public QueryAreaSize getFloorTransitionsQA() {
        return floorTransitionsQA;
    }

    public void setFloorTransitionsQA(QueryAreaSize floorTransitionsQA) {
        this.floorTransitionsQA = floorTransitionsQA;
    }

    public QueryAreaSize getDeadzonesQA() {
        return deadzonesQA;
    }

    public void setDeadzonesQA(QueryAreaSize deadzonesQA) {
        this.deadzonesQA = deadzonesQA;
    }

}
