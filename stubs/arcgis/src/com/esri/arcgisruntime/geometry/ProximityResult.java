// Stand-in for the mapping SDK (com.esri.arcgisruntime): the nearest coordinate of a geometry and its distance.
package com.esri.arcgisruntime.geometry;

public final class ProximityResult {
  private final Point coordinate;
  private final double distance;

  ProximityResult(Point coordinate, double distance) {
    this.coordinate = coordinate;
    this.distance = distance;
  }

  public Point getCoordinate() { return coordinate; }

  public double getDistance() { return distance; }
}
