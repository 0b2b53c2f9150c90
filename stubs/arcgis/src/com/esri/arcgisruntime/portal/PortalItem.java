// Stand-in for the mapping SDK (com.esri.arcgisruntime): an item of a portal (content/items/ID), its data and thumbnail.
package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.security.Requests;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import org.json.JSONObject;

public class PortalItem extends RemoteLoadable {
  public enum Type { WEBMAP, MOBILE_MAP_PACKAGE, UNKNOWN }

  private final Portal portal;
  private final String itemId;
  private volatile JSONObject json;

  public PortalItem(Portal portal, String itemId) {
    this.portal = portal;
    this.itemId = itemId;
  }

  /** An item of search results: its properties are there already. */
  PortalItem(Portal portal, JSONObject json) {
    this(portal, json.optString("id"));
    this.json = json;
  }

  @Override void load() throws Exception {
    if (json != null) return;
    if (portal == null) throw new ArcGISRuntimeException(3, "The item has no portal.", "", null);
    portal.ensureLoaded();
    json = portal.request(portal.rest("content/items/" + itemId), Collections.<String, String>emptyMap(), false).json();
  }

  public String getItemId() { return itemId; }

  private String text(String key) {
    JSONObject j = json;
    return j == null || j.isNull(key) ? null : j.optString(key, null);
  }

  public String getTitle() { return text("title"); }

  public String getName() { return text("name"); }

  public Type getType() {
    String type = text("type");
    if ("Web Map".equalsIgnoreCase(type)) return Type.WEBMAP;
    if ("Mobile Map Package".equalsIgnoreCase(type)) return Type.MOBILE_MAP_PACKAGE;
    return Type.UNKNOWN;
  }

  /** Last change (epoch ms "modified"), or null before loading. */
  public Calendar getModified() {
    JSONObject j = json;
    if (j == null || !j.has("modified")) return null;
    Calendar c = new GregorianCalendar();
    c.setTimeInMillis(j.optLong("modified"));
    return c;
  }

  /** Byte length of the item's data. */
  public long getSize() {
    JSONObject j = json;
    return j == null ? 0 : j.optLong("size", 0);
  }

  public String getServiceUrl() { return text("url"); }

  public String getThumbnailFileName() { return text("thumbnail"); }

  /** The item's data (a map package's bytes), handed over as it arrives; closing the stream ends the download. */
  public ListenableFuture<InputStream> fetchDataAsync() {
    return Requests.async(() -> portal.stream(portal.rest("content/items/" + itemId + "/data")));
  }

  /** The thumbnail's bytes; empty when the item has none. */
  public ListenableFuture<byte[]> fetchThumbnailAsync() {
    return Requests.async(() -> {
      String name = getThumbnailFileName();
      if (name == null || name.isEmpty()) return new byte[0];
      return portal.request(portal.rest("content/items/" + itemId + "/info/" + name), Collections.<String, String>emptyMap(), false).body;
    });
  }
}
