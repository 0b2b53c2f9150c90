// Stand-in for the mapping SDK (com.esri.arcgisruntime): a map package (.mmpk): a zip of *.mapx maps and JSON data (see stubs/arcgis/README.md).
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.data.FeatureJson;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.ServiceFeatureTable;
import com.esri.arcgisruntime.data.TransportationNetworkDataset;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.GeometryJson;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.layers.ArcGISVectorTiledLayer;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.GroupLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.loadable.LoadableSupport;
import com.esri.arcgisruntime.mapping.popup.PopupDefinition;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileMapPackage implements Loadable {
  private final String path;
  private final LoadableSupport loadable = new LoadableSupport(this::read);
  private final List<ArcGISMap> maps = new ArrayList<>();
  private Item item;

  public MobileMapPackage(String path) { this.path = path; }

  public String getPath() { return path; }

  /** The package's maps, one per *.mapx in zip order; empty until loaded. */
  public List<ArcGISMap> getMaps() { return Collections.unmodifiableList(maps); }

  public Item getItem() { return item; }

  @Override public LoadStatus getLoadStatus() { return loadable.getLoadStatus(); }

  @Override public ArcGISRuntimeException getLoadError() { return loadable.getLoadError(); }

  @Override public void loadAsync() { loadable.loadAsync(); }

  @Override public void retryLoadAsync() { loadable.retryLoadAsync(); }

  @Override public void cancelLoad() { loadable.cancelLoad(); }

  @Override public void addDoneLoadingListener(Runnable listener) { loadable.addDoneLoadingListener(listener); }

  @Override public boolean removeDoneLoadingListener(Runnable listener) { return loadable.removeDoneLoadingListener(listener); }

  // ---- reading ----------------------------------------------------------------------------------

  private void read() throws Exception {
    if (path == null) throw new ArcGISRuntimeException(3, "No package path.", "", null);
    Map<String, byte[]> entries = new LinkedHashMap<>();
    try (ZipFile zip = new ZipFile(path)) {
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
        ZipEntry entry = e.nextElement();
        if (!entry.isDirectory()) {
          try (InputStream in = zip.getInputStream(entry)) {
            entries.put(entry.getName(), readAll(in));
          }
        }
      }
    } catch (IOException e) {
      throw new ArcGISRuntimeException(4, "Unable to open the map package.", path, e);
    }
    List<ArcGISMap> read = new ArrayList<>();
    Envelope extent = null;
    for (String name : entries.keySet()) {
      if (!name.toLowerCase().endsWith(".mapx")) continue;
      String dir = name.contains("/") ? name.substring(0, name.lastIndexOf('/') + 1) : "";
      try {
        ArcGISMap map = new Reader(entries, dir).map(new JSONObject(text(entries.get(name))));
        read.add(map);
        Viewpoint vp = map.getInitialViewpoint();
        if (vp != null) extent = union(extent, vp.getTargetGeometry().getExtent());
      } catch (JSONException | RuntimeException e) {
        throw new ArcGISRuntimeException(5, "Invalid map in the package: " + name, String.valueOf(e.getMessage()), e);
      }
    }
    maps.addAll(read);
    item = new Item(extent);
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    return out.toByteArray();
  }

  private static String text(byte[] bytes) { return new String(bytes, StandardCharsets.UTF_8); }

  private static Envelope union(Envelope a, Envelope b) {
    if (b == null || b.isEmpty()) return a;
    if (a == null) return b;
    if (a.getSpatialReference() != null && !a.getSpatialReference().equals(b.getSpatialReference())) {
      b = GeometryEngine.project(b, a.getSpatialReference()).getExtent();
    }
    return new Envelope(Math.min(a.getXMin(), b.getXMin()), Math.min(a.getYMin(), b.getYMin()),
        Math.max(a.getXMax(), b.getXMax()), Math.max(a.getYMax(), b.getYMax()), a.getSpatialReference());
  }

  static SpatialReference spatialReference(JSONObject json, SpatialReference fallback) {
    if (json == null) return fallback;
    int wkid = json.optInt("latestWkid", json.optInt("wkid", 0));
    return wkid == 0 ? fallback : SpatialReference.create(wkid == 102100 ? 3857 : wkid);
  }

  /** Builds one map from its CIM JSON, resolving data files next to the .mapx. */
  private static final class Reader {
    private final Map<String, byte[]> entries;
    private final String dir;
    private final Map<String, JSONObject> definitions = new HashMap<>();
    private final Map<String, FeatureTable> tablesByName = new HashMap<>();
    private SpatialReference sr;

    Reader(Map<String, byte[]> entries, String dir) {
      this.entries = entries;
      this.dir = dir;
    }

    ArcGISMap map(JSONObject mapx) throws JSONException {
      JSONObject def = mapx.getJSONObject("mapDefinition");
      sr = spatialReference(def.optJSONObject("spatialReference"), SpatialReferences.getWebMercator());
      ArcGISMap map = new ArcGISMap(sr);
      for (String key : new String[] {"layerDefinitions", "tableDefinitions"}) {
        JSONArray list = mapx.optJSONArray(key);
        for (int i = 0; list != null && i < list.length(); i++) {
          JSONObject d = list.getJSONObject(i);
          definitions.put(d.optString("uRI"), d);
        }
      }
      map.getOperationalLayers().addAll(layers(def.optJSONArray("layers")));
      map.getBasemap().getBaseLayers().addAll(layers(def.optJSONArray("basemapLayers")));
      JSONArray tables = def.optJSONArray("standaloneTables");
      for (int i = 0; tables != null && i < tables.length(); i++) {
        JSONObject d = definition(tables.getString(i));
        FeatureTable table = table(d);
        PopupDefinition popup = popup(d, table, d.optJSONObject("featureTable"));
        table.setPopupDefinition(popup);
        table.setPopupEnabled(popup != null);
        map.getTables().add(table);
      }
      JSONObject extent = def.optJSONObject("defaultExtent");
      if (extent != null) {
        Geometry g = GeometryJson.fromJsonObject(extent, sr);
        if (g.getSpatialReference() != null && !sr.equals(g.getSpatialReference())) g = GeometryEngine.project(g, sr);
        map.setInitialViewpoint(new Viewpoint(g.getExtent(), def.optDouble("rotation", 0)));
      }
      JSONArray networks = def.optJSONArray("transportationNetworks");
      List<String> files = new ArrayList<>();
      for (int i = 0; networks != null && i < networks.length(); i++) files.add(networks.getString(i));
      if (networks == null && find("network.json") != null) files.add("network.json");
      for (String file : files) map.transportationNetworks.add(network(file));
      return map;
    }

    /** Layers from CIM paths listed top first; the result is bottom first, as the map draws them. */
    private List<Layer> layers(JSONArray uris) throws JSONException {
      List<Layer> out = new ArrayList<>();
      for (int i = uris == null ? -1 : uris.length() - 1; i >= 0; i--) out.add(layer(definition(uris.getString(i))));
      return out;
    }

    private JSONObject definition(String uri) {
      JSONObject d = definitions.get(uri);
      if (d == null) throw new IllegalArgumentException("No definition for " + uri);
      return d;
    }

    private Layer layer(JSONObject d) throws JSONException {
      String type = d.optString("type");
      Layer layer;
      if (type.equals("CIMFeatureLayer")) {
        FeatureTable table = table(d);
        FeatureLayer fl = new FeatureLayer(table);
        JSONObject ft = d.optJSONObject("featureTable");
        if (ft != null) fl.setDefinitionExpression(ft.optString("definitionExpression", ""));
        PopupDefinition popup = popup(d, table, ft);
        fl.setPopupDefinition(popup);
        fl.setPopupEnabled(popup != null);
        layer = fl;
      } else if (type.equals("CIMGroupLayer")) {
        GroupLayer group = new GroupLayer();
        group.getLayers().addAll(layers(d.optJSONArray("layers")));
        layer = group;
      } else if (type.equals("CIMVectorTileLayer")) {
        layer = new ArcGISVectorTiledLayer(d.getString("url"));
      } else {
        throw new IllegalArgumentException("Unsupported layer type " + type);
      }
      layer.setName(d.optString("name"));
      layer.setId(d.optString("id", d.optString("uRI")));
      layer.setDescription(d.optString("description", ""));
      layer.setVisible(d.optBoolean("visibility", true));
      layer.setMinScale(d.optDouble("minScale", 0));
      layer.setMaxScale(d.optDouble("maxScale", 0));
      return layer;
    }

    /** The definition's "popupInfo"; else, for a table whose fields are known, all its fields titled by the display field. */
    private PopupDefinition popup(JSONObject d, FeatureTable table, JSONObject featureTable) {
      JSONObject info = d.optJSONObject("popupInfo");
      if (info != null) return new PopupDefinition(info);
      if (table == null || table.getFields().isEmpty()) return null;
      return new PopupDefinition(table.getFields(), featureTable == null ? null : featureTable.optString("displayField", null));
    }

    private FeatureTable table(JSONObject d) throws JSONException {
      String name = d.optString("name");
      JSONObject ft = d.optJSONObject("featureTable");
      JSONObject connection = ft == null ? null : ft.optJSONObject("dataConnection");
      if (connection == null) throw new IllegalArgumentException("No data connection for " + name);
      String factory = connection.optString("workspaceFactory");
      String dataset = connection.optString("dataset");
      FeatureTable table;
      if (factory.equals("JSON")) {
        byte[] data = find(dataset);
        if (data == null) throw new IllegalArgumentException("No data file " + dataset);
        table = FeatureJson.createTable(name, new JSONObject(text(data)));
      } else if (factory.equals("FeatureService")) {
        String url = connection.optString("workspaceConnectionString").replaceFirst("^URL=", "");
        table = new ServiceFeatureTable(url.endsWith("/") ? url + dataset : url + "/" + dataset);
      } else {
        throw new IllegalArgumentException("Unsupported workspace " + factory + " for " + name);
      }
      table.setDisplayName(name);
      tablesByName.put(name, table);
      return table;
    }

    private byte[] find(String file) {
      byte[] data = entries.get(dir + file);
      return data != null ? data : entries.get(file);
    }

    private TransportationNetworkDataset network(String file) throws JSONException {
      byte[] data = find(file);
      if (data == null) throw new IllegalArgumentException("No network file " + file);
      JSONObject json = new JSONObject(text(data));
      Map<String, FeatureTable> sources = new LinkedHashMap<>();
      JSONArray edges = json.optJSONArray("edgeSources");
      for (int i = 0; edges != null && i < edges.length(); i++) {
        String name = edges.getString(i);
        FeatureTable table = tablesByName.get(name);
        if (table == null) {
          byte[] own = find(name + ".json");
          if (own == null) throw new IllegalArgumentException("No edge source " + name);
          table = FeatureJson.createTable(name, new JSONObject(text(own)));
        }
        sources.put(name, table);
      }
      return new TransportationNetworkDataset(json.optString("name", file), json, sources);
    }
  }
}
