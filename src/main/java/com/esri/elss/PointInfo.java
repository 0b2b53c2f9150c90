/*
 * Immutable map coordinate with a floor level, except for the snapped flag, which can be changed
 * after construction.
 */
package com.esri.elss;

/**
 * Simple information holder for a map point.
 */
public class PointInfo {

    private double longitude;
    private double latitude;
    private int floorLevel;
    private boolean snapped;

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public int getFloorLevel() {
        return floorLevel;
    }

    public boolean isSnapped() {
        return snapped;
    }

    public void setSnapped(boolean snapped) {
        this.snapped = snapped;
    }

    /**
     * x is stored as longitude and y as latitude; snapped defaults to false.
     */
    public PointInfo(double x, double y, int floor) {
        this(x, y, floor, false);
    }

    public PointInfo(double x, double y, int floor, boolean snapped) {
        this.longitude = x;
        this.latitude = y;
        this.floorLevel = floor;
        this.snapped = snapped;
    }

}
