// Stand-in for the mapping SDK (com.esri.arcgisruntime): a table of features kept in memory, with queries and edits.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.loadable.LoadableSupport;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Rows live in an in-memory store. Subclasses fill it in {@link #onLoad()} (map package data, an
 * HTTP query); {@link FeatureJson} builds tables and rows from feature-service JSON.
 */
public abstract class FeatureTable implements Loadable {
  static final class Edit {
    enum Kind { ADD, UPDATE, DELETE }

    final Kind kind;
    final long rowId;
    final Feature before;

    Edit(Kind kind, long rowId, Feature before) {
      this.kind = kind;
      this.rowId = rowId;
      this.before = before;
    }
  }

  private final LoadableSupport loadable = new LoadableSupport(this::onLoad);
  private String displayName = "";
  String tableName = "";
  final List<Field> fields = new ArrayList<>();
  GeometryType geometryType = GeometryType.UNKNOWN;
  boolean hasZ;
  SpatialReference spatialReference;
  boolean canCreate = true;
  boolean canUpdateRows = true;
  boolean canDeleteRows = true;
  final LinkedHashMap<Long, Feature> rows = new LinkedHashMap<>();
  final List<Edit> localEdits = new ArrayList<>();
  private long nextRowId = 1;

  protected FeatureTable() {}

  /** Fills the schema and rows; throwing fails the load. */
  protected void onLoad() throws Exception {}

  /** Whether edits are kept for apply/undo (service tables). */
  boolean tracksEdits() { return false; }

  // ---- schema -----------------------------------------------------------------------------------

  synchronized void setSchema(String name, List<Field> fields, GeometryType geometryType, boolean hasZ, SpatialReference sr) {
    if (name != null) {
      tableName = name;
      if (displayName.isEmpty()) displayName = name;
    }
    this.fields.clear();
    this.fields.addAll(fields);
    this.geometryType = geometryType;
    this.hasZ = hasZ;
    this.spatialReference = sr;
  }

  public String getDisplayName() { return displayName; }

  public void setDisplayName(String displayName) { this.displayName = displayName == null ? "" : displayName; }

  public String getTableName() { return tableName; }

  public List<Field> getFields() { return Collections.unmodifiableList(new ArrayList<>(fields)); }

  /** The field of that name (exact, else ignoring case), or null. */
  public Field getField(String name) {
    if (name == null) return null;
    for (Field f : fields) if (f.getName().equals(name)) return f;
    for (Field f : fields) if (f.getName().equalsIgnoreCase(name)) return f;
    return null;
  }

  Field fieldOfType(Field.Type type) {
    for (Field f : fields) if (f.getFieldType() == type) return f;
    return null;
  }

  public boolean hasZ() { return hasZ; }

  public GeometryType getGeometryType() { return geometryType; }

  public boolean isEditable() { return canCreate || canUpdateRows || canDeleteRows; }

  public boolean canAdd() { return canCreate; }

  public boolean canUpdate(Feature feature) { return canUpdateRows && feature != null; }

  public boolean canDelete(Feature feature) { return canDeleteRows && feature != null; }

  // ---- loading ----------------------------------------------------------------------------------

  @Override public LoadStatus getLoadStatus() { return loadable.getLoadStatus(); }

  @Override public ArcGISRuntimeException getLoadError() { return loadable.getLoadError(); }

  @Override public void loadAsync() { loadable.loadAsync(); }

  @Override public void retryLoadAsync() { loadable.retryLoadAsync(); }

  @Override public void cancelLoad() { loadable.cancelLoad(); }

  @Override public void addDoneLoadingListener(Runnable listener) { loadable.addDoneLoadingListener(listener); }

  @Override public boolean removeDoneLoadingListener(Runnable listener) { return loadable.removeDoneLoadingListener(listener); }

  // ---- queries ----------------------------------------------------------------------------------

  public ListenableFuture<FeatureQueryResult> queryFeaturesAsync(QueryParameters query) {
    return SettableListenableFuture.of(() -> new FeatureQueryResult(select(query, true)));
  }

  public ListenableFuture<Long> queryFeatureCountAsync(QueryParameters query) {
    return SettableListenableFuture.of(() -> (long) select(query, false).size());
  }

  List<Feature> select(QueryParameters query, boolean copy) {
    loadable.ensureLoaded();
    WhereClause where = WhereClause.parse(query.getWhereClause());
    Geometry area = query.getGeometry();
    if (area != null && area.isEmpty()) area = null;
    if (area != null && spatialReference != null && area.getSpatialReference() != null
        && !spatialReference.equals(area.getSpatialReference())) {
      area = GeometryEngine.project(area, spatialReference);
    }
    Envelope box = area == null ? null : area.getExtent();
    List<Feature> snapshot;
    List<Field> schema;
    synchronized (this) {
      snapshot = new ArrayList<>(rows.values());
      schema = new ArrayList<>(fields);
    }
    List<Feature> found = new ArrayList<>();
    for (Feature row : snapshot) {
      if (where != null && !where.matches(WhereClause.row(row.getAttributes(), schema))) continue;
      if (area != null) {
        Geometry g = row.getGeometry();
        if (g == null || g.isEmpty()) continue;
        boolean hit = query.getSpatialRelationship() == QueryParameters.SpatialRelationship.ENVELOPE_INTERSECTS
            ? GeometryEngine.intersects(g.getExtent(), box) : GeometryEngine.intersects(g, area);
        if (!hit) continue;
      }
      found.add(row);
    }
    final List<QueryParameters.OrderBy> order = query.getOrderByFields();
    if (!order.isEmpty()) {
      Collections.sort(found, (a, b) -> {
        for (QueryParameters.OrderBy o : order) {
          Object x = WhereClause.row(a.getAttributes(), schema).get(o.getFieldName());
          Object y = WhereClause.row(b.getAttributes(), schema).get(o.getFieldName());
          Integer c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : WhereClause.compare(x, y);
          if (c == null) c = 0;
          if (c != 0) return o.getSortOrder() == QueryParameters.SortOrder.DESCENDING ? -c : c;
        }
        return 0;
      });
    }
    if (!copy) return found;
    List<Feature> out = new ArrayList<>(found.size());
    for (Feature row : found) {
      Geometry g = query.isReturnGeometry() ? row.getGeometry() : null;
      SpatialReference outSr = query.getOutSpatialReference();
      if (g != null && outSr != null && g.getSpatialReference() != null && !outSr.equals(g.getSpatialReference())) {
        g = GeometryEngine.project(g, outSr);
      }
      out.add(copy(row, g));
    }
    return out;
  }

  Feature copy(Feature row, Geometry geometry) {
    Feature f = newFeature();
    f.rowId = row.rowId;
    for (Map.Entry<String, Object> e : row.getAttributes().entrySet()) {
      Object v = e.getValue();
      f.getAttributes().put(e.getKey(), v instanceof Calendar ? ((Calendar) v).clone() : v);
    }
    f.setGeometry(geometry);
    return f;
  }

  Feature newFeature() { return new ArcGISFeature(this); }

  // ---- edits ------------------------------------------------------------------------------------

  public Feature createFeature(Map<String, ?> attributes, Geometry geometry) {
    Feature f = newFeature();
    if (attributes != null) {
      for (Map.Entry<String, ?> e : attributes.entrySet()) f.getAttributes().put(e.getKey(), coerce(getField(e.getKey()), e.getValue()));
    }
    f.setGeometry(geometry);
    return f;
  }

  public ListenableFuture<Void> addFeatureAsync(Feature feature) {
    return SettableListenableFuture.of(() -> {
      add(Collections.singletonList(feature));
      return null;
    });
  }

  public ListenableFuture<Void> addFeaturesAsync(List<Feature> features) {
    return SettableListenableFuture.of(() -> {
      add(features);
      return null;
    });
  }

  public ListenableFuture<Void> updateFeatureAsync(Feature feature) {
    return SettableListenableFuture.of(() -> {
      loadable.ensureLoaded();
      if (!canUpdate(feature)) throw new ArcGISRuntimeException(4, "Table does not support updating features.", "", null);
      synchronized (this) {
        long id = rowIdOf(feature);
        Feature before = rows.get(id);
        rows.put(id, stored(feature, id, before));
        if (tracksEdits()) localEdits.add(new Edit(Edit.Kind.UPDATE, id, before));
      }
      return null;
    });
  }

  public ListenableFuture<Void> deleteFeatureAsync(Feature feature) {
    return SettableListenableFuture.of(() -> {
      loadable.ensureLoaded();
      if (!canDelete(feature)) throw new ArcGISRuntimeException(4, "Table does not support deleting features.", "", null);
      synchronized (this) {
        long id = rowIdOf(feature);
        Feature before = rows.remove(id);
        if (tracksEdits()) localEdits.add(new Edit(Edit.Kind.DELETE, id, before));
      }
      return null;
    });
  }

  private void add(List<Feature> features) {
    loadable.ensureLoaded();
    if (!canAdd()) throw new ArcGISRuntimeException(4, "Table does not support adding features.", "", null);
    synchronized (this) {
      for (Feature f : features) {
        long id = insert(f);
        if (tracksEdits()) localEdits.add(new Edit(Edit.Kind.ADD, id, null));
      }
    }
  }

  /** Stores a copy of the feature as a new row, giving it an object id and global id where the schema has them. */
  synchronized long insert(Feature f) {
    Field oid = fieldOfType(Field.Type.OID);
    if (oid != null && valueOf(f, oid) == null) {
      long max = 0;
      for (Feature row : rows.values()) {
        Object v = valueOf(row, oid);
        if (v instanceof Number) max = Math.max(max, ((Number) v).longValue());
      }
      f.getAttributes().put(oid.getName(), max + 1);
    }
    Field gid = fieldOfType(Field.Type.GLOBALID);
    if (gid != null && valueOf(f, gid) == null) f.getAttributes().put(gid.getName(), UUID.randomUUID());
    long id = nextRowId++;
    f.rowId = id;
    rows.put(id, stored(f, id, null));
    return id;
  }

  /** The row id of a feature of this table, matched by object id when it came from elsewhere. */
  synchronized long rowIdOf(Feature feature) {
    if (feature.table == this && rows.containsKey(feature.rowId)) return feature.rowId;
    Field oid = fieldOfType(Field.Type.OID);
    Object key = oid == null ? null : valueOf(feature, oid);
    if (key != null) {
      for (Feature row : rows.values()) {
        Integer c = WhereClause.compare(key, valueOf(row, oid));
        if (c != null && c == 0) return row.rowId;
      }
    }
    throw new ArcGISRuntimeException(5, "Feature not found in the table.", "", null);
  }

  private static Object valueOf(Feature f, Field field) {
    Map<String, Object> a = f.getAttributes();
    if (a.containsKey(field.getName())) return a.get(field.getName());
    for (Map.Entry<String, Object> e : a.entrySet()) if (field.getName().equalsIgnoreCase(e.getKey())) return e.getValue();
    return null;
  }

  /** The stored form: schema fields only (all of them, coerced, unset ones from base), geometry in the table's spatial reference. */
  Feature stored(Feature f, long id, Feature base) {
    Feature row = newFeature();
    row.rowId = id;
    if (fields.isEmpty()) {
      if (base != null) row.getAttributes().putAll(base.getAttributes());
      row.getAttributes().putAll(f.getAttributes());
    } else {
      for (Field field : fields) {
        boolean set = f.getAttributes().containsKey(field.getName()) || valueOf(f, field) != null;
        row.getAttributes().put(field.getName(), coerce(field, set || base == null ? valueOf(f, field) : valueOf(base, field)));
      }
    }
    Geometry g = f.getGeometry();
    if (g != null && spatialReference != null && g.getSpatialReference() != null && !spatialReference.equals(g.getSpatialReference())) {
      g = GeometryEngine.project(g, spatialReference);
    }
    row.setGeometry(g);
    return row;
  }

  /** Reverts the kept local edits, newest first. */
  synchronized void undoLocalEdits() {
    for (int i = localEdits.size() - 1; i >= 0; i--) {
      Edit e = localEdits.get(i);
      if (e.kind == Edit.Kind.ADD) rows.remove(e.rowId);
      else rows.put(e.rowId, e.before);
    }
    localEdits.clear();
  }

  /** A value in the type the field holds: Short, Integer, Long (object ids), Float, Double, GregorianCalendar, UUID, String. */
  static Object coerce(Field field, Object v) {
    if (field == null || v == null) return v;
    switch (field.getFieldType()) {
      case SHORT: return v instanceof Number ? (Object) ((Number) v).shortValue() : v;
      case INTEGER: return v instanceof Number ? (Object) ((Number) v).intValue() : v;
      case OID: return v instanceof Number ? (Object) ((Number) v).longValue() : v;
      case FLOAT: return v instanceof Number ? (Object) ((Number) v).floatValue() : v;
      case DOUBLE: return v instanceof Number && !(v instanceof Double) ? (Object) ((Number) v).doubleValue() : v;
      case DATE: {
        long ms;
        if (v instanceof Number) ms = ((Number) v).longValue();
        else if (v instanceof Date) ms = ((Date) v).getTime();
        else return v;
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(ms);
        return c;
      }
      case GUID: case GLOBALID:
        if (v instanceof String) {
          try {
            return UUID.fromString(((String) v).replace("{", "").replace("}", "").trim());
          } catch (IllegalArgumentException e) {
            return v;
          }
        }
        return v;
      default:
        return v instanceof BigDecimal ? ((BigDecimal) v).doubleValue() : v;
    }
  }

  // ---- layer and popup (set by the layers and the map package reader) ----------------------------

  private com.esri.arcgisruntime.layers.Layer layer;
  private com.esri.arcgisruntime.mapping.popup.PopupDefinition popupDefinition;
  private boolean popupEnabled;

  /** The layer that shows this table, or null. */
  public com.esri.arcgisruntime.layers.Layer getLayer() { return layer; }

  public void setLayer(com.esri.arcgisruntime.layers.Layer layer) { this.layer = layer; }

  public com.esri.arcgisruntime.mapping.popup.PopupDefinition getPopupDefinition() { return popupDefinition; }

  public void setPopupDefinition(com.esri.arcgisruntime.mapping.popup.PopupDefinition definition) { popupDefinition = definition; }

  public boolean isPopupEnabled() { return popupEnabled; }

  public void setPopupEnabled(boolean enabled) { popupEnabled = enabled; }
}
