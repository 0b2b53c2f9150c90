package com.norlavik.shared;

import java.io.Serializable;

/**
 * A position in a building: x and y in millimetres in the building's frame, z the floor level.
 * Integer.MAX_VALUE on an axis means no fix.
 */
public class Coordinate implements Serializable {
    private static final long serialVersionUID = 1L;

    public int x;
    public int y;
    public int z;

    public Coordinate(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return "Coordinate[x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
