// Stand-in for the mapping SDK (com.esri.arcgisruntime): a facility that a closest-facility search ranks.
package com.esri.arcgisruntime.tasks.networkanalysis;

import com.esri.arcgisruntime.geometry.Point;

public final class Facility {
  final Point geometry;
  private int facilityId;

  public Facility(Point point) { geometry = point; }

  public int getFacilityId() { return facilityId; }

  public void setFacilityId(int facilityId) { this.facilityId = facilityId; }
}
