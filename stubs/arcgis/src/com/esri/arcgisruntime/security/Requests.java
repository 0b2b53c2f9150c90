// Stand-in for the mapping SDK (com.esri.arcgisruntime): HTTP requests with tokens and authentication challenges, on a background thread.
package com.esri.arcgisruntime.security;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import com.esri.arcgisruntime.io.HttpResponseException;
import com.esri.arcgisruntime.io.JsonEmbeddedException;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.security.AuthenticationManager.CredentialCache;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Used by the portal and feature-service classes of this stand-in. */
public final class Requests {
  private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "arcgis-request");
    t.setDaemon(true);
    return t;
  });

  private static final Map<String, String> OWNING_SYSTEMS = new ConcurrentHashMap<>();

  private Requests() {}

  /**
   * The body of a reply and the credential that was accepted (null: none was needed). A streamed reply
   * (send with stream) has its body as it arrives in stream, and body null, unless the reply is JSON.
   */
  public static final class Reply {
    public final byte[] body;
    public final Credential credential;
    public final InputStream stream;

    Reply(byte[] body, Credential credential, InputStream stream) {
      this.body = body;
      this.credential = credential;
      this.stream = stream;
    }

    public String text() { return new String(body, StandardCharsets.UTF_8); }

    public JSONObject json() throws JSONException { return new JSONObject(text()); }
  }

  /** Keeps the credential that loaded the portal at that URL (AuthenticationManager.CredentialCache). */
  public static void cache(String portalUrl, Credential credential) { CredentialCache.add(portalUrl, credential); }

  /**
   * The cached credential for that URL's server, else, for a service of a server federated with a portal (its rest/info
   * names the portal as owningSystemUrl), the portal's; or null.
   */
  public static Credential cached(String url) {
    Credential credential = CredentialCache.find(url);
    if (credential != null) return credential;
    String owner = owningSystem(url);
    return owner == null ? null : CredentialCache.find(owner);
  }

  /** The owningSystemUrl of a service URL's server (…/rest/info, asked once per server); null when it names none. */
  private static String owningSystem(String url) {
    int i = url.toLowerCase(Locale.ROOT).indexOf("/rest/services");
    if (i < 0) return null;
    String info = url.substring(0, i) + "/rest/info";
    String owner = OWNING_SYSTEMS.get(info);
    if (owner == null) {
      try {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("f", "json");
        owner = json(fetch(info, p, false)).optString("owningSystemUrl", "");
      } catch (Exception e) {
        return null;
      }
      OWNING_SYSTEMS.put(info, owner);
    }
    return owner.isEmpty() ? null : owner;
  }

  public static void background(Runnable work) { BACKGROUND.execute(work); }

  /** Whether a request is out (the phone's clock waits for it as real time would pass). */
  public static boolean busy() { return ((ThreadPoolExecutor) BACKGROUND).getActiveCount() > 0; }

  /** A future completed on a background thread; errors come wrapped in an ArcGISRuntimeException. */
  public static <T> ListenableFuture<T> async(Callable<T> work) {
    SettableListenableFuture<T> future = new SettableListenableFuture<>();
    BACKGROUND.execute(() -> {
      try {
        future.set(work.call());
      } catch (Throwable t) {
        future.setException(ArcGISRuntimeException.wrap(t));
      }
    });
    return future;
  }

  /** GET (params in the query) or POST (params as a form body); an HTTP error status throws HttpResponseException. */
  public static byte[] fetch(String url, Map<String, String> params, boolean post) throws IOException, HttpResponseException {
    try (InputStream in = open(url, params, post)) {
      return in.readAllBytes();
    }
  }

  /** A reply's body as the connection receives it; closing it ends the connection. */
  private static final class Body extends FilterInputStream {
    private final HttpURLConnection connection;

    Body(HttpURLConnection connection) throws IOException {
      super(connection.getInputStream());
      this.connection = connection;
    }

    boolean isJson() {
      String type = connection.getContentType();
      return type != null && type.toLowerCase(Locale.ROOT).contains("json");
    }

    @Override public void close() throws IOException {
      try {
        super.close();
      } finally {
        connection.disconnect();
      }
    }
  }

  /** As fetch, but the body comes as it arrives, once the status has come. */
  private static Body open(String url, Map<String, String> params, boolean post) throws IOException, HttpResponseException {
    StringBuilder form = new StringBuilder();
    for (Map.Entry<String, String> e : params.entrySet()) {
      if (form.length() > 0) form.append('&');
      form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
    }
    String target = post || form.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + form;
    HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
    try {
      c.setConnectTimeout(15_000);
      c.setReadTimeout(60_000);
      if (post) {
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
          out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = c.getResponseCode();
      if (status >= 400) {
        throw new HttpResponseException(status, c.getResponseMessage() == null ? "HTTP " + status : c.getResponseMessage());
      }
      return new Body(c);
    } catch (IOException | RuntimeException e) {
      c.disconnect();
      throw e;
    }
  }

  /** The JSON object of a reply; a {"error":{"code","message","details"}} reply throws JsonEmbeddedException. */
  public static JSONObject json(byte[] body) throws JsonEmbeddedException, JSONException {
    checkError(body);
    return new JSONObject(new String(body, StandardCharsets.UTF_8));
  }

  static void checkError(byte[] body) throws JsonEmbeddedException {
    int i = 0;
    while (i < body.length && Character.isWhitespace(body[i])) i++;
    if (i >= body.length || body[i] != '{') return;
    JSONObject error;
    try {
      error = new JSONObject(new String(body, StandardCharsets.UTF_8)).optJSONObject("error");
    } catch (JSONException e) {
      return;
    }
    if (error == null) return;
    StringBuilder message = new StringBuilder(error.optString("message", "Error"));
    JSONArray details = error.optJSONArray("details");
    for (int k = 0; details != null && k < details.length(); k++) message.append(' ').append(details.optString(k));
    throw new JsonEmbeddedException(error.optInt("code", 500), message.toString());
  }

  /** scheme://host:port of a URL, in lower case ("" when it is not one). */
  static String origin(String url) {
    try {
      URI u = new URI(url);
      return (u.getScheme() + "://" + u.getHost() + ":" + u.getPort()).toLowerCase(Locale.ROOT);
    } catch (Exception e) {
      return "";
    }
  }

  /** The generateToken URL for a portal URL (…/sharing/rest/…) or a service URL (asked at …/rest/info). */
  static String tokenServiceUrl(String url) throws Exception {
    String lower = url.toLowerCase(Locale.ROOT);
    int i = lower.indexOf("/sharing/rest");
    if (i >= 0) return url.substring(0, i) + "/sharing/rest/generateToken";
    i = lower.indexOf("/rest/services");
    if (i >= 0) {
      Map<String, String> p = new LinkedHashMap<>();
      p.put("f", "json");
      JSONObject auth = json(fetch(url.substring(0, i) + "/rest/info", p, false)).optJSONObject("authInfo");
      if (auth != null && auth.has("tokenServicesUrl")) return auth.getString("tokenServicesUrl");
    }
    return url.replaceAll("/+$", "") + "/sharing/rest/generateToken";
  }

  /**
   * Sends a request for the resource with the credential's token (f=json added). signIn: a credential is
   * needed from the start (the cache's, else one asked from the challenge handler once the portal's info has
   * answered, so an unreachable host fails before anyone is asked to sign in). A refused token is
   * renewed once; when the server wants a sign-in (498, 499, 401, or 403 without a credential, or the token
   * service refuses the credential) the cache is tried, then the challenge handler is asked, unless the
   * configuration says not to issue challenges.
   */
  public static Reply send(RemoteResource resource, Credential credential, RequestConfiguration configuration, boolean signIn,
      String url, Map<String, String> params, boolean post) throws Exception {
    return send(resource, credential, configuration, signIn, url, params, post, false);
  }

  /** As send; stream: a reply other than JSON (which may be an error) is handed over as it arrives (Reply.stream). */
  public static Reply send(RemoteResource resource, Credential credential, RequestConfiguration configuration, boolean signIn,
      String url, Map<String, String> params, boolean post, boolean stream) throws Exception {
    boolean mayChallenge = configuration == null || configuration.isIssueAuthenticationChallenge();
    boolean cacheTried = false;
    if (credential == null && signIn) {
      cacheTried = true;
      credential = cached(url);
      if (credential == null) {
        fetch(url.replaceFirst("(?i)/sharing/rest/.*", "/sharing/rest/info"), Collections.singletonMap("f", "json"), false);
        if (!mayChallenge) throw new JsonEmbeddedException(499, "Token Required");
        credential = challenge(resource, null, 0);
      }
    }
    int failures = 0;
    boolean renewed = false;
    while (true) {
      Exception refused = null;
      String token = null;
      try {
        if (credential != null) token = credential.token(url);
      } catch (JsonEmbeddedException e) {
        refused = e; // the token service refused the credential (e.g. wrong username or password)
      }
      if (refused == null) {
        try {
          Map<String, String> p = new LinkedHashMap<>(params);
          if (!p.containsKey("f")) p.put("f", "json");
          if (token != null) p.put("token", token);
          Body in = open(url, p, post);
          if (stream && !in.isJson()) return new Reply(null, credential, in);
          byte[] body;
          try (InputStream all = in) {
            body = all.readAllBytes();
          }
          checkError(body);
          return new Reply(body, credential, stream ? new ByteArrayInputStream(body) : null);
        } catch (JsonEmbeddedException e) {
          int code = e.getCode();
          if (code == 498 && credential != null && !renewed) {
            renewed = true;
            credential.forgetToken();
            continue;
          }
          if (!(code == 499 || code == 498 || code == 401 || (code == 403 && credential == null))) throw e;
          refused = e;
        }
      }
      renewed = false;
      if (!cacheTried) {
        cacheTried = true;
        Credential cached = cached(url);
        if (cached != null && cached != credential) {
          credential = cached;
          continue;
        }
      }
      if (!mayChallenge) throw refused;
      if (credential != null) failures++;
      credential = challenge(resource, refused, failures);
    }
  }

  private static Credential challenge(RemoteResource resource, Exception cause, int failureCount) throws Exception {
    Exception error = cause != null ? cause : new JsonEmbeddedException(499, "Token Required");
    AuthenticationChallengeHandler handler = AuthenticationManager.getAuthenticationChallengeHandler();
    if (handler == null) throw error;
    AuthenticationChallengeResponse response = handler.handleChallenge(new AuthenticationChallenge(
        AuthenticationChallenge.Type.USER_CREDENTIAL_CHALLENGE, resource, ArcGISRuntimeException.wrap(error), failureCount));
    if (response != null && response.getException() != null) throw response.getException();
    if (response != null && response.getAction() == AuthenticationChallengeResponse.Action.CONTINUE_WITH_CREDENTIAL
        && response.getParameter() instanceof Credential) {
      return (Credential) response.getParameter();
    }
    throw new ArcGISRuntimeException(17, "User canceled the authentication challenge.", "", error);
  }
}
