// Stand-in for the mapping SDK (com.esri.arcgisruntime): a username and password, exchanged for a token at the token service.
package com.esri.arcgisruntime.security;

import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCredential extends Credential {
  private static final long TOKEN_MINUTES = 120;

  private final String password;
  String token;
  long expiration;
  String tokenServiceUrl;

  public UserCredential(String username, String password) {
    super(username);
    this.password = password;
  }

  @Override JSONObject json() throws JSONException {
    JSONObject o = put(new JSONObject(), "username", username);
    put(o, "password", password);
    put(o, "token", token);
    o.put("expiration", expiration);
    return put(o, "token_service_url", tokenServiceUrl);
  }

  /** The kept token while it has a minute left, else a new one from the token service (generateToken). */
  @Override synchronized String token(String url) throws Exception {
    if (token != null && expiration > System.currentTimeMillis() + 60_000L) return token;
    if (password == null) return token;
    if (tokenServiceUrl == null) tokenServiceUrl = Requests.tokenServiceUrl(url);
    Map<String, String> p = new LinkedHashMap<>();
    p.put("username", username == null ? "" : username);
    p.put("password", password);
    p.put("expiration", Long.toString(TOKEN_MINUTES));
    p.put("f", "json");
    JSONObject reply = Requests.json(Requests.fetch(tokenServiceUrl, p, true));
    token = reply.getString("token");
    expiration = reply.optLong("expires", System.currentTimeMillis() + TOKEN_MINUTES * 60_000L);
    return token;
  }

  @Override synchronized void forgetToken() {
    if (password != null) token = null;
  }
}
