// Stand-in for the mapping SDK (com.esri.arcgisruntime): an OAuth access token (only restored from JSON; no OAuth sign-in here).
package com.esri.arcgisruntime.security;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthTokenCredential extends Credential {
  private final String accessToken;
  private final String refreshToken;
  private final long expiration;

  OAuthTokenCredential(String username, String accessToken, String refreshToken, long expiration) {
    super(username);
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.expiration = expiration;
  }

  public String getAccessToken() { return accessToken; }

  @Override JSONObject json() throws JSONException {
    JSONObject o = put(new JSONObject(), "username", username);
    put(o, "access_token", accessToken);
    put(o, "refresh_token", refreshToken);
    return o.put("expiration", expiration);
  }

  @Override String token(String url) { return accessToken; }
}
