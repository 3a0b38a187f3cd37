/*
 * Stand-in of the classified-ads site's API server (the /api/... JSON calls of RequestsToServer,
 * NotepadUtils and the retrofit clients, plus the captcha, user images and the top-rubrics widget),
 * for tests and local runs on localhost. Plain JDK: a small HTTP/1.1 server on a ServerSocket that
 * writes header names as given (com.sun.net.httpserver sends "Set-cookie" and "Last-modified",
 * which the app looks up case-sensitively), and an in-memory store seeded from seed.json on the
 * class path. Start alone: java -cp <classes>:stubs/server/data stubserver.ApiServer <port>
 */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Holds every store in memory and rebuilds it from seed.json at each start, so nothing a client
 * changes outlives the process, unlike on the site it imitates. Seeded ads are dated back from the
 * start time and get generated picture uploads. Each connection carries one request and is then
 * closed. All handling except the /img/ placeholders runs under the server's lock.
 */
public final class ApiServer {
    /** The only apiVersion accepted; any other answers status 200 "API version not supported". */
    static final String API_VERSION = "1";
    static final int PAGE = 4;
    static final String HIDDEN = "скрыто не в блокноте";

    final Map<Long, Map<String, Object>> rubrics = new LinkedHashMap<>(), users = new LinkedHashMap<>(),
            uploads = new HashMap<>();
    final Map<String, Map<String, Object>> ads = new LinkedHashMap<>(), codes = new HashMap<>(), devices = new HashMap<>();
    final List<Map<String, Object>> filters = new ArrayList<>(), types = new ArrayList<>(),
            savedFilters = new ArrayList<>(), mail = new ArrayList<>();
    final Map<Long, Notepad.Book> books = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Random random = new Random();
    final long started = System.currentTimeMillis() / 1000 * 1000;
    final List<Object> states, banners, crossAds;
    final int appBuild;
    long nextAd, nextUser, nextFile = 2, nextFilter = 1;
    private volatile String lastCode;

    final Catalog catalog = new Catalog(this);
    final Posting posting = new Posting(this);
    final Account account = new Account(this);
    final Notepad notepad = new Notepad(this);
    private final ServerSocket socket;
    private final Thread acceptor;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-api");
        t.setDaemon(true);
        return t;
    });

    private ApiServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Map<String, Object> seed;
        try (InputStream in = ApiServer.class.getResourceAsStream("/seed.json")) {
            seed = map(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        appBuild = (int) n(seed.get("currentAppBuild"));
        for (Object t : list(seed.get("types"))) types.add(map(t));
        addRubrics(list(seed.get("rubrics")), 0L);
        for (Object f : list(seed.get("filters"))) filters.add(map(f));
        for (Object o : list(seed.get("users"))) {
            Map<String, Object> u = map(o);
            u.put("code", sha(u.get("id") + ":" + u.get("email")));
            users.put(n(u.get("id")), u);
            nextUser = Math.max(nextUser, n(u.get("id")) + 1);
        }
        for (Object o : list(seed.get("ads"))) {
            Map<String, Object> a = map(o);
            long id = n(a.get("id"));
            List<Object> images = new ArrayList<>();
            for (long k = n(a.get("images")); k > 0; k--) images.add(m("up", upload(null, null, null).get("id"), "sig", ""));
            a.put("images", images);
            a.put("fid", "9" + id);
            a.put("time", started - n(a.remove("days")) * 86_400_000L - id % 100 * 3_600_000L);
            a.put("on", true);
            a.putIfAbsent("props", new LinkedHashMap<>());
            ads.put("9" + id, a);
            nextAd = Math.max(nextAd, id + 1);
        }
        states = list(seed.get("states"));
        banners = list(seed.get("banners"));
        crossAds = list(seed.get("crossAds"));
        for (Object o : list(seed.get("notepad"))) {
            Map<String, Object> e = map(o);
            Notepad.Book b = notepad.book(n(e.get("user")));
            String fid = "9" + n(e.get("ad"));
            notepad.apply(b, "add", fid, null);
            if (e.get("comment") != null) notepad.apply(b, "change-comment", fid, s(e.get("comment")));
            if (e.get("state") != null) notepad.apply(b, "change-lite-state", fid, s(e.get("state")));
            if (e.get("book") != null) notepad.apply(b, "change-notepad", fid, s(e.get("book")));
            b.modified = started;
        }
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket c = socket.accept();
                    pool.execute(() -> serve(c));
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }, "stub-api-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void addRubrics(List<Object> list, long parent) {
        for (Object o : list) {
            Map<String, Object> r = map(o);
            r.put("parent", parent);
            rubrics.put(n(r.get("id")), r);
            if (r.get("children") != null) addRubrics(list(r.remove("children")), n(r.get("id")));
        }
    }

    /** Starts a server on the given port of 127.0.0.1 (0 = a free port). */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
            acceptor.join(2000);
        } catch (IOException | InterruptedException ignored) {
        }
        pool.shutdownNow();
    }

    /** The last code "sent" to a user: captcha text, SMS confirmation code or e-mailed password. */
    public String lastCode() {
        return lastCode;
    }

    /** What a device registered under its token: {user, appVersion}, or null. */
    public synchronized Map<String, Object> device(String token) {
        return devices.get(token);
    }

    /**
     * Nothing is mailed or texted here, unlike on the site: the code is only kept for lastCode(),
     * and the text is printed to standard output.
     */
    void sent(String code, String what) {
        lastCode = code;
        System.out.println("stub-api: " + what);
    }

    public static void main(String[] args) throws Exception {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.port());
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    static final class Session {
        final String id;
        Map<String, Object> user;
        String captcha;

        Session(String id) {
            this.id = id;
        }
    }

    static final class Req {
        String method, path, base;
        final Map<String, List<String>> q = new LinkedHashMap<>();
        final Map<String, String> h = new HashMap<>(), cookies = new HashMap<>();
        byte[] body;
        Session ses;

        String p(String k) {
            List<String> l = q.get(k);
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        String p(String k, String def) {
            String v = p(k);
            return v == null ? def : v;
        }

        List<String> all(String k) {
            return q.getOrDefault(k, List.of());
        }

        Map<String, Object> user() {
            return ses.user;
        }
    }

    static final class Resp {
        final int code;
        final String type;
        final byte[] body;
        final List<String> headers = new ArrayList<>();

        Resp(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private void serve(Socket sock) {
        try (sock) {
            sock.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            String[] rl = line.split(" ");
            Req r = new Req();
            r.method = rl[0];
            for (String hd; (hd = readLine(in)) != null && !hd.isEmpty(); ) {
                int c = hd.indexOf(':');
                if (c > 0) r.h.put(hd.substring(0, c).trim().toLowerCase(Locale.ROOT), hd.substring(c + 1).trim());
            }
            r.body = "chunked".equalsIgnoreCase(r.h.get("transfer-encoding")) ? chunked(in)
                    : in.readNBytes((int) n(r.h.getOrDefault("content-length", "0")));
            int qm = rl[1].indexOf('?');
            r.path = qm < 0 ? rl[1] : rl[1].substring(0, qm);
            if (qm >= 0) parseQuery(rl[1].substring(qm + 1), r.q);
            if (r.h.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded") && r.body.length > 0)
                parseQuery(new String(r.body, StandardCharsets.UTF_8), r.q);
            for (String c : r.h.getOrDefault("cookie", "").split(";")) {
                int e = c.indexOf('=');
                if (e > 0) r.cookies.put(c.substring(0, e).trim(), c.substring(e + 1).trim());
            }
            r.base = "http://" + r.h.getOrDefault("host", "localhost:" + port());
            Resp resp;
            try {
                resp = handle(r);
            } catch (Exception e) {
                e.printStackTrace();
                resp = new Resp(500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder b = new StringBuilder("HTTP/1.1 ").append(resp.code).append(' ')
                    .append(Map.of(200, "OK", 302, "Found", 404, "Not Found").getOrDefault(resp.code, "Server Error")).append("\r\n");
            for (String hd : resp.headers) b.append(hd).append("\r\n");
            b.append("Content-Type: ").append(resp.type).append("\r\nContent-Length: ").append(resp.body.length)
                    .append("\r\nConnection: close\r\n\r\n");
            OutputStream out = sock.getOutputStream();
            out.write(b.toString().getBytes(StandardCharsets.UTF_8));
            out.write(resp.body);
            out.flush();
        } catch (IOException | RuntimeException ignored) {
            // the client went away or sent a broken request
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
        return c < 0 && b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
    }

    private static byte[] chunked(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in))
            b.write(in.readNBytes(size));
        while (!readLine(in).isEmpty()) ;
        return b.toByteArray();
    }

    static void parseQuery(String s, Map<String, List<String>> q) {
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (kv.isEmpty() || e == 0) continue;
            String k = URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), StandardCharsets.UTF_8);
            q.computeIfAbsent(k, x -> new ArrayList<>()).add(e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
    }

    private Resp handle(Req r) throws IOException {
        String p = r.path.startsWith("/api/") ? r.path.substring(4) : r.path;
        // The site serves its real pictures under /img/. Here every such path gets a generated
        // two-tone placeholder instead, with a colour taken from the path's hash.
        if (p.startsWith("/img/tool-")) return png(placeholder(p.hashCode(), 32, 32)); // the size of the app's own tool icons
        if (p.startsWith("/img/")) return png(placeholder(p.hashCode(), 160, 120));
        synchronized (this) {
            if (p.equals("/getUserImage")) {
                Map<String, Object> up = uploads.get(n(r.p("id")));
                if (up == null) return notFound();
                byte[] bytes = (byte[]) up.get("bytes");
                if (bytes != null) return new Resp(200, bytes[0] == (byte) 0xFF ? "image/jpeg" : "image/png", bytes);
                boolean big = n(r.p("id")) == n(up.get("id"));
                // Uploads without bytes, such as those made for seeded ads, get a generated
                // placeholder instead of a photo. Each upload sits under an even id and the next
                // odd one, so the even id gives 480x360 and the odd id gives 160x120.
                return png(placeholder((int) n(up.get("id")) * 37, big ? 480 : 160, big ? 360 : 120));
            }
            Session ses = sessions.get(r.cookies.get("JSESSIONID"));
            boolean fresh = ses == null;
            if (fresh) {
                ses = new Session(token(24));
                sessions.put(ses.id, ses);
            }
            r.ses = ses;
            String ld = r.cookies.get("ld");
            if (ses.user == null && ld != null && ld.length() > 64) {
                Map<String, Object> u = users.get(n(ld.substring(0, ld.length() - 64)));
                if (u != null && ld.endsWith(s(u.get("code")))) ses.user = u;
            }
            Resp resp = route(p, r);
            if (fresh) resp.headers.add("Set-Cookie: JSESSIONID=" + ses.id + "; Path=/");
            return resp;
        }
    }

    private Resp route(String p, Req r) throws IOException {
        if (p.equals("/create-image")) {
            StringBuilder code = new StringBuilder();
            // Unlike the site's captcha, the code is always four decimal digits. It is drawn with
            // undistorted seven-segment bars and is also passed to sent(), so lastCode() returns
            // it.
            for (int i = 0; i < 4; i++) code.append(random.nextInt(10));
            r.ses.captcha = code.toString();
            sent(r.ses.captcha, "captcha " + code);
            return png(captcha(r.ses.captcha));
        }
        if (p.equals("/wv/top-rubrics-widget")) return catalog.widget(r);
        if (!API_VERSION.equals(r.p("apiVersion"))) return json(200, m());
        if (p.startsWith("/ad-")) return catalog.ad(r, p.substring(4));
        if (p.startsWith("/profile/notepad/")) return notepad.handle(r, p.substring(17));
        switch (p) {
            case "/paladin/toprubrics": return catalog.top(r);
            case "/paladin/subrubrics": return catalog.sub(r);
            case "/rubric-filters": return catalog.filters(r);
            case "/get-limit-values": return catalog.limits(r);
            case "/ads": return catalog.ads(r);
            case "/ans-count": return ok(m("count", catalog.search(r.q).size()));
            case "/current-app-version": return ok(m("currentAppBuild", appBuild));
            case "/return-success": return ok(m());
            case "/is-user-logged-in": return account.logged(r);
            case "/login": return account.login(r);
            case "/logout": r.ses.user = null; return ok(m());
            case "/register": return account.register(r);
            case "/recover-password": return account.recover(r);
            case "/show-confirm": return account.showConfirm(r);
            case "/confirm": return account.confirm(r);
            case "/profile": return account.profile(r);
            case "/profile/save-profile": return account.saveProfile(r);
            case "/profile/show-saved-filters":
            case "/profile/save-filters":
            case "/profile/edit-saved-filters":
            case "/profile/change-saved-filters-using-date":
            case "/profile/remove-saved-filters":
            case "/profile/check-saved-filters-exists": return account.savedFilters(r, p.substring(9));
            case "/get-send-message-friend-form": return account.friendForm();
            case "/send-message": return account.sendMessage(r);
            case "/send-claim": return account.sendClaim(r);
            case "/send-message-friend": return account.sendFriend(r);
            case "/send-message-webmaster": return account.sendWebmaster(r);
            case "/device/register": return account.device(r);
            case "/profile/messages/new-count": return account.newCount(r);
            case "/profile/ans": return posting.userAds(r);
            case "/profile/manage-an": return posting.manage(r);
            case "/post/create-an": return posting.form(r);
            case "/post/generate-title": return posting.title(r);
            case "/post/save-an": return posting.save(r);
            case "/upload-an-file": return posting.upload(r);
            case "/profile/edit-an": return posting.editFiles(r);
            case "/profile/update-an-files": return posting.updateFiles(r);
            default: return notFound();
        }
    }

    // ---- responses and helpers ----

    static Resp json(int status, Map<String, Object> data) {
        return new Resp(200, "application/json; charset=utf-8",
                Json.write(m("status", status, "response", data)).getBytes(StandardCharsets.UTF_8));
    }

    static Resp ok(Map<String, Object> data) {
        return json(100, data);
    }

    static Resp notFound() {
        return new Resp(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    /** Status 103 with {messages:[{field,message}]}. */
    static Resp invalid(Map<String, String> errors) {
        List<Object> l = new ArrayList<>();
        errors.forEach((f, msg) -> l.add(m("field", f, "message", msg)));
        return json(103, m("messages", l));
    }

    static Resp invalid(String field, String msg) {
        return invalid(Map.of(field, msg));
    }

    static List<Object> msg(String text) {
        return List.of(m("message", text));
    }

    /** Redirects to the app's returnURL (the /api/return-success page) when one was sent. */
    static Resp back(Req r) {
        String url = r.p("returnURL");
        if (url == null || !url.startsWith("http") || !url.contains("/api/return-success")) return ok(m());
        Resp x = new Resp(302, "text/plain", new byte[0]);
        x.headers.add("Location: " + url);
        return x;
    }

    static Resp png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return new Resp(200, "image/png", b.toByteArray());
    }

    static BufferedImage placeholder(int seed, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = Color.getHSBColor((seed & 0xff) / 255f, 0.35f, 0.9f);
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.darker());
        g.fillRect(w / 4, h / 3, w / 2, h / 3);
        g.dispose();
        return img;
    }

    /** Digits drawn as seven-segment bars, so no fonts are needed. */
    static BufferedImage captcha(String code) {
        int[] seg = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] bars = {{2, 0, 12, 3}, {14, 2, 3, 13}, {14, 17, 3, 13}, {2, 29, 12, 3}, {0, 17, 3, 13}, {0, 2, 3, 13}, {2, 15, 12, 3}};
        BufferedImage img = placeholder(code.hashCode(), 100, 40);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.BLACK);
        for (int i = 0; i < code.length(); i++)
            for (int b = 0; b < 7; b++)
                if ((seg[code.charAt(i) - '0'] >> b & 1) != 0)
                    g.fillRect(10 + i * 22 + bars[b][0], 4 + bars[b][1], bars[b][2], bars[b][3]);
        g.dispose();
        return img;
    }

    Map<String, Object> upload(byte[] bytes, String video, String clientId) {
        long id = nextFile;
        nextFile += 2;
        Map<String, Object> u = m("id", id, "code", token(20), "bytes", bytes, "video", video, "client", clientId);
        uploads.put(id, u);
        uploads.put(id + 1, u);
        codes.put(s(u.get("code")), u);
        return u;
    }

    String token(int len) {
        StringBuilder b = new StringBuilder();
        while (b.length() < len) b.append(Character.forDigit(random.nextInt(16), 16));
        return b.toString();
    }

    static String sha(String text) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String date(long ms, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
        if (pattern.startsWith("EEE")) f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(ms));
    }

    /** A map of the given key/value pairs, leaving out null values. */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    static String s(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    static long n(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return o == null ? 0 : Long.parseLong(o.toString().replaceAll("[^0-9-]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The trimmed text, or null when it is blank. */
    static String trim(String v) {
        return v == null || v.isBlank() ? null : v.trim();
    }

    static boolean isEmail(String v) {
        return v != null && v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static List<String> first(Map<String, List<String>> q, String k) {
        return k == null ? null : q.get(k);
    }

    static String one(Map<String, List<String>> q, String k) {
        List<String> l = first(q, k);
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    static byte[] part(byte[] body, String boundary, String name) {
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String head = "name=\"" + name + "\"";
        for (int at = text.indexOf("--" + boundary); at >= 0; at = text.indexOf("\r\n--" + boundary, at + 2)) {
            int hdrEnd = text.indexOf("\r\n\r\n", at);
            if (hdrEnd < 0) break;
            String hdr = text.substring(at, hdrEnd);
            int end = text.indexOf(new String(delim, StandardCharsets.ISO_8859_1), hdrEnd + 4);
            if (end < 0) break;
            if (hdr.contains(" " + head) || hdr.contains(";" + head)) return Arrays.copyOfRange(body, hdrEnd + 4, end);
        }
        return null;
    }
}
