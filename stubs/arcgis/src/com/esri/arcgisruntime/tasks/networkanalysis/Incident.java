// Stand-in for the mapping SDK (com.esri.arcgisruntime): the place a closest-facility search starts from.
package com.esri.arcgisruntime.tasks.networkanalysis;

import com.esri.arcgisruntime.geometry.Point;

public final class Incident {
  final Point geometry;

  public Incident(Point point) { geometry = point; }
}
