// Stand-in for the mapping SDK (com.esri.arcgisruntime): a layer's view state changed.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.layers.Layer;
import java.util.EnumSet;
import java.util.Set;

public class LayerViewStateChangedEvent {
  private final Layer layer;
  private final EnumSet<LayerViewStatus> layerViewStatus;
  private final ArcGISRuntimeException error;

  public LayerViewStateChangedEvent(Layer layer, EnumSet<LayerViewStatus> layerViewStatus, ArcGISRuntimeException error) {
    this.layer = layer;
    this.layerViewStatus = layerViewStatus;
    this.error = error;
  }

  public Layer getLayer() { return layer; }

  public Set<LayerViewStatus> getLayerViewStatus() { return layerViewStatus; }

  public ArcGISRuntimeException getError() { return error; }
}
