// Stand-in for the mapping SDK (com.esri.arcgisruntime): a spatial reference by well-known id (4326 and 3857 are supported).
package com.esri.arcgisruntime.geometry;

public final class SpatialReference {
  static final int WGS84 = 4326;
  static final int WEB_MERCATOR = 3857;

  private final int wkid;

  private SpatialReference(int wkid) { this.wkid = wkid; }

  /** 102100 and 900913 are other ids of Web Mercator and give 3857. */
  public static SpatialReference create(int wkid) {
    if (wkid == 102100 || wkid == 900913 || wkid == 102113) wkid = WEB_MERCATOR;
    return new SpatialReference(wkid);
  }

  public int getWkid() { return wkid; }

  public boolean isWGS84() { return wkid == WGS84; }

  @Override public boolean equals(Object o) {
    return o instanceof SpatialReference && ((SpatialReference) o).wkid == wkid;
  }

  @Override public int hashCode() { return wkid; }

  @Override public String toString() { return "SpatialReference(" + wkid + ")"; }
}
