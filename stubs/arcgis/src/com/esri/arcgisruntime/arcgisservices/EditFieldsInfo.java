// Stand-in for the mapping SDK (com.esri.arcgisruntime): the editor-tracking fields of a layer.
package com.esri.arcgisruntime.arcgisservices;

import org.json.JSONObject;

public final class EditFieldsInfo {
  private final String creatorField;

  /** From a layer JSON's "editFieldsInfo": {"creatorField"}. */
  public EditFieldsInfo(JSONObject json) { creatorField = LayerTimeInfo.text(json, "creatorField"); }

  public String getCreatorField() { return creatorField; }
}
