// Stand-in for the mapping SDK (com.esri.arcgisruntime): service information of a feature layer or table.
package com.esri.arcgisruntime.arcgisservices;

import org.json.JSONObject;

public final class ArcGISFeatureLayerInfo {
  private final long maxRecordCount;
  private final LayerTimeInfo timeInfo;
  private final String displayFieldName;
  private final EditFieldsInfo editFieldsInfo;
  private final FeatureLayerCapabilities capabilities;

  /** From a feature-service layer JSON: maxRecordCount, timeInfo, displayField, editFieldsInfo, capabilities. */
  public ArcGISFeatureLayerInfo(JSONObject json) {
    maxRecordCount = json.optLong("maxRecordCount", 1000);
    JSONObject time = json.optJSONObject("timeInfo");
    timeInfo = time == null ? null : new LayerTimeInfo(time);
    displayFieldName = json.optString("displayField", json.optString("displayFieldName", ""));
    JSONObject edit = json.optJSONObject("editFieldsInfo");
    editFieldsInfo = edit == null ? null : new EditFieldsInfo(edit);
    capabilities = new FeatureLayerCapabilities(json.optString("capabilities", "Create,Delete,Query,Update,Editing"));
  }

  public long getMaxRecordCount() { return maxRecordCount; }

  public LayerTimeInfo getTimeInfo() { return timeInfo; }

  public String getDisplayFieldName() { return displayFieldName; }

  public EditFieldsInfo getEditFieldsInfo() { return editFieldsInfo; }

  public FeatureLayerCapabilities getCapabilities() { return capabilities; }
}
