// Stand-in for the mapping SDK (com.esri.arcgisruntime): a point barrier: blocks the network where it sits, or adds cost there.
package com.esri.arcgisruntime.tasks.networkanalysis;

import com.esri.arcgisruntime.geometry.Point;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PointBarrier {
  final Point geometry;
  final Map<String, Double> addedCosts = new LinkedHashMap<>();
  private String name = "";
  private CurbApproach curbApproach = CurbApproach.EITHER_SIDE;
  private BarrierType type = BarrierType.RESTRICTION;

  public PointBarrier(Point point) { geometry = point; }

  public String getName() { return name; }

  public void setName(String name) { this.name = name; }

  public CurbApproach getCurbApproach() { return curbApproach; }

  public void setCurbApproach(CurbApproach curbApproach) { this.curbApproach = curbApproach; }

  public BarrierType getType() { return type; }

  public void setType(BarrierType type) { this.type = type; }

  /** The cost (in the attribute's unit) a COST_ADJUSTMENT barrier adds to a route that passes it. */
  public void setAddedCost(String attributeName, double cost) { addedCosts.put(attributeName, cost); }
}
