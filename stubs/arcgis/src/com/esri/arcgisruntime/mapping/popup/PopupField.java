// Stand-in for the mapping SDK (com.esri.arcgisruntime): a field (or "expression/<name>") a popup shows.
package com.esri.arcgisruntime.mapping.popup;

import org.json.JSONObject;

public class PopupField {
  private final String fieldName;
  private final String label;
  private final PopupFieldFormat format;

  /** From {"fieldName", "label"?, "format"?}. */
  PopupField(JSONObject json) {
    fieldName = json.optString("fieldName", "");
    label = json.optString("label", fieldName);
    JSONObject f = json.optJSONObject("format");
    format = f == null ? null : new PopupFieldFormat(f);
  }

  PopupField(String fieldName, String label) {
    this.fieldName = fieldName;
    this.label = label;
    format = null;
  }

  public String getFieldName() { return fieldName; }

  public String getLabel() { return label; }

  public PopupFieldFormat getFormat() { return format; }
}
