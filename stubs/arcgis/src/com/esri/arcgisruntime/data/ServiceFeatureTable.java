// Stand-in for the mapping SDK (com.esri.arcgisruntime): a table of a feature service; rows are kept in memory.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServiceFeatureTable extends ArcGISFeatureTable {
  public enum FeatureRequestMode { ON_INTERACTION_CACHE, ON_INTERACTION_NO_CACHE }

  public enum QueryFeatureFields { LOAD_ALL, MINIMUM }

  private final String uri;
  private FeatureRequestMode featureRequestMode = FeatureRequestMode.ON_INTERACTION_CACHE;

  public ServiceFeatureTable(String url) { this.uri = url; }

  public String getUri() { return uri; }

  public FeatureRequestMode getFeatureRequestMode() { return featureRequestMode; }

  public void setFeatureRequestMode(FeatureRequestMode featureRequestMode) { this.featureRequestMode = featureRequestMode; }

  @Override boolean tracksEdits() { return true; }

  /** Seam for the service client: read the layer's schema and features (e.g. with FeatureJson.fill). None yet: an empty table. */
  @Override protected void onLoad() throws Exception {}

  /** All fields are always loaded. */
  public ListenableFuture<FeatureQueryResult> queryFeaturesAsync(QueryParameters query, QueryFeatureFields queryFields) {
    return queryFeaturesAsync(query);
  }

  /** Drops cached rows; without keepLocalEdits, the local edits not yet applied go too. */
  public void clearCache(boolean keepLocalEdits) {
    if (!keepLocalEdits) undoLocalEdits();
  }

  public ListenableFuture<List<FeatureEditResult>> applyEditsAsync() {
    return SettableListenableFuture.of(() -> {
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

  /** Seam for the service client: send the edits, one result each. With no service the rows in memory are the data. */
  protected List<FeatureEditResult> sendEdits(List<Feature> adds, List<Feature> updates, List<Feature> deletes) throws Exception {
    List<FeatureEditResult> results = new ArrayList<>();
    String oid = getObjectIdField();
    for (List<Feature> list : Arrays.asList(adds, updates, deletes)) {
      for (Feature f : list) {
        Object id = oid.isEmpty() ? null : f.getAttributes().get(oid);
        results.add(new FeatureEditResult(id instanceof Number ? ((Number) id).longValue() : -1, null));
      }
    }
    return results;
  }

  public ListenableFuture<Void> undoLocalEditsAsync() {
    return SettableListenableFuture.of(() -> {
      undoLocalEdits();
      return null;
    });
  }
}
