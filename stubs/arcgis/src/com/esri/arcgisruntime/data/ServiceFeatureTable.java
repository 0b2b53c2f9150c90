// Stand-in for the mapping SDK (com.esri.arcgisruntime): a table of a feature service; rows are kept in memory.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import com.esri.arcgisruntime.security.RemoteResource;
import com.esri.arcgisruntime.security.Requests;
import java.util.ArrayList;
import java.util.List;

public class ServiceFeatureTable extends ArcGISFeatureTable implements RemoteResource {
  public enum FeatureRequestMode { ON_INTERACTION_CACHE, ON_INTERACTION_NO_CACHE }

  public enum QueryFeatureFields { LOAD_ALL, MINIMUM }

  private final String uri;
  private FeatureRequestMode featureRequestMode = FeatureRequestMode.ON_INTERACTION_CACHE;

  public ServiceFeatureTable(String url) { this.uri = url; }

  @Override public String getUri() { return uri; }

  public FeatureRequestMode getFeatureRequestMode() { return featureRequestMode; }

  public void setFeatureRequestMode(FeatureRequestMode featureRequestMode) { this.featureRequestMode = featureRequestMode; }

  @Override boolean tracksEdits() { return true; }

  /** Reads the layer's schema from the service (ServiceTableClient); loads on a background thread. */
  @Override protected void onLoad() throws Exception { ServiceTableClient.load(this); }

  @Override public void loadAsync() { Requests.background(super::loadAsync); }

  /** Queries the service (ServiceTableClient). */
  @Override public ListenableFuture<FeatureQueryResult> queryFeaturesAsync(QueryParameters query) {
    return Requests.async(() -> ServiceTableClient.query(this, query));
  }

  @Override public ListenableFuture<Long> queryFeatureCountAsync(QueryParameters query) {
    return Requests.async(() -> ServiceTableClient.count(this, query));
  }

  /** All fields are always loaded. */
  public ListenableFuture<FeatureQueryResult> queryFeaturesAsync(QueryParameters query, QueryFeatureFields queryFields) {
    return queryFeaturesAsync(query);
  }

  /** Drops cached rows; without keepLocalEdits, the local edits not yet applied go too. */
  public void clearCache(boolean keepLocalEdits) {
    if (!keepLocalEdits) undoLocalEdits();
  }

  public ListenableFuture<List<FeatureEditResult>> applyEditsAsync() {
    return Requests.async(() -> {
      List<Feature> adds = new ArrayList<>(), updates = new ArrayList<>(), deletes = new ArrayList<>();
      List<Edit> edits;
      synchronized (this) {
        edits = new ArrayList<>(localEdits);
        for (Edit e : edits) {
          Feature now = rows.get(e.rowId);
          if (e.kind == Edit.Kind.ADD && now != null) adds.add(now);
          else if (e.kind == Edit.Kind.UPDATE && now != null) updates.add(now);
          else if (e.kind == Edit.Kind.DELETE) deletes.add(e.before);
        }
      }
      List<FeatureEditResult> results = sendEdits(adds, updates, deletes);
      synchronized (this) {
        localEdits.removeAll(edits);
      }
      return results;
    });
  }

  /** Sends the edits to the service, one result each (ServiceTableClient). */
  protected List<FeatureEditResult> sendEdits(List<Feature> adds, List<Feature> updates, List<Feature> deletes) throws Exception {
    return ServiceTableClient.applyEdits(this, adds, updates, deletes);
  }

  public ListenableFuture<Void> undoLocalEditsAsync() {
    return SettableListenableFuture.of(() -> {
      undoLocalEdits();
      return null;
    });
  }
}
