// Stand-in for the mapping SDK (com.esri.arcgisruntime): one read-only part (path or ring) of a multipart.
package com.esri.arcgisruntime.geometry;

import java.util.List;

public final class ImmutablePart {
  private final List<Point> points;

  ImmutablePart(List<Point> points) { this.points = points; }

  public ImmutablePointCollection getPoints() { return new ImmutablePointCollection(points); }

  public Point getStartPoint() { return points.isEmpty() ? null : points.get(0); }

  public Point getEndPoint() { return points.isEmpty() ? null : points.get(points.size() - 1); }
}
