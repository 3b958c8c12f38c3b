// Stands in for the app's backend server: the .ashx API the app posts to, the cloud storage the
// Qiniu SDK uploads to (form upload; mkblk/bput/mkfile) and the host the stored files are
// downloaded from. A loopback HTTP server (com.sun.net.httpserver) with all state in memory.
package standin;

import com.alibaba.fastjson.JSONObject;
import com.quaravik.camera.util.FileNameUtil;
import com.quaravik.camera.util.FileCipher;
import com.quaravik.camera.util.TokenUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class BackendServer {
    public static class Account {
        public final String id;
        public final boolean real;
        public String imei;
        public String phone = "";
        public int vip;
        public int expired;
        /** When the bought plan runs out (ms); 0 before any plan is bought. */
        public long vipEnd;
        public long totalKb = 1024 * 1024;
        public long usedKb;
        public boolean admin;
        /** Set by a test: the space's token in the replies no longer checks out. */
        public boolean badSpaceToken;

        Account(String id, String imei, boolean real) {
            this.id = id;
            this.imei = imei;
            this.real = real;
        }

        public long availableKb() {
            return totalKb - usedKb;
        }
    }

    static class Folder {
        int id;
        String owner, name, cover = "";
        int type;
        boolean isDefault;
    }

    static class CloudFile {
        int id, folder, type, kind, sec;
        String owner, name, key, thumb;
        long sizeKb;
        boolean recycled;
    }

    static class Post {
        int id;
        String owner, content, extra, time;
    }

    interface Api {
        JSONObject call(Req q);
    }

    static class Endpoint {
        final boolean user;
        final Function<Req, String> token;
        final Api api;

        Endpoint(boolean user, Function<Req, String> token, Api api) {
            this.user = user;
            this.token = token;
            this.api = api;
        }
    }

    /** One API call: its form params and, for the calls of a signed-in user, the account. */
    static class Req {
        final Map<String, String> p;
        Account user;

        Req(Map<String, String> p) {
            this.p = p;
        }

        String get(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        int num(String k) {
            try {
                return Integer.parseInt(get(k).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /** The comma-separated file ids of "id". */
        List<Integer> ids() {
            List<Integer> ids = new ArrayList<>();
            for (String s : get("id").split(",")) {
                if (!s.trim().isEmpty()) {
                    ids.add(Integer.parseInt(s.trim()));
                }
            }
            return ids;
        }

        /** A text param with the app's escaped surrogates (UnicodeEscaper) turned back. */
        String text(String k) {
            Matcher m = SURROGATES.matcher(get(k));
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(sb, Matcher.quoteReplacement(new String(new char[]{
                        (char) Integer.parseInt(m.group(1), 16), (char) Integer.parseInt(m.group(2), 16)})));
            }
            return m.appendTail(sb).toString().trim();
        }
    }

    private static final Pattern SURROGATES = Pattern.compile("\\\\u(d[89ab][0-9a-f]{2})\\\\u(d[c-f][0-9a-f]{2})");
    static final Function<Req, String> STD = q -> TokenUtil.makeToken(q.get("timestamp"), q.get("userid"));
    // A 1x1 PNG for the ad banner.
    private static final byte[] BANNER = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    private final HttpServer http;
    final String base;
    final Map<String, Endpoint> endpoints = new HashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final List<Folder> folders = new ArrayList<>();
    final List<CloudFile> files = new ArrayList<>();
    final List<Post> notes = new ArrayList<>(), messages = new ArrayList<>(), advice = new ArrayList<>();
    final Map<String, JSONObject> orders = new LinkedHashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final List<String> crashReports = new ArrayList<>();
    private final Map<String, byte[]> storage = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> blocks = new HashMap<>();
    int version = 1;
    String versionName = "1.0.0";
    String[] versionNotes = {};
    private int seq = 10000;
    /** Downloads go out this many bytes per 10 ms (0: at once), so a test can pause one midway. */
    public volatile int downloadPace;
    /** The Range header of the last download asked for with one. */
    public volatile String lastRange;

    private BackendServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.createContext("/", x -> {
            try {
                handle(x);
            } catch (Exception e) {
                e.printStackTrace();
                send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        AccountApi.register(this);
        AlbumApi.register(this);
    }

    /** Starts on a free loopback port and points the app's base URL (HttpUtil) at it. */
    public static BackendServer start() throws IOException {
        BackendServer s = new BackendServer();
        s.http.start();
        System.setProperty("album.server", s.base);
        return s;
    }

    public void stop() {
        http.stop(0);
    }

    // ---- test hooks

    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    public synchronized void setVersion(int versionNum, String name, String... notes) {
        version = versionNum;
        versionName = name;
        versionNotes = notes;
    }

    public synchronized void adminUser(String userId) {
        accounts.get(userId).admin = true;
    }

    /** The account with that id (null if none); tests may change its VIP, expiry or space. */
    public synchronized Account account(String userId) {
        return accounts.get(userId);
    }

    public synchronized List<String> crashReports() {
        return new ArrayList<>(crashReports);
    }

    /** A VIP order (UserID, VipID, PayType, Paid: 1 once credited), or null. */
    public synchronized JSONObject order(String orderId) {
        return orders.get(orderId);
    }

    /** The bytes stored under a cloud key (as uploaded, i.e. encrypted), or null. */
    public synchronized byte[] stored(String key) {
        return storage.get(key);
    }

    /**
     * Puts a file into the user's folder of that name as if uploaded (stored encrypted; a picture's
     * thumbnail is the picture itself, a ".mp3" is a sound); returns its id.
     */
    public synchronized int addFile(String userId, String folder, String name, byte[] plain) {
        CloudFile c = new CloudFile();
        for (Folder f : folders) {
            if (f.owner.equals(userId) && f.name.equals(folder)) {
                c.folder = f.id;
                c.type = f.type;
            }
        }
        c.id = nextId();
        c.owner = userId;
        c.name = name;
        c.kind = name.endsWith(".mp3") ? 1 : 0;
        c.key = "DD." + c.id + name.substring(name.lastIndexOf('.'));
        c.thumb = c.type == 0 ? c.key.replace("DD.", "DD.320") : "";
        c.sizeKb = plain.length / 1024 + 1;
        storage.put(c.key, FileCipher.encrypt(plain));
        if (!c.thumb.isEmpty()) {
            storage.put(c.thumb, FileCipher.encrypt(plain));
        }
        files.add(c);
        accounts.get(userId).usedKb += c.sizeKb;
        return c.id;
    }

    /** Moves a file to the recycle bin, as a delete does. */
    public synchronized void recycle(int fileId) {
        for (CloudFile c : files) {
            c.recycled |= c.id == fileId;
        }
    }

    // ---- shared by the API files

    void on(String name, boolean user, Function<Req, String> token, Api api) {
        endpoints.put(name, new Endpoint(user, token, api));
    }

    /** A call of a signed-in user, signed over (timestamp, userid). */
    void user(String name, Api api) {
        on(name, true, STD, api);
    }

    int nextId() {
        return ++seq;
    }

    static JSONObject reply(int code, String des) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("des", des);
        return o;
    }

    static JSONObject ok(Object result) {
        return reply(1, "").fluentPut("result", result);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    /** Text encrypted as StringCipher.decrypt reads it. */
    static String encrypt(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : FileCipher.encrypt(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** A URL field as the app gets it: the download URL of a stored key, encrypted. */
    String url(String key) {
        return key == null || key.isEmpty() ? "" : encrypt(base + "files/" + key);
    }

    boolean hasStored(String key) {
        return storage.containsKey(key);
    }

    void dropStored(String key) {
        storage.remove(key);
    }

    /**
     * A cloud-storage upload token for a bucket (AK:SIGN:policy, signed with TokenUtil), sent
     * encrypted; TokenUtil.convertToken gives it back.
     */
    static String upToken(String bucket) {
        String policy = Base64.getUrlEncoder().encodeToString(("{\"scope\":\"" + bucket + "\",\"deadline\":"
                + (System.currentTimeMillis() / 1000 + 365 * 24 * 3600) + "}").getBytes(StandardCharsets.UTF_8));
        return encrypt("standin:" + TokenUtil.makeToken("standin", policy) + ":" + policy);
    }

    /**
     * Only the signature is checked here; the policy's deadline and scope are never read, so an
     * expired token or one for another bucket still passes, whereas Qiniu rejects both.
     */
    private static boolean upTokenValid(String token) {
        String[] t = token == null ? new String[0] : token.replace("UpToken ", "").split(":");
        return t.length == 3 && TokenUtil.makeToken(t[0], t[2]).equals(t[1]);
    }

    /** The space left (KB) and its token, as the app checks them. */
    JSONObject available(Account a) {
        return new JSONObject(true).fluentPut("Available", a.availableKb())
                .fluentPut("AvailableToken", TokenUtil.makeToken(a.id, "" + a.availableKb()) + (a.badSpaceToken ? "x" : ""));
    }

    /** The account fields shared by the login and account replies. */
    JSONObject space(Account a) {
        return new JSONObject(true).fluentPut("UserID", a.id).fluentPut("IsReal", a.real ? 1 : 0).fluentPut("UserVip", a.vip)
                .fluentPut("IsExpired", a.expired).fluentPutAll(available(a));
    }

    // ---- HTTP

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        if (path.endsWith(".ashx")) {
            api(x, path.substring(1, path.length() - 5).trim());
        } else if (path.equals("/") && x.getRequestMethod().equals("POST")) {
            formUpload(x);
        } else if (path.startsWith("/mkblk/") || path.startsWith("/bput/")) {
            chunk(x, path.split("/"));
        } else if (path.startsWith("/mkfile/")) {
            makeFile(x, path.split("/"));
        } else if (path.startsWith("/files/")) {
            download(x, path.substring(7));
        } else if (path.equals("/banner.png")) {
            send(x, 200, "image/png", BANNER);
        } else if (path.equals("/help.html")) {
            // one link for each call of the page bridge that WebViewActivity registers
            send(x, 200, "text/html; charset=utf-8", ("<html><body><h3>帮助与反馈</h3>"
                    + "<p><a href=\"javascript:TDYYWebView.MsBoard()\">留言板</a></p>"
                    + "<p><a href=\"javascript:TDYYWebView.MsSend()\">意见反馈</a></p>"
                    + "<p><a href=\"javascript:TDYYWebView.MsShare('私密相册', '" + base + "share.html')\">分享给好友</a></p>"
                    + "<p><a href=\"javascript:TDYYWebView.MsVip()\">开通会员</a></p>"
                    + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith(".html")) {
            send(x, 200, "text/html; charset=utf-8", ("<html><body><h3>" + path.substring(1)
                    + "</h3></body></html>").getBytes(StandardCharsets.UTF_8));
        } else {
            send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void api(HttpExchange x, String name) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Endpoint e = endpoints.get(name);
        if (e == null) {
            send(x, 404, "text/plain", "no such api".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject r;
        synchronized (this) {
            Req q = new Req(params);
            if (!e.token.apply(q).equals(q.get("token"))) {
                r = reply(-1, "令牌校验失败");
            } else if (e.user && (q.user = accounts.get(q.get("userid"))) == null) {
                r = reply(-2, "用户不存在");
            } else {
                r = e.api.call(q);
            }
        }
        send(x, 200, "application/json; charset=utf-8", r.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- cloud storage (the Qiniu upload API and downloads)

    private void formUpload(HttpExchange x) throws IOException {
        Map<String, byte[]> parts = multipart(readAll(x.getRequestBody()), x.getRequestHeaders().getFirst("Content-Type"));
        String key = text(parts.get("key")), token = text(parts.get("token"));
        byte[] data = parts.get("file");
        if (!upTokenValid(token)) {
            cloudReply(x, 401, new JSONObject().fluentPut("error", "bad token"));
        } else if (data == null || !text(parts.get("crc32")).equals("" + crc32(data))) {
            cloudReply(x, 406, new JSONObject().fluentPut("error", "crc32 not match"));
        } else {
            synchronized (this) {
                storage.put(key, data);
            }
            // This "hash" is worked out from the key, not the bytes, whereas Qiniu returns a hash
            // of the uploaded content, so two uploads of the same bytes under different keys get
            // different hashes here.
            cloudReply(x, 200, new JSONObject().fluentPut("key", key).fluentPut("hash", FileNameUtil.encodeName(key)));
        }
    }

    /** mkblk/SIZE starts a block with its first chunk; bput/CTX/OFFSET adds the next chunk. */
    private void chunk(HttpExchange x, String[] path) throws IOException {
        byte[] data = readAll(x.getRequestBody());
        if (!upTokenValid(x.getRequestHeaders().getFirst("Authorization"))) {
            cloudReply(x, 401, new JSONObject().fluentPut("error", "bad token"));
            return;
        }
        String ctx;
        synchronized (this) {
            // The SIZE in mkblk/SIZE is never read, so the block is not held to its declared size
            // when it is started.
            ByteArrayOutputStream block = path[1].equals("mkblk") ? new ByteArrayOutputStream() : blocks.remove(path[2]);
            if (block == null || path[1].equals("bput") && block.size() != Integer.parseInt(path[3])) {
                cloudReply(x, 701, new JSONObject().fluentPut("error", "bad context or offset"));
                return;
            }
            block.write(data);
            ctx = "ctx" + nextId();
            blocks.put(ctx, block);
        }
        cloudReply(x, 200, new JSONObject().fluentPut("ctx", ctx).fluentPut("crc32", crc32(data)).fluentPut("host", base));
    }

    /** mkfile/SIZE/mimeType/../fname/../key/B64KEY: joins the blocks whose last contexts are the body. */
    private void makeFile(HttpExchange x, String[] path) throws IOException {
        String body = new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8);
        if (!upTokenValid(x.getRequestHeaders().getFirst("Authorization"))) {
            cloudReply(x, 401, new JSONObject().fluentPut("error", "bad token"));
            return;
        }
        String key = new String(Base64.getUrlDecoder().decode(path[Arrays.asList(path).indexOf("key") + 1]), StandardCharsets.UTF_8);
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        synchronized (this) {
            for (String ctx : body.split(",")) {
                ByteArrayOutputStream block = blocks.remove(ctx);
                if (block == null) {
                    cloudReply(x, 701, new JSONObject().fluentPut("error", "bad context"));
                    return;
                }
                block.writeTo(whole);
            }
            if (whole.size() != Long.parseLong(path[2])) {
                cloudReply(x, 400, new JSONObject().fluentPut("error", "size not match"));
                return;
            }
            storage.put(key, whole.toByteArray());
        }
        cloudReply(x, 200, new JSONObject().fluentPut("key", key).fluentPut("hash", FileNameUtil.encodeName(key)));
    }

    /** GET of stored bytes, with Range (bytes=N- or N-M) and Content-Length. */
    private void download(HttpExchange x, String key) throws IOException {
        byte[] data;
        synchronized (this) {
            data = storage.get(key);
        }
        if (data == null) {
            send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String range = x.getRequestHeaders().getFirst("Range");
        if (range == null) {
            send(x, 200, "application/octet-stream", data);
            return;
        }
        lastRange = range;
        // Only "bytes=N-" and "bytes=N-M" are read. A suffix range ("bytes=-N") fails in parseInt
        // and ends as a 500, where an HTTP server following the Range standard sends the last N
        // bytes. A list of ranges is not split either.
        String[] r = range.replace("bytes=", "").split("-", -1);
        int from = Integer.parseInt(r[0].trim());
        int to = r[1].trim().isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(r[1].trim()), data.length - 1);
        if (from >= data.length || from > to) {
            x.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(x, 416, "text/plain", new byte[0]);
            return;
        }
        x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        int pace = downloadPace;
        if (pace <= 0) {
            send(x, 206, "application/octet-stream", Arrays.copyOfRange(data, from, to + 1));
            return;
        }
        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
        x.sendResponseHeaders(206, to + 1 - from);
        try {
            for (int at = from; at <= to; at += pace) {
                x.getResponseBody().write(data, at, Math.min(pace, to + 1 - at));
                x.getResponseBody().flush();
                Thread.sleep(10);
            }
        } catch (IOException | InterruptedException e) {
            // the client stopped reading (a paused download)
        }
        x.close();
    }

    private static void cloudReply(HttpExchange x, int status, JSONObject body) throws IOException {
        x.getResponseHeaders().set("X-Reqid", "standin");
        send(x, status, "application/json", body.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            x.getResponseBody().write(body);
        }
        x.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    private static String text(byte[] part) {
        return part == null ? "" : new String(part, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by their field names. */
    private static Map<String, byte[]> multipart(byte[] body, String contentType) {
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int at = indexOf(body, boundary, 0);
        while (at >= 0 && body[at + boundary.length] != '-') {
            int head = at + boundary.length + 2;
            int data = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head) + 4;
            int next = indexOf(body, boundary, data);
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(body, head, data - head, StandardCharsets.ISO_8859_1));
            if (m.find()) {
                parts.put(m.group(1), Arrays.copyOfRange(body, data, next - 2));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
