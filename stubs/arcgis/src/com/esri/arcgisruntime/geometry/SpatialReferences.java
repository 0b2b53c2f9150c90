// Stand-in for the mapping SDK (com.esri.arcgisruntime): the two common spatial references.
package com.esri.arcgisruntime.geometry;

public final class SpatialReferences {
  private SpatialReferences() {}

  public static SpatialReference getWgs84() { return SpatialReference.create(SpatialReference.WGS84); }

  public static SpatialReference getWebMercator() { return SpatialReference.create(SpatialReference.WEB_MERCATOR); }
}
