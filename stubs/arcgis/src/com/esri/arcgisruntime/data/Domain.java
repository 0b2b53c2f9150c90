// Stand-in for the mapping SDK (com.esri.arcgisruntime): a field domain.
package com.esri.arcgisruntime.data;

public abstract class Domain {
  private final String name;

  Domain(String name) { this.name = name; }

  public String getName() { return name; }
}
