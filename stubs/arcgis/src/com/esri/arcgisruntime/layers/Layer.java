// Stand-in for the mapping SDK (com.esri.arcgisruntime): base of map layers (loadable; nothing is drawn).
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.loadable.LoadableSupport;

public abstract class Layer implements Loadable {
  private final LoadableSupport loadable = new LoadableSupport(this::onLoad);
  private String name;
  private String id = "";
  private String description = "";
  private boolean visible = true;
  private float opacity = 1f;
  private double minScale;
  private double maxScale;
  private boolean canShowInLegend = true;

  Layer() {}

  /** The work of loading; throwing fails the load. */
  protected void onLoad() throws Exception {}

  public String getName() { return name == null ? "" : name; }

  public void setName(String name) { this.name = name; }

  public String getId() { return id; }

  public void setId(String id) { this.id = id == null ? "" : id; }

  public String getDescription() { return description; }

  public void setDescription(String description) { this.description = description == null ? "" : description; }

  public boolean isVisible() { return visible; }

  public void setVisible(boolean visible) { this.visible = visible; }

  public float getOpacity() { return opacity; }

  public void setOpacity(float opacity) { this.opacity = opacity; }

  /** The smallest scale (largest denominator) the layer shows at; 0 = no limit. */
  public double getMinScale() { return minScale; }

  public void setMinScale(double minScale) { this.minScale = minScale; }

  /** The largest scale (smallest denominator) the layer shows at; 0 = no limit. */
  public double getMaxScale() { return maxScale; }

  public void setMaxScale(double maxScale) { this.maxScale = maxScale; }

  public boolean isVisibleAtScale(double scale) {
    return (minScale <= 0 || scale <= minScale) && (maxScale <= 0 || scale >= maxScale);
  }

  public boolean canShowInLegend() { return canShowInLegend; }

  public void setCanShowInLegend(boolean canShowInLegend) { this.canShowInLegend = canShowInLegend; }

  @Override public LoadStatus getLoadStatus() { return loadable.getLoadStatus(); }

  @Override public ArcGISRuntimeException getLoadError() { return loadable.getLoadError(); }

  @Override public void loadAsync() { loadable.loadAsync(); }

  @Override public void retryLoadAsync() { loadable.retryLoadAsync(); }

  @Override public void cancelLoad() { loadable.cancelLoad(); }

  @Override public void addDoneLoadingListener(Runnable listener) { loadable.addDoneLoadingListener(listener); }

  @Override public boolean removeDoneLoadingListener(Runnable listener) { return loadable.removeDoneLoadingListener(listener); }

  /** Copies the common properties to another layer. */
  void copyTo(Layer other) {
    other.name = name;
    other.id = id;
    other.description = description;
    other.visible = visible;
    other.opacity = opacity;
    other.minScale = minScale;
    other.maxScale = maxScale;
    other.canShowInLegend = canShowInLegend;
  }
}
