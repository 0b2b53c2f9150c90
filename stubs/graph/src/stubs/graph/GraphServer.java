// Stand-in for the Microsoft Graph service: the calendar requests the app makes, served on loopback from mailboxes kept in memory.
package stubs.graph;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Graph service, v1.0: POST me/calendar/getSchedule, POST me/calendar/events and GET
 * me/outlook/supportedTimeZones(TimeZoneStandard=microsoft.graph.timeZoneStandard'Iana'). Mailboxes
 * (people and rooms) and their events come from a data file and are kept in memory; an event that
 * the signed-in user creates goes into their calendar and into the calendar of each attendee that is
 * a mailbox here, where later getSchedule calls see it. Any bearer token stands for the signed-in
 * user that the data file names (the sign-in service is stubs/msal). See stubs/graph/README.md.
 */
public final class GraphServer {
    private static final DateTimeFormatter GRAPH_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");
    private static final Pattern PREFER_ZONE = Pattern.compile("outlook\\.timezone=\"([^\"]+)\"");

    private final ServerSocket server;
    private final ExecutorService executor;
    private final String signedIn;
    private final Map<String, Mailbox> mailboxes = new LinkedHashMap<>();

    private static final class Mailbox {
        final String address;
        final String name;
        final List<JSONObject> events = new ArrayList<>(); // start and end kept as epoch milliseconds in "startMs"/"endMs"

        Mailbox(String address, String name) { this.address = address; this.name = name; }
    }

    private static final class GraphException extends Exception {
        final int status;
        final String code;

        GraphException(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private GraphServer(InetSocketAddress address, File data, File keystore, char[] password) throws IOException {
        JSONObject seed;
        try {
            seed = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
            signedIn = seed.getString("signedIn").toLowerCase(Locale.US);
            load(seed.getJSONArray("mailboxes"));
        } catch (JSONException e) {
            throw new IOException(data + ": " + e.getMessage(), e);
        }
        server = keystore == null ? new ServerSocket() : sslContext(keystore, password).getServerSocketFactory().createServerSocket();
        server.bind(address);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "graph-stand-in");
            t.setDaemon(true);
            return t;
        });
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    executor.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed by stop(), or a failed accept: the loop checks
                }
            }
        }, "graph-stand-in").start();
    }

    /** Starts the server; with a keystore (PKCS12, its key entry names the host) it speaks HTTPS, else HTTP. Port 0 picks a free port. */
    public static GraphServer start(InetSocketAddress address, File data, File keystore, char[] password) throws IOException {
        return new GraphServer(address, data, keystore, password);
    }

    public int getPort() { return server.getLocalPort(); }

    public void stop() throws IOException {
        server.close();
        executor.shutdownNow();
    }

    /** Options: --bind ADDR (127.0.0.1), --port N (443), --data FILE (stubs/graph/mailboxes.json), --keystore FILE, --password P. */
    public static void main(String[] args) throws IOException {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        File keystore = opt.containsKey("keystore") ? new File(opt.get("keystore")) : null;
        int port = Integer.parseInt(opt.getOrDefault("port", "443"));
        GraphServer s = start(new InetSocketAddress(opt.getOrDefault("bind", "127.0.0.1"), port),
                new File(opt.getOrDefault("data", "stubs/graph/mailboxes.json")), keystore, opt.getOrDefault("password", "").toCharArray());
        System.out.println("Graph stand-in: " + (keystore == null ? "http" : "https") + "://" + opt.getOrDefault("bind", "127.0.0.1") + ":" + s.getPort() + "/v1.0");
    }

    /** The TLS context of the key store's key (PKCS12); the portal stand-in uses it too. */
    public static SSLContext sslContext(File keystore, char[] password) throws IOException {
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            context.createSSLEngine(); // sets up the JDK's TLS tables now, before a test runner may put another security provider first
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(keystore + ": " + e.getMessage(), e);
        }
    }

    /** Seeds the mailboxes; an event's "day" counts from today and its "start"/"end" are local times of this machine's zone. */
    private void load(JSONArray list) throws JSONException {
        LocalDate today = LocalDate.now();
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            Mailbox mailbox = new Mailbox(m.getString("address"), m.getString("name"));
            mailboxes.put(mailbox.address.toLowerCase(Locale.US), mailbox);
            JSONArray events = m.optJSONArray("events");
            for (int j = 0; events != null && j < events.length(); j++) {
                JSONObject e = events.getJSONObject(j);
                LocalDate day = today.plusDays(e.optInt("day"));
                ZonedDateTime start = LocalDateTime.of(day, LocalTime.parse(e.getString("start"))).atZone(ZoneId.systemDefault());
                ZonedDateTime end = LocalDateTime.of(day, LocalTime.parse(e.getString("end"))).atZone(ZoneId.systemDefault());
                mailbox.events.add(new JSONObject().put("id", UUID.randomUUID().toString()).put("subject", e.getString("subject"))
                        .put("showAs", e.optString("showAs", "busy")).put("location", new JSONObject().put("displayName", e.optString("location")))
                        .put("startMs", start.toInstant().toEpochMilli()).put("endMs", end.toInstant().toEpochMilli()));
            }
        }
    }

    // ---- HTTP ----

    /**
     * One HTTP/1.1 exchange a connection; headers are written as Graph spells them (the SDK looks up
     * "Content-Type" case-sensitively, which com.sun.net.httpserver's normalised names miss).
     */
    private void serve(Socket socket) {
        try (socket; InputStream in = new BufferedInputStream(socket.getInputStream()); OutputStream out = socket.getOutputStream()) {
            String[] request = readLine(in).split(" ");
            Map<String, List<String>> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.computeIfAbsent(line.substring(0, colon).trim().toLowerCase(Locale.US), k -> new ArrayList<>()).add(line.substring(colon + 1).trim());
            }
            int length = Integer.parseInt(headers.getOrDefault("content-length", List.of("0")).get(0));
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            int[] status = new int[1];
            byte[] bytes = handle(request[0].toUpperCase(Locale.US), request[1], headers, body, status).toString().getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 " + status[0] + (status[0] < 300 ? " OK" : " Error") + "\r\nContent-Type: application/json; odata.metadata=minimal; charset=utf-8\r\n"
                    + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
        } catch (IOException | RuntimeException e) {
            // the client went away or sent no HTTP: nothing to answer
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private JSONObject handle(String method, String target, Map<String, List<String>> headers, String body, int[] status) {
        try {
            String path = URLDecoder.decode(target.replaceFirst("\\?.*", ""), StandardCharsets.UTF_8);
            if (!path.toLowerCase(Locale.US).startsWith("/v1.0/")) throw new GraphException(400, "BadRequest", "Invalid version.");
            String route = path.substring("/v1.0".length()).toLowerCase(Locale.US).replace("/microsoft.graph.", "/"); // actions may be named with their namespace
            Mailbox me = signedInUser(headers);
            ZoneId zone = preferredZone(headers);
            if (route.equals("/me/calendar/getschedule") && method.equals("POST")) {
                status[0] = 200;
                return getSchedule(new JSONObject(body), zone);
            } else if (route.equals("/me/calendar/events") && method.equals("POST")) {
                status[0] = 201;
                return createEvent(me, new JSONObject(body), zone);
            } else if (route.equals("/me/outlook/supportedtimezones(timezonestandard=microsoft.graph.timezonestandard'iana')") && method.equals("GET")) {
                status[0] = 200;
                return supportedTimeZones();
            }
            throw new GraphException(400, "BadRequest", "Resource not found for the segment '" + path.substring(path.lastIndexOf('/') + 1) + "'.");
        } catch (GraphException e) {
            status[0] = e.status;
            return errorJson(e.code, e.getMessage());
        } catch (JSONException | RuntimeException e) {
            status[0] = 400;
            return errorJson("BadRequest", String.valueOf(e.getMessage()));
        }
    }

    private static JSONObject errorJson(String code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bearer token's user. The tokens come from the sign-in stand-in and carry no claims here, so any token is the data file's signed-in user. */
    private Mailbox signedInUser(Map<String, List<String>> headers) throws GraphException {
        String auth = headers.getOrDefault("authorization", List.of("")).get(0);
        String token = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (token.isEmpty() || token.equals("null")) {
            throw new GraphException(401, "InvalidAuthenticationToken", "Access token is empty.");
        }
        return mailboxes.get(signedIn);
    }

    /** The zone of the times in the response: Prefer: outlook.timezone="ZONE", else UTC. */
    private static ZoneId preferredZone(Map<String, List<String>> headers) throws GraphException {
        for (String prefer : headers.getOrDefault("prefer", List.of())) {
            Matcher m = PREFER_ZONE.matcher(prefer);
            if (m.find()) return zone(m.group(1));
        }
        return ZoneId.of("UTC");
    }

    private static ZoneId zone(String id) throws GraphException {
        try {
            return ZoneId.of(id);
        } catch (RuntimeException e) {
            throw new GraphException(400, "TimeZoneNotSupportedException", "A valid TimeZone value must be specified. The following TimeZone value is not supported: '" + id + "'.");
        }
    }

    // ---- times ----

    /** A dateTimeTimeZone object ({"dateTime", "timeZone"}) as epoch milliseconds. */
    private static long instant(JSONObject dateTimeTimeZone) throws JSONException, GraphException {
        LocalDateTime local = LocalDateTime.parse(dateTimeTimeZone.getString("dateTime"));
        return local.atZone(zone(dateTimeTimeZone.optString("timeZone", "UTC"))).toInstant().toEpochMilli();
    }

    private static JSONObject dateTimeTimeZone(long ms, ZoneId zone) throws JSONException {
        LocalDateTime local = LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), zone);
        return new JSONObject().put("dateTime", GRAPH_TIME.format(local)).put("timeZone", zone.getId());
    }

    // ---- requests ----

    /** Each schedule's non-free items that overlap [startTime, endTime); an address with no mailbox gets an error entry. */
    private JSONObject getSchedule(JSONObject request, ZoneId zone) throws JSONException, GraphException {
        JSONArray schedules = request.getJSONArray("schedules");
        long start = instant(request.getJSONObject("startTime"));
        long end = instant(request.getJSONObject("endTime"));
        if (end <= start) throw new GraphException(400, "ErrorInvalidParameter", "The end time must be after the start time.");
        JSONArray value = new JSONArray();
        for (int i = 0; i < schedules.length(); i++) {
            String id = schedules.getString(i);
            Mailbox mailbox = mailboxes.get(id.toLowerCase(Locale.US));
            JSONObject info = new JSONObject().put("scheduleId", id);
            if (mailbox == null) {
                info.put("error", new JSONObject().put("responseCode", "ErrorMailRecipientNotFound")
                        .put("message", "The specified recipient could not be found: " + id));
            } else {
                JSONArray items = new JSONArray();
                synchronized (mailbox.events) {
                    for (JSONObject e : mailbox.events) {
                        if (e.getString("showAs").equals("free") || e.getLong("startMs") >= end || e.getLong("endMs") <= start) continue;
                        items.put(new JSONObject().put("isPrivate", false).put("status", e.getString("showAs")).put("subject", e.getString("subject"))
                                .put("location", e.getJSONObject("location").optString("displayName"))
                                .put("start", dateTimeTimeZone(e.getLong("startMs"), zone)).put("end", dateTimeTimeZone(e.getLong("endMs"), zone)));
                    }
                }
                info.put("scheduleItems", items);
            }
            value.put(info);
        }
        return new JSONObject().put("@odata.context", "https://graph.microsoft.com/v1.0/$metadata#Collection(microsoft.graph.scheduleInformation)").put("value", value);
    }

    /** Adds the event to the user's calendar and, as busy, to the calendar of each attendee that has a mailbox here (rooms accept). */
    private JSONObject createEvent(Mailbox me, JSONObject event, ZoneId zone) throws JSONException, GraphException {
        if (me == null) throw new GraphException(404, "ErrorItemNotFound", "The signed-in user has no mailbox.");
        long start = instant(event.getJSONObject("start"));
        long end = instant(event.getJSONObject("end"));
        if (end < start) throw new GraphException(400, "ErrorInvalidRequest", "The event's end is before its start.");
        String id = UUID.randomUUID().toString();
        JSONObject stored = new JSONObject().put("id", id).put("subject", event.optString("subject"))
                .put("showAs", event.optString("showAs", "busy").toLowerCase(Locale.US))
                .put("location", event.optJSONObject("location") != null ? event.getJSONObject("location") : new JSONObject())
                .put("startMs", start).put("endMs", end);
        JSONArray attendees = event.optJSONArray("attendees");
        List<Mailbox> invited = new ArrayList<>();
        for (int i = 0; attendees != null && i < attendees.length(); i++) {
            JSONObject address = attendees.getJSONObject(i).optJSONObject("emailAddress");
            Mailbox attendee = address == null ? null : mailboxes.get(address.optString("address").toLowerCase(Locale.US));
            if (attendee != null && attendee != me) invited.add(attendee);
        }
        synchronized (me.events) {
            me.events.add(stored);
        }
        for (Mailbox attendee : invited) {
            synchronized (attendee.events) {
                attendee.events.add(new JSONObject(stored.toString()).put("showAs", "busy"));
            }
        }
        JSONObject out = new JSONObject().put("@odata.context", "https://graph.microsoft.com/v1.0/$metadata#users('" + me.address + "')/calendar/events/$entity")
                .put("id", id).put("subject", stored.getString("subject")).put("isOrganizer", true)
                .put("isReminderOn", event.optBoolean("isReminderOn")).put("reminderMinutesBeforeStart", event.optInt("reminderMinutesBeforeStart", 15))
                .put("showAs", stored.getString("showAs")).put("start", dateTimeTimeZone(start, zone)).put("end", dateTimeTimeZone(end, zone))
                .put("location", stored.getJSONObject("location")).put("attendees", attendees != null ? attendees : new JSONArray())
                .put("organizer", new JSONObject().put("emailAddress", new JSONObject().put("name", me.name).put("address", me.address)));
        if (event.has("body")) out.put("body", event.getJSONObject("body"));
        return out;
    }

    /** The IANA zones this machine knows, with their names. */
    private static JSONObject supportedTimeZones() throws JSONException {
        JSONArray value = new JSONArray();
        for (String id : new TreeSet<>(ZoneId.getAvailableZoneIds())) {
            value.put(new JSONObject().put("alias", id).put("displayName", ZoneId.of(id).getDisplayName(TextStyle.FULL, Locale.US)));
        }
        return new JSONObject().put("@odata.context", "https://graph.microsoft.com/v1.0/$metadata#Collection(microsoft.graph.timeZoneInformation)").put("value", value);
    }
}
