// Stand-in for the mapping SDK (com.esri.arcgisruntime): a list of graphics above the map (not drawn).
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.util.ListenableArrayList;
import com.esri.arcgisruntime.util.ListenableList;

public class GraphicsOverlay {
  private final ListenableList<Graphic> graphics = new ListenableArrayList<>();

  public GraphicsOverlay() {}

  public ListenableList<Graphic> getGraphics() { return graphics; }
}
