// Stand-in for the mapping SDK (com.esri.arcgisruntime): the base and reference layers under a map's operational layers.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.layers.Layer;

public class Basemap {
  private final LayerList baseLayers = new LayerList();
  private final LayerList referenceLayers = new LayerList();

  public Basemap() {}

  public Basemap(Layer baseLayer) { baseLayers.add(baseLayer); }

  /** The online topographic basemap; no tiles are fetched or drawn here, so it holds no layers. */
  public static Basemap createTopographicVector() { return new Basemap(); }

  public LayerList getBaseLayers() { return baseLayers; }

  public LayerList getReferenceLayers() { return referenceLayers; }
}
