// Stand-in for the mapping SDK (com.esri.arcgisruntime): a point with optional z.
package com.esri.arcgisruntime.geometry;

import java.util.Objects;

public final class Point extends Geometry {
  private final double x;
  private final double y;
  private final double z;

  public Point(double x, double y, SpatialReference spatialReference) {
    this(x, y, Double.NaN, spatialReference);
  }

  public Point(double x, double y, double z, SpatialReference spatialReference) {
    super(spatialReference);
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public double getX() { return x; }

  public double getY() { return y; }

  /** NaN when the point has no z. */
  public double getZ() { return z; }

  @Override public GeometryType getGeometryType() { return GeometryType.POINT; }

  @Override public Envelope getExtent() { return new Envelope(x, y, x, y, z, z, spatialReference); }

  @Override public boolean isEmpty() { return Double.isNaN(x) || Double.isNaN(y); }

  @Override public boolean hasZ() { return !Double.isNaN(z); }

  @Override Point withSpatialReference(SpatialReference sr) { return new Point(x, y, z, sr); }

  @Override public boolean equals(Object o) {
    if (!(o instanceof Point)) return false;
    Point p = (Point) o;
    return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0 && Double.compare(z, p.z) == 0
        && Objects.equals(spatialReference, p.spatialReference);
  }

  @Override public int hashCode() { return Objects.hash(x, y, z, spatialReference); }

  @Override public String toString() { return "Point[x=" + x + ", y=" + y + ", z=" + z + ", " + spatialReference + "]"; }
}
