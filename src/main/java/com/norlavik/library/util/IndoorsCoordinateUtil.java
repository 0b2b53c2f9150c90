package com.norlavik.library.util;

import android.location.Location;

import com.norlavik.library.model.Building;
import com.norlavik.shared.Coordinate;

/**
 * Converts building coordinates (millimetres; x along the map's width, y down the map) to the globe,
 * from the building's origin and its rotation (degrees clockwise from north).
 */
public final class IndoorsCoordinateUtil {
    private static final double EARTH_RADIUS_M = 6378137.0;

    private IndoorsCoordinateUtil() {
    }

    public static Location toGeoLocation(Coordinate coordinate, Building building) {
        double r = Math.toRadians(building.getRotation());
        double x = coordinate.x / 1000.0;
        double y = coordinate.y / 1000.0;
        double east = x * Math.cos(r) - y * Math.sin(r);
        double north = -x * Math.sin(r) - y * Math.cos(r);
        double lat0 = building.getLatOrigin();
        Location location = new Location("indoors");
        location.setLatitude(lat0 + Math.toDegrees(north / EARTH_RADIUS_M));
        location.setLongitude(building.getLonOrigin() + Math.toDegrees(east / (EARTH_RADIUS_M * Math.cos(Math.toRadians(lat0)))));
        return location;
    }
}
