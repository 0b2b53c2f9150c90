// Stand-in for the mapping SDK (com.esri.arcgisruntime): result of a geodetic distance.
package com.esri.arcgisruntime.geometry;

public final class GeodeticDistanceResult {
  private final double distance;

  GeodeticDistanceResult(double distance) { this.distance = distance; }

  public double getDistance() { return distance; }
}
