// Stands in for the PMIS API server (api/parking/service.example .../PMIS-API/api/*.php), which can't be had
// here: a working replacement holding stubs/api-data.json (or -Dstub.data) in memory, on 127.0.0.1:443 for the API
// (certificate made at start, trusted by this JVM) and :80, whose /stub/* paths steer it from any class loader or JVM.
package stub.api;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.*;
import java.util.*;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class ApiServer {
    private static final String API = "/PMIS-API/api/", CONTROL = "http://127.0.0.1/stub/";
    private static ApiServer running;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final byte[] key = new byte[32];
    { new SecureRandom().nextBytes(key); }
    private HttpServer http; // null when the port is held by a server started in another class loader or JVM
    private HttpsServer https;
    private JsonObject data;
    private String cert;

    /** Starts the server once (or attaches to the one already listening) and returns it. */
    public static synchronized ApiServer start() {
        if (running == null) try { running = new ApiServer(); } catch (Exception e) { throw new IllegalStateException("API stub: " + e, e); }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("PMIS API stub on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    /** Reloads the seed data. */
    public void reset() { control("reset", new JsonObject()); }

    /** Sets a transaction's status, e.g. setStatus("101", "4"): the app's status watch sees it end. */
    public void setStatus(String transactionId, String statusId) {
        JsonObject b = new JsonObject();
        b.addProperty("transaction_id", transactionId);
        b.addProperty("status_id", statusId);
        if (!"OK".equals(str(control("set_status", b), "status"))) throw new IllegalArgumentException("no transaction " + transactionId);
    }

    /** The transaction's status id, or null if none. */
    public String statusOf(String transactionId) {
        for (JsonElement t : data().getAsJsonArray("clamp_transactions"))
            if (transactionId.equals(str(t.getAsJsonObject(), "transaction_id"))) return str(t.getAsJsonObject().getAsJsonObject("status"), "status_id");
        return null;
    }

    /** A copy of the current data (users, clamp_transactions, notifications, statuses). */
    public JsonObject data() { return control("data", new JsonObject()); }

    private ApiServer() throws Exception {
        InetAddress lo = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        try {
            http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
        } catch (BindException busy) { // runs elsewhere: trust its certificate, steer it over HTTP
            trust(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(str(control("cert", new JsonObject()).getAsJsonObject("details"), "cert")))));
            return;
        }
        try {
            https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
            load();
            tls();
        } catch (Exception e) { http.stop(0); throw e; }
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", this::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "api-stub"); t.setDaemon(true); return t; }));
            s.start();
        }
    }

    private synchronized void load() throws IOException {
        data = JsonParser.parseString(Files.readString(Path.of(System.getProperty("stub.data", "stubs/api-data.json")))).getAsJsonObject();
    }

    /** Makes a key pair with keytool, serves HTTPS with it and trusts its certificate. */
    private void tls() throws Exception {
        Path ks = Files.createTempFile("api-stub", ".p12");
        Files.delete(ks);
        String pw = UUID.randomUUID().toString();
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "stub", "-keyalg", "EC", "-validity", "3650", "-dname", "CN=service.example",
                "-ext", "SAN=dns:service.example,dns:api.example,dns:parking.example,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", pw, "-keypass", pw).redirectErrorStream(true).start();
        byte[] log = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException("keytool: " + new String(log));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { keys.load(in, pw.toCharArray()); }
        Files.delete(ks);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pw.toCharArray());
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(server));
        cert = Base64.getEncoder().encodeToString(keys.getCertificate("stub").getEncoded());
        trust(keys.getCertificate("stub"));
    }

    /** Trusts the JDK's CAs plus the stub's certificate, in SSLContext and HttpsURLConnection (Volley's HurlStack). */
    private static void trust(Certificate c) throws Exception {
        KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("java.home"), "lib", "security", "cacerts"))) { ts.load(in, null); }
        catch (Exception none) { ts.load(null, null); }
        ts.setCertificateEntry("pmis-api-stub", c);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    private static JsonObject control(String cmd, JsonObject body) {
        try {
            var c = (HttpURLConnection) new URL(CONTROL + cmd).openConnection(Proxy.NO_PROXY);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(UTF_8)); }
            if (c.getResponseCode() != 200) throw new IOException(CONTROL + cmd + ": HTTP " + c.getResponseCode());
            try (InputStream i = c.getInputStream()) { return JsonParser.parseString(new String(i.readAllBytes(), UTF_8)).getAsJsonObject(); }
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            JsonObject in = new JsonObject(), out;
            try { in = JsonParser.parseString(body).getAsJsonObject(); } catch (RuntimeException notAnObject) { }
            boolean plain = !(ex instanceof HttpsExchange) && path.startsWith(API); // the API answers over TLS only
            synchronized (this) { out = plain ? reply("OTHER", "message", "HTTPS required") : route(path, in); }
            int code = plain ? 403 : out == null ? 404 : 200;
            if (out == null) out = reply("OTHER", "message", "Not found: " + path);
            byte[] b = gson.toJson(out).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, b.length);
            ex.getResponseBody().write(b);
        } finally { ex.close(); }
    }

    private JsonObject route(String path, JsonObject in) throws IOException {
        JsonObject t = find("clamp_transactions", "transaction_id", str(in, "transaction_id"));
        switch (path) {
            case API + "users/login.php": {
                JsonObject u = find("users", "username", str(in, "username"));
                if (u == null || !str(u, "password").equals(str(in, "password"))) return reply("OTHER", "message", "Wrong username or password");
                JsonObject c = u.deepCopy();
                c.remove("id");
                c.remove("password");
                return reply("OK", "message", "Login successful", "token", token(u), "content", c);
            }
            case API + "clamping/list_cobras_clamped_vehicles.php": {
                JsonArray list = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("clamp_transactions")) {
                    JsonObject x = e.getAsJsonObject();
                    if (match(in, "clamped_by_id", str(x, "clamped_by_id")) && match(in, "clamp_status_id", str(x.getAsJsonObject("status"), "status_id"))) list.add(view(x));
                }
                return list.size() == 0 ? reply("OTHER", "message", "No clamped vehicles found") : reply("OK", "message", "Clamped vehicles found", "clamp_transactions", list);
            }
            case API + "notifications/get_recent_notifications.php": {
                String user = str(in, "user_id");
                if (find("users", "id", user) == null) return reply("OTHER", "message", "Unknown user");
                JsonArray list = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("notifications"))
                    if (user.equals(str(e.getAsJsonObject(), "user_id"))) { JsonObject n = e.getAsJsonObject().deepCopy(); n.remove("user_id"); list.add(n); }
                JsonObject c = new JsonObject();
                c.addProperty("total_records", list.size());
                c.add("notifications", list);
                return reply("OK", "message", "Notifications found", "content", c);
            }
            case API + "notifications/read_notification.php": {
                JsonObject n = find("notifications", "notification_id", str(in, "notification_id"));
                if (n == null) return reply("OTHER", "message", "Notification not found");
                n.addProperty("status", "READ");
                return reply("OK", "message", "Notification marked as read");
            }
            case API + "clamping/unclamp_vehicle.php": {
                t = find("clamp_transactions", "transaction_id", str(in, "clamp_transaction_id"));
                String by = str(in, "unclamped_by_id");
                if (t == null) return reply("OTHER", "content", false, "message", "Clamp transaction not found");
                if (find("users", "id", by) == null) return reply("OTHER", "content", false, "message", "Unknown user");
                if (!"5".equals(str(t.getAsJsonObject("status"), "status_id"))) return reply("OTHER", "content", false, "message", "Vehicle is not waiting to be unclamped");
                setStatus(t, "3");
                t.addProperty("unclamped_by_id", by);
                return reply("OK", "content", true, "message", "Vehicle unclamped successfully");
            }
            case API + "clamping/get_clamp_transaction_info.php": {
                if (t == null) return reply("OTHER", "message", "Clamp transaction not found");
                JsonObject c = new JsonObject();
                c.add("transaction_id", t.get("transaction_id"));
                c.add("status", t.get("status").deepCopy());
                return reply("OK", "message", "Clamp transaction found", "content", c);
            }
            case "/stub/reset": load(); return reply("OK", "message", "Seed data reloaded");
            case "/stub/set_status":
                if (t == null) return reply("OTHER", "message", "Clamp transaction not found");
                setStatus(t, str(in, "status_id"));
                return reply("OK", "message", "Status set");
            case "/stub/data": return data.deepCopy();
            case "/stub/cert": return reply("OK", "cert", cert);
            default: return null;
        }
    }

    private void setStatus(JsonObject t, String id) {
        JsonObject s = new JsonObject();
        s.addProperty("status_id", id);
        s.addProperty("status_name", str(data.getAsJsonObject("statuses"), id));
        t.add("status", s);
    }

    /** As the list sends it: missing coordinates become the text "null". */
    private static JsonObject view(JsonObject t) {
        JsonObject v = t.deepCopy(), loc = v.getAsJsonObject("clamped_location");
        for (String k : new String[] {"lat", "lng"}) {
            loc.addProperty(k, String.valueOf(str(loc, k)));
            v.addProperty("live_" + k, String.valueOf(str(v, "live_" + k)));
        }
        return v;
    }

    private String token(JsonObject u) {
        JsonObject d = new JsonObject(), p = new JsonObject();
        d.addProperty("user_id", str(u, "id"));
        d.addProperty("username", str(u, "username"));
        p.add("data", d);
        p.addProperty("iat", System.currentTimeMillis() / 1000);
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        String s = b.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "." + b.encodeToString(gson.toJson(p).getBytes(UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return s + "." + b.encodeToString(mac.doFinal(s.getBytes(UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private JsonObject find(String list, String k, String v) {
        if (v != null) for (JsonElement e : data.getAsJsonArray(list)) if (v.equals(str(e.getAsJsonObject(), k))) return e.getAsJsonObject();
        return null;
    }

    private static boolean match(JsonObject in, String k, String v) { return str(in, k) == null || str(in, k).equals(v); }

    /** A value as text whether it came as a number or a string; null when missing. */
    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private JsonObject reply(String status, Object... kv) {
        JsonObject r = new JsonObject(), d = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) d.add((String) kv[i], gson.toJsonTree(kv[i + 1]));
        r.addProperty("status", status);
        r.add("details", d);
        return r;
    }
}
