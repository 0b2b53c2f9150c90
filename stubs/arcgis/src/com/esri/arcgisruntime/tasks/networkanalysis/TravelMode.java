// Stand-in for the mapping SDK (com.esri.arcgisruntime): a travel mode of a network: its name and the cost attribute it minimises.
package com.esri.arcgisruntime.tasks.networkanalysis;

public final class TravelMode {
  final String name;
  final String impedance;

  /** An unnamed mode; the solver uses the network's default mode for it. */
  public TravelMode() { this("", null); }

  TravelMode(String name, String impedance) {
    this.name = name;
    this.impedance = impedance;
  }

  public String getName() { return name; }
}
