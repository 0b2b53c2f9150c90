// Stand-in for the mapping SDK (com.esri.arcgisruntime): a linear unit.
package com.esri.arcgisruntime.geometry;

public final class LinearUnit {
  private final LinearUnitId id;

  public LinearUnit(LinearUnitId id) { this.id = id; }

  double toMetres(double value) { return value * id.metres; }

  double fromMetres(double metres) { return metres / id.metres; }

  static double toMetres(LinearUnit unit, double value) { return unit == null ? value : unit.toMetres(value); }

  static double fromMetres(LinearUnit unit, double metres) { return unit == null ? metres : unit.fromMetres(metres); }
}
