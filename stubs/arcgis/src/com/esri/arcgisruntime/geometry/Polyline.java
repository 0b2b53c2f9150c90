// Stand-in for the mapping SDK (com.esri.arcgisruntime): a polyline of one or more paths.
package com.esri.arcgisruntime.geometry;

import java.util.Collections;
import java.util.List;

public final class Polyline extends Multipart {
  public Polyline(PointCollection points) { this(Collections.singletonList(points.points), points.spatialReference()); }

  public Polyline(Part part) { this(Collections.singletonList(part.points), part.spatialReference()); }

  Polyline(List<List<Point>> paths, SpatialReference sr) { super(paths, sr); }

  @Override public GeometryType getGeometryType() { return GeometryType.POLYLINE; }

  @Override Polyline withSpatialReference(SpatialReference sr) { return new Polyline(parts, sr); }
}
