// Stand-in for the mapping SDK (com.esri.arcgisruntime): the result of a route solve.
package com.esri.arcgisruntime.tasks.networkanalysis;

import java.util.List;

public final class RouteResult {
  private final List<Route> routes;

  RouteResult(List<Route> routes) { this.routes = routes; }

  public List<Route> getRoutes() { return routes; }
}
