// Stand-in for the mapping SDK (com.esri.arcgisruntime): a cost attribute of a network (its unit as network.json gives it).
package com.esri.arcgisruntime.tasks.networkanalysis;

public final class CostAttribute {
  final String unit;

  CostAttribute(String unit) { this.unit = unit; }
}
