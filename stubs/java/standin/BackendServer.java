// Stand-in of the app's backend, for running and testing the app here (the real server cannot be had).
// It serves the routes the app calls on its placeholder hosts from an in-memory state seeded from
// stubs/seed.json. HTTPS on 127.0.0.1:443 with target/standin/server.p12 (made by stubs/setup.sh).
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fi.iki.elonen.NanoHTTPD;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;

public class BackendServer extends NanoHTTPD {

    public static final String SEED = "stubs/seed.json";
    public static final String KEYSTORE = "target/standin/server.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern SESSION = Pattern.compile("session=([^;,\\s]+)");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static BackendServer running;
    // All state below is guarded by BackendServer.class.
    private static Map<String, User> users;          // by username
    private static List<Product> products;           // oldest first
    private static List<Buy> buys;                   // oldest first
    private static Map<String, String> sessions;     // token -> username
    private static Map<String, byte[]> images;       // path -> bytes
    private static byte[] placeholder;
    private static int nextProductId, nextUid, nextUpload;

    static class User {
        String username, password, name, email, description, uid;
        byte[] photo;
        List<String> regIds = new ArrayList<String>();
    }

    static class Product {
        String id, title, content, user, username, ownerName, timestamp, category;
        List<String> img = new ArrayList<String>();
        List<String> tags = new ArrayList<String>();
        int views;
        List<String[]> votes = new ArrayList<String[]>(); // {username, "is_love" | "is_ugly"}
    }

    static class Buy {
        String username, productID, title, date, status;
    }

    /** A request as the routes see it: body already read (file bytes included). */
    static class Req {
        Method method;
        String host, path, token, body = "";
        Map<String, String> form = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        Map<String, String> fileNames = new HashMap<String, String>();

        /** A text field; also read from a part that came as a file (a part sent with a Content-Type). */
        String field(String name) throws IOException {
            if (form.containsKey(name)) {
                return form.get(name);
            }
            return files.containsKey(name) ? new String(files.get(name), "UTF-8").trim() : null;
        }
    }

    public BackendServer() {
        super("127.0.0.1", 443);
    }

    // ---------------------------------------------------------------- public API

    /** Starts the server once per JVM; it is bound when this returns. A second call does nothing. */
    public static synchronized void startOnce() {
        if (running != null) {
            return;
        }
        try {
            reset();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(KEYSTORE);
            try {
                ks.load(in, PASSWORD);
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            BackendServer server = new BackendServer();
            server.makeSecure(NanoHTTPD.makeSSLSocketFactory(ks, kmf), null);
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            running = server;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in backend did not start (run stubs/setup.sh from the project root first?): " + e, e);
        }
    }

    /** Restores the seeded state (users, products, votes, views, buy requests, sessions, images). */
    public static synchronized void reset() {
        try {
            load(MAPPER.readTree(new File(SEED)));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SEED + ": " + e, e);
        }
    }

    /** The push registration ids stored for a user, oldest first (empty when none or unknown). */
    public static synchronized List<String> registrationIds(String username) {
        User u = users == null ? null : users.get(username);
        return u == null ? new ArrayList<String>() : new ArrayList<String>(u.regIds);
    }

    public static void main(String[] args) throws InterruptedException {
        startOnce();
        System.out.println("stand-in backend on https://127.0.0.1:443");
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- seeding

    private static void load(JsonNode seed) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        users = new LinkedHashMap<String, User>();
        products = new ArrayList<Product>();
        buys = new ArrayList<Buy>();
        sessions = new HashMap<String, String>();
        images = new HashMap<String, byte[]>();
        placeholder = png(new Color(0xBDBDBD), 200, 200);
        nextProductId = 1;
        nextUid = 100;
        nextUpload = 1;
        for (JsonNode n : seed.path("users")) {
            User u = new User();
            u.username = n.path("username").asText();
            u.password = n.path("password").asText();
            u.name = n.path("name").asText();
            u.email = n.path("email").asText();
            u.description = n.path("description").asText();
            u.uid = n.path("uid").asText();
            users.put(u.username, u);
            nextUid = Math.max(nextUid, Integer.parseInt(u.uid) + 1);
        }
        int i = 0;
        for (JsonNode n : seed.path("products")) {
            Product p = new Product();
            p.id = n.path("productID").asText();
            p.title = n.path("title").asText();
            p.content = n.path("content").asText();
            p.user = n.path("user").asText();
            p.username = n.path("username").asText();
            p.ownerName = n.path("ownerName").asText();
            p.timestamp = n.path("timestamp").asText();
            p.category = text(n, "category", "41");
            for (JsonNode t : n.path("tags")) {
                p.tags.add(t.asText());
            }
            for (JsonNode t : n.path("img")) {
                p.img.add(t.asText());
            }
            for (JsonNode v : n.path("votes")) {
                p.votes.add(new String[] {v.path("username").asText(), v.path("vote").asText()});
            }
            // A solid-colour picture per product; a different hue each when no colour is given.
            Color c = n.has("color") ? Color.decode(n.path("color").asText())
                    : Color.getHSBColor((i * 0.17f) % 1f, 0.6f, 0.8f);
            for (String path : p.img) {
                images.put(path, png(c, 300, 400));
            }
            products.add(p);
            nextProductId = Math.max(nextProductId, Integer.parseInt(p.id) + 1);
            i++;
        }
        for (JsonNode n : seed.path("buyRequests")) {
            Buy b = new Buy();
            b.username = n.path("username").asText();
            b.productID = n.path("productID").asText();
            b.status = text(n, "status", "0");
            b.date = n.path("date").asText();
            Product p = product(b.productID);
            b.title = p == null ? "" : p.title;
            buys.add(b);
        }
        Iterator<Map.Entry<String, JsonNode>> it = seed.path("sessions").fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            sessions.put(e.getKey(), e.getValue().asText());
        }
    }

    private static byte[] png(Color c, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response r;
        try {
            Req req = read(session);
            synchronized (BackendServer.class) {
                r = route(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = text(Response.Status.INTERNAL_ERROR, "text/plain; charset=utf-8", "error: " + e);
        }
        // One request per connection: no stale keep-alive sockets between tests.
        r.closeConnection(true);
        return r;
    }

    /** Reads everything the routes need, including uploaded file bytes (NanoHTTPD deletes its temp files later). */
    private static Req read(IHTTPSession s) throws Exception {
        Req req = new Req();
        req.method = s.getMethod();
        String host = s.getHeaders().get("host");
        host = host == null ? "" : host.trim().toLowerCase();
        if (host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        req.host = host;
        String path = s.getUri(); // already percent-decoded by NanoHTTPD
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        req.path = path;
        String cookie = s.getHeaders().get("cookie");
        if (cookie != null) {
            Matcher m = SESSION.matcher(cookie);
            if (m.find()) {
                req.token = m.group(1);
            }
        }
        if (req.method != Method.POST && req.method != Method.PUT) {
            return req;
        }
        String type = s.getHeaders().get("content-type");
        type = type == null ? "" : type.toLowerCase();
        if (type.startsWith("multipart/")) {
            Map<String, String> tmp = new HashMap<String, String>();
            s.parseBody(tmp);
            for (Map.Entry<String, List<String>> e : s.getParameters().entrySet()) {
                if (!e.getValue().isEmpty() && e.getValue().get(0) != null) {
                    req.form.put(e.getKey(), e.getValue().get(0));
                }
            }
            for (Map.Entry<String, String> e : tmp.entrySet()) {
                File f = new File(e.getValue());
                if (f.isFile()) {
                    req.files.put(e.getKey(), Files.readAllBytes(f.toPath()));
                    req.fileNames.put(e.getKey(), req.form.get(e.getKey()));
                    req.form.remove(e.getKey());
                }
            }
            return req;
        }
        String length = s.getHeaders().get("content-length");
        int n = length == null ? 0 : Integer.parseInt(length.trim());
        byte[] body = new byte[n];
        int off = 0;
        InputStream in = s.getInputStream();
        while (off < n) {
            int got = in.read(body, off, n - off);
            if (got < 0) {
                break;
            }
            off += got;
        }
        req.body = new String(body, 0, off, "UTF-8");
        if (type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : req.body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    req.form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } else if (pair.length() > 0) {
                    req.form.put(URLDecoder.decode(pair, "UTF-8"), "");
                }
            }
        }
        return req;
    }

    private static Response route(Req r) throws Exception {
        String p = r.path;
        boolean get = r.method == Method.GET;
        boolean post = r.method == Method.POST;
        boolean www = r.host.equals("www.outfits.example");
        boolean shop = r.host.equals("www.shop.example");

        if (www && get && p.equals("json/explore_v2")) {
            return json(feed(products));
        }
        if (www && get && p.startsWith("json/search/")) {
            return json(feed(search(p.substring("json/search/".length()))));
        }
        if (www && post && p.equals("json/signin")) {
            return signIn(r);
        }
        if (www && post && p.equals("json/register")) {
            return register(r);
        }
        if (www && get && p.startsWith("json/getUser/")) {
            User u = users.get(p.substring("json/getUser/".length()));
            if (u == null) {
                return json(error("unknown user"));
            }
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("name", u.name);
            m.put("description", u.description);
            return json(m);
        }
        if (www && post && p.equals("addDescription")) {
            User u = sessionUser(r);
            if (u == null) {
                return json(error("not signed in"));
            }
            u.description = MAPPER.readTree(r.body).path("description").asText();
            return json(ok());
        }
        if (www && get && p.startsWith("json/getProductDataV2/")) {
            return productData(p.substring("json/getProductDataV2/".length()));
        }
        if (www && post && p.equals("addComment")) {
            return addComment(r);
        }
        if (www && get && p.startsWith("json/buyOutfit/")) {
            return buyOutfit(r, p.split("/"));
        }
        if (shop && get && p.equals("json/getUserBuyOutfit")) {
            return buyList(r);
        }
        if ((www || shop) && get && p.startsWith("pages/outfitRequest/")) {
            return requestPage(r, p.substring("pages/outfitRequest/".length()));
        }
        if (www && post && p.equals("uploadProduct")) {
            return upload(r, false);
        }
        if (www && post && p.equals("uploadProfile")) {
            return upload(r, true);
        }
        if (www && post && p.equals("addProduct_v2")) {
            return addProduct(r);
        }
        if (www && post && p.equals("json/gcmRegister")) {
            User u = sessionUser(r);
            String regid = r.form.get("regid");
            if (u == null) {
                return json(error("not signed in"));
            }
            if (regid == null || regid.isEmpty()) {
                return json(error("no regid"));
            }
            u.regIds.add(regid);
            return json(ok());
        }
        if ((www || shop || r.host.equals("outfits.example")) && get && p.startsWith("photo/")) {
            String[] parts = p.split("/");
            if (parts.length == 3 && (parts[2].equals("_t") || parts[2].equals("sq"))) {
                User u = users.get(parts[1]);
                return image(u == null ? null : u.photo);
            }
        }
        if (r.host.equals("cdn.outfits.example") && get && p.length() > 0) {
            return image(images.get(p));
        }
        if (r.host.equals("cdn.shop.example") && get && p.endsWith("_t")) {
            return image(images.get(p.substring(0, p.length() - 2)));
        }
        return text(Response.Status.NOT_FOUND, "text/plain; charset=utf-8", "Not found");
    }

    // ---------------------------------------------------------------- routes

    private static List<Product> search(String query) {
        List<Product> out = new ArrayList<Product>();
        if (query.startsWith("username:")) {
            String name = query.substring("username:".length());
            for (Product p : products) {
                if (p.username.equals(name)) {
                    out.add(p);
                }
            }
            return out;
        }
        String q = query.trim().toLowerCase();
        for (Product p : products) {
            boolean hit = false;
            for (String t : p.tags) {
                hit |= t.equalsIgnoreCase(q);
            }
            hit |= words(p.title).contains(q);
            if (hit && q.length() > 0) {
                out.add(p);
            }
        }
        return out;
    }

    private static Response signIn(Req r) throws Exception {
        User u = users.get(r.form.get("register_username"));
        String password = r.form.get("register_password");
        if (u == null || password == null || !u.password.equals(password)) {
            return json(error("wrong username or password"));
        }
        return signedIn(u);
    }

    private static Response register(Req r) throws Exception {
        String[] fields = {"register_username", "register_password", "register_name", "register_email",
                "referrer", "radio_gender"};
        for (String f : fields) {
            if (r.form.get(f) == null || r.form.get(f).trim().isEmpty()) {
                return json(error("missing " + f));
            }
        }
        String name = r.form.get("register_username").trim();
        if (!name.matches("[A-Za-z0-9_.-]+")) {
            return json(error("username may hold only letters, digits, . _ -"));
        }
        for (String taken : users.keySet()) {
            if (taken.equalsIgnoreCase(name)) {
                return json(error("username taken"));
            }
        }
        User u = new User();
        u.username = name;
        u.password = r.form.get("register_password");
        u.name = r.form.get("register_name");
        u.email = r.form.get("register_email");
        u.description = "";
        u.uid = String.valueOf(nextUid++);
        users.put(name, u);
        return signedIn(u);
    }

    private static Response signedIn(User u) throws Exception {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) {
            token.append(String.format("%02x", x));
        }
        sessions.put(token.toString(), u.username);
        Map<String, Object> m = ok();
        m.put("uid", u.uid);
        Response res = json(m);
        res.addHeader("Set-Cookie", "session=" + token + "; Path=/");
        return res;
    }

    private static Response productData(String id) throws Exception {
        Product p = product(id);
        if (p == null) {
            return json(error("unknown product"));
        }
        p.views++;
        List<Object> comments = new ArrayList<Object>();
        for (String[] v : p.votes) {
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("is_love", v[1].equals("is_love") ? "1" : "0");
            c.put("is_ugly", v[1].equals("is_ugly") ? "1" : "0");
            c.put("username", v[0]);
            c.put("comment", "");
            comments.add(c);
        }
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("views", String.valueOf(p.views));
        m.put("comments", comments);
        m.put("tags", p.tags);
        return json(m);
    }

    private static Response addComment(Req r) throws Exception {
        User u = sessionUser(r);
        if (u == null) {
            return json(error("not signed in"));
        }
        JsonNode body = MAPPER.readTree(r.body.isEmpty() ? "{}" : r.body);
        Product p = product(body.path("product").asText());
        if (p == null) {
            return json(fail("unknown product"));
        }
        String vote = null;
        for (JsonNode m : body.path("meta")) {
            if (vote == null && (m.asText().equals("is_love") || m.asText().equals("is_ugly"))) {
                vote = m.asText();
            }
        }
        if (vote == null) {
            return json(fail("no is_love or is_ugly in meta"));
        }
        for (String[] v : p.votes) {
            if (v[0].equals(u.username)) {
                return json(fail("already voted"));
            }
        }
        p.votes.add(new String[] {u.username, vote});
        return json(ok());
    }

    private static Response buyOutfit(Req r, String[] parts) throws Exception {
        User u = sessionUser(r);
        if (u == null) {
            return json(error("not signed in"));
        }
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        Product p = parts.length >= 3 ? product(parts[2]) : null;
        if (p == null) {
            m.put("success", "0");
            return json(m);
        }
        Buy b = new Buy();
        b.username = u.username;
        b.productID = p.id;
        b.title = p.title;
        b.status = "0";
        b.date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        buys.add(b);
        m.put("success", "1");
        return json(m);
    }

    private static Response buyList(Req r) throws Exception {
        User u = sessionUser(r);
        if (u == null) {
            return json(error("not signed in"));
        }
        List<Object> out = new ArrayList<Object>();
        for (int i = buys.size() - 1; i >= 0; i--) {
            Buy b = buys.get(i);
            if (!b.username.equals(u.username)) {
                continue;
            }
            Product p = product(b.productID);
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("title", b.title);
            m.put("date", b.date);
            m.put("status", b.status);
            m.put("product", p == null || p.img.isEmpty() ? "" : p.img.get(0));
            m.put("productID", b.productID);
            out.add(m);
        }
        return json(out);
    }

    private static Response requestPage(Req r, String id) {
        Product p = product(id);
        if (p == null) {
            return text(Response.Status.NOT_FOUND, "text/html; charset=utf-8",
                    "<html><body><h1>Request not found</h1></body></html>");
        }
        User u = sessionUser(r);
        Buy found = null;
        for (Buy b : buys) {
            if (b.productID.equals(id) && (u == null || b.username.equals(u.username))) {
                found = b; // the newest matching request wins
            }
        }
        String status = found == null ? "No request yet" : found.status.equals("1") ? "Done" : "Waiting";
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Outfit request</title></head>"
                + "<body><h1>" + html(p.title) + "</h1><p>by " + html(p.ownerName) + "</p>"
                + "<p>Request status: <b id=\"status\">" + status + "</b></p>"
                + (found == null ? "" : "<p>Requested " + html(found.date) + "</p>")
                + "</body></html>";
        return text(Response.Status.OK, "text/html; charset=utf-8", html);
    }

    private static Response upload(Req r, boolean profile) throws Exception {
        User u = users.get(r.field("username"));
        boolean match = u != null && u.uid.equals(r.field("uid"));
        byte[] bytes = r.files.get("fileToUpload");
        String problem = !match ? "unknown user" : bytes == null || bytes.length == 0 ? "no file" : null;
        if (profile) {
            if (problem != null) {
                return json(error(problem));
            }
            u.photo = bytes;
            return json(ok());
        }
        if (problem != null) {
            return json(Collections.singletonList(error(problem)));
        }
        String ext = extension(bytes, r.fileNames.get("fileToUpload"));
        String key = "uploads/" + (nextUpload++) + "." + ext;
        images.put(key, bytes);
        Map<String, Object> m = ok();
        m.put("url", key);
        return json(Collections.singletonList(m));
    }

    private static Response addProduct(Req r) throws Exception {
        JsonNode b = MAPPER.readTree(r.body.isEmpty() ? "{}" : r.body);
        User u = users.get(b.path("username").asText());
        if (u == null || !u.uid.equals(b.path("user").asText())) {
            return json(error("unknown user"));
        }
        Product p = new Product();
        p.id = String.valueOf(nextProductId++);
        p.title = b.path("title").asText();
        p.content = b.path("content").asText();
        p.user = u.uid;
        p.username = u.username;
        p.ownerName = text(b, "ownerName", u.name);
        p.category = text(b, "category", "41");
        p.timestamp = text(b, "timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date()));
        for (JsonNode i : b.path("img")) {
            p.img.add(i.asText());
        }
        p.tags.addAll(words(p.title));
        products.add(p);
        Map<String, Object> m = ok();
        m.put("productID", p.id);
        return json(m);
    }

    // ---------------------------------------------------------------- helpers

    /** A text field of a JSON object, or the default when it is missing or empty. */
    private static String text(JsonNode n, String name, String dflt) {
        String v = n.path(name).asText();
        return v.isEmpty() ? dflt : v;
    }

    private static User sessionUser(Req r) {
        String name = r.token == null ? null : sessions.get(r.token);
        return name == null ? null : users.get(name);
    }

    private static Product product(String id) {
        for (Product p : products) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** Products as the feeds send them, newest first. */
    private static List<Object> feed(List<Product> list) {
        List<Object> out = new ArrayList<Object>();
        for (int i = list.size() - 1; i >= 0; i--) {
            Product p = list.get(i);
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("productID", p.id);
            m.put("title", p.title);
            m.put("content", p.content);
            m.put("user", p.user);
            m.put("username", p.username);
            m.put("ownerName", p.ownerName);
            m.put("img", p.img);
            m.put("tags", p.tags);
            m.put("timestamp", p.timestamp);
            m.put("category", p.category);
            out.add(m);
        }
        return out;
    }

    /** The distinct words of a text, lower-cased. */
    private static List<String> words(String text) {
        List<String> out = new ArrayList<String>();
        for (String w : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (w.length() > 0 && !out.contains(w)) {
                out.add(w);
            }
        }
        return out;
    }

    private static boolean isPng(byte[] b) {
        return b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    private static boolean isJpeg(byte[] b) {
        return b.length > 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8;
    }

    private static String extension(byte[] b, String fileName) {
        if (isPng(b)) {
            return "png";
        }
        if (isJpeg(b)) {
            return "jpg";
        }
        if (fileName != null && fileName.matches(".*\\.[A-Za-z0-9]{1,5}")) {
            return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        }
        return "jpg";
    }

    private static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("success", 1);
        return m;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("success", 0);
        m.put("message", message);
        return m;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("error", message);
        return m;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Response json(Object value) throws IOException {
        return bytes(Response.Status.OK, JSON_TYPE, MAPPER.writeValueAsBytes(value));
    }

    private static Response text(Response.Status status, String type, String body) {
        try {
            return bytes(status, type, body.getBytes("UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Response image(byte[] b) {
        if (b == null) {
            b = placeholder;
        }
        String type = isPng(b) ? "image/png" : isJpeg(b) ? "image/jpeg" : "application/octet-stream";
        return bytes(Response.Status.OK, type, b);
    }

    private static Response bytes(Response.Status status, String type, byte[] b) {
        return newFixedLengthResponse(status, type, new ByteArrayInputStream(b), b.length);
    }
}
