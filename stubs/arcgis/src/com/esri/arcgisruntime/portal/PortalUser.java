// Stand-in for the mapping SDK (com.esri.arcgisruntime): a user of a portal (community/users/NAME).
package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.security.Requests;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class PortalUser extends RemoteLoadable {
  public enum Role { USER, PUBLISHER, ADMIN }

  private final Portal portal;
  private final String requestedName;
  private volatile JSONObject json;

  public PortalUser(Portal portal, String username) {
    this.portal = portal;
    this.requestedName = username;
  }

  /** The signed-in user as portals/self or community/self describes it. */
  PortalUser(Portal portal, JSONObject json) {
    this(portal, json.optString("username"));
    this.json = json;
  }

  @Override void load() throws Exception {
    if (json != null) return;
    json = portal.request(portal.rest("community/users/" + requestedName), Collections.<String, String>emptyMap(), false).json();
  }

  private String text(String key) {
    JSONObject j = json;
    return j == null || j.isNull(key) ? null : j.optString(key, null);
  }

  public String getUsername() { return text("username"); }

  public String getFullName() { return text("fullName"); }

  public String getEmail() { return text("email"); }

  /** org_admin, org_publisher, other roles USER; null before loading. */
  public Role getRole() {
    String role = text("role");
    if (role == null) return null;
    return role.equals("org_admin") ? Role.ADMIN : role.equals("org_publisher") ? Role.PUBLISHER : Role.USER;
  }

  public List<PortalPrivilege> getPrivileges() {
    List<PortalPrivilege> list = new ArrayList<>();
    JSONObject j = json;
    JSONArray a = j == null ? null : j.optJSONArray("privileges");
    for (int i = 0; a != null && i < a.length(); i++) list.add(new PortalPrivilege(a.optString(i)));
    return list;
  }

  public String getThumbnailFileName() { return text("thumbnail"); }

  /** The user's thumbnail (community/users/NAME/info/FILE); empty when there is none. */
  public ListenableFuture<byte[]> fetchThumbnailAsync() {
    return Requests.async(() -> {
      String name = getThumbnailFileName();
      if (name == null || name.isEmpty()) return new byte[0];
      return portal.request(portal.rest("community/users/" + getUsername() + "/info/" + name), Collections.<String, String>emptyMap(), false).body;
    });
  }
}
