// Stand-in for the portal (sharing REST API) and its hosted feature services, served on loopback from a content folder.
package stubs.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.graph.GraphServer;

/**
 * The portal and feature-service server. Paths: PREFIX/sharing/rest/... for the portal (any PREFIX, e.g.
 * /portal) and .../rest/services/.../NAME/FeatureServer/... for the services in content/services/NAME.
 * "{base}" in content files stands for this server's http://HOST[:PORT], "{today HH:mm}" for that time today. See stubs/portal/README.md.
 * With a key store (system properties portal.keystore, portal.password) the same paths are also served over TLS, on port 443
 * when the HTTP port is 80, else on a free port (portal.tlsPort sets it); "{secureBase}" in portal.json stands for https://HOST[:PORT]
 * then, else for the HTTP base.
 */
public final class PortalServer {
    private static final long TOKEN_MINUTES = 120;

    private final HttpServer server;
    private final HttpsServer secure; // null without a key store
    private final ExecutorService executor;
    private final String base;
    private final String secureBase;
    private final File content;
    private JSONObject portal;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final List<JSONObject> items = new ArrayList<>();
    private final Map<String, byte[]> itemData = new HashMap<>();
    private Map<String, FeatureService> services;
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>(); // token -> {username, expiry ms}

    private PortalServer(int port, File content, File data, String bind) throws IOException {
        this.content = content;
        server = HttpServer.create(new InetSocketAddress(bind, port), 0);
        int actual = server.getAddress().getPort();
        String host = bind.equals("0.0.0.0") ? "127.0.0.1" : bind;
        base = "http://" + host + (actual == 80 ? "" : ":" + actual);
        String keystore = System.getProperty("portal.keystore", "");
        if (keystore.isEmpty()) {
            secure = null;
            secureBase = base;
        } else {
            secure = HttpsServer.create(new InetSocketAddress(bind, Integer.getInteger("portal.tlsPort", actual == 80 ? 443 : 0)), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(GraphServer.sslContext(new File(keystore), System.getProperty("portal.password", "").toCharArray())));
            int tls = secure.getAddress().getPort();
            secureBase = "https://" + host + (tls == 443 ? "" : ":" + tls);
        }
        try {
            load(data);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        if (secure != null) {
            secure.setExecutor(executor);
            secure.createContext("/", this::handle);
            secure.start();
        }
    }

    private void load(File data) throws IOException, JSONException {
        portal = new JSONObject(read(new File(content, "portal.json"), base).replace("{secureBase}", secureBase));
        JSONArray u = new JSONArray(read(new File(content, "users.json"), base));
        for (int i = 0; i < u.length(); i++) users.put(u.getJSONObject(i).getString("username").toLowerCase(Locale.US), u.getJSONObject(i));
        JSONArray it = new JSONArray(read(new File(content, "items.json"), base));
        for (int i = 0; i < it.length(); i++) {
            JSONObject item = it.getJSONObject(i);
            if (item.has("package")) {
                byte[] zip = zipFolder(new File(content, item.getString("package")), base);
                itemData.put(item.getString("id"), zip);
                item.put("size", zip.length);
            }
            items.add(item);
        }
        services = FeatureService.loadAll(content, data, base);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static PortalServer start(int port, File content) throws IOException {
        return start(port, content, null, "127.0.0.1");
    }

    /** Starts a server; edits are also written below data (when not null), never into content. */
    public static PortalServer start(int port, File content, File data, String bind) throws IOException {
        return new PortalServer(port, content, data, bind);
    }

    public int getPort() { return server.getAddress().getPort(); }

    /** http://HOST[:PORT], without a trailing slash. */
    public String getBaseUrl() { return base; }

    /** The URL a user types to sign in: BASE/portal. */
    public String getPortalUrl() { return base + "/portal"; }

    /** https://HOST[:PORT] of the TLS listener, without a trailing slash; the HTTP base when there is none. */
    public String getSecureBaseUrl() { return secureBase; }

    public void stop() {
        if (secure != null) secure.stop(0);
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Options: --port N (80), --content DIR (stubs/portal/content), --data DIR (none), --bind ADDR (127.0.0.1), --keystore FILE
     * --password P --tlsPort N (TLS, see above); or -Dportal.port= etc.
     */
    public static void main(String[] args) throws IOException {
        Map<String, String> opt = new HashMap<>();
        for (String key : new String[]{"port", "content", "data", "bind"}) {
            String v = System.getProperty("portal." + key);
            if (v != null) opt.put(key, v);
        }
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        for (String key : new String[]{"keystore", "password", "tlsPort"}) if (opt.containsKey(key)) System.setProperty("portal." + key, opt.get(key));
        PortalServer s = start(Integer.parseInt(opt.getOrDefault("port", "80")), new File(opt.getOrDefault("content", "stubs/portal/content")),
                opt.containsKey("data") ? new File(opt.get("data")) : null, opt.getOrDefault("bind", "127.0.0.1"));
        System.out.println("Portal stand-in: " + s.getPortalUrl() + " (feature services under " + s.getBaseUrl() + "/server/rest/services"
                + (s.getSecureBaseUrl().equals(s.getBaseUrl()) ? "" : " and " + s.getSecureBaseUrl() + "/server/rest/services") + ")");
    }

    // ---- files ----

    static String read(File f, String base) throws IOException {
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("{base}", base);
        // "{today HH:mm}" (quoted) becomes that time of the current day, local time, in epoch ms
        Matcher m = Pattern.compile("\"\\{today (\\d\\d:\\d\\d)\\}\"").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) m.appendReplacement(out, Long.toString(LocalDate.now().atTime(LocalTime.parse(m.group(1)))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()));
        return m.appendTail(out).toString();
    }

    static JSONObject readJson(File f, String base) throws IOException {
        try {
            return new JSONObject(read(f, base));
        } catch (JSONException e) {
            throw new IOException(f + ": " + e.getMessage(), e);
        }
    }

    /** Zips a package folder with sorted entries and fixed times, so the same content gives the same bytes. */
    static byte[] zipFolder(File dir, String base) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<File> files = new ArrayList<>();
        collect(dir, files);
        files.sort(Comparator.comparing(File::getPath));
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : files) {
                String name = dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
                ZipEntry entry = new ZipEntry(name);
                entry.setTimeLocal(LocalDateTime.of(2024, 1, 1, 0, 0));
                zip.putNextEntry(entry);
                boolean text = name.endsWith(".json") || name.endsWith(".mapx") || name.endsWith(".pkinfo");
                zip.write(text ? read(f, base).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void collect(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) collect(f, out);
            else out.add(f);
        }
    }

    // ---- HTTP ----

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        static Reply json(Object o) {
            return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static FeatureService.ServiceException error(int code, String message) {
        return new FeatureService.ServiceException(code, message, null);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath();
            String user = user(ex, p, path);
            int sharing = path.toLowerCase(Locale.US).indexOf("/sharing/rest");
            int services = path.toLowerCase(Locale.US).indexOf("/rest/services/");
            if (sharing >= 0) reply = portal(path.substring(sharing + "/sharing/rest".length()), p, user);
            else if (services >= 0) reply = featureServer(path.substring(services + "/rest/services/".length()), p, user);
            else if (path.toLowerCase(Locale.US).endsWith("/rest/info")) reply = Reply.json(serverInfo());
            else reply = new Reply(404, "application/json; charset=utf-8", error(404, "Not found.").toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (FeatureService.ServiceException e) {
            reply = Reply.json(e.toJson());
        } catch (JSONException | IllegalArgumentException e) {
            reply = Reply.json(new FeatureService.ServiceException(400, "Unable to complete operation.", e.getMessage()).toJson());
        } catch (RuntimeException e) {
            reply = new Reply(500, "application/json; charset=utf-8", error(500, String.valueOf(e)).toJson().toString().getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            // in pieces, as a server sends a large body: the client gets its first bytes at once (one write would copy it whole first)
            for (int at = 0; at < reply.body.length; at += 65536) out.write(reply.body, at, Math.min(65536, reply.body.length - at));
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equalsIgnoreCase(ex.getRequestMethod()) && (type == null || type.toLowerCase(Locale.US).contains("x-www-form-urlencoded"))) {
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                parseForm(buf.toString(StandardCharsets.UTF_8), p);
            }
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** The signed-in user named by the request's token (param "token" or an "Authorization: Bearer" header). */
    private String user(HttpExchange ex, Map<String, String> p, String path) throws JSONException {
        String token = p.get("token");
        String v = ex.getRequestHeaders().getFirst("Authorization");
        if ((token == null || token.isEmpty()) && v != null && v.startsWith("Bearer ")) token = v.substring(7).trim();
        if (token == null || token.isEmpty() || path.toLowerCase(Locale.US).endsWith("/generatetoken")) return null;
        String[] entry = tokens.get(token);
        if (entry == null || Long.parseLong(entry[1]) < System.currentTimeMillis()) {
            tokens.remove(token);
            throw error(498, "Invalid token.");
        }
        return entry[0];
    }

    // ---- portal ----

    private Reply portal(String sub, Map<String, String> p, String user) throws IOException, JSONException {
        List<String> seg = new ArrayList<>();
        for (String s : sub.split("/")) if (!s.isEmpty()) seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        String first = seg.isEmpty() ? "" : seg.get(0).toLowerCase(Locale.US);
        if (seg.isEmpty() || first.equals("info")) {
            return Reply.json(new JSONObject().put("currentVersion", portal.optString("currentVersion", "11.1"))
                    .put("authInfo", new JSONObject().put("isTokenBasedSecurity", true).put("tokenServicesUrl", base + "/portal/sharing/rest/generateToken")));
        }
        if (first.equals("generatetoken")) return Reply.json(generateToken(p));
        boolean anonymousAllowed = !"private".equals(portal.optString("access"));
        if (user == null && !anonymousAllowed && !(first.equals("portals") && seg.size() == 2))
            throw error(403, "You do not have permissions to access this resource or perform this operation.");
        String orgId = portal.getString("id");
        if (first.equals("portals") && seg.size() >= 2 && (seg.get(1).equals("self") || seg.get(1).equals(orgId))) {
            if (seg.size() == 2) return Reply.json(portalSelf(user));
            String what = seg.get(2).toLowerCase(Locale.US);
            if (what.equals("subscriptioninfo") && seg.size() == 3) return Reply.json(subscriptionInfo());
            if (what.equals("resources") && seg.size() == 4) return file(seg.get(3));
        }
        if (first.equals("community") && seg.size() == 2 && seg.get(1).equals("self")) {
            if (user == null) throw error(403, "You do not have permissions to access this resource or perform this operation.");
            return Reply.json(userJson(users.get(user), true));
        }
        if (first.equals("community") && seg.size() >= 3 && seg.get(1).equals("users")) {
            JSONObject u = users.get(seg.get(2).toLowerCase(Locale.US));
            if (u == null) throw error(400, "User not found.");
            if (user == null) throw error(403, "You do not have permissions to access this resource or perform this operation.");
            if (seg.size() == 3) return Reply.json(userJson(u, true));
            if (seg.size() == 5 && seg.get(3).equals("info")) return file(seg.get(4));
        }
        if (first.equals("search") && seg.size() == 1) return Reply.json(search(p, user));
        if (first.equals("content") && seg.size() >= 3 && seg.get(1).equals("items")) {
            JSONObject item = item(seg.get(2), user);
            if (seg.size() == 3) return Reply.json(itemJson(item));
            if (seg.size() == 4 && seg.get(3).equals("data")) {
                byte[] data = itemData.get(item.getString("id"));
                return data != null ? new Reply(200, "application/octet-stream", data) : Reply.json(new JSONObject());
            }
            if (seg.size() >= 5 && seg.get(3).equals("info")) return file(seg.get(seg.size() - 1));
        }
        throw error(400, "Invalid URL");
    }

    private JSONObject generateToken(Map<String, String> p) throws JSONException {
        JSONObject u = users.get(p.getOrDefault("username", "").toLowerCase(Locale.US));
        if (u == null || !u.getString("password").equals(p.get("password"))) {
            throw new FeatureService.ServiceException(400, "Unable to generate token.", "Invalid username or password.");
        }
        long minutes = TOKEN_MINUTES;
        try { if (p.containsKey("expiration")) minutes = Long.parseLong(p.get("expiration")); } catch (NumberFormatException ignored) { }
        long expires = System.currentTimeMillis() + minutes * 60_000L;
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new String[]{u.getString("username"), Long.toString(expires)});
        return new JSONObject().put("token", token).put("expires", expires).put("ssl", false);
    }

    private JSONObject portalSelf(String user) throws JSONException {
        JSONObject out = new JSONObject(portal.toString());
        if (!out.has("currentVersion")) out.put("currentVersion", "11.1");
        if (user != null) out.put("user", userJson(users.get(user), true));
        return out;
    }

    /** Stands in for the licence server: it never lists an active "indoors" capability, whatever the content says. */
    private JSONObject subscriptionInfo() throws JSONException {
        return new JSONObject().put("id", portal.getString("id")).put("type", "In House").put("state", "active")
                .put("orgCapabilities", new JSONArray());
    }

    private JSONObject userJson(JSONObject u, boolean withEmail) throws JSONException {
        JSONObject out = new JSONObject(u.toString());
        out.remove("password");
        if (!withEmail) out.remove("email");
        out.put("orgId", portal.getString("id"));
        return out;
    }

    private Reply file(String name) throws IOException {
        File f = new File(new File(content, "thumbnails"), new File(name).getName());
        if (!f.isFile()) throw error(404, "File not found.");
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(f.toPath()));
    }

    // ---- items and search ----

    private boolean visible(JSONObject item, String user) throws JSONException {
        String access = item.optString("access", "private");
        return access.equals("public") || (access.equals("org") && user != null) || item.optString("owner").equalsIgnoreCase(user == null ? "" : user);
    }

    private JSONObject item(String id, String user) throws JSONException {
        for (JSONObject item : items) {
            if (!item.getString("id").equals(id)) continue;
            if (visible(item, user)) return item;
            throw user == null ? error(499, "Token Required") : error(403, "You do not have permissions to access this resource or perform this operation.");
        }
        throw error(400, "Item does not exist or is inaccessible.");
    }

    private JSONObject itemJson(JSONObject item) throws JSONException {
        JSONObject out = new JSONObject(item.toString());
        out.remove("package");
        out.put("orgId", portal.getString("id"));
        if (!out.has("size")) out.put("size", -1);
        return out;
    }

    private JSONObject search(Map<String, String> p, String user) throws JSONException {
        String q = p.getOrDefault("q", "");
        String filter = p.getOrDefault("filter", "");
        Query query = new Query(q.trim().isEmpty() ? filter : filter.trim().isEmpty() ? q : "(" + q + ") AND (" + filter + ")");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject item : items) if (visible(item, user) && query.test(item, portal.getString("id"))) hits.add(item);
        String sortField = p.getOrDefault("sortField", "");
        if (!sortField.isEmpty()) {
            String key = sortField.equalsIgnoreCase("modified") || sortField.equalsIgnoreCase("created") ? sortField.toLowerCase(Locale.US) : sortField;
            Comparator<JSONObject> c = (a, b) -> {
                Object x = a.opt(key), y = b.opt(key);
                if (x instanceof Number && y instanceof Number) return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
                return String.valueOf(x).compareToIgnoreCase(String.valueOf(y));
            };
            hits.sort("desc".equalsIgnoreCase(p.get("sortOrder")) ? c.reversed() : c);
        }
        int start = Math.max(1, Integer.parseInt(p.getOrDefault("start", "1")));
        int num = Math.max(0, Math.min(100, Integer.parseInt(p.getOrDefault("num", "10"))));
        JSONArray results = new JSONArray();
        for (int i = start - 1; i < hits.size() && i < start - 1 + num; i++) results.put(itemJson(hits.get(i)));
        int next = start - 1 + num < hits.size() ? start + num : -1;
        return new JSONObject().put("query", q).put("total", hits.size()).put("start", start).put("num", num)
                .put("nextStart", next).put("results", results);
    }

    /** Search syntax: terms "field:value", "field:\"a b\"", free words or "phrases", joined by AND (also implied), OR, NOT and parentheses. */
    private static final class Query {
        private final List<String> t = new ArrayList<>();
        private int pos;
        private JSONObject item;
        private String orgId;

        Query(String q) {
            int i = 0;
            while (i < q.length()) {
                char c = q.charAt(i);
                if (Character.isWhitespace(c)) { i++; continue; }
                int start = i;
                if (c == '(' || c == ')') i++;
                else {
                    boolean quoted = false;
                    while (i < q.length() && (quoted || (!Character.isWhitespace(q.charAt(i)) && q.charAt(i) != '(' && q.charAt(i) != ')'))) {
                        if (q.charAt(i) == '"') quoted = !quoted;
                        i++;
                    }
                }
                t.add(q.substring(start, i));
            }
        }

        boolean test(JSONObject item, String orgId) throws JSONException {
            this.item = item;
            this.orgId = orgId;
            pos = 0;
            return t.isEmpty() || or();
        }

        private boolean or() throws JSONException {
            boolean v = and();
            while (pos < t.size() && t.get(pos).equals("OR")) { pos++; v = and() | v; }
            return v;
        }

        private boolean and() throws JSONException {
            boolean v = unary();
            while (pos < t.size() && !t.get(pos).equals("OR") && !t.get(pos).equals(")")) {
                if (t.get(pos).equals("AND")) pos++;
                v = unary() & v;
            }
            return v;
        }

        private boolean unary() throws JSONException {
            if (pos >= t.size()) return true;
            String tok = t.get(pos++);
            if (tok.equals("NOT")) return !unary();
            if (tok.equals("(")) {
                boolean v = or();
                if (pos < t.size() && t.get(pos).equals(")")) pos++;
                return v;
            }
            int colon = tok.startsWith("\"") ? -1 : tok.indexOf(':');
            String field = colon < 0 ? "" : tok.substring(0, colon).toLowerCase(Locale.US);
            String value = (colon < 0 ? tok : tok.substring(colon + 1)).replace("\"", "").toLowerCase(Locale.US);
            switch (field) {
                case "tags": return listHas("tags", value);
                case "typekeywords": return listHas("typeKeywords", value);
                case "type": return item.optString("type").toLowerCase(Locale.US).contains(value);
                case "orgid": return orgId.equalsIgnoreCase(value);
                case "owner": case "id": case "access": return item.optString(field).equalsIgnoreCase(value);
                case "title": return item.optString("title").toLowerCase(Locale.US).contains(value);
                case "": return (item.optString("title") + " " + item.optString("snippet") + " " + item.optString("description") + " "
                        + item.optJSONArray("tags")).toLowerCase(Locale.US).contains(value);
                default: return false;
            }
        }

        private boolean listHas(String key, String value) throws JSONException {
            JSONArray a = item.optJSONArray(key);
            for (int i = 0; a != null && i < a.length(); i++) if (a.optString(i).equalsIgnoreCase(value)) return true;
            return false;
        }
    }

    // ---- feature services ----

    private JSONObject serverInfo() throws JSONException {
        return new JSONObject().put("currentVersion", 11.1).put("owningSystemUrl", base + "/portal")
                .put("authInfo", new JSONObject().put("isTokenBasedSecurity", true).put("tokenServicesUrl", base + "/portal/sharing/rest/generateToken"));
    }

    private Reply featureServer(String sub, Map<String, String> p, String user) throws JSONException {
        List<String> seg = new ArrayList<>(Arrays.asList(sub.split("/")));
        seg.removeIf(String::isEmpty);
        int fs = -1;
        for (int i = 0; i < seg.size(); i++) if (seg.get(i).equalsIgnoreCase("FeatureServer")) { fs = i; break; }
        if (fs < 1) throw error(400, "Invalid URL");
        FeatureService service = services.get(seg.get(fs - 1).toLowerCase(Locale.US));
        if (service == null) throw error(400, "Service not found.");
        if (service.orgOnly && user == null) throw error(499, "Token Required");
        List<String> rest = seg.subList(fs + 1, seg.size());
        if (rest.isEmpty()) return Reply.json(service.serviceJson());
        if (rest.size() == 1 && rest.get(0).equalsIgnoreCase("applyEdits")) return Reply.json(serviceEdits(service, p, user));
        if (!rest.get(0).matches("\\d+")) throw error(400, "Invalid URL");
        int id = Integer.parseInt(rest.get(0));
        if (rest.size() == 1) return Reply.json(service.layerJson(id));
        String op = rest.get(1).toLowerCase(Locale.US);
        boolean gids = FeatureService.bool(p.get("useGlobalIds"), false);
        if (rest.size() == 2) {
            switch (op) {
                case "query": return Reply.json(service.query(id, p));
                case "applyedits": return Reply.json(service.edit(id, array(p, "adds"), array(p, "updates"), p.get("deletes"), user, gids));
                case "addfeatures": return Reply.json(only(service.edit(id, array(p, "features"), null, null, user, gids), "addResults"));
                case "updatefeatures": return Reply.json(only(service.edit(id, null, array(p, "features"), null, user, gids), "updateResults"));
                case "deletefeatures": return Reply.json(only(service.edit(id, null, null, p.get("objectIds"), user, false), "deleteResults"));
                default: break;
            }
        }
        if (rest.size() == 3 && rest.get(1).matches("\\d+") && rest.get(2).equalsIgnoreCase("attachments")) {
            service.layer(id);
            return Reply.json(new JSONObject().put("attachmentInfos", new JSONArray()));
        }
        throw error(400, "Invalid URL");
    }

    /** Service-level applyEdits: edits=[{"id":0,"adds":[..],"updates":[..],"deletes":[..]}]. */
    private JSONArray serviceEdits(FeatureService service, Map<String, String> p, String user) throws JSONException {
        JSONArray edits = array(p, "edits"), out = new JSONArray();
        boolean gids = FeatureService.bool(p.get("useGlobalIds"), false);
        for (int i = 0; edits != null && i < edits.length(); i++) {
            JSONObject e = edits.getJSONObject(i);
            Object deletes = e.opt("deletes");
            JSONObject r = service.edit(e.getInt("id"), e.optJSONArray("adds"), e.optJSONArray("updates"), deletes == null ? null : deletes.toString(), user, gids);
            out.put(r.put("id", e.getInt("id")));
        }
        return out;
    }

    private static JSONArray array(Map<String, String> p, String key) throws JSONException {
        String s = p.get(key);
        return s == null || s.trim().isEmpty() ? null : new JSONArray(s);
    }

    private static JSONObject only(JSONObject results, String key) throws JSONException {
        return new JSONObject().put(key, results.get(key));
    }
}

