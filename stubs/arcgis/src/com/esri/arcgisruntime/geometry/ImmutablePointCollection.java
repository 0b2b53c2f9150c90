// Stand-in for the mapping SDK (com.esri.arcgisruntime): a read-only list of points.
package com.esri.arcgisruntime.geometry;

import java.util.Iterator;
import java.util.List;

public final class ImmutablePointCollection implements Iterable<Point> {
  private final List<Point> points;

  ImmutablePointCollection(List<Point> points) { this.points = points; }

  public int size() { return points.size(); }

  public Point get(int index) { return points.get(index); }

  @Override public Iterator<Point> iterator() { return points.iterator(); }
}
