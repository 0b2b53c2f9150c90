// Stand-in for the mapping SDK (com.esri.arcgisruntime): geometry JSON reading and writing (also used by the data package and other stand-in parts).
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeometryJson {
  private GeometryJson() {}

  /** Reads {"x","y","z"?} / {"points"} / {"paths"} / {"rings"} / {"xmin",..}; the object's own spatialReference wins over defaultSr. */
  public static Geometry fromJsonObject(JSONObject json, SpatialReference defaultSr) {
    SpatialReference sr = defaultSr;
    JSONObject srJson = json.optJSONObject("spatialReference");
    if (srJson != null) {
      int wkid = srJson.optInt("latestWkid", srJson.optInt("wkid", 0));
      if (wkid != 0) sr = SpatialReference.create(wkid);
    }
    try {
      if (json.has("x")) {
        return new Point(number(json, "x"), number(json, "y"), json.has("z") ? number(json, "z") : Double.NaN, sr);
      }
      if (json.has("points")) return new Multipoint(points(json.getJSONArray("points"), sr), sr);
      if (json.has("paths")) return new Polyline(parts(json.getJSONArray("paths"), sr), sr);
      if (json.has("rings")) return new Polygon(parts(json.getJSONArray("rings"), sr), sr);
      if (json.has("xmin")) {
        return new Envelope(number(json, "xmin"), number(json, "ymin"), number(json, "xmax"), number(json, "ymax"),
            json.has("zmin") ? number(json, "zmin") : Double.NaN, json.has("zmax") ? number(json, "zmax") : Double.NaN, sr);
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException("Invalid geometry JSON", e);
    }
    throw new IllegalArgumentException("Unknown geometry JSON: " + json);
  }

  private static double number(JSONObject json, String key) {
    Object v = json.opt(key);
    if (v instanceof Number) return ((Number) v).doubleValue();
    if (v instanceof String) {
      try { return Double.parseDouble((String) v); } catch (NumberFormatException e) { return Double.NaN; }
    }
    return Double.NaN;
  }

  private static List<List<Point>> parts(JSONArray array, SpatialReference sr) throws JSONException {
    List<List<Point>> parts = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) parts.add(points(array.getJSONArray(i), sr));
    return parts;
  }

  private static List<Point> points(JSONArray array, SpatialReference sr) throws JSONException {
    List<Point> points = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      JSONArray c = array.getJSONArray(i);
      points.add(new Point(c.getDouble(0), c.getDouble(1), c.length() > 2 && !c.isNull(2) ? c.getDouble(2) : Double.NaN, sr));
    }
    return points;
  }

  public static JSONObject toJsonObject(Geometry geometry) {
    try {
      JSONObject json = new JSONObject();
      if (geometry instanceof Point) {
        Point p = (Point) geometry;
        json.put("x", p.isEmpty() ? JSONObject.NULL : p.getX());
        json.put("y", p.isEmpty() ? JSONObject.NULL : p.getY());
        if (p.hasZ()) json.put("z", p.getZ());
      } else if (geometry instanceof Envelope) {
        Envelope e = (Envelope) geometry;
        json.put("xmin", num(e.getXMin())).put("ymin", num(e.getYMin())).put("xmax", num(e.getXMax())).put("ymax", num(e.getYMax()));
        if (e.hasZ()) json.put("zmin", e.zMin()).put("zmax", e.zMax());
      } else if (geometry instanceof Multipoint) {
        Multipoint m = (Multipoint) geometry;
        if (m.hasZ()) json.put("hasZ", true);
        json.put("points", coords(m.points, m.hasZ()));
      } else {
        Multipart m = (Multipart) geometry;
        if (m.hasZ()) json.put("hasZ", true);
        JSONArray parts = new JSONArray();
        for (List<Point> part : m.parts) parts.put(coords(part, m.hasZ()));
        json.put(geometry instanceof Polygon ? "rings" : "paths", parts);
      }
      if (geometry.getSpatialReference() != null) {
        json.put("spatialReference", new JSONObject().put("wkid", geometry.getSpatialReference().getWkid()));
      }
      return json;
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Object num(double v) { return Double.isNaN(v) ? JSONObject.NULL : (Object) v; }

  private static JSONArray coords(List<Point> points, boolean z) throws JSONException {
    JSONArray array = new JSONArray();
    for (Point p : points) {
      JSONArray c = new JSONArray().put(p.getX()).put(p.getY());
      if (z) c.put(p.hasZ() ? (Object) p.getZ() : JSONObject.NULL);
      array.put(c);
    }
    return array;
  }
}
