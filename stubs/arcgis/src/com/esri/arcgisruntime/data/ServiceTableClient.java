// Stand-in for the mapping SDK (com.esri.arcgisruntime): the HTTP side of ServiceFeatureTable (layer JSON, query, applyEdits).
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.GeometryJson;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.security.Requests;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests carry the token of the credential cached for the service's server. Query results also refresh
 * the rows the table keeps (which its edits work on); rows with local edits keep them.
 */
final class ServiceTableClient {
  private ServiceTableClient() {}

  private static Requests.Reply send(ServiceFeatureTable t, String url, Map<String, String> params, boolean post) throws Exception {
    return Requests.send(t, Requests.cached(url), null, false, url, params, post);
  }

  /** Schema and service information from the layer JSON (GET URL?f=json). */
  static void load(ServiceFeatureTable t) throws Exception {
    JSONObject json = send(t, t.getUri(), new LinkedHashMap<String, String>(), false).json();
    json.remove("features");
    FeatureJson.fill(t, null, json);
  }

  private static void waitLoaded(ServiceFeatureTable t) throws InterruptedException {
    CountDownLatch loaded = new CountDownLatch(1);
    t.addDoneLoadingListener(loaded::countDown);
    t.loadAsync();
    loaded.await();
    if (t.getLoadStatus() == LoadStatus.FAILED_TO_LOAD) throw t.getLoadError();
  }

  private static Map<String, String> filter(FeatureTable t, QueryParameters q) {
    Map<String, String> p = new LinkedHashMap<>();
    p.put("where", q.getWhereClause().trim().isEmpty() ? "1=1" : q.getWhereClause());
    Geometry g = q.getGeometry();
    if (g != null && !g.isEmpty()) {
      p.put("geometry", GeometryJson.toJsonObject(g).toString());
      String type = g.getGeometryType().name().toLowerCase();
      p.put("geometryType", "esriGeometry" + Character.toUpperCase(type.charAt(0)) + type.substring(1));
      if (g.getSpatialReference() != null) p.put("inSR", Integer.toString(g.getSpatialReference().getWkid()));
      p.put("spatialRel", q.getSpatialRelationship() == QueryParameters.SpatialRelationship.ENVELOPE_INTERSECTS
          ? "esriSpatialRelEnvelopeIntersects" : "esriSpatialRelIntersects");
    }
    return p;
  }

  static long count(ServiceFeatureTable t, QueryParameters q) throws Exception {
    waitLoaded(t);
    Map<String, String> p = filter(t, q);
    p.put("returnCountOnly", "true");
    return send(t, t.getUri() + "/query", p, true).json().getLong("count");
  }

  /** All pages of the query; an INTERSECTS filter (matched by bounding box on the server) is refined here. */
  static FeatureQueryResult query(ServiceFeatureTable t, QueryParameters q) throws Exception {
    waitLoaded(t);
    Map<String, String> p = filter(t, q);
    p.put("outFields", "*");
    p.put("returnGeometry", "true");
    if (t.spatialReference != null) p.put("outSR", Integer.toString(t.spatialReference.getWkid()));
    StringBuilder order = new StringBuilder();
    for (QueryParameters.OrderBy o : q.getOrderByFields()) {
      if (order.length() > 0) order.append(',');
      order.append(o.getFieldName()).append(o.getSortOrder() == QueryParameters.SortOrder.DESCENDING ? " DESC" : " ASC");
    }
    if (order.length() > 0) p.put("orderByFields", order.toString());
    Geometry area = q.getGeometry() == null || q.getGeometry().isEmpty()
        || q.getSpatialRelationship() == QueryParameters.SpatialRelationship.ENVELOPE_INTERSECTS ? null : q.getGeometry();
    if (area != null && t.spatialReference != null && area.getSpatialReference() != null && !t.spatialReference.equals(area.getSpatialReference())) {
      area = GeometryEngine.project(area, t.spatialReference);
    }
    List<Feature> out = new ArrayList<>();
    for (int offset = 0; ; ) {
      p.put("resultOffset", Integer.toString(offset));
      JSONObject reply = send(t, t.getUri() + "/query", p, true).json();
      JSONArray features = reply.optJSONArray("features");
      int n = features == null ? 0 : features.length();
      for (int i = 0; i < n; i++) {
        Feature row = keep(t, features.getJSONObject(i));
        if (row == null) continue;
        Geometry g = row.getGeometry();
        if (area != null && (g == null || g.isEmpty() || !GeometryEngine.intersects(g, area))) continue;
        SpatialReference outSr = q.getOutSpatialReference();
        if (g != null && outSr != null && g.getSpatialReference() != null && !outSr.equals(g.getSpatialReference())) {
          g = GeometryEngine.project(g, outSr);
        }
        out.add(t.copy(row, q.isReturnGeometry() ? g : null));
      }
      if (n == 0 || !reply.optBoolean("exceededTransferLimit")) break;
      offset += n;
    }
    return new FeatureQueryResult(out);
  }

  /** Stores a feature of a reply as a row (by object id), unless the row has local edits; null if deleted locally. */
  private static Feature keep(FeatureTable t, JSONObject json) {
    Feature f = t.newFeature();
    JSONObject attributes = json.optJSONObject("attributes");
    for (Iterator<String> keys = attributes == null ? null : attributes.keys(); keys != null && keys.hasNext(); ) {
      String key = keys.next();
      f.getAttributes().put(key, FeatureTable.coerce(t.getField(key), attributes.isNull(key) ? null : attributes.opt(key)));
    }
    JSONObject g = json.optJSONObject("geometry");
    if (g != null) f.setGeometry(GeometryJson.fromJsonObject(g, t.spatialReference));
    synchronized (t) {
      Field oid = t.fieldOfType(Field.Type.OID);
      Object key = oid == null ? null : f.getAttributes().get(oid.getName());
      for (FeatureTable.Edit e : t.localEdits) {
        if (e.kind == FeatureTable.Edit.Kind.DELETE && e.before != null && key != null && sameId(key, e.before.getAttributes().get(oid.getName()))) {
          return null;
        }
      }
      long id;
      try {
        id = t.rowIdOf(f);
      } catch (ArcGISRuntimeException notKept) {
        return t.rows.get(t.insert(f));
      }
      for (FeatureTable.Edit e : t.localEdits) if (e.rowId == id) return t.rows.get(id);
      Feature row = t.stored(f, id, null);
      t.rows.put(id, row);
      return row;
    }
  }

  private static boolean sameId(Object a, Object b) {
    Integer c = b == null ? null : WhereClause.compare(a, b);
    return c != null && c == 0;
  }

  /** POST URL/applyEdits; new rows get the object and global ids the service gave. */
  static List<FeatureEditResult> applyEdits(ServiceFeatureTable t, List<Feature> adds, List<Feature> updates, List<Feature> deletes)
      throws Exception {
    List<FeatureEditResult> results = new ArrayList<>();
    if (adds.isEmpty() && updates.isEmpty() && deletes.isEmpty()) return results;
    String oid = t.getObjectIdField(), gid = t.getGlobalIdField();
    Map<String, String> p = new LinkedHashMap<>();
    JSONArray a = new JSONArray(), u = new JSONArray();
    StringBuilder d = new StringBuilder();
    synchronized (t) {
      for (Feature f : adds) {
        JSONObject j = FeatureJson.toJson(f);
        j.getJSONObject("attributes").remove(oid);
        j.getJSONObject("attributes").remove(gid);
        a.put(j);
      }
      for (Feature f : updates) {
        JSONObject j = FeatureJson.toJson(f);
        j.getJSONObject("attributes").remove(gid);
        u.put(j);
      }
      for (Feature f : deletes) d.append(d.length() > 0 ? "," : "").append(f.getAttributes().get(oid));
    }
    if (a.length() > 0) p.put("adds", a.toString());
    if (u.length() > 0) p.put("updates", u.toString());
    if (d.length() > 0) p.put("deletes", d.toString());
    JSONObject reply = send(t, t.getUri() + "/applyEdits", p, true).json();
    JSONArray added = reply.optJSONArray("addResults");
    for (int i = 0; added != null && i < added.length(); i++) {
      JSONObject r = added.getJSONObject(i);
      if (i < adds.size() && r.optBoolean("success")) {
        synchronized (t) {
          Map<String, Object> attributes = adds.get(i).getAttributes();
          attributes.put(oid, FeatureTable.coerce(t.getField(oid), r.opt("objectId")));
          if (!gid.isEmpty() && r.has("globalId")) attributes.put(gid, FeatureTable.coerce(t.getField(gid), r.opt("globalId")));
        }
      }
      results.add(result(r));
    }
    for (String key : new String[] {"updateResults", "deleteResults"}) {
      JSONArray list = reply.optJSONArray(key);
      for (int i = 0; list != null && i < list.length(); i++) results.add(result(list.getJSONObject(i)));
    }
    return results;
  }

  private static FeatureEditResult result(JSONObject r) {
    JSONObject e = r.optJSONObject("error");
    ArcGISRuntimeException error = r.optBoolean("success") ? null
        : new ArcGISRuntimeException(e == null ? 1 : e.optInt("code", 1), e == null ? "Edit failed." : e.optString("description", "Edit failed."), "", null);
    return new FeatureEditResult(r.optLong("objectId", -1), error);
  }
}
