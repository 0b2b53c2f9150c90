// Stand-in for the mapping SDK (com.esri.arcgisruntime): base of polylines and polygons (lists of parts of points).
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Multipart extends Geometry {
  final List<List<Point>> parts;

  Multipart(List<List<Point>> parts, SpatialReference sr) {
    super(sr);
    List<List<Point>> copy = new ArrayList<>();
    for (List<Point> part : parts) copy.add(Collections.unmodifiableList(withSr(part, sr)));
    this.parts = Collections.unmodifiableList(copy);
  }

  static List<Point> withSr(Iterable<Point> points, SpatialReference sr) {
    List<Point> out = new ArrayList<>();
    for (Point p : points) out.add(sr == null || sr.equals(p.getSpatialReference()) ? p : p.withSpatialReference(sr));
    return out;
  }

  public ImmutablePartCollection getParts() { return new ImmutablePartCollection(parts, spatialReference); }

  @Override public boolean isEmpty() {
    for (List<Point> part : parts) if (!part.isEmpty()) return false;
    return true;
  }

  @Override public boolean hasZ() {
    for (List<Point> part : parts) for (Point p : part) if (p.hasZ()) return true;
    return false;
  }

  @Override public Envelope getExtent() { return extentOf(parts, spatialReference); }

  static Envelope extentOf(List<List<Point>> parts, SpatialReference sr) {
    double x1 = Double.NaN, y1 = Double.NaN, x2 = Double.NaN, y2 = Double.NaN, z1 = Double.NaN, z2 = Double.NaN;
    for (List<Point> part : parts) {
      for (Point p : part) {
        x1 = min(x1, p.getX()); y1 = min(y1, p.getY()); x2 = max(x2, p.getX()); y2 = max(y2, p.getY());
        if (p.hasZ()) { z1 = min(z1, p.getZ()); z2 = max(z2, p.getZ()); }
      }
    }
    return new Envelope(x1, y1, x2, y2, z1, z2, sr);
  }

  private static double min(double a, double b) { return Double.isNaN(a) ? b : Math.min(a, b); }

  private static double max(double a, double b) { return Double.isNaN(a) ? b : Math.max(a, b); }
}
