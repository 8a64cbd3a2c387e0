// Stand-in for the app's backend server, for tests and the app's start command: a small HTTP server on
// 127.0.0.1 that speaks the app's wire format (login page, j_security_check, JSON-RPC under
// <base>/JSONrpc/<Service>, raw picture bytes) from the data in stubs/backend/data.json. Not a product.
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in backend. {@code BackendServer.start(0)} serves on a free port of 127.0.0.1;
 * {@link #baseUrl()} is the address the app signs in to ("http://127.0.0.1:PORT/mobile/").
 *
 * <ul>
 * <li>GET &lt;base&gt; → the login page (holds {@code <div id="login_container">}).</li>
 * <li>GET/POST &lt;base&gt;j_security_check with j_username, j_password → session cookie (Path=/), or a
 * page with wb.message.invalidCredentials.</li>
 * <li>POST &lt;base&gt;JSONrpc/&lt;Service&gt; (also /sdk/JSONrpc/...) → login page without a session, else the
 * JSON-RPC answer (raw bytes for ImageGrabber and CadViewer).</li>
 * <li>GET /sso/ → a plain web sign-on form; its post sets the session cookie and shows the signed-on page.</li>
 * </ul>
 */
public final class BackendServer {

    static final String BASE_PATH = "/mobile/";
    static final String SSO_PATH = "/sso/";
    static final String COOKIE = "JSESSIONID";

    static final String LOGIN_PAGE = "<!DOCTYPE html><html><head><title>Log on</title></head><body>"
            + "<div id=\"login_container\"><p>Enter your credentials to log on</p>"
            + "<form method=\"post\" action=\"j_security_check\">"
            + "<input name=\"j_username\"><input name=\"j_password\" type=\"password\">"
            + "<button type=\"submit\">Log on</button></form></div></body></html>";

    /** A signed-in session; deviceId is set for sessions of the two-way (QR code) login. */
    public static final class Session {
        public final String token;
        public final String username;
        public final String deviceId;

        Session(String token, String username, String deviceId) {
            this.token = token;
            this.username = username;
            this.deviceId = deviceId;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final State state;
    private final Rpc.Registry registry = new Rpc.Registry();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean verbose;

    private BackendServer(int port, State state) throws IOException {
        this.state = state;
        Services.registerAll(registry, this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---------------------------------------------------------------- API for tests and main

    /** Starts on 127.0.0.1 with stubs/backend/data.json (relative to the working directory, the repo root). */
    public static BackendServer start(int port) throws IOException {
        return start(port, defaultDataFile());
    }

    public static BackendServer start(int port, Path dataFile) throws IOException {
        return new BackendServer(port, State.load(dataFile));
    }

    static Path defaultDataFile() {
        Path p = Paths.get("stubs/backend/data.json");
        if (!Files.exists(p)) {
            Path up = Paths.get("../stubs/backend/data.json"); // e.g. run from a module directory
            if (Files.exists(up)) {
                return up;
            }
        }
        return p;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/mobile/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + BASE_PATH;
    }

    /** The plain web sign-on page (not under the base address). */
    public String signOnUrl() {
        return "http://127.0.0.1:" + port() + SSO_PATH;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Makes VersionCheck report another interface version, e.g. "1.1.7.0". */
    public void setInterfaceVersion(String version) {
        synchronized (state) {
            state.data.server.interfaceVersion = version;
        }
    }

    /** Replaces the clock that every time rule uses (reservations, claims, server time). */
    public void setClock(Clock clock) {
        synchronized (state) {
            state.clock = clock;
        }
    }

    /** The live state; read it while no call runs, or synchronize on it. */
    public State state() {
        return state;
    }

    public Map<String, Session> sessions() {
        return new HashMap<>(sessions);
    }

    /**
     * The text of a two-way login QR code for the user: Base64(base + "@ @" + Base64(user) + "@ @" + code)
     * with a one-time code of the data file that has not been used yet; null if none is left.
     */
    public String twoWayCode(String username) {
        synchronized (state) {
            State.User u = state.user(username);
            if (u == null) {
                return null;
            }
            for (String code : u.oneTimeCodes) {
                if (!state.usedCodes.contains(code)) {
                    Base64.Encoder b64 = Base64.getEncoder();
                    String text = baseUrl() + "@ @" + b64.encodeToString(u.username.getBytes(StandardCharsets.UTF_8))
                            + "@ @" + code;
                    return b64.encodeToString(text.getBytes(StandardCharsets.UTF_8));
                }
            }
            return null;
        }
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path data = args.length > 1 ? Paths.get(args[1]) : defaultDataFile();
        BackendServer s = start(port, data);
        s.setVerbose(true);
        State.User demo = s.state.data.users.isEmpty() ? null : s.state.data.users.get(0);
        System.out.println("Backend stand-in at " + s.baseUrl());
        System.out.println("Web sign-on page:   " + s.signOnUrl());
        if (demo != null) {
            System.out.println("Demo account:       " + demo.username + " / " + demo.password);
            String code = s.twoWayCode(demo.username);
            if (code != null) {
                System.out.println("Two-way QR text:    " + code);
            }
        }
        System.out.flush();
        Thread.currentThread().join(); // runs until killed
    }

    // ---------------------------------------------------------------- sessions and login

    Session session(String token) {
        return token == null ? null : sessions.get(token);
    }

    private Session newSession(String username, String deviceId) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        Session s = new Session(sb.toString(), username, deviceId);
        sessions.put(s.token, s);
        return s;
    }

    void endSession(Session s) {
        if (s != null) {
            sessions.remove(s.token);
        }
    }

    /** Ends every session opened with the given two-way device id. */
    void endDeviceSessions(String deviceId) {
        sessions.values().removeIf(s -> deviceId.equals(s.deviceId));
    }

    /**
     * Checks a user name and password: the account password, a device id registered by an earlier
     * two-way login, or an unused one-time code followed by a new device id (the code is then used up).
     */
    Session login(String username, String password) {
        if (username == null || password == null) {
            return null;
        }
        synchronized (state) {
            State.User u = state.user(username);
            if (u == null) {
                return null;
            }
            if (password.equals(u.password)) {
                return newSession(u.username, null);
            }
            if (u.username.equals(state.twoWayDevices.get(password))) {
                return newSession(u.username, password);
            }
            for (String code : u.oneTimeCodes) {
                if (password.startsWith(code) && password.length() > code.length() && !state.usedCodes.contains(code)) {
                    String deviceId = password.substring(code.length());
                    state.usedCodes.add(code);
                    state.twoWayDevices.put(deviceId, u.username);
                    return newSession(u.username, deviceId);
                }
            }
            return null;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.equals("/mobile") || path.equals(BASE_PATH)) {
                send(ex, 200, "text/html; charset=utf-8", LOGIN_PAGE);
            } else if (path.equals(BASE_PATH + "j_security_check")) {
                securityCheck(ex);
            } else if (path.startsWith(BASE_PATH + "JSONrpc/") || path.startsWith("/sdk/JSONrpc/")) {
                if (!"POST".equals(method)) {
                    send(ex, 405, "text/plain", "POST only");
                } else {
                    rpc(ex, path.substring(path.lastIndexOf('/') + 1));
                }
            } else if (path.equals(BASE_PATH + "welcome")) {
                Session s = session(cookie(ex));
                if (s == null) {
                    redirect(ex, SSO_PATH, "<html><body><a href=\"" + SSO_PATH + "\">Sign on</a></body></html>");
                } else {
                    send(ex, 200, "text/html; charset=utf-8", signedOnPage(s));
                }
            } else if (path.equals("/sso") || path.startsWith(SSO_PATH)) {
                webSignOn(ex, path);
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "Internal error");
        } finally {
            ex.close();
        }
    }

    private void securityCheck(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String user = form.get("j_username");
        String pass = form.get("j_password");
        if (user == null && pass == null) {
            send(ex, 200, "text/html; charset=utf-8", LOGIN_PAGE); // a plain visit: nothing to check
            return;
        }
        Session s = login(user, pass);
        if (s == null) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body><p id=\"error\">wb.message.invalidCredentials</p>"
                    + "<p>Invalid user name or password.</p></body></html>");
            return;
        }
        setCookie(ex, s);
        send(ex, 200, "text/html; charset=utf-8", "<html><body><p>Signed in as " + html(s.username) + ".</p></body></html>");
    }

    private void webSignOn(HttpExchange ex, String path) throws IOException {
        if (path.equals(SSO_PATH + "logout")) {
            endSession(session(cookie(ex)));
            redirect(ex, SSO_PATH, "<html><body>Signed off.</body></html>");
            return;
        }
        if ("POST".equals(ex.getRequestMethod())) {
            Map<String, String> form = form(ex);
            Session s = login(form.get("username"), form.get("password"));
            if (s != null) {
                setCookie(ex, s);
                // The app cuts the final page address after "mobile", so the signed-on page lives at
                // <base>welcome; the redirect body shows the same page for clients that do not follow.
                redirect(ex, BASE_PATH + "welcome", signedOnPage(s));
                return;
            }
            send(ex, 200, "text/html; charset=utf-8", signOnForm("Unknown user name or password."));
            return;
        }
        send(ex, 200, "text/html; charset=utf-8", signOnForm(null));
    }

    private static String signOnForm(String error) {
        return "<!DOCTYPE html><html><head><title>Web sign-on</title></head><body><h1>Web sign-on</h1>"
                + (error == null ? "" : "<p class=\"error\">" + html(error) + "</p>")
                + "<form method=\"post\" action=\"" + SSO_PATH + "login\">"
                + "<label>User <input name=\"username\"></label> <label>Password <input name=\"password\" type=\"password\"></label>"
                + "<button type=\"submit\">Sign on</button></form></body></html>";
    }

    private String signedOnPage(Session s) {
        return "<!DOCTYPE html><html><head><title>Signed on</title></head><body>"
                + "<p>Signed on as " + html(s.username) + ".</p>"
                + "<p>Currently mounted URL: " + baseUrl() + "</p>"
                + "<a href=\"" + SSO_PATH + "logout\" class=\"signon.ILinkListener-logout\">Logout</a></body></html>";
    }

    private void rpc(HttpExchange ex, String service) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        Session s = session(cookie(ex));
        if (s == null) {
            s = basicAuth(ex);
        }
        if (s == null) {
            send(ex, 200, "text/html; charset=utf-8", LOGIN_PAGE);
            return;
        }
        Rpc.Call call;
        try {
            call = Rpc.parse(service, body, s);
        } catch (RuntimeException e) {
            send(ex, 200, "application/json; charset=utf-8", Rpc.error(0, 111, "Malformed request: " + e.getMessage()));
            return;
        }
        if (verbose) {
            System.out.println(s.username + " → " + service + "." + call.method);
        }
        if (registry.isBytesService(service)) {
            Rpc.BytesMethod m = registry.bytes.getOrDefault(service, Map.of()).get(call.method);
            if (m == null) {
                send(ex, 500, "text/plain", "Unknown method " + service + "." + call.method);
                return;
            }
            byte[] out;
            try {
                synchronized (state) {
                    out = m.invoke(call);
                }
            } catch (RuntimeException e) {
                send(ex, 500, "text/plain", "Failed: " + e.getMessage());
                return;
            }
            sendBytes(ex, 200, "application/octet-stream", out);
            return;
        }
        Rpc.Method m = registry.json.getOrDefault(service, Map.of()).get(call.method);
        String answer;
        if (m == null) {
            answer = Rpc.error(call.id, 150, "Unknown method " + service + "." + call.method);
        } else {
            try {
                Object value;
                synchronized (state) {
                    value = m.invoke(call);
                }
                answer = Rpc.answer(call.id, value);
            } catch (Rpc.Fault f) {
                answer = Rpc.error(call.id, f.id, f.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer = Rpc.error(call.id, 111, "Failed: " + e);
            }
        }
        send(ex, 200, "application/json; charset=utf-8", answer);
    }

    /** HTTP Basic on an RPC without a session: valid credentials open a session (and set the cookie). */
    private Session basicAuth(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Basic ")) {
            return null;
        }
        String up = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.ISO_8859_1);
        int colon = up.indexOf(':');
        Session s = colon < 0 ? null : login(up.substring(0, colon), up.substring(colon + 1));
        if (s != null) {
            setCookie(ex, s);
        }
        return s;
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static String cookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith(COOKIE + "=")) {
                    return p.substring(COOKIE.length() + 1);
                }
            }
        }
        return null;
    }

    private static void setCookie(HttpExchange ex, Session s) {
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + s.token + "; Path=/; HttpOnly");
    }

    /** Form fields from the query string and, for a form post, the body. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> out = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), out);
        if ("POST".equals(ex.getRequestMethod())) {
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), out);
        }
        return out;
    }

    private static void parseForm(String text, Map<String, String> out) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void redirect(HttpExchange ex, String location, String body) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        send(ex, 303, "text/html; charset=utf-8", body);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        sendBytes(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
