// Stand-in for the mapping SDK (com.esri.arcgisruntime): the challenge handler, OAuth configurations and the credential cache.
package com.esri.arcgisruntime.security;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AuthenticationManager {
  private static volatile AuthenticationChallengeHandler challengeHandler;
  private static final List<OAuthConfiguration> oAuthConfigurations = new CopyOnWriteArrayList<>();

  private AuthenticationManager() {}

  /** The handler asked when a request needs a credential; with none, such requests fail. */
  public static void setAuthenticationChallengeHandler(AuthenticationChallengeHandler handler) { challengeHandler = handler; }

  public static AuthenticationChallengeHandler getAuthenticationChallengeHandler() { return challengeHandler; }

  /** Kept (one per portal URL); sign-in still goes through user-credential challenges here. */
  public static void addOAuthConfiguration(OAuthConfiguration configuration) {
    for (OAuthConfiguration c : oAuthConfigurations) {
      if (c.getPortalUrl() != null && c.getPortalUrl().equalsIgnoreCase(configuration.getPortalUrl())) oAuthConfigurations.remove(c);
    }
    oAuthConfigurations.add(configuration);
  }

  /** Credentials that loaded a portal, by the portal's URL. JSON: [{"serverContext":URL,"credential":"<credential JSON>"}]. */
  public static final class CredentialCache {
    public interface CredentialCacheChangedListener {
      void credentialCacheChanged();
    }

    private static final Map<String, Credential> credentials = new LinkedHashMap<>();
    private static final List<CredentialCacheChangedListener> listeners = new CopyOnWriteArrayList<>();

    private CredentialCache() {}

    public static String toJson() {
      JSONArray array = new JSONArray();
      try {
        synchronized (credentials) {
          for (Map.Entry<String, Credential> e : credentials.entrySet()) {
            array.put(new JSONObject().put("serverContext", e.getKey()).put("credential", e.getValue().toJson()));
          }
        }
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
      return array.toString();
    }

    /** Adds the credentials of a toJson() string; throws IllegalArgumentException when it is not one. */
    public static void restoreFromJson(String json) {
      List<Object[]> read = new ArrayList<>();
      try {
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
          JSONObject o = array.getJSONObject(i);
          read.add(new Object[] {o.getString("serverContext"), Credential.fromJson(o.getString("credential"))});
        }
      } catch (JSONException e) {
        throw new IllegalArgumentException("Invalid credential cache JSON: " + e.getMessage(), e);
      }
      synchronized (credentials) {
        for (Object[] e : read) credentials.put((String) e[0], (Credential) e[1]);
      }
      changed();
    }

    public static void clear() {
      synchronized (credentials) {
        credentials.clear();
      }
      changed();
    }

    public static void addCredentialCacheChangedListener(CredentialCacheChangedListener listener) { listeners.add(listener); }

    public static boolean removeCredentialCacheChangedListener(CredentialCacheChangedListener listener) { return listeners.remove(listener); }

    static void add(String serverContext, Credential credential) {
      synchronized (credentials) {
        if (credentials.get(serverContext) == credential) return;
        credentials.put(serverContext, credential);
      }
      changed();
    }

    /** The credential kept for the server context the URL starts with, else one of the same scheme, host and port. */
    static Credential find(String url) {
      String u = url.toLowerCase(Locale.ROOT);
      synchronized (credentials) {
        for (Map.Entry<String, Credential> e : credentials.entrySet()) {
          String context = e.getKey().toLowerCase(Locale.ROOT).replaceAll("/+$", "");
          if (u.equals(context) || u.startsWith(context + "/") || u.startsWith(context + "?")) return e.getValue();
        }
        for (Map.Entry<String, Credential> e : credentials.entrySet()) {
          if (Requests.origin(e.getKey()).equals(Requests.origin(url))) return e.getValue();
        }
      }
      return null;
    }

    private static void changed() {
      for (CredentialCacheChangedListener l : listeners) l.credentialCacheChanged();
    }
  }
}
