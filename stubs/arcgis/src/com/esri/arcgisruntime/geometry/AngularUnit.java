// Stand-in for the mapping SDK (com.esri.arcgisruntime): an angular unit (degrees).
package com.esri.arcgisruntime.geometry;

public final class AngularUnit {
  private final AngularUnitId id;

  public AngularUnit(AngularUnitId id) { this.id = id; }
}
