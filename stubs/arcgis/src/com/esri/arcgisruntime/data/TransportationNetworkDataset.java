// Stand-in for the mapping SDK (com.esri.arcgisruntime): a routing network of a map package: its JSON and the tables it names.
package com.esri.arcgisruntime.data;

import java.util.Collections;
import java.util.Map;
import org.json.JSONObject;

/** See stubs/arcgis/README.md (map packages) for the JSON; the route solver reads it with the edge-source tables. */
public final class TransportationNetworkDataset {
  private final String name;
  private final JSONObject json;
  private final Map<String, FeatureTable> sourceTables;

  public TransportationNetworkDataset(String name, JSONObject json, Map<String, FeatureTable> sourceTables) {
    this.name = name;
    this.json = json;
    this.sourceTables = Collections.unmodifiableMap(sourceTables);
  }

  public String getName() { return name; }

  public JSONObject getJson() { return json; }

  /** The tables of the network's "edgeSources", by name. */
  public Map<String, FeatureTable> getSourceTables() { return sourceTables; }
}
