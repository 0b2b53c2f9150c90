// Stand-in for the mapping SDK (com.esri.arcgisruntime): a layer holding other layers.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.util.ListenableArrayList;
import com.esri.arcgisruntime.util.ListenableList;

public class GroupLayer extends Layer {
  private final ListenableList<Layer> layers = new ListenableArrayList<>();

  public GroupLayer() {}

  public ListenableList<Layer> getLayers() { return layers; }
}
