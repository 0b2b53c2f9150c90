// Stand-in for the mapping SDK (com.esri.arcgisruntime): base of all geometries.
package com.esri.arcgisruntime.geometry;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Geometry {
  final SpatialReference spatialReference;

  Geometry(SpatialReference spatialReference) { this.spatialReference = spatialReference; }

  public abstract GeometryType getGeometryType();

  public abstract Envelope getExtent();

  public abstract boolean isEmpty();

  public abstract boolean hasZ();

  public SpatialReference getSpatialReference() { return spatialReference; }

  /** Same shape in another spatial reference (no reprojection of coordinates). */
  abstract Geometry withSpatialReference(SpatialReference sr);

  /** The geometry's JSON: {"x","y","z"?} / {"points"} / {"paths"} / {"rings"} / {"xmin",...}, with "spatialReference". */
  public String toJson() { return GeometryJson.toJsonObject(this).toString(); }

  public static Geometry fromJson(String json) {
    try {
      return GeometryJson.fromJsonObject(new JSONObject(json), null);
    } catch (JSONException e) {
      throw new IllegalArgumentException("Invalid geometry JSON", e);
    }
  }
}
