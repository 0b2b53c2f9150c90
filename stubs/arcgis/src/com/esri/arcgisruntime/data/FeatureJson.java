// Stand-in for the mapping SDK (com.esri.arcgisruntime): feature-service JSON to tables and features, and back (see stubs/arcgis/README.md).
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.arcgisservices.ArcGISFeatureLayerInfo;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryJson;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.SpatialReference;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FeatureJson {
  private FeatureJson() {}

  /** A local table from {"name"?,"fields","geometryType","hasZ"?,"spatialReference","features"} plus optional layer keys. */
  public static GeodatabaseFeatureTable createTable(String name, JSONObject json) throws JSONException {
    GeodatabaseFeatureTable table = new GeodatabaseFeatureTable();
    fill(table, name, json);
    return table;
  }

  /**
   * Sets the table's schema and service information from the JSON (when it has "fields") and adds
   * its "features" as rows. Layer keys read: capabilities, maxRecordCount, timeInfo, displayField,
   * editFieldsInfo.
   */
  public static void fill(FeatureTable table, String name, JSONObject json) throws JSONException {
    SpatialReference sr = table.spatialReference;
    JSONObject srJson = json.optJSONObject("spatialReference");
    if (srJson != null) sr = SpatialReference.create(srJson.optInt("latestWkid", srJson.optInt("wkid")));
    if (json.has("fields")) {
      List<Field> fields = new ArrayList<>();
      JSONArray array = json.getJSONArray("fields");
      for (int i = 0; i < array.length(); i++) {
        Field f = field(array.getJSONObject(i));
        if (f != null) fields.add(f);
      }
      table.setSchema(json.optString("name", name), fields, geometryType(json.optString("geometryType", "")),
          json.optBoolean("hasZ", false), sr);
      if (table instanceof ArcGISFeatureTable) ((ArcGISFeatureTable) table).setLayerInfo(new ArcGISFeatureLayerInfo(json));
    }
    JSONArray features = json.optJSONArray("features");
    if (features == null) return;
    synchronized (table) {
      for (int i = 0; i < features.length(); i++) {
        JSONObject fj = features.getJSONObject(i);
        Feature f = table.newFeature();
        JSONObject attributes = fj.optJSONObject("attributes");
        if (attributes != null) {
          for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object v = attributes.isNull(key) ? null : attributes.get(key);
            f.getAttributes().put(key, FeatureTable.coerce(table.getField(key), v));
          }
        }
        JSONObject g = fj.optJSONObject("geometry");
        if (g != null) f.setGeometry(GeometryJson.fromJsonObject(g, sr));
        long id = table.insert(f);
        JSONArray att = fj.optJSONArray("attachments");
        if (att != null && table instanceof ArcGISFeatureTable) {
          List<Attachment> list = new ArrayList<>();
          for (int k = 0; k < att.length(); k++) {
            JSONObject a = att.getJSONObject(k);
            final byte[] data = Base64.getDecoder().decode(a.optString("data", ""));
            list.add(new Attachment(a.optString("name"), a.optString("contentType", "application/octet-stream"), data.length,
                () -> new ByteArrayInputStream(data)));
          }
          ((ArcGISFeatureTable) table).attachments.put(id, list);
        }
      }
    }
  }

  /** A field from {"name","type","alias"?,"length"?,"nullable"?,"editable"?,"domain"?}; null for a geometry field. */
  public static Field field(JSONObject json) throws JSONException {
    String type = json.optString("type", "esriFieldTypeString");
    Field.Type t = fieldType(type);
    if (t == null) return null;
    boolean system = t == Field.Type.OID || t == Field.Type.GLOBALID;
    Domain domain = null;
    JSONObject d = json.optJSONObject("domain");
    if (d != null && "codedValue".equals(d.optString("type", "codedValue"))) {
      List<CodedValue> values = new ArrayList<>();
      JSONArray cv = d.optJSONArray("codedValues");
      for (int i = 0; cv != null && i < cv.length(); i++) {
        JSONObject c = cv.getJSONObject(i);
        values.add(new CodedValue(FeatureTable.coerce(new Field("", "", t, 0, true, true, null), c.get("code")), c.optString("name")));
      }
      domain = new CodedValueDomain(d.optString("name"), values);
    }
    return new Field(json.getString("name"), json.optString("alias", ""), t, json.optInt("length", t == Field.Type.TEXT ? 255 : 0),
        json.optBoolean("nullable", !system), json.optBoolean("editable", !system), domain);
  }

  private static Field.Type fieldType(String type) {
    switch (type.replace("esriFieldType", "")) {
      case "Integer": return Field.Type.INTEGER;
      case "SmallInteger": return Field.Type.SHORT;
      case "Double": return Field.Type.DOUBLE;
      case "Single": return Field.Type.FLOAT;
      case "Date": return Field.Type.DATE;
      case "OID": return Field.Type.OID;
      case "GlobalID": return Field.Type.GLOBALID;
      case "GUID": return Field.Type.GUID;
      case "Blob": return Field.Type.BLOB;
      case "Geometry": return null;
      default: return Field.Type.TEXT;
    }
  }

  private static GeometryType geometryType(String type) {
    switch (type.replace("esriGeometry", "")) {
      case "Point": return GeometryType.POINT;
      case "Multipoint": return GeometryType.MULTIPOINT;
      case "Polyline": return GeometryType.POLYLINE;
      case "Polygon": return GeometryType.POLYGON;
      case "Envelope": return GeometryType.ENVELOPE;
      default: return GeometryType.UNKNOWN;
    }
  }

  /** {"attributes":{...},"geometry":{...}}: dates as epoch ms, GUIDs as "{UPPER-CASE}". */
  public static JSONObject toJson(Feature feature) throws JSONException {
    JSONObject attributes = new JSONObject();
    for (Map.Entry<String, Object> e : feature.getAttributes().entrySet()) {
      if (e.getKey() == null) continue;
      Object v = e.getValue();
      if (v instanceof Calendar) v = ((Calendar) v).getTimeInMillis();
      else if (v instanceof UUID) v = "{" + v.toString().toUpperCase(Locale.ROOT) + "}";
      else if (v instanceof byte[]) v = Base64.getEncoder().encodeToString((byte[]) v);
      attributes.put(e.getKey(), v == null ? JSONObject.NULL : v);
    }
    JSONObject json = new JSONObject().put("attributes", attributes);
    Geometry g = feature.getGeometry();
    if (g != null) json.put("geometry", GeometryJson.toJsonObject(g));
    return json;
  }
}
