// Stand-in for the mapping SDK (com.esri.arcgisruntime): what a route task's network offers: travel modes and cost attributes.
package com.esri.arcgisruntime.tasks.networkanalysis;

import java.util.List;
import java.util.Map;

public final class RouteTaskInfo {
  private final Network network;

  RouteTaskInfo(Network network) { this.network = network; }

  public List<TravelMode> getTravelModes() { return network.travelModes; }

  public String getDefaultTravelModeName() { return network.defaultTravelMode.getName(); }

  public Map<String, CostAttribute> getCostAttributes() { return network.costAttributes; }
}
