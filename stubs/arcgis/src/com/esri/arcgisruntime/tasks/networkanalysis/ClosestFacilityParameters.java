// Stand-in for the mapping SDK (com.esri.arcgisruntime): the facilities, incidents and options of a closest-facility solve.
package com.esri.arcgisruntime.tasks.networkanalysis;

import java.util.ArrayList;
import java.util.List;

public final class ClosestFacilityParameters extends AnalysisParameters {
  final List<Facility> facilities = new ArrayList<>();
  final List<Incident> incidents = new ArrayList<>();
  private int defaultTargetFacilityCount = 1;

  ClosestFacilityParameters(TravelMode travelMode) {
    super(travelMode);
    returnRoutes = false;
  }

  public void setFacilities(List<Facility> facilities) {
    this.facilities.clear();
    this.facilities.addAll(facilities);
  }

  public void setIncidents(List<Incident> incidents) {
    this.incidents.clear();
    this.incidents.addAll(incidents);
  }

  /** How many of the nearest facilities are ranked for each incident. */
  public int getDefaultTargetFacilityCount() { return defaultTargetFacilityCount; }

  public void setDefaultTargetFacilityCount(int count) { defaultTargetFacilityCount = count; }
}
