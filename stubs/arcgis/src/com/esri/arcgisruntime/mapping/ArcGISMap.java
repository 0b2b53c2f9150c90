// Stand-in for the mapping SDK (com.esri.arcgisruntime): a map: basemap, operational layers, tables, networks and initial viewpoint.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.TransportationNetworkDataset;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.loadable.LoadableSupport;
import com.esri.arcgisruntime.util.ListenableArrayList;
import com.esri.arcgisruntime.util.ListenableList;
import java.util.ArrayList;
import java.util.List;

/** Built whole by its reader (map package); loading has nothing more to do unless a subclass's onLoad reads a source. */
public class ArcGISMap implements Loadable {
  private final LoadableSupport loadable = new LoadableSupport(this::onLoad);
  private SpatialReference spatialReference;
  private Basemap basemap = new Basemap();
  private final LayerList operationalLayers = new LayerList();
  private final ListenableList<FeatureTable> tables = new ListenableArrayList<>();
  final List<TransportationNetworkDataset> transportationNetworks = new ArrayList<>();
  private Viewpoint initialViewpoint;
  private double minScale;
  private double maxScale;

  public ArcGISMap(SpatialReference spatialReference) { this.spatialReference = spatialReference; }

  private com.esri.arcgisruntime.portal.PortalItem item;

  /** A web map: its item's data (JSON) gives the spatial reference and the operational layers' service URLs. */
  public ArcGISMap(com.esri.arcgisruntime.portal.PortalItem item) { this.item = item; }

  /** The work of loading; throwing fails the load. */
  protected void onLoad() throws Exception {
    if (item == null) return;
    org.json.JSONObject json;
    try (java.io.InputStream in = item.fetchDataAsync().get()) {
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
      json = new org.json.JSONObject(bytes.toString("UTF-8"));
    }
    org.json.JSONObject sr = json.optJSONObject("spatialReference");
    if (sr != null) spatialReference = SpatialReference.create(sr.optInt("latestWkid", sr.optInt("wkid")));
    org.json.JSONArray layers = json.optJSONArray("operationalLayers");
    for (int i = 0; layers != null && i < layers.length(); i++) {
      String url = layers.getJSONObject(i).optString("url", "");
      if (!url.isEmpty()) operationalLayers.add(new com.esri.arcgisruntime.layers.FeatureLayer(new com.esri.arcgisruntime.data.ServiceFeatureTable(url)));
    }
  }

  public SpatialReference getSpatialReference() { return spatialReference; }

  protected void setSpatialReference(SpatialReference spatialReference) { this.spatialReference = spatialReference; }

  public Basemap getBasemap() { return basemap; }

  public void setBasemap(Basemap basemap) { this.basemap = basemap; }

  public LayerList getOperationalLayers() { return operationalLayers; }

  public ListenableList<FeatureTable> getTables() { return tables; }

  public List<TransportationNetworkDataset> getTransportationNetworks() { return transportationNetworks; }

  public Viewpoint getInitialViewpoint() { return initialViewpoint; }

  public void setInitialViewpoint(Viewpoint initialViewpoint) { this.initialViewpoint = initialViewpoint; }

  public double getMinScale() { return minScale; }

  public void setMinScale(double minScale) { this.minScale = minScale; }

  public double getMaxScale() { return maxScale; }

  public void setMaxScale(double maxScale) { this.maxScale = maxScale; }

  @Override public LoadStatus getLoadStatus() { return loadable.getLoadStatus(); }

  @Override public ArcGISRuntimeException getLoadError() { return loadable.getLoadError(); }

  @Override public void loadAsync() { loadable.loadAsync(); }

  @Override public void retryLoadAsync() { loadable.retryLoadAsync(); }

  @Override public void cancelLoad() { loadable.cancelLoad(); }

  @Override public void addDoneLoadingListener(Runnable listener) { loadable.addDoneLoadingListener(listener); }

  @Override public boolean removeDoneLoadingListener(Runnable listener) { return loadable.removeDoneLoadingListener(listener); }
}
