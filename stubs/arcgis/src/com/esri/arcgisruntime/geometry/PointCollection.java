// Stand-in for the mapping SDK (com.esri.arcgisruntime): a list of points to build a geometry from.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.List;

public final class PointCollection {
  final List<Point> points = new ArrayList<>();

  public PointCollection(Iterable<Point> points) {
    for (Point p : points) this.points.add(p);
  }

  SpatialReference spatialReference() { return points.isEmpty() ? null : points.get(0).getSpatialReference(); }
}
