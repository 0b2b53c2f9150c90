// Stand-in for the mapping SDK (com.esri.arcgisruntime): a credential for a portal or service, with its JSON form.
package com.esri.arcgisruntime.security;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON forms: {"username","password"?,"token"?,"expiration"?,"token_service_url"?} (UserCredential),
 * {"username","access_token","refresh_token","expiration"} (OAuthTokenCredential), {"certificate_alias"}
 * (CertificateCredential).
 */
public abstract class Credential {
  String username;

  Credential(String username) { this.username = username; }

  public String getUsername() { return username; }

  public String toJson() {
    try {
      return json().toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  abstract JSONObject json() throws JSONException;

  /** The token to send with a request to that URL, or null (may ask the token service). */
  abstract String token(String url) throws Exception;

  /** Drops a token the server refused, so that the next request gets a new one. */
  void forgetToken() {}

  public static Credential fromJson(String json) {
    try {
      JSONObject o = new JSONObject(json);
      String username = o.isNull("username") ? null : o.optString("username", null);
      if (o.has("certificate_alias")) return new CertificateCredential(o.getString("certificate_alias"));
      if (o.has("refresh_token") || o.has("access_token")) {
        return new OAuthTokenCredential(username, o.optString("access_token", null), o.optString("refresh_token", null), o.optLong("expiration"));
      }
      UserCredential c = new UserCredential(username, o.isNull("password") ? null : o.optString("password", null));
      c.token = o.isNull("token") ? null : o.optString("token", null);
      c.expiration = o.optLong("expiration");
      c.tokenServiceUrl = o.isNull("token_service_url") ? null : o.optString("token_service_url", null);
      return c;
    } catch (JSONException e) {
      throw new IllegalArgumentException("Invalid credential JSON: " + e.getMessage(), e);
    }
  }

  static JSONObject put(JSONObject o, String key, Object value) throws JSONException {
    return o.put(key, value == null ? JSONObject.NULL : value);
  }
}
