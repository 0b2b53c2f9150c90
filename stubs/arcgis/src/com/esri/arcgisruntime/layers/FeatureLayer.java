// Stand-in for the mapping SDK (com.esri.arcgisruntime): a layer showing a feature table (nothing is drawn).
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.ServiceFeatureTable;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.popup.PopupDefinition;
import com.esri.arcgisruntime.security.Requests;
import com.esri.arcgisruntime.symbology.Renderer;
import com.esri.arcgisruntime.symbology.SimpleRenderer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The definition expression is kept as text; queries on the table don't apply it (the app adds it
 * to its own where clauses). A copy shares the table, so edits through either show in both.
 */
public class FeatureLayer extends Layer {
  public enum RenderingMode { AUTOMATIC, DYNAMIC, STATIC }

  private final FeatureTable featureTable;
  private String definitionExpression = "";
  private boolean labelsEnabled;
  private boolean scaleSymbols;
  private PopupDefinition popupDefinition;
  private boolean popupEnabled;
  private TimeValue timeOffset;
  private RenderingMode renderingMode = RenderingMode.AUTOMATIC;
  private long refreshInterval;
  private Renderer renderer = new SimpleRenderer();
  private final List<LabelDefinition> labelDefinitions = new ArrayList<>();

  public FeatureLayer(FeatureTable featureTable) {
    this.featureTable = featureTable;
    featureTable.setLayer(this);
  }

  private FeatureLayer(FeatureLayer original) {
    featureTable = original.featureTable;
  }

  /** A service table loads in the background, so the layer waits for it there. */
  @Override public void loadAsync() {
    if (featureTable instanceof ServiceFeatureTable) Requests.background(super::loadAsync);
    else super.loadAsync();
  }

  /** Loads the table (a service table's listener, added off the main thread, runs where its load ends). */
  @Override protected void onLoad() throws Exception {
    CountDownLatch loaded = new CountDownLatch(1);
    if (featureTable instanceof ServiceFeatureTable) featureTable.addDoneLoadingListener(loaded::countDown);
    featureTable.loadAsync();
    if (featureTable instanceof ServiceFeatureTable) loaded.await();
    if (featureTable.getLoadStatus() == LoadStatus.FAILED_TO_LOAD) throw featureTable.getLoadError();
  }

  public FeatureTable getFeatureTable() { return featureTable; }

  /** The table's display name until a name is set. */
  @Override public String getName() {
    String name = super.getName();
    return name.isEmpty() ? featureTable.getDisplayName() : name;
  }

  public String getDefinitionExpression() { return definitionExpression; }

  public void setDefinitionExpression(String definitionExpression) {
    this.definitionExpression = definitionExpression == null ? "" : definitionExpression;
  }

  public boolean isLabelsEnabled() { return labelsEnabled; }

  public void setLabelsEnabled(boolean labelsEnabled) { this.labelsEnabled = labelsEnabled; }

  public boolean isScaleSymbols() { return scaleSymbols; }

  public void setScaleSymbols(boolean scaleSymbols) { this.scaleSymbols = scaleSymbols; }

  public PopupDefinition getPopupDefinition() { return popupDefinition; }

  public void setPopupDefinition(PopupDefinition popupDefinition) { this.popupDefinition = popupDefinition; }

  public boolean isPopupEnabled() { return popupEnabled; }

  public void setPopupEnabled(boolean popupEnabled) { this.popupEnabled = popupEnabled; }

  public TimeValue getTimeOffset() { return timeOffset; }

  public void setTimeOffset(TimeValue timeOffset) { this.timeOffset = timeOffset; }

  public RenderingMode getRenderingMode() { return renderingMode; }

  public void setRenderingMode(RenderingMode renderingMode) { this.renderingMode = renderingMode; }

  /** Milliseconds between refreshes; 0 = never. */
  public long getRefreshInterval() { return refreshInterval; }

  public void setRefreshInterval(long refreshInterval) { this.refreshInterval = refreshInterval; }

  public Renderer getRenderer() { return renderer; }

  public void setRenderer(Renderer renderer) { this.renderer = renderer; }

  public List<LabelDefinition> getLabelDefinitions() { return labelDefinitions; }

  /** Every feature is shown again (no feature is hidden in this stand-in). */
  public void resetFeaturesVisible() {}

  /** A new layer over the same table with the same properties; the table keeps this layer as its layer. */
  public FeatureLayer copy() {
    FeatureLayer copy = new FeatureLayer(this);
    copyTo(copy);
    copy.definitionExpression = definitionExpression;
    copy.labelsEnabled = labelsEnabled;
    copy.scaleSymbols = scaleSymbols;
    copy.popupDefinition = popupDefinition;
    copy.popupEnabled = popupEnabled;
    copy.timeOffset = timeOffset;
    copy.renderingMode = renderingMode;
    copy.refreshInterval = refreshInterval;
    copy.renderer = renderer;
    copy.labelDefinitions.addAll(labelDefinitions);
    return copy;
  }
}
