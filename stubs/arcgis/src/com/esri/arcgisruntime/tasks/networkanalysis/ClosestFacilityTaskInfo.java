// Stand-in for the mapping SDK (com.esri.arcgisruntime): what a closest-facility task's network offers: its cost attributes.
package com.esri.arcgisruntime.tasks.networkanalysis;

import java.util.Map;

public final class ClosestFacilityTaskInfo {
  private final Network network;

  ClosestFacilityTaskInfo(Network network) { this.network = network; }

  public Map<String, CostAttribute> getCostAttributes() { return network.costAttributes; }
}
