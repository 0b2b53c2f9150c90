// Stand-in for the mapping SDK (com.esri.arcgisruntime): polygon builder, used for a polygon's boundary.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.List;

public final class PolygonBuilder {
  private final Polygon polygon;

  public PolygonBuilder(Polygon polygon) { this.polygon = polygon; }

  /** The boundary: each ring as a closed path. */
  public Polyline toPolyline() {
    List<List<Point>> paths = new ArrayList<>();
    for (List<Point> ring : polygon.parts) {
      List<Point> path = new ArrayList<>(ring);
      if (!path.isEmpty() && !Geo.sameXY(path.get(0), path.get(path.size() - 1))) path.add(path.get(0));
      paths.add(path);
    }
    return new Polyline(paths, polygon.getSpatialReference());
  }
}
