// Stand-in for the mapping SDK (com.esri.arcgisruntime): the organisation information of a portal (portals/self).
package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.security.Requests;
import java.util.Collections;
import org.json.JSONObject;

public final class PortalInfo {
  public enum Access { PUBLIC, PRIVATE }

  private final Portal portal;
  private final JSONObject json;
  private final HelperServices helperServices;

  PortalInfo(Portal portal, JSONObject json) {
    this.portal = portal;
    this.json = json;
    JSONObject helpers = json.optJSONObject("helperServices");
    helperServices = helpers == null ? null : new HelperServices(helpers);
  }

  /** PRIVATE: anonymous users may not use the portal. */
  public Access getAccess() { return "private".equalsIgnoreCase(json.optString("access")) ? Access.PRIVATE : Access.PUBLIC; }

  public String getOrganizationId() { return json.isNull("id") ? null : json.optString("id", null); }

  public boolean isCanSearchPublic() { return json.optBoolean("canSearchPublic", true); }

  public String getPortalName() { return json.optString("portalName", json.optString("name", "")); }

  public HelperServices getHelperServices() { return helperServices; }

  /** The portal's thumbnail (portals/self/resources/NAME); empty when it has none. */
  public ListenableFuture<byte[]> fetchPortalThumbnailAsync() {
    return Requests.async(() -> {
      String name = json.optString("thumbnail", "");
      if (name.isEmpty()) return new byte[0];
      return portal.request(portal.rest("portals/self/resources/" + name), Collections.<String, String>emptyMap(), false).body;
    });
  }
}
