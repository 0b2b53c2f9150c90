// Stand-in for the mapping SDK (com.esri.arcgisruntime): linear unit ids.
package com.esri.arcgisruntime.geometry;

public enum LinearUnitId {
  METERS(1.0), FEET(0.3048);

  final double metres;

  LinearUnitId(double metres) { this.metres = metres; }
}
