// Stand-in for the mapping SDK (com.esri.arcgisruntime): the item information of a map package.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.geometry.Envelope;

public class Item {
  private final Envelope extent;

  Item(Envelope extent) { this.extent = extent; }

  /** The extent of the package's maps, or null. */
  public Envelope getExtent() { return extent; }
}
