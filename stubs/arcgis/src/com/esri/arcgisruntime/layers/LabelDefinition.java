// Stand-in for the mapping SDK (com.esri.arcgisruntime): how a layer labels its features (kept as JSON; nothing is drawn).
package com.esri.arcgisruntime.layers;

import org.json.JSONObject;

public class LabelDefinition {
  private final JSONObject json;

  public LabelDefinition(JSONObject json) { this.json = json; }
}
