// Stand-in for the mapping SDK (com.esri.arcgisruntime): the read-only parts of a multipart.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ImmutablePartCollection implements Iterable<ImmutablePart> {
  private final List<ImmutablePart> parts = new ArrayList<>();
  private final List<Point> allPoints = new ArrayList<>();

  ImmutablePartCollection(List<List<Point>> parts, SpatialReference sr) {
    for (List<Point> part : parts) {
      this.parts.add(new ImmutablePart(part));
      allPoints.addAll(part);
    }
  }

  public int size() { return parts.size(); }

  public boolean isEmpty() { return parts.isEmpty(); }

  public ImmutablePart get(int index) { return parts.get(index); }

  /** Every point of every part, in order. */
  public Iterable<Point> getPartsAsPoints() { return allPoints; }

  @Override public Iterator<ImmutablePart> iterator() { return parts.iterator(); }
}
