// Stand-in for the mapping SDK (com.esri.arcgisruntime): one part (a path) of points.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.List;

public final class Part {
  final List<Point> points = new ArrayList<>();

  public Part(Iterable<Point> points) {
    for (Point p : points) this.points.add(p);
  }

  SpatialReference spatialReference() { return points.isEmpty() ? null : points.get(0).getSpatialReference(); }
}
