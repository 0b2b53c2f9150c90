// Stand-in for the mapping SDK (com.esri.arcgisruntime): the layer list of a map or basemap.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.util.ListenableArrayList;

public class LayerList extends ListenableArrayList<Layer> {
  LayerList() {}
}
