// Stand-in for the mapping SDK (com.esri.arcgisruntime): a renderer with one symbol for every feature.
package com.esri.arcgisruntime.symbology;

public class SimpleRenderer extends Renderer {
  public SimpleRenderer() {}
}
