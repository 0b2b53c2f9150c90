package com.norlavik.model;

/**
 * A point on a floor map, in millimetres.
 */
public class MapPoint {
    private final int x;
    private final int y;

    public MapPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
