// Stand-in for the mapping SDK (com.esri.arcgisruntime): an axis-aligned rectangle.
package com.esri.arcgisruntime.geometry;

public final class Envelope extends Geometry {
  private final double xMin;
  private final double yMin;
  private final double xMax;
  private final double yMax;
  private final double zMin;
  private final double zMax;

  public Envelope(Point center, double width, double height) {
    this(center.getX() - width / 2, center.getY() - height / 2, center.getX() + width / 2, center.getY() + height / 2,
        center.getZ(), center.getZ(), center.getSpatialReference());
  }

  public Envelope(double xMin, double yMin, double xMax, double yMax, SpatialReference spatialReference) {
    this(xMin, yMin, xMax, yMax, Double.NaN, Double.NaN, spatialReference);
  }

  public Envelope(Point corner1, Point corner2) {
    this(corner1.getX(), corner1.getY(), corner2.getX(), corner2.getY(),
        Math.min(corner1.getZ(), corner2.getZ()), Math.max(corner1.getZ(), corner2.getZ()), corner1.getSpatialReference());
  }

  Envelope(double x1, double y1, double x2, double y2, double zMin, double zMax, SpatialReference sr) {
    super(sr);
    this.xMin = Math.min(x1, x2);
    this.yMin = Math.min(y1, y2);
    this.xMax = Math.max(x1, x2);
    this.yMax = Math.max(y1, y2);
    this.zMin = zMin;
    this.zMax = zMax;
  }

  public double getXMin() { return xMin; }

  public double getYMin() { return yMin; }

  public double getXMax() { return xMax; }

  public double getYMax() { return yMax; }

  public double getWidth() { return xMax - xMin; }

  public double getHeight() { return yMax - yMin; }

  public Point getCenter() {
    if (isEmpty()) return null;
    return new Point((xMin + xMax) / 2, (yMin + yMax) / 2, (zMin + zMax) / 2, spatialReference);
  }

  @Override public GeometryType getGeometryType() { return GeometryType.ENVELOPE; }

  @Override public Envelope getExtent() { return this; }

  @Override public boolean isEmpty() { return Double.isNaN(xMin) || Double.isNaN(yMin); }

  @Override public boolean hasZ() { return !Double.isNaN(zMin); }

  @Override Envelope withSpatialReference(SpatialReference sr) { return new Envelope(xMin, yMin, xMax, yMax, zMin, zMax, sr); }

  double zMin() { return zMin; }

  double zMax() { return zMax; }

  @Override public String toString() {
    return "Envelope[" + xMin + ", " + yMin + ", " + xMax + ", " + yMax + ", " + spatialReference + "]";
  }
}
