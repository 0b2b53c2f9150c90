// Stand-in for the mapping SDK (com.esri.arcgisruntime): builds a polyline point by point.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.List;

public final class PolylineBuilder {
  private final SpatialReference spatialReference;
  private final List<List<Point>> paths = new ArrayList<>();

  public PolylineBuilder(SpatialReference spatialReference) { this.spatialReference = spatialReference; }

  /** A builder holding the parts of the polyline. */
  public static PolylineBuilder create(Polyline polyline) {
    PolylineBuilder builder = new PolylineBuilder(polyline.getSpatialReference());
    for (List<Point> part : polyline.parts) builder.paths.add(new ArrayList<>(part));
    return builder;
  }

  /** Appends the point to the last part (a first part is started if there is none). */
  public void addPoint(Point point) {
    if (paths.isEmpty()) paths.add(new ArrayList<>());
    paths.get(paths.size() - 1).add(point);
  }

  public Polyline toGeometry() { return new Polyline(paths, spatialReference); }
}
