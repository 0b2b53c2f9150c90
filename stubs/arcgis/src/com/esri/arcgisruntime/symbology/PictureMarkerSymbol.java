// Stand-in for the mapping SDK (com.esri.arcgisruntime): a marker symbol showing an image.
package com.esri.arcgisruntime.symbology;

import android.graphics.drawable.BitmapDrawable;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;

public class PictureMarkerSymbol extends Symbol {
  private final BitmapDrawable image;
  private float width;
  private float height;
  private float offsetX;
  private float offsetY;

  private PictureMarkerSymbol(BitmapDrawable image) {
    this.image = image;
    width = image.getIntrinsicWidth();
    height = image.getIntrinsicHeight();
  }

  /** A symbol sized as the image; fails for a drawable without a bitmap. */
  public static ListenableFuture<PictureMarkerSymbol> createAsync(BitmapDrawable image) {
    return SettableListenableFuture.of(() -> {
      if (image == null || image.getBitmap() == null) throw new IllegalArgumentException("No image.");
      return new PictureMarkerSymbol(image);
    });
  }

  public float getWidth() { return width; }

  public void setWidth(float width) { this.width = width; }

  public float getHeight() { return height; }

  public void setHeight(float height) { this.height = height; }

  public float getOffsetX() { return offsetX; }

  public void setOffsetX(float offsetX) { this.offsetX = offsetX; }

  public float getOffsetY() { return offsetY; }

  public void setOffsetY(float offsetY) { this.offsetY = offsetY; }
}
