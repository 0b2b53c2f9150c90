// Stand-in for the mapping SDK (com.esri.arcgisruntime): a local table (the tables of a map package), built by FeatureJson.
package com.esri.arcgisruntime.data;

public final class GeodatabaseFeatureTable extends ArcGISFeatureTable {
  GeodatabaseFeatureTable() {}
}
