package com.esri.elss;

/**
 * A position on the globe with its floor level and accuracy in metres.
 */
public class Position {

    private final double latitude;
    private final double longitude;
    private final int floor;
    private final double accuracy;

    public Position(double latitude, double longitude, int floor, double accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.floor = floor;
        this.accuracy = accuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getFloor() {
        return floor;
    }

    public double getAccuracy() {
        return accuracy;
    }

    @Override
    public String toString() {
        return "Position[lat=" + latitude + ", lon=" + longitude + ", floor=" + floor + ", accuracy=" + accuracy + "]";
    }
}
