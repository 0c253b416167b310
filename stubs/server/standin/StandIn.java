// Stand-in for the app's servers (news, forum, accounts, uploads, chat and its WebSocket), not the real service: test code.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One program on the address api.newsfeed.example resolves to: http on 80, https on 443 (same answers;
 * the app sends chat messages there), WebSocket on 8080. State lives in memory, seeded from
 * stubs/server/seed.json; every answer is computed from it and the request. Replies are JSON, HTTP 200;
 * the status codes the app does not know are listed here:
 * 5220 empty content or title, 5221 no such forum, thread, article, comment, group or receiver,
 * 231 / 5231 / 5230 registered / name taken / name or password missing (password under 6),
 * 5232 wrong name or password, 240 / 5240 file stored / no file, 5437 not allowed in this group,
 * 5001 unknown authcode, 5010 authcode replaced by a later login of the same user.
 */
public class StandIn {
    static final int PAGE = 10, MAX_ADMINS = 3;
    static final String FACE = "http://member.chatservice.example/face/", GFACE = "http://member.chatservice.example/gface/",
            PIC = "http://api.newsfeed.example/pic/";

    static class User { int uid; String name, password, sysgrade, selfgrade, grade; Set<Integer> friends = new TreeSet<>(); }
    static class News { int nid, dateline, views; String title, body; boolean pic; }
    /** A forum post (thread or reply, id = tid, up = parent tid or 0) or a news comment (id = rid, nid set). */
    static class Post { int id, up, uid, dateline, views, bbsid, nid; String subject, text; boolean gold, mv; }
    static class Forum { int bbsid, gid, owner; String name, gname; Set<Integer> admins = new TreeSet<>(), members = new TreeSet<>(), removed = new TreeSet<>(); }
    static class Msg { int mid, from, to, gid, type, dateline; String content; }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> codes = new HashMap<>();   // every authcode issued -> uid
    final Map<Integer, String> latest = new HashMap<>();  // uid -> its newest authcode
    final List<News> news = new ArrayList<>();
    final List<Post> posts = new ArrayList<>(), comments = new ArrayList<>();
    final Map<Integer, Forum> forums = new LinkedHashMap<>();
    final List<Msg> messages = new ArrayList<>();
    final List<JSONObject> bugs = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<Integer, List<JSONObject>> unacked = new HashMap<>();
    final Map<WebSocket, String> sockets = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    int nextTid = 1001, nextRid = 1, nextMid = 1, nextFile = 1;
    long wsid;

    /**
     * Starts it once per JVM; each later call puts its state back to the seed, so a test starts
     * from the same data whatever ran before it.
     */
    public static synchronized StandIn start() throws Exception {
        // another Robolectric sandbox of this JVM may have loaded this class and started it already
        Object other = System.getProperties().get("standin.running");
        if (other != null) {
            other.getClass().getMethod("reseed").invoke(other);
            return other instanceof StandIn ? (StandIn) other : null;
        }
        StandIn s = new StandIn();
        s.reseed();
        InetAddress at = address();
        HttpServer http = HttpServer.create(new InetSocketAddress(at, 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(at, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(s.tls()));
        for (HttpServer h : new HttpServer[] {http, https}) {
            h.createContext("/", s::serve);
            h.setExecutor(Executors.newCachedThreadPool());
            h.start();
        }
        s.socketServer(at);
        System.getProperties().put("standin.running", s);
        return s;
    }

    public synchronized void reseed() throws Exception {
        users.clear(); codes.clear(); latest.clear(); news.clear(); posts.clear(); comments.clear();
        forums.clear(); messages.clear(); bugs.clear(); files.clear(); unacked.clear();
        nextTid = 1001; nextRid = 1; nextMid = 1; nextFile = 1;
        seed(new String(Files.readAllBytes(Paths.get(System.getProperty("standin.seed", "stubs/server/seed.json"))), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in up on " + address().getHostAddress() + " (80, 443, 8080)");
        Thread.currentThread().join();
    }

    /** The JVM's own answer; a JVM started without -Djdk.net.hosts.file reads stubs/hosts itself. */
    static InetAddress address() throws IOException {
        try {
            return InetAddress.getByName("api.newsfeed.example");
        } catch (UnknownHostException e) {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("standin.hosts", "stubs/hosts")))) {
                String[] w = line.trim().split("\\s+");
                for (int i = 1; i < w.length; i++) if (w[i].equals("api.newsfeed.example")) return InetAddress.getByName(w[0]);
            }
            throw e;
        }
    }

    SSLContext tls() throws Exception {
        char[] pass = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/server/standin.jks"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first among the JVM's providers; the JDK's TLS fills its curve tables
        // once, on its first engine, and cannot do it through Conscrypt: let it do that without it
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        try {
            ctx.createSSLEngine();
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
        }
        return ctx;
    }

    static int now() {
        return (int) Instant.now().getEpochSecond();
    }

    // ---- seed ----

    void seed(String text) throws JSONException {
        JSONObject s = new JSONObject(text);
        int t = now();
        JSONArray a = s.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = addUser(o.getString("username"), o.getString("password"), o.getString("sysgrade"), o.getString("selfgrade"), o.getString("grade"));
            for (int j = 0; o.has("friends") && j < o.getJSONArray("friends").length(); j++) u.friends.add(o.getJSONArray("friends").getInt(j));
        }
        a = s.getJSONArray("news");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            News n = new News();
            n.nid = 101 + i;
            n.title = o.getString("title");
            n.body = o.getString("body");
            n.dateline = t - o.getInt("ago") * 60;
            n.views = o.getInt("views");
            n.pic = o.optBoolean("pic");
            news.add(n);
            JSONArray c = o.optJSONArray("comments");
            for (int j = 0; c != null && j < c.length(); j++) {
                JSONObject k = c.getJSONObject(j);
                int up = k.optInt("up");
                comment(n.nid, k.getInt("uid"), up == 0 ? 0 : comments.get(comments.size() - j + up - 1).id, k.getString("text"), n.dateline + 60 * (j + 1));
            }
        }
        a = s.getJSONArray("forums");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Forum f = new Forum();
            f.bbsid = o.getInt("bbsid");
            f.name = o.getString("bbsname");
            f.gid = o.getInt("gid");
            f.gname = o.getString("gname");
            f.owner = o.getInt("owner");
            for (int j = 0; j < o.getJSONArray("admins").length(); j++) f.admins.add(o.getJSONArray("admins").getInt(j));
            for (int j = 0; j < o.getJSONArray("members").length(); j++) f.members.add(o.getJSONArray("members").getInt(j));
            forums.put(f.bbsid, f);
        }
        a = s.getJSONArray("threads");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Post p = post(o.getInt("bbsid"), 0, o.getInt("uid"), o.getString("subject"), o.getString("text"), t - o.getInt("ago") * 60);
            p.views = o.getInt("views");
            p.gold = o.optBoolean("gold");
            p.mv = o.optBoolean("mv");
            JSONArray r = o.optJSONArray("replies");
            List<Post> mine = new ArrayList<>();
            for (int j = 0; r != null && j < r.length(); j++) {
                JSONObject k = r.getJSONObject(j);
                int up = k.optInt("up");
                mine.add(post(p.bbsid, up == 0 ? p.id : mine.get(up - 1).id, k.getInt("uid"), k.getString("text"), k.getString("text"), p.dateline + 300 * (j + 1)));
            }
        }
        a = s.getJSONArray("messages");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            message(o.getInt("from"), o.optInt("to"), o.optInt("gid"), 0, o.getString("text"), t - o.getInt("ago") * 60);
        }
    }

    User addUser(String name, String password, String sysgrade, String selfgrade, String grade) {
        User u = new User();
        u.uid = users.size() + 1;
        u.name = name;
        u.password = password;
        u.sysgrade = sysgrade;
        u.selfgrade = selfgrade;
        u.grade = grade;
        users.put(u.uid, u);
        return u;
    }

    Post post(int bbsid, int up, int uid, String subject, String text, int dateline) {
        Post p = new Post();
        p.id = nextTid++;
        p.bbsid = bbsid;
        p.up = up;
        p.uid = uid;
        p.subject = subject;
        p.text = text;
        p.dateline = dateline;
        posts.add(p);
        return p;
    }

    Post comment(int nid, int uid, int up, String text, int dateline) {
        Post c = new Post();
        c.id = nextRid++;
        c.nid = nid;
        c.uid = uid;
        c.up = up;
        c.subject = c.text = text;
        c.dateline = dateline;
        comments.add(c);
        return c;
    }

    Msg message(int from, int to, int gid, int type, String content, int dateline) {
        Msg m = new Msg();
        m.mid = nextMid++;
        m.from = from;
        m.to = to;
        m.gid = gid;
        m.type = type;
        m.content = content;
        m.dateline = dateline;
        messages.add(m);
        return m;
    }

    // ---- http ----

    static class Reply {
        int code;
        String type;
        byte[] data;
        Reply(int code, String type, byte[] data) { this.code = code; this.type = type; this.data = data; }
    }

    void serve(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            byte[][] file = new byte[1][];
            if (ct != null && ct.startsWith("multipart/form-data")) multipart(body, ct.substring(ct.indexOf("boundary=") + 9), p, file);
            else p.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            synchronized (this) {
                r = answer(ex.getRequestURI().getPath(), host, p, file[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.data);
        }
    }

    static Map<String, String> form(String raw) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    /** Text parts go into p (UTF-8); the part named "file" into file[0], its file name into p as "file". */
    static void multipart(byte[] body, String boundary, Map<String, String> p, byte[][] file) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary.replace("\"", "")))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String h = part.substring(0, head);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(h), fname = Pattern.compile("filename=\"([^\"]*)\"").matcher(h);
            if (!name.find()) continue;
            byte[] data = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (fname.find()) {
                file[0] = data;
                p.put(name.group(1), fname.group(1));
            } else {
                p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
        }
    }

    Reply answer(String path, String host, Map<String, String> p, byte[] file) throws Exception {
        if (path.equals("/tpl/jquery.js")) return new Reply(200, "application/javascript", JQUERY.getBytes(StandardCharsets.UTF_8));
        Matcher m = Pattern.compile("/(face|gface|pic|file|images)/(.*?)(_s|_m|_l|_ll)?").matcher(path);
        if (m.matches()) return picture(m.group(1), m.group(2), m.group(3));
        if (!path.equals("/index.php")) return notFound();
        String act = String.valueOf(p.get("act"));
        if (act.equals("newsview")) return newsPage(host, p);
        if (act.equals("threadview")) return threadPage(host, p);
        JSONObject o;
        switch (act) {
            case "newslist": case "hotview": case "hotreply": o = newsList(act, p); break;
            case "bbslist": o = bbsList(); break;
            case "threadlist": case "mvlist": case "hotthread": o = threadList(act, p); break;
            case "goldthread": o = goldThread(p); break;
            case "threadreply": o = threadReply(p); break;
            case "newsreply": o = newsReply(p); break;
            case "dopost": o = doPost(p); break;
            case "docomment": o = doComment(p); break;
            case "upload": o = upload(p, file, host); break;
            case "dologin": o = login(p); break;
            case "doregister": o = regist(p); break;
            case "buginfo": o = bugInfo(p); break;
            case "get": o = chatGet(p); break;
            case "send": o = chatSend(p, file, host); break;
            case "member": o = groupMember(p); break;
            case "memctrl": o = memCtrl(p); break;
            default: return notFound();
        }
        return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply notFound() {
        return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject status(String code) throws JSONException {
        return new JSONObject().put("status", code);
    }

    static int num(Map<String, String> p, String key) {
        return parse(p.get(key));
    }

    static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String text(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    static <T> List<T> page(List<T> all, Map<String, String> p) {
        int from = (Math.max(num(p, "p"), 1) - 1) * PAGE;
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + PAGE));
    }

    /** The user of the authcode, or -5001 when it is unknown, -5010 when a later login replaced it. */
    int auth(Map<String, String> p) {
        return auth(text(p, "authcode"));
    }

    int auth(String code) {
        Integer uid = codes.get(code);
        if (uid == null) return -5001;
        return latest.get(uid).equals(code) ? uid : -5010;
    }

    // ---- news ----

    JSONObject newsList(String act, Map<String, String> p) throws JSONException {
        List<News> all = new ArrayList<>(news);
        Comparator<News> order = act.equals("hotview") ? Comparator.comparingInt(n -> n.views)
                : act.equals("hotreply") ? Comparator.comparingInt(n -> replies(n.nid)) : Comparator.comparingInt(n -> n.dateline);
        all.sort(order.reversed());
        JSONObject o = new JSONObject().put("servertime", "" + now());
        if (num(p, "p") <= 1) for (News n : all) if (n.pic) {
            o.put("hot", new JSONObject().put("nid", "" + n.nid).put("title", n.title).put("image", PIC + n.nid).put("replies", replies(n.nid)));
            break;
        }
        JSONArray list = new JSONArray();
        for (News n : page(all, p))
            list.put(new JSONObject().put("nid", "" + n.nid).put("title", n.title).put("dateline", n.dateline).put("replies", replies(n.nid)).put("views", n.views));
        return o.put("newslist", list);
    }

    int replies(int nid) {
        int c = 0;
        for (Post k : comments) if (k.nid == nid) c++;
        return c;
    }

    News news(int nid) {
        for (News n : news) if (n.nid == nid) return n;
        return null;
    }

    JSONObject newsReply(Map<String, String> p) throws JSONException {
        if (news(num(p, "nid")) == null) return status("5221");
        List<Post> all = new ArrayList<>();
        for (Post c : comments) if (c.nid == num(p, "nid")) all.add(c);
        JSONArray list = new JSONArray();
        for (Post c : page(all, p)) list.put(reply(c, c.up == 0 ? null : find(comments, c.up), all).put("nid", "" + c.nid));
        return new JSONObject().put("servertime", "" + now()).put("replylist", list);
    }

    JSONObject doComment(Map<String, String> p) throws JSONException {
        int uid = auth(p);
        if (uid < 0) return status("" + -uid);
        News n = news(num(p, "nid"));
        Post up = find(comments, num(p, "uprid"));
        if (n == null || (num(p, "uprid") != 0 && (up == null || up.nid != n.nid))) return status("5221");
        if (text(p, "content").trim().isEmpty()) return status("5220");
        return status("220").put("rid", "" + comment(n.nid, uid, num(p, "uprid"), text(p, "content"), now()).id);
    }

    Reply newsPage(String host, Map<String, String> p) throws Exception {
        News n = news(num(p, "nid"));
        if (n == null || !md5("SALT_PREFIX" + n.nid + "SALT_SUFFIX").equalsIgnoreCase(text(p, "key"))) return notFound();
        n.views++;
        String pic = n.pic ? Base64.getEncoder().encodeToString(picture("pic", "" + n.nid, "_s").data) : "";
        return page(host, n.title, "<p class=\"info\">" + date(n.dateline) + " &middot; " + n.views + "</p>"
                        + (n.pic ? "<img src=\"" + PIC + n.nid + "\">" : "") + "<p>" + esc(n.body) + "</p>",
                pic, n.body, n.pic ? PIC + n.nid : "", "http://view.newsportal.example/index.php?act=newsview&nid=" + n.nid + "&key=" + text(p, "key"));
    }

    // ---- forum ----

    JSONObject bbsList() throws JSONException {
        JSONArray list = new JSONArray();
        for (Forum f : forums.values()) list.put(new JSONObject().put("bbsid", "" + f.bbsid).put("bbsname", f.name));
        return new JSONObject().put("servertime", "" + now()).put("bbslist", list);
    }

    List<Post> threads(int bbsid) {
        List<Post> all = new ArrayList<>();
        for (Post t : posts) if (t.up == 0 && (bbsid == 0 || t.bbsid == bbsid)) all.add(t);
        all.sort(Comparator.comparingInt((Post t) -> t.dateline).reversed());
        return all;
    }

    JSONObject thread(Post t) throws JSONException {
        return new JSONObject().put("dateline", "" + t.dateline).put("tid", "" + t.id).put("subject", t.subject).put("username", users.get(t.uid).name)
                .put("size", "" + size(t)).put("replies", "" + descendants(t.id).size()).put("views", "" + t.views).put("uid", "" + t.uid)
                .put("bbsid", "" + t.bbsid).put("bbsname", forums.get(t.bbsid).name);
    }

    JSONObject threadList(String act, Map<String, String> p) throws JSONException {
        Forum f = act.equals("threadlist") ? forums.get(num(p, "bbsid")) : null;
        if (act.equals("threadlist") && f == null) return status("5221");
        List<Post> all = threads(f == null ? 0 : f.bbsid), gold = new ArrayList<>();
        // only a forum's own list has the gold header; the video and suggest lists show none
        for (Post t : all) if (f != null && t.gold && gold.size() < 5) gold.add(t);
        if (act.equals("mvlist")) all.removeIf(t -> !t.mv);
        if (act.equals("hotthread")) all.sort(Comparator.comparingInt((Post t) -> descendants(t.id).size()).thenComparingInt(t -> t.views).reversed());
        JSONObject o = new JSONObject().put("servertime", "" + now()).put("bbsid", f == null ? "" : "" + f.bbsid).put("bbsname", f == null ? "" : f.name)
                .put("gid", f == null ? 0 : f.gid).put("gname", f == null ? "" : f.gname).put("gface", f == null ? "" : GFACE + f.gid);
        JSONArray admin = new JSONArray(), golds = new JSONArray(), list = new JSONArray();
        if (f != null) {
            admin.put("" + f.owner);
            for (int a : f.admins) admin.put("" + a);
        }
        for (Post t : gold) golds.put(thread(t));
        for (Post t : page(all, p)) list.put(thread(t));
        return o.put("admin", admin).put("goldlist", golds).put("threadlist", list);
    }

    JSONObject goldThread(Map<String, String> p) throws JSONException {
        List<Post> all = threads(num(p, "bbsid"));
        all.removeIf(t -> !t.gold);
        JSONArray list = new JSONArray();
        for (Post t : page(all, p)) list.put(thread(t));
        return new JSONObject().put("servertime", "" + now()).put("goldlist", list);
    }

    static Post find(List<Post> in, int id) {
        for (Post x : in) if (x.id == id) return x;
        return null;
    }

    /** Every post below id, oldest first. */
    List<Post> descendants(int id) {
        List<Post> all = new ArrayList<>();
        for (Post x : posts) for (Post a = x; a.up != 0; a = find(posts, a.up)) if (a.up == id) {
            all.add(x);
            break;
        }
        return all;
    }

    static int size(Post x) {
        return x.text.getBytes(StandardCharsets.UTF_8).length;
    }

    /** One entry of a reply list; step is its floor among the others under the same thread or article. */
    JSONObject reply(Post c, Post up, List<Post> floor) throws JSONException {
        JSONObject o = new JSONObject().put("del_status", "0");
        fill(o, "", c, floor);
        if (up != null) fill(o, "up", up, floor);
        else o.put("updateline", 0).put("upuid", "").put("upusername", "").put("upsubject", "").put("upsize", "").put("upstep", "")
                .put("upgrade", "").put("upviews", 0).put("upreplies", 0);
        return o.put("uptid", "" + c.up);
    }

    void fill(JSONObject o, String pre, Post c, List<Post> floor) throws JSONException {
        User u = users.get(c.uid);
        List<Post> below = c.nid != 0 ? new ArrayList<>() : descendants(c.id);
        if (c.nid != 0) for (Post k : comments) if (k.up == c.id) below.add(k);
        o.put(pre + "tid", "" + c.id).put(pre + "uid", "" + c.uid).put(pre + "username", u.name).put(pre + "subject", c.text)
                .put(pre + "dateline", c.dateline).put(pre + "size", "" + size(c)).put(pre + "step", "" + (floor.indexOf(c) + 1))
                .put(pre + "grade", u.grade).put(pre + "views", c.views).put(pre + "replies", below.size());
        if (pre.isEmpty()) o.put("face", FACE + c.uid);
    }

    Post root(Post x) {
        while (x.up != 0) x = find(posts, x.up);
        return x;
    }

    JSONObject threadReply(Map<String, String> p) throws JSONException {
        Post t = find(posts, num(p, "tid"));
        if (t == null) return status("5221");
        List<Post> floor = descendants(root(t).id), all = descendants(t.id);
        JSONArray list = new JSONArray();
        for (Post c : page(all, p)) list.put(reply(c, c.up == t.id ? null : find(posts, c.up), floor));
        return new JSONObject().put("servertime", "" + now()).put("replylist", list);
    }

    /** A reply (uptid) or, without uptid, a new thread in bbsid with its title. */
    JSONObject doPost(Map<String, String> p) throws JSONException {
        int uid = auth(p);
        if (uid < 0) return status("" + -uid);
        String content = text(p, "content");
        Post up = find(posts, num(p, "uptid"));
        Forum f = forums.get(up != null ? up.bbsid : num(p, "bbsid"));
        if ((p.containsKey("uptid") && up == null) || f == null) return status("5221");
        if (content.trim().isEmpty() || (up == null && text(p, "title").trim().isEmpty())) return status("5220");
        Post x = post(f.bbsid, up == null ? 0 : up.id, uid, up == null ? text(p, "title") : content, content, now());
        return status("220").put("tid", "" + x.id);
    }

    Reply threadPage(String host, Map<String, String> p) throws Exception {
        Post t = find(posts, num(p, "tid"));
        if (t == null || !md5("park_new&info" + t.id + "___newsinfo").equalsIgnoreCase(text(p, "key"))) return notFound();
        t.views++;
        Matcher img = Pattern.compile("\\[img\\](.*?)\\[/img\\]").matcher(t.text);
        String picUrl = img.find() ? img.group(1) : "";
        Matcher own = Pattern.compile(".*/file/(\\d+l?)").matcher(picUrl);
        String pic = own.matches() && files.containsKey(own.group(1)) ? Base64.getEncoder().encodeToString(files.get(own.group(1))) : "";
        String body = esc(t.text).replaceAll("\\[img\\](.*?)\\[/img\\]", "<img src=\"$1\">");
        return page(host, t.subject, "<p class=\"info\">" + esc(users.get(t.uid).name) + " &middot; " + date(t.dateline) + " &middot; " + t.views + "</p><p>" + body + "</p>",
                pic, t.text.replaceAll("\\[img\\].*?\\[/img\\]", ""), picUrl,
                "http://view.bbshost.example/index.php?act=threadview&bbsid=" + t.bbsid + "&tid=" + t.id + "&key=" + text(p, "key"));
    }

    // ---- accounts ----

    JSONObject login(Map<String, String> p) throws JSONException {
        for (User u : users.values()) if (u.name.equals(text(p, "username")) && u.password.equals(text(p, "password"))) {
            byte[] b = new byte[12];
            random.nextBytes(b);
            String code = Base64.getEncoder().encodeToString(b);
            codes.put(code, u.uid);
            latest.put(u.uid, code);
            for (Map.Entry<WebSocket, String> s : sockets.entrySet()) if (codes.get(s.getValue()) == u.uid) say(s.getKey(), "3");
            return status("232").put("authcode", code).put("uid", u.uid).put("userinfo", new JSONObject().put("username", u.name)
                    .put("face", FACE + u.uid).put("sysgrade", u.sysgrade).put("selfgrade", u.selfgrade).put("grade", u.grade));
        }
        return status("5232");
    }

    JSONObject regist(Map<String, String> p) throws JSONException {
        String name = text(p, "username").trim();
        if (name.isEmpty() || text(p, "password").length() < 6) return status("5230");
        for (User u : users.values()) if (u.name.equalsIgnoreCase(name)) return status("5231");
        return status("231").put("uid", addUser(name, text(p, "password"), "member", "newcomer", "1").uid);
    }

    JSONObject bugInfo(Map<String, String> p) throws JSONException {
        bugs.add(new JSONObject().put("devid", text(p, "devid")).put("version", text(p, "version")).put("content", text(p, "content")).put("dateline", now()));
        return status("50000");
    }

    // ---- uploads and pictures ----

    String store(byte[] data, String host, boolean large) {
        String name = nextFile++ + (large ? "l" : "");
        files.put(name, data);
        return "http://" + host + "/file/" + name;
    }

    JSONObject upload(Map<String, String> p, byte[] file, String host) throws JSONException {
        int uid = auth(p);
        if (uid < 0) return status("" + -uid);
        if (file == null) return status("5240");
        return status("240").put("file_name", text(p, "file")).put("url", store(file, host, false));
    }

    /** Uploaded files as stored, whatever the suffix; faces, group faces, article pictures and the icon drawn in one colour each. */
    Reply picture(String kind, String name, String suffix) throws IOException {
        if (kind.equals("file")) return files.containsKey(name) ? new Reply(200, "application/octet-stream", files.get(name)) : notFound();
        News n = news(parse(name));
        boolean known = kind.equals("images") || (kind.equals("face") && users.containsKey(parse(name)))
                || (kind.equals("pic") && n != null && n.pic) || (kind.equals("gface") && group(parse(name)) != null);
        if (!known) return notFound();
        int side = suffix == null ? 240 : suffix.equals("_s") ? 48 : suffix.equals("_m") ? 120 : suffix.equals("_l") ? 320 : 640;
        BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(((kind + name).hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < side; y++) for (int x = 0; x < side; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    // ---- pages ----

    static final String JQUERY = "/* the stand-in's own small jQuery: $(fn) runs fn when the page is ready, $(selector) lists elements */\n"
            + "window.jQuery = window.$ = function (a) {\n"
            + "  if (typeof a == 'function') { if (document.readyState != 'loading') a(); else document.addEventListener('DOMContentLoaded', a); return; }\n"
            + "  return Array.prototype.slice.call(document.querySelectorAll(a));\n};\n";

    /**
     * stopmedia calls forEach on the result of $(...), which works only because this page's $
     * returns a plain array; a real jQuery object has no forEach.
     */
    static Reply page(String host, String title, String body, String pic, String description, String picUrl, String webUrl) {
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title>\n"
                + "<script src=\"http://" + host + "/tpl/jquery.js\"></script>\n<script>\n"
                + "function shareinfo() { window.Android.shareinfo(" + JSONObject.quote(pic) + ", " + JSONObject.quote(description) + ", "
                + JSONObject.quote(picUrl) + ", " + JSONObject.quote(webUrl) + "); }\n"
                + "function stopmedia() { $('audio,video').forEach(function (m) { m.pause(); }); }\n</script></head>\n"
                + "<body><h1>" + esc(title) + "</h1>" + body + "</body></html>\n";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String date(int t) {
        return Instant.ofEpochSecond(t).toString().substring(0, 16).replace('T', ' ');
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    // ---- chat ----

    JSONObject chatGet(Map<String, String> p) throws JSONException {
        int me = auth(p);
        if (me < 0) return status("" + -me);
        int gid = num(p, "gid"), with = num(p, "from_uid");
        Forum g = group(gid);
        if (gid != 0 && g == null) return status("5221");
        if (g != null && g.removed.contains(me)) return status("5217");
        JSONArray list = new JSONArray();
        for (Msg m : messages) {
            boolean mine = gid != 0 ? m.gid == gid : with != 0 ? m.gid == 0 && ((m.from == with && m.to == me) || (m.from == me && m.to == with))
                    : (m.gid == 0 && m.to == me) || (m.gid != 0 && group(m.gid).members.contains(me));
            if (!mine || m.from == me || m.mid <= num(p, "maxmid")) continue;
            Forum mg = group(m.gid);
            User from = users.get(m.from);
            list.put(new JSONObject().put("mid", "" + m.mid).put("dateline", m.dateline).put("type", m.type).put("content", m.content)
                    .put("from_uid", m.from).put("from_name", from.name).put("from_face", FACE + m.from).put("to_uid", m.to).put("gid", m.gid)
                    .put("gname", mg == null ? "" : mg.gname).put("gface", mg == null ? "" : GFACE + mg.gid).put("gtype", mg == null ? 0 : 1)
                    .put("members", mg == null ? 0 : mg.members.size()).put("isfriend", users.get(me).friends.contains(m.from) ? 1 : 0).put("title", ""));
        }
        return status("201").put("isadmin", g != null && (g.owner == me || g.admins.contains(me)) ? 1 : 0).put("servertime", "" + now()).put("list", list);
    }

    Forum group(int gid) {
        for (Forum f : forums.values()) if (f.gid == gid) return f;
        return null;
    }

    /** A forum's group is open: who sends to it joins it, unless removed from it. */
    JSONObject chatSend(Map<String, String> p, byte[] file, String host) throws JSONException {
        int me = auth(p);
        if (me < 0) return status("" + -me);
        int gid = num(p, "gid"), to = num(p, "to_uid"), type = num(p, "type");
        Forum g = group(gid);
        if (gid != 0 ? g == null : !users.containsKey(to)) return status("5221");
        if (g != null && g.removed.contains(me)) return status("5217");
        String url = null, content = text(p, "message");
        if (type == 1 || type == 2) {
            if (file == null) return status("5240");
            url = store(file, host, type == 1 && num(p, "l") == 1);
            content = type == 1 ? url : url + "|" + num(p, "audio_length");
        } else if (content.trim().isEmpty()) {
            return status("5220");
        }
        Msg m = message(me, gid != 0 ? 0 : to, gid, type, content, now());
        if (g != null) {
            g.members.add(me);
            for (int u : g.members) if (u != me) push(u, 2, new JSONObject().put("g", gid));
        } else {
            push(to, 1, new JSONObject().put("u", me));
        }
        JSONObject o = status("200").put("mid", "" + m.mid);
        return url == null ? o : o.put("url", url);
    }

    JSONObject groupMember(Map<String, String> p) throws JSONException {
        int me = auth(p);
        if (me < 0) return status("" + -me);
        Forum g = group(num(p, "gid"));
        if (g == null) return status("5221");
        if (!g.members.contains(me)) return status("5434");
        JSONArray list = new JSONArray();
        for (int u : g.members) list.put(new JSONObject().put("uid", u).put("username", users.get(u).name).put("face", FACE + u)
                .put("isadmin", g.owner == u ? 2 : g.admins.contains(u) ? 1 : 0));
        return status("2435").put("gid", g.gid).put("gname", g.gname).put("members", g.members.size()).put("list", list);
    }

    /** type 1 remove a member, 2 make an admin, 3 cancel an admin, 4 hand the group over; the members hear of it. */
    JSONObject memCtrl(Map<String, String> p) throws JSONException {
        int me = auth(p);
        if (me < 0) return status("" + -me);
        Forum g = group(num(p, "gid"));
        int who = num(p, "uid"), type = num(p, "type");
        if (g == null || !users.containsKey(who)) return status("5221");
        if (!g.members.contains(who)) return status("5434");
        boolean owner = g.owner == me, admin = owner || g.admins.contains(me);
        if (type == 1 ? !admin || who == g.owner || (!owner && g.admins.contains(who)) : !owner || who == me) return status("5437");
        String code;
        int event;
        if (type == 1) {
            g.members.remove(who);
            g.admins.remove(who);
            g.removed.add(who);
            code = "2439";
            event = 23;
        } else if (type == 2) {
            if (g.admins.size() >= MAX_ADMINS) return status("5438");
            g.admins.add(who);
            code = "2438";
            event = 13;
        } else if (type == 3) {
            if (!g.admins.remove(who)) return status("5221");
            code = "2436";
            event = 15;
        } else if (type == 4) {
            g.admins.remove(who);
            g.owner = who;
            code = "2436";
            event = 14;
        } else {
            return status("5221");
        }
        Set<Integer> told = new TreeSet<>(g.members);
        told.add(who);
        for (int u : told) push(u, event, new JSONObject().put("gid", g.gid).put("uname", users.get(who).name).put("gname", g.gname)
                .put("gface", GFACE + g.gid).put("gtype", 1).put("members", g.members.size()));
        return status(code);
    }

    // ---- WebSocket ----

    void push(int uid, int t, JSONObject d) throws JSONException {
        JSONObject e = new JSONObject().put("wsid", ++wsid).put("t", t).put("dateline", now()).put("d", d);
        unacked.computeIfAbsent(uid, k -> new ArrayList<>()).add(e);
        for (Map.Entry<WebSocket, String> s : sockets.entrySet()) if (uid == auth(s.getValue())) say(s.getKey(), "[" + e + "]");
    }

    /** A socket may have closed on its side since it was listed. */
    static void say(WebSocket c, String text) {
        if (c.isOpen()) c.send(text);
    }

    /** Sends what the user has not acknowledged; false when nothing is waiting. */
    boolean resend(WebSocket c, int uid) {
        List<JSONObject> waiting = unacked.get(uid);
        if (waiting == null || waiting.isEmpty()) return false;
        c.send(new JSONArray(waiting).toString());
        return true;
    }

    synchronized void opened(WebSocket c, String resource) {
        Matcher m = Pattern.compile(".*[?&]id=([^&]*).*").matcher(resource);
        String code = m.matches() ? m.group(1).replace("mobjam", "/") : "";
        int uid = auth(code);
        if (uid == -5010) {
            c.send("3");
        } else if (uid < 0) {
            c.close(1008, "unknown authcode");
        } else {
            sockets.put(c, code);
            resend(c, uid);
        }
    }

    synchronized void received(WebSocket c, String text) {
        String code = sockets.get(c);
        if (code == null) return;
        int uid = auth(code);
        if (uid < 0) {
            c.send("3");
        } else if (text.equals("2")) {
            if (!resend(c, uid)) c.send("2");
        } else if (text.endsWith("|w")) {
            long upTo = Long.parseLong(text.substring(0, text.length() - 2));
            List<JSONObject> waiting = unacked.get(uid);
            if (waiting != null) waiting.removeIf(e -> e.optLong("wsid") <= upTo);
        }
    }

    void socketServer(InetAddress at) throws Exception {
        CountDownLatch up = new CountDownLatch(1);
        Exception[] failed = new Exception[1];
        new WebSocketServer(new InetSocketAddress(at, 8080)) {
            @Override public void onStart() { up.countDown(); }
            @Override public void onOpen(WebSocket c, ClientHandshake h) { opened(c, h.getResourceDescriptor()); }
            @Override public void onClose(WebSocket c, int code, String reason, boolean remote) {
                synchronized (StandIn.this) { sockets.remove(c); }
            }
            @Override public void onMessage(WebSocket c, String text) { received(c, text); }
            @Override public void onError(WebSocket c, Exception e) {
                if (c == null) {
                    failed[0] = e;
                    up.countDown();
                }
            }
        }.start();
        up.await();
        if (failed[0] != null) throw failed[0];
    }
}
