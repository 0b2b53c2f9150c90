// Stand-in for the mapping SDK (com.esri.arcgisruntime): what a layer's popup shows (title, fields, expressions).
package com.esri.arcgisruntime.mapping.popup;

import com.esri.arcgisruntime.data.Field;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class PopupDefinition {
  private final String title;
  private final List<PopupField> fields = new ArrayList<>();
  private final List<PopupExpression> expressions = new ArrayList<>();

  /**
   * From popup JSON: {"title": "{NAME}", "fieldInfos": [{"fieldName", "label", "visible"?, "format"?}],
   * "expressionInfos": [{"name", "title", "expression"}]}; fields with "visible": false are left out.
   */
  public PopupDefinition(JSONObject json) {
    title = json.optString("title", "");
    JSONArray f = json.optJSONArray("fieldInfos");
    for (int i = 0; f != null && i < f.length(); i++) {
      JSONObject o = f.optJSONObject(i);
      if (o != null && o.optBoolean("visible", true)) fields.add(new PopupField(o));
    }
    JSONArray e = json.optJSONArray("expressionInfos");
    for (int i = 0; e != null && i < e.length(); i++) {
      JSONObject o = e.optJSONObject(i);
      if (o != null) expressions.add(new PopupExpression(o));
    }
  }

  /** A definition listing the given fields (object and global ids and blobs left out) under their aliases, titled by one field. */
  public PopupDefinition(List<Field> tableFields, String titleField) {
    title = titleField == null || titleField.isEmpty() ? "" : "{" + titleField + "}";
    for (Field field : tableFields) {
      Field.Type t = field.getFieldType();
      if (t == Field.Type.OID || t == Field.Type.GLOBALID || t == Field.Type.BLOB) continue;
      String alias = field.getAlias();
      fields.add(new PopupField(field.getName(), alias == null || alias.isEmpty() ? field.getName() : alias));
    }
  }

  public String getTitle() { return title; }

  public List<PopupField> getFields() { return fields; }

  public List<PopupExpression> getExpressions() { return expressions; }
}
