/*
 * A stand-in for the two backends the app talks to, which can't be had here: the platform API
 * (login, accounts, licence seats, subscriptions, installations, analytics) and the account API
 * under /innovo/api (users, catalogue, pricing, orders, approvals, AR, contacts, product groups,
 * help, videos). It also answers the YouTube video-details call under /youtube/v3/videos and
 * serves product images under /img. One small server on the JDK's com.sun.net.httpserver with
 * Jackson; its seed data is stubs/data/*.json, loaded fresh on each start and changed by what is
 * posted. The licence seat check is always refused and the engage subscription lookup finds none.
 */
package stub;

import static stub.Store.M;
import static stub.Store.arr;
import static stub.Store.b;
import static stub.Store.clean;
import static stub.Store.empty;
import static stub.Store.obj;
import static stub.Store.s;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackendServer {
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    final Store store;
    /** Issued bearer tokens and the ERP alias each was issued for. */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final AccountApi api;

    private BackendServer(int port, Path data) throws IOException {
        store = new Store(data);
        api = new AccountApi(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the stub on a port (0 = any free one) with a fresh copy of the seed data. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port, dataDir());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Every request so far, as "METHOD /path?query BODY". */
    public List<String> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + s.port() + " (account API at /innovo/api)");
    }

    private static Path dataDir() {
        String prop = System.getProperty("stub.data");
        if (prop != null) return Paths.get(prop);
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/data");
            if (f.isDirectory()) return f.toPath();
        }
        throw new IllegalStateException("stubs/data not found from " + new File("").getAbsolutePath() + "; set -Dstub.data");
    }

    String root() {
        return "http://127.0.0.1:" + port();
    }

    // ---- plumbing ----

    /** One request: decoded path segments, decoded query values, raw body. */
    static final class Req {
        final String method;
        final List<String> seg = new ArrayList<>();
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final byte[] body;
        final HttpExchange ex;
        final List<String> vars = new ArrayList<>();
        int off;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase();
            for (String p : ex.getRequestURI().getRawPath().split("/")) if (!p.isEmpty()) seg.add(dec(p.replace("+", "%2B")));
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    if (kv.isEmpty()) continue;
                    int i = kv.indexOf('=');
                    String k = dec(i < 0 ? kv : kv.substring(0, i)), v = i < 0 ? "" : dec(kv.substring(i + 1));
                    query.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
                }
            }
            body = ex.getRequestBody().readAllBytes();
        }

        static String dec(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        /** Whether the request is this method and path; "*" matches one segment and is kept in vars. */
        boolean is(String m, String pattern) {
            if (!m.equals(method)) return false;
            String[] p = pattern.split("/");
            if (p.length != seg.size() - off) return false;
            List<String> v = new ArrayList<>();
            for (int i = 0; i < p.length; i++) {
                String s = seg.get(off + i);
                if (p[i].equals("*")) v.add(s);
                else if (!p[i].equalsIgnoreCase(s)) return false;
            }
            vars.clear();
            vars.addAll(v);
            return true;
        }

        String v(int i) {
            return vars.get(i);
        }

        String q(String name) {
            List<String> l = query.get(name);
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonNode json() {
            if (body.length == 0) return M.createObjectNode();
            try {
                return M.readTree(text());
            } catch (IOException e) {
                throw new HttpError(400, "The request body is not valid JSON");
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    /** A response: status, content type and body. */
    static final class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    Res json(JsonNode n) {
        return json(200, n);
    }

    Res json(int status, JsonNode n) {
        try {
            String text = M.writeValueAsString(clean(n)).replace("{root}", root());
            return new Res(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Res none() {
        return new Res(204, null, new byte[0]);
    }

    private void handle(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            String path = ex.getRequestURI().getPath(), q = ex.getRequestURI().getQuery();
            String ct = r.header("Content-Type");
            String body = ct != null && ct.startsWith("multipart/") ? "<multipart " + r.body.length + " bytes>" : r.text();
            log.add(r.method + " " + path + (q == null ? "" : "?" + q) + (body.isEmpty() ? "" : " " + body));
            Res res;
            try {
                synchronized (store) {
                    res = route(r);
                }
            } catch (HttpError e) {
                ObjectNode err = obj("statusCode", e.status, "errorMessage", e.getMessage());
                if (e.code != null) err.put("errorCode", e.code);
                res = json(e.status, err);
            } catch (RuntimeException e) {
                e.printStackTrace();
                res = json(500, obj("statusCode", 500, "errorMessage", "Stub failure: " + e));
            }
            if (res.status == 401) ex.getResponseHeaders().add("WWW-Authenticate", "Bearer");
            if (res.type != null) ex.getResponseHeaders().add("Content-Type", res.type);
            ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
            if (res.body.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(res.body);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private Res route(Req r) {
        if (r.seg.size() >= 2 && r.seg.get(0).equals("innovo") && r.seg.get(1).equals("api")) {
            r.off = 2;
            if (r.is("POST", "security/token")) return token(r);
            String auth = r.header("Authorization"), alias = null;
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) alias = tokens.get(auth.substring(7).trim());
            if (alias == null) throw new HttpError(401, "Not signed in: a valid bearer token is required");
            return api.route(r, alias);
        }
        if (r.is("GET", "youtube/v3/videos")) return api.youtube(r);
        if (r.is("GET", "img/*")) return image(r.v(0));
        return platform(r);
    }

    // ---- platform API ----

    private Res platform(Req r) {
        if (r.is("POST", "login")) return login(r, false);
        if (r.is("POST", "login/erp")) return login(r, true);
        if (r.is("GET", "accounts")) {
            List<JsonNode> l = new ArrayList<>();
            String sd = r.q("subDomain");
            boolean dflt = "true".equalsIgnoreCase(r.q("default"));
            for (ObjectNode a : store.list("accounts")) {
                if ((sd == null || sd.equalsIgnoreCase(s(a, "subDomain"))) && (!dflt || b(a, "defaultAccount"))) l.add(account(a));
            }
            return json(arr(l));
        }
        if (r.is("GET", "accounts/*")) {
            ObjectNode a = store.find("accounts", "accountId", r.v(0));
            if (a == null) throw new HttpError(404, "No Account exists with id " + r.v(0));
            return json(account(a));
        }
        if (r.is("GET", "subscribers")) {
            List<JsonNode> l = new ArrayList<>();
            for (ObjectNode sub : store.list("subscribers")) if (sub.path("$domainName").asText().equalsIgnoreCase(r.q("domainName"))) l.add(sub);
            return json(arr(l));
        }
        if (r.is("GET", "subscriptions")) {
            List<JsonNode> l = new ArrayList<>();
            for (ObjectNode sub : store.list("subscriptions")) if (sub.path("appId").asText().equals(r.q("appId"))) l.add(sub);
            return json(arr(l));
        }
        if (r.is("POST", "subscriptions/*/checkSeat")) {
            // The licence seat check stays in force: it is always refused.
            String userId = s(r.json(), "userId");
            if (store.find("users", "_id", userId) == null) throw new HttpError(403, "This user is not licensed for the app.", 3003);
            throw new HttpError(403, "No licence seat is available: the subscription for " + r.v(0) + " has no seats.", 3001);
        }
        if (r.is("GET", "productInstallations")) {
            List<JsonNode> l = new ArrayList<>();
            for (ObjectNode i : store.list("installations")) {
                if (match(i, "appId", r.q("appId")) && match(i, "userId", r.q("userId")) && match(i, "installationId", r.q("installationId"))) l.add(i);
            }
            return json(arr(l));
        }
        if (r.is("POST", "productInstallations")) {
            ObjectNode i = (ObjectNode) r.json();
            if (empty(s(i, "appId")) || empty(s(i, "installationId"))) throw new HttpError(400, "appId and installationId are required");
            i.put("_id", UUID.randomUUID().toString());
            store.coll("installations").add(i);
            return json(i);
        }
        if (r.is("PUT", "productInstallations/*")) {
            ArrayNode all = store.coll("installations");
            for (int k = 0; k < all.size(); k++) {
                if (r.v(0).equals(s(all.get(k), "_id"))) {
                    ObjectNode i = (ObjectNode) r.json();
                    i.put("_id", r.v(0));
                    all.set(k, i);
                    return json(i);
                }
            }
            throw new HttpError(404, "No installation " + r.v(0));
        }
        if (r.is("POST", "requestPasswordReset")) {
            JsonNode b = r.json();
            String who = s(b, "email"), dom = s(b, "domain");
            for (ObjectNode u : store.list("users")) {
                if ((who != null && (who.equalsIgnoreCase(s(u, "email")) || who.equalsIgnoreCase(s(u, "username"))))
                        && (dom == null || dom.equalsIgnoreCase(s(u, "subDomain")))) {
                    store.coll("passwordResets").add(obj("userId", s(u, "_id"), "email", s(u, "email"), "api", b(b, "apiPasswordReset"), "at", System.currentTimeMillis()));
                    return none();
                }
            }
            throw new HttpError(404, "That e-mail address is not registered");
        }
        if (r.is("POST", "requestAccess")) {
            ObjectNode b = (ObjectNode) r.json();
            if (empty(s(b, "name")) || empty(s(b, "email")) || !s(b, "email").contains("@")) throw new HttpError(400, "A name and a valid e-mail address are required");
            if (store.find("users", "email", s(b, "email")) != null) throw new HttpError(409, "That e-mail address already has an account");
            b.put("at", System.currentTimeMillis());
            store.coll("accessRequests").add(b);
            return none();
        }
        if (r.is("POST", "changePassword")) {
            JsonNode b = r.json();
            ObjectNode u = store.find("users", "_id", s(b, "userId"));
            if (u == null) throw new HttpError(404, "Unknown user");
            String pw = s(b, "newPassword");
            if (pw == null || pw.length() < 6) throw new HttpError(400, "The new password must be at least 6 characters");
            if (pw.equals(s(u, "$password"))) throw new HttpError(400, "The new password must differ from the old one");
            u.put("$password", pw);
            u.put("resetPassword", false);
            return none();
        }
        for (String kind : Arrays.asList("events", "transactions", "orderapprovals", "searchTerms", "productViews")) {
            if (r.is("POST", kind)) return analytics(kind, r.json());
        }
        if (r.is("POST", "campaigns/*/appOpened")) return analytics("appOpened", obj("campaign", r.v(0)));
        throw new HttpError(404, "No such resource: " + r.method + " /" + String.join("/", r.seg));
    }

    private static boolean match(JsonNode n, String f, String want) {
        return want == null || want.equals(s(n, f));
    }

    private Res analytics(String kind, JsonNode body) {
        store.coll("analytics").add(obj("kind", kind, "body", body, "at", System.currentTimeMillis()));
        return none();
    }

    private JsonNode account(ObjectNode a) {
        ObjectNode o = (ObjectNode) clean(a);
        o.put("host", "127.0.0.1");
        o.put("port", port());
        o.put("secure", false);
        return o;
    }

    /** POST /login (user name or e-mail) and /login/erp (ERP alias user name), credentials in the query. */
    private Res login(Req r, boolean erp) {
        String name = r.q("username"), pw = r.q("password"), dom = r.q("domain");
        for (ObjectNode u : store.list("users")) {
            boolean named = false;
            if (erp) {
                for (JsonNode a : u.path("aliases")) named |= "ERP".equals(s(a, "type")) && a.path("username").asText().equalsIgnoreCase(name);
            } else {
                named = u.path("username").asText().equalsIgnoreCase(name) || u.path("email").asText().equalsIgnoreCase(name);
            }
            if (named && pw != null && pw.equals(s(u, "$password")) && (empty(dom) || dom.equalsIgnoreCase(s(u, "subDomain")))) return json(u);
        }
        throw new HttpError(401, "Invalid user name or password");
    }

    /** POST /innovo/api/security/token: client-credentials grant for an ERP alias user name. */
    private Res token(Req r) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String kv : r.text().split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(Req.dec(kv.substring(0, i)), Req.dec(kv.substring(i + 1)));
        }
        if (!"client_credentials".equals(f.get("grant_type"))) throw new HttpError(400, "Unsupported grant type");
        boolean client = false;
        for (ObjectNode c : store.list("clients")) client |= s(c, "clientId").equals(f.get("client_id")) && s(c, "clientSecret").equals(f.get("client_secret"));
        if (!client) throw new HttpError(401, "Unknown client");
        ObjectNode p = store.find("profiles", "$alias", f.get("username"));
        if (p == null) throw new HttpError(401, "No account user " + f.get("username"));
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, s(p, "$alias"));
        return json(obj("accessToken", t, "expiresIn", 172800));
    }

    /** GET /img/{name}: an uploaded product photo, else a plain placeholder square. */
    private Res image(String name) {
        String id = name.replaceFirst("\\.png$", "");
        byte[] up = store.images.get(id);
        if (up != null) return new Res(200, "image/png", up);
        try {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
            int rgb = 0x406080 + (id.hashCode() & 0x3f3f3f);
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return new Res(200, "image/png", out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A refusal the stub answers with {"statusCode", "errorMessage"} (and an errorCode where one applies). */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Integer code;

        HttpError(int status, String message) {
            this(status, message, null);
        }

        HttpError(int status, String message, Integer code) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
