// Stand-in for the mapping SDK (com.esri.arcgisruntime): listener of layer view state changes.
package com.esri.arcgisruntime.mapping.view;

public interface LayerViewStateChangedListener {
  void layerViewStateChanged(LayerViewStateChangedEvent event);
}
