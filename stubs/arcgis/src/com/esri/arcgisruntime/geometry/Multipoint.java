// Stand-in for the mapping SDK (com.esri.arcgisruntime): a set of points.
package com.esri.arcgisruntime.geometry;

import java.util.Collections;
import java.util.List;

public final class Multipoint extends Geometry {
  final List<Point> points;

  Multipoint(List<Point> points, SpatialReference sr) {
    super(sr);
    this.points = Collections.unmodifiableList(Multipart.withSr(points, sr));
  }

  public ImmutablePointCollection getPoints() { return new ImmutablePointCollection(points); }

  @Override public GeometryType getGeometryType() { return GeometryType.MULTIPOINT; }

  @Override public Envelope getExtent() { return Multipart.extentOf(Collections.singletonList(points), spatialReference); }

  @Override public boolean isEmpty() { return points.isEmpty(); }

  @Override public boolean hasZ() {
    for (Point p : points) if (p.hasZ()) return true;
    return false;
  }

  @Override Multipoint withSpatialReference(SpatialReference sr) { return new Multipoint(points, sr); }
}
