// Stand-in for the mapping SDK (com.esri.arcgisruntime): a text label symbol.
package com.esri.arcgisruntime.symbology;

public class TextSymbol extends Symbol {
  public enum HorizontalAlignment { LEFT, CENTER, RIGHT }

  public enum VerticalAlignment { TOP, MIDDLE, BOTTOM }

  private final float size;
  private final String text;
  private final int color;
  private final HorizontalAlignment horizontalAlignment;
  private final VerticalAlignment verticalAlignment;
  private int haloColor;
  private float haloWidth;
  private float offsetX;
  private float offsetY;

  public TextSymbol(float size, String text, int color, HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment) {
    this.size = size;
    this.text = text;
    this.color = color;
    this.horizontalAlignment = horizontalAlignment;
    this.verticalAlignment = verticalAlignment;
  }

  public int getHaloColor() { return haloColor; }

  public void setHaloColor(int haloColor) { this.haloColor = haloColor; }

  public float getHaloWidth() { return haloWidth; }

  public void setHaloWidth(float haloWidth) { this.haloWidth = haloWidth; }

  public float getOffsetX() { return offsetX; }

  public void setOffsetX(float offsetX) { this.offsetX = offsetX; }

  public float getOffsetY() { return offsetY; }

  public void setOffsetY(float offsetY) { this.offsetY = offsetY; }
}
