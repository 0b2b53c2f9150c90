// Stand-in for the mapping SDK (com.esri.arcgisruntime): a feature (attributes and geometry) of a table.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.geometry.Geometry;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Feature {
  final FeatureTable table;
  /** Row id in the table's store; 0 until the feature is added. */
  long rowId;
  private final Map<String, Object> attributes = new LinkedHashMap<>();
  private Geometry geometry;

  Feature(FeatureTable table) { this.table = table; }

  /** The live attribute map. */
  public Map<String, Object> getAttributes() { return attributes; }

  public Geometry getGeometry() { return geometry; }

  public void setGeometry(Geometry geometry) { this.geometry = geometry; }
}
