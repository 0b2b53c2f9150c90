// Stand-in for the mapping SDK (com.esri.arcgisruntime): base of the sublayers of a map image layer.
package com.esri.arcgisruntime.layers;

public abstract class ArcGISSublayer {
  ArcGISSublayer() {}
}
