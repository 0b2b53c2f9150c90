// Stand-in for the mapping SDK (com.esri.arcgisruntime): the stops and options of a route solve.
package com.esri.arcgisruntime.tasks.networkanalysis;

import java.util.ArrayList;
import java.util.List;

public final class RouteParameters extends AnalysisParameters {
  final List<Stop> stops = new ArrayList<>();
  boolean returnStops;

  RouteParameters(TravelMode travelMode) { super(travelMode); }

  public void clearStops() { stops.clear(); }

  /** The route visits the stops in this order. */
  public void setStops(List<Stop> stops) {
    this.stops.clear();
    this.stops.addAll(stops);
  }

  public void setReturnStops(boolean returnStops) { this.returnStops = returnStops; }
}
