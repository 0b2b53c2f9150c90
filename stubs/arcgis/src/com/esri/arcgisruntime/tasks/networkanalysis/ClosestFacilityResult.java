// Stand-in for the mapping SDK (com.esri.arcgisruntime): the result of a closest-facility solve: facilities ranked by cost per incident, with their routes.
package com.esri.arcgisruntime.tasks.networkanalysis;

import java.util.List;
import java.util.Map;

public final class ClosestFacilityResult {
  private final List<Facility> facilities;
  private final List<List<Integer>> ranked;
  private final List<Map<Integer, Route>> routes;

  ClosestFacilityResult(List<Facility> facilities, List<List<Integer>> ranked, List<Map<Integer, Route>> routes) {
    this.facilities = facilities;
    this.ranked = ranked;
    this.routes = routes;
  }

  public List<Facility> getFacilities() { return facilities; }

  /** Indexes into getFacilities(), cheapest first; facilities the incident can't reach are left out. */
  public List<Integer> getRankedFacilityIndexes(int incidentIndex) { return ranked.get(incidentIndex); }

  /** The route between a ranked facility and the incident (totals always; geometry and directions as asked); else null. */
  public Route getRoute(int facilityIndex, int incidentIndex) { return routes.get(incidentIndex).get(facilityIndex); }
}
