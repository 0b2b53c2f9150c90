// Stand-in for the mapping SDK (com.esri.arcgisruntime): a map-service layer; its sublayers and tables come from the service reader.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.util.ListenableArrayList;
import com.esri.arcgisruntime.util.ListenableList;
import java.util.List;

/** The service reader (a later part) fills the sublayers and tables in onLoad; without it both stay empty. */
public class ArcGISMapImageLayer extends Layer {
  private final String uri;
  private final ListenableList<ArcGISSublayer> sublayers = new ListenableArrayList<>();
  private final ListenableList<FeatureTable> tables = new ListenableArrayList<>();

  public ArcGISMapImageLayer(String url) { this.uri = url; }

  public String getUri() { return uri; }

  public ListenableList<ArcGISSublayer> getSublayers() { return sublayers; }

  public List<FeatureTable> getTables() { return tables; }

  /** Loads the layer, then every sublayer's and standalone table. */
  public ListenableFuture<Void> loadTablesAndLayersAsync() {
    return SettableListenableFuture.of(() -> {
      loadAsync();
      if (getLoadStatus() == LoadStatus.FAILED_TO_LOAD) throw getLoadError();
      for (ArcGISSublayer s : sublayers) {
        FeatureTable t = ((ArcGISMapImageSublayer) s).getTable();
        if (t != null) t.loadAsync();
      }
      for (FeatureTable t : tables) t.loadAsync();
      return null;
    });
  }
}
