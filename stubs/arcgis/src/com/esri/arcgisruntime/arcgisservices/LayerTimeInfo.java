// Stand-in for the mapping SDK (com.esri.arcgisruntime): the time fields of a layer.
package com.esri.arcgisruntime.arcgisservices;

import org.json.JSONObject;

public final class LayerTimeInfo {
  private final String startTimeField;
  private final String endTimeField;

  /** From a layer JSON's "timeInfo": {"startTimeField","endTimeField"}. */
  public LayerTimeInfo(JSONObject json) {
    startTimeField = text(json, "startTimeField");
    endTimeField = text(json, "endTimeField");
  }

  static String text(JSONObject json, String key) {
    return json.isNull(key) || json.optString(key).isEmpty() ? null : json.optString(key);
  }

  public String getStartTimeField() { return startTimeField; }

  public String getEndTimeField() { return endTimeField; }
}
