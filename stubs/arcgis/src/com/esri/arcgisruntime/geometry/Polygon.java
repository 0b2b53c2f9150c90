// Stand-in for the mapping SDK (com.esri.arcgisruntime): a polygon of rings (holes by the even-odd rule).
package com.esri.arcgisruntime.geometry;

import java.util.List;

public final class Polygon extends Multipart {
  /** Group of each ring; the area is the union of the groups, each read by the even-odd rule. Null: one group. */
  final int[] groups;

  Polygon(List<List<Point>> rings, SpatialReference sr) { this(rings, null, sr); }

  Polygon(List<List<Point>> rings, int[] groups, SpatialReference sr) {
    super(rings, sr);
    this.groups = groups;
  }

  @Override public GeometryType getGeometryType() { return GeometryType.POLYGON; }

  @Override Polygon withSpatialReference(SpatialReference sr) { return new Polygon(parts, groups, sr); }
}
