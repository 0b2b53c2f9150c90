// Stand-in for the mapping SDK (com.esri.arcgisruntime): a sublayer of a map image layer, with its table.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.arcgisservices.MapServiceSublayerInfo;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.popup.PopupDefinition;
import com.esri.arcgisruntime.symbology.Renderer;

public class ArcGISMapImageSublayer extends ArcGISSublayer {
  private final long id;
  private final String name;
  private final FeatureTable table;
  private final MapServiceSublayerInfo info;
  private String definitionExpression = "";
  private boolean visible = true;
  private Renderer renderer;
  private PopupDefinition popupDefinition;
  private boolean popupEnabled;
  private double minScale;
  private double maxScale;

  /** For the map-service reader: the sublayer's id, name, table and service information. */
  public ArcGISMapImageSublayer(long id, String name, FeatureTable table, MapServiceSublayerInfo info) {
    this.id = id;
    this.name = name;
    this.table = table;
    this.info = info;
  }

  public long getId() { return id; }

  public String getName() { return name; }

  public FeatureTable getTable() { return table; }

  public MapServiceSublayerInfo getMapServiceSublayerInfo() { return info; }

  public LoadStatus getLoadStatus() { return table == null ? LoadStatus.LOADED : table.getLoadStatus(); }

  public String getDefinitionExpression() { return definitionExpression; }

  public void setDefinitionExpression(String definitionExpression) {
    this.definitionExpression = definitionExpression == null ? "" : definitionExpression;
  }

  public boolean isVisible() { return visible; }

  public void setVisible(boolean visible) { this.visible = visible; }

  public Renderer getRenderer() { return renderer; }

  public void setRenderer(Renderer renderer) { this.renderer = renderer; }

  public PopupDefinition getPopupDefinition() { return popupDefinition; }

  public void setPopupDefinition(PopupDefinition popupDefinition) { this.popupDefinition = popupDefinition; }

  public boolean isPopupEnabled() { return popupEnabled; }

  public void setPopupEnabled(boolean popupEnabled) { this.popupEnabled = popupEnabled; }

  public void setScaleRange(double minScale, double maxScale) {
    this.minScale = minScale;
    this.maxScale = maxScale;
  }

  public boolean isVisibleAtScale(double scale) {
    return (minScale <= 0 || scale <= minScale) && (maxScale <= 0 || scale >= maxScale);
  }

  public ArcGISMapImageSublayer copy() {
    ArcGISMapImageSublayer copy = new ArcGISMapImageSublayer(id, name, table, info);
    copy.definitionExpression = definitionExpression;
    copy.visible = visible;
    copy.renderer = renderer;
    copy.popupDefinition = popupDefinition;
    copy.popupEnabled = popupEnabled;
    copy.minScale = minScale;
    copy.maxScale = maxScale;
    return copy;
  }
}
