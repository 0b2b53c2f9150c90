// Stand-in for the mapping SDK (com.esri.arcgisruntime): a geometry with a symbol or attributes, shown in a graphics overlay (not drawn).
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.symbology.Symbol;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Graphic {
  private final Geometry geometry;
  private final Symbol symbol;
  private final Map<String, Object> attributes = new LinkedHashMap<>();
  private int zIndex;

  public Graphic(Geometry geometry, Symbol symbol) {
    this.geometry = geometry;
    this.symbol = symbol;
  }

  /** Attribute values may be text, numbers, booleans, dates, UUIDs or null; others (blobs) throw IllegalArgumentException. */
  public Graphic(Geometry geometry, Map<String, Object> attributes) {
    this.geometry = geometry;
    this.symbol = null;
    for (Map.Entry<String, Object> e : attributes.entrySet()) {
      Object v = e.getValue();
      if (v != null && !(v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Calendar
          || v instanceof Date || v instanceof UUID)) {
        throw new IllegalArgumentException("Unsupported attribute type for " + e.getKey() + ": " + v.getClass().getSimpleName());
      }
      this.attributes.put(e.getKey(), v);
    }
  }

  public Geometry getGeometry() { return geometry; }

  public Symbol getSymbol() { return symbol; }

  public Map<String, Object> getAttributes() { return attributes; }

  public int getZIndex() { return zIndex; }

  public void setZIndex(int zIndex) { this.zIndex = zIndex; }
}
