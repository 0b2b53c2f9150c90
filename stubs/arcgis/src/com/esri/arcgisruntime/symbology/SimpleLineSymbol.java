// Stand-in for the mapping SDK (com.esri.arcgisruntime): a line symbol.
package com.esri.arcgisruntime.symbology;

public class SimpleLineSymbol extends Symbol {
  public enum Style { SOLID, DASH, DOT, NULL }

  private final Style style;
  private final int color;
  private final float width;

  public SimpleLineSymbol(Style style, int color, float width) {
    this.style = style;
    this.color = color;
    this.width = width;
  }
}
