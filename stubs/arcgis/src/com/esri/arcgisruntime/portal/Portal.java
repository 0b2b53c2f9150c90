// Stand-in for the mapping SDK (com.esri.arcgisruntime): a portal reached over HTTP (sharing REST API).
package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.security.Credential;
import com.esri.arcgisruntime.security.RemoteResource;
import com.esri.arcgisruntime.security.Requests;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loading reads portals/self with the credential set, or (loginRequired, or a portal closed to anonymous
 * users) the one the credential cache holds for this URL or the challenge handler gives; a credential that
 * loads the portal goes into the cache.
 */
public class Portal extends RemoteLoadable implements RemoteResource {
  private final String uri;
  private final boolean loginRequired;
  private volatile Credential credential;
  private volatile PortalUser user;
  private volatile PortalInfo portalInfo;
  private volatile RequestConfiguration requestConfiguration = new RequestConfiguration();

  public Portal(String url, boolean loginRequired) {
    this.uri = url;
    this.loginRequired = loginRequired;
  }

  @Override public String getUri() { return uri; }

  public Credential getCredential() { return credential; }

  public void setCredential(Credential credential) { this.credential = credential; }

  /** The signed-in user once loaded with a credential, else null. */
  public PortalUser getUser() { return user; }

  public PortalInfo getPortalInfo() { return portalInfo; }

  public RequestConfiguration getRequestConfiguration() { return requestConfiguration; }

  public void setRequestConfiguration(RequestConfiguration requestConfiguration) { this.requestConfiguration = requestConfiguration; }

  @Override void load() throws Exception {
    Requests.Reply reply = Requests.send(this, credential, requestConfiguration, loginRequired, rest("portals/self"),
        Collections.<String, String>emptyMap(), false);
    JSONObject self = reply.json();
    if (reply.credential == null && "private".equals(self.optString("access"))) {
      // a portal closed to anonymous users needs a sign-in even when none was asked for
      reply = Requests.send(this, null, requestConfiguration, true, rest("portals/self"), Collections.<String, String>emptyMap(), false);
      self = reply.json();
    }
    Credential c = reply.credential;
    PortalUser u = null;
    if (c != null) {
      JSONObject userJson = self.optJSONObject("user");
      if (userJson == null) userJson = Requests.send(this, c, requestConfiguration, false, rest("community/self"),
          Collections.<String, String>emptyMap(), false).json();
      u = new PortalUser(this, userJson);
    }
    portalInfo = new PortalInfo(this, self);
    credential = c;
    user = u;
    if (c != null && !isCancelled()) Requests.cache(uri, c);
  }

  /** BASE/sharing/rest/PATH of this portal. */
  String rest(String path) { return uri.replaceAll("/+$", "") + "/sharing/rest/" + path; }

  /** A request with this portal's credential. */
  Requests.Reply request(String url, Map<String, String> params, boolean post) throws Exception {
    return Requests.send(this, credential, requestConfiguration, false, url, params, post);
  }

  /** A GET with this portal's credential whose body is handed over as it arrives. */
  InputStream stream(String url) throws Exception {
    return Requests.send(this, credential, requestConfiguration, false, url, Collections.<String, String>emptyMap(), false, true).stream;
  }

  /** Items matching the parameters, one page (start, limit) in the given order. */
  public ListenableFuture<PortalQueryResultSet<PortalItem>> findItemsAsync(PortalQueryParameters parameters) {
    return Requests.async(() -> {
      Map<String, String> p = new LinkedHashMap<>();
      String q = parameters.getQuery();
      PortalInfo info = portalInfo;
      if (!parameters.isCanSearchPublic() && info != null && info.getOrganizationId() != null) {
        q = (q.isEmpty() ? "" : "(" + q + ") AND ") + "orgid:" + info.getOrganizationId();
      }
      p.put("q", q);
      p.put("start", Integer.toString(parameters.getStartIndex()));
      p.put("num", Integer.toString(parameters.getLimit()));
      if (parameters.getSortField() != null) p.put("sortField", parameters.getSortField());
      if (parameters.getSortOrder() != null) p.put("sortOrder", parameters.getSortOrder() == PortalQueryParameters.SortOrder.DESCENDING ? "desc" : "asc");
      JSONObject json = request(rest("search"), p, false).json();
      List<PortalItem> items = new ArrayList<>();
      JSONArray results = json.optJSONArray("results");
      for (int i = 0; results != null && i < results.length(); i++) items.add(new PortalItem(this, results.getJSONObject(i)));
      int next = json.optInt("nextStart", -1);
      return new PortalQueryResultSet<>(items, json.optInt("total", items.size()), next > 0 ? parameters.startingAt(next) : null);
    });
  }

  /** GET of any URL with this portal's credential; the reply text (a JSON error reply fails the future). */
  public ListenableFuture<String> sendRequestAsync(String url) {
    return Requests.async(() -> request(url, Collections.<String, String>emptyMap(), false).text());
  }

  /** POST of any URL (its query kept) with this portal's credential; the reply text. */
  public ListenableFuture<String> postRequestAsync(String url) {
    return Requests.async(() -> request(url, Collections.<String, String>emptyMap(), true).text());
  }
}
