// Stand-in for the mapping SDK (com.esri.arcgisruntime): service information of a map-service sublayer.
package com.esri.arcgisruntime.arcgisservices;

import org.json.JSONObject;

public final class MapServiceSublayerInfo {
  private final long maxRecordCount;
  private final LayerTimeInfo timeInfo;
  private final String displayFieldName;

  /** From a map-service layer JSON: maxRecordCount, timeInfo, displayField. */
  public MapServiceSublayerInfo(JSONObject json) {
    maxRecordCount = json.optLong("maxRecordCount", 1000);
    JSONObject time = json.optJSONObject("timeInfo");
    timeInfo = time == null ? null : new LayerTimeInfo(time);
    displayFieldName = json.optString("displayField", json.optString("displayFieldName", ""));
  }

  public long getMaxRecordCount() { return maxRecordCount; }

  public LayerTimeInfo getTimeInfo() { return timeInfo; }

  public String getDisplayFieldName() { return displayFieldName; }
}
