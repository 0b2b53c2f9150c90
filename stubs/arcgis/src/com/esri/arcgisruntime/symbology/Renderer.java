// Stand-in for the mapping SDK (com.esri.arcgisruntime): base of layer renderers (plain values; nothing is drawn).
package com.esri.arcgisruntime.symbology;

public abstract class Renderer {
  Renderer() {}
}
