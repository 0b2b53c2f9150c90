// Stand-in for the mapping SDK (com.esri.arcgisruntime): a simple shape marker symbol.
package com.esri.arcgisruntime.symbology;

public class SimpleMarkerSymbol extends Symbol {
  public enum Style { CIRCLE, CROSS, DIAMOND, SQUARE, TRIANGLE, X }

  private final Style style;
  private final int color;
  private final float size;

  public SimpleMarkerSymbol(Style style, int color, float size) {
    this.style = style;
    this.color = color;
    this.size = size;
  }
}
