package com.norlavik.model;

/**
 * A corner of a zone, in the order given by sortOrder.
 */
public class ZonePoint {
    private long id;
    private int sortOrder;
    private MapPoint mapPoint;

    public void setId(long id) {
        this.id = id;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public MapPoint getMapPoint() {
        return mapPoint;
    }

    public void setMapPoint(MapPoint mapPoint) {
        this.mapPoint = mapPoint;
    }
}
