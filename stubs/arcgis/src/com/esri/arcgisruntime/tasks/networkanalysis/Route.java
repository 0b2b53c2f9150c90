// Stand-in for the mapping SDK (com.esri.arcgisruntime): a solved route.
package com.esri.arcgisruntime.tasks.networkanalysis;

import com.esri.arcgisruntime.geometry.Polyline;
import java.util.List;

public final class Route {
  private final double totalLength;
  private final double totalTime;
  private final Polyline routeGeometry;
  private final List<DirectionManeuver> directionManeuvers;
  private final List<Stop> stops;

  Route(double totalLength, double totalTime, Polyline routeGeometry, List<DirectionManeuver> directionManeuvers,
      List<Stop> stops) {
    this.totalLength = totalLength;
    this.totalTime = totalTime;
    this.routeGeometry = routeGeometry;
    this.directionManeuvers = directionManeuvers;
    this.stops = stops;
  }

  /** Metres along the network. */
  public double getTotalLength() { return totalLength; }

  /** Minutes, from the network's time cost attribute (barrier costs included). */
  public double getTotalTime() { return totalTime; }

  /** The path with z, from the first stop's place on the network to the last's; null if routes were not asked for. */
  public Polyline getRouteGeometry() { return routeGeometry; }

  public List<DirectionManeuver> getDirectionManeuvers() { return directionManeuvers; }

  public List<Stop> getStops() { return stops; }
}
