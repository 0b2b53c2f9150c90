// Stand-in for the mapping SDK (com.esri.arcgisruntime): a stop of a route.
package com.esri.arcgisruntime.tasks.networkanalysis;

import com.esri.arcgisruntime.geometry.Point;

public final class Stop {
  private final Point geometry;

  public Stop(Point point) { geometry = point; }

  public Point getGeometry() { return geometry; }
}
