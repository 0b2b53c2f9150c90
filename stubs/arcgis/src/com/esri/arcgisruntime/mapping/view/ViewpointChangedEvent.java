// Stand-in for the mapping SDK (com.esri.arcgisruntime): the map view's viewpoint changed.
package com.esri.arcgisruntime.mapping.view;

public class ViewpointChangedEvent {
  private final MapView source;

  public ViewpointChangedEvent(MapView source) { this.source = source; }

  public MapView getSource() { return source; }
}
