// Replacement of the app's HTTP/XMPP server (the real one cannot be had): a JDK HttpServer on 127.0.0.1 that
// answers the app's services/lexin/... calls from in-memory data seeded from seed.json, beside an embedded
// Vysper XMPP server with the same accounts.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer {

    private final int wantedHttpPort;
    private final int wantedXmppPort;
    private final String xmppDomain;
    private final StubData data;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private HttpServer http;
    private ExecutorService workers;
    private XmppStub xmpp;

    /** httpPort 0 = a free port; the XMPP port comes from stub.xmpp.port (default 5222, or a free port when httpPort is 0). */
    public StubServer(int httpPort) throws IOException {
        this(httpPort, Integer.getInteger("stub.xmpp.port", httpPort == 0 ? 0 : 5222));
    }

    /** xmppPort 0 = a free port, negative = no XMPP server. */
    public StubServer(int httpPort, int xmppPort) throws IOException {
        this(httpPort, xmppPort, StubData.load());
    }

    public StubServer(int httpPort, int xmppPort, StubData data) {
        this.wantedHttpPort = httpPort;
        this.wantedXmppPort = xmppPort;
        this.xmppDomain = System.getProperty("stub.xmpp.domain", "clover.local");
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8080);
        final StubServer server = new StubServer(port);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.stop();
            }
        });
        System.out.println("Stub server: HTTP " + server.getBaseUrl() + ", XMPP 127.0.0.1:" + server.getXmppPort()
                + " domain " + server.getXmppDomain());
        Thread.currentThread().join();
    }

    public synchronized void start() throws Exception {
        if (wantedXmppPort >= 0) {
            xmpp = new XmppStub(xmppDomain, wantedXmppPort);
            xmpp.start(data);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", wantedHttpPort), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        workers = Executors.newFixedThreadPool(4);
        http.setExecutor(workers);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
            workers.shutdownNow();
        }
        if (xmpp != null) {
            xmpp.stop();
            xmpp = null;
        }
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getHttpPort() + "/";
    }

    /** -1 when no XMPP server runs. */
    public int getXmppPort() {
        return xmpp == null ? -1 : xmpp.getPort();
    }

    public String getXmppDomain() {
        return xmppDomain;
    }

    public StubData getData() {
        return data;
    }

    /** The last password-reset code issued for a mobile or e-mail (also GET stub/codes/{mobileOrEmail}). */
    public String getResetCode(String mobileOrEmail) {
        return data.getResetCode(mobileOrEmail);
    }

    // ---- HTTP ----

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply(int status, String type, String body) {
            this(status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8").trim();
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            Map<String, String> params = new LinkedHashMap<String, String>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(ex.getRequestBody());
            if (body.length > 0 && (contentType == null || contentType.startsWith("application/x-www-form-urlencoded"))) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            reply = route(ex.getRequestMethod(), path.split("/"), params, ex.getRequestHeaders().getFirst("Authorization"));
        } catch (RuntimeException e) {
            reply = json(500, fail("server_error", String.valueOf(e.getMessage())));
        }
        byte[] out = reply.body;
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private Reply route(String method, String[] p, Map<String, String> params, String auth) {
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        if (p.length == 3 && p[0].equals("stub") && p[1].equals("codes") && get) {
            String code = data.getResetCode(p[2]);
            return code == null ? json(404, fail("no_code", "No code was issued for " + p[2]))
                    : json(200, map("success", true, "account", p[2], "code", code));
        }
        if (p.length == 3 && p[0].equals("stub") && p[1].equals("splash") && get) {
            return splashPicture(p[2], params);
        }
        if (p.length == 2 && p[0].equals("download") && get) {
            return download(p[1]);
        }
        if (p.length < 3 || !p[0].equals("services") || !p[1].equals("lexin")) {
            return json(404, fail("not_found", "No such service"));
        }
        String area = p[2];
        if (area.equals("config") && p.length == 4 && p[3].equals("agreement") && get) {
            return agreement();
        }
        if (area.equals("app") && p.length == 4 && p[3].equals("version") && get) {
            return version(params);
        }
        if (area.equals("config") && p.length == 4 && p[3].equals("splash") && get) {
            return splash(params);
        }
        if (area.equals("account")) {
            if (p.length == 4 && p[3].equals("login") && post) {
                return login(params);
            }
            if (p.length == 5 && p[3].equals("validate") && get) {
                return validate(p[4], params.get(p[4]));
            }
            if (p.length == 4 && p[3].equals("register") && post) {
                return register(params);
            }
            if (p.length == 4 && p[3].equals("captcha") && post) {
                return resetCode(params);
            }
            if (p.length == 5 && p[3].equals("password") && p[4].equals("reset") && post) {
                return resetPassword(params);
            }
        }
        if (area.equals("user") && p.length == 6 && p[4].equals("update") && p[5].equals("password") && post) {
            return updatePassword(p[3], params, auth);
        }
        if (area.equals("contacts")) {
            StubData.Account me = data.accountForToken(auth);
            if (me == null) {
                return json(401, fail("not_signed_in", "Please sign in first"));
            }
            if (p.length == 3 && get) {
                return contacts(me, params.get("type"));
            }
            if (p.length == 4 && p[3].equals("add") && post) {
                return addContacts(me, params);
            }
            if (p.length == 4 && p[3].equals("search") && get) {
                return search(params.get("clause"), params.get("value"));
            }
            if (p.length == 4 && p[3].equals("relative") && get) {
                return relatives(me, params.get("type"));
            }
        }
        return json(404, fail("not_found", "No such service"));
    }

    private Reply login(Map<String, String> params) {
        StubData.Account a = data.authenticate(params.get("username"), params.get("password"));
        if (a == null) {
            return json(200, fail("invalid_credentials", "Wrong user name or password"));
        }
        if (a.status < 0) {
            return json(200, fail("account_disabled", "This account has been disabled"));
        }
        Map<String, Object> answer = map("success", true, "token", data.issueToken(a), "user", contact(a));
        if (xmpp != null) {
            answer.put("xmppDomain", xmpp.getDomain());
            answer.put("xmppPort", xmpp.getPort());
        }
        return json(200, answer);
    }

    private Reply updatePassword(String uid, Map<String, String> params, String auth) {
        StubData.Account me = data.accountForToken(auth);
        if (me == null || !me.id.equals(uid)) {
            return json(200, fail("not_signed_in", "Please sign in as this user first"));
        }
        String oldPwd = params.get("oldPwd");
        String newPwd = params.get("newPwd");
        if (oldPwd == null || !oldPwd.equals(me.password)) {
            return json(200, fail("wrong_password", "The old password is wrong"));
        }
        if (newPwd == null || newPwd.length() < 6) {
            return json(200, fail("weak_password", "The new password needs at least 6 characters"));
        }
        data.setPassword(me, newPwd);
        return json(200, map("success", true));
    }

    private Reply agreement() {
        StubData.Agreement agreement = data.getAgreement();
        StubData.School school = data.getSchool();
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>");
        html.append(escape(agreement.title)).append("</title></head><body><h2>").append(escape(agreement.title))
                .append("</h2><p>").append(escape(school.name)).append("</p>");
        for (String paragraph : agreement.paragraphs) {
            html.append("<p>").append(escape(paragraph)).append("</p>");
        }
        return new Reply(200, "text/html", html.append("</body></html>").toString());
    }

    private Reply version(Map<String, String> params) {
        StubData.Version v = data.getVersion();
        String platform = params.get("platform");
        if (v == null || (platform != null && !platform.equals("android"))) {
            return json(200, fail("no_version", "No version for this platform"));
        }
        int current = parseInt(params.get("versionCode"), 0);
        return json(200, map("success", true, "versionCode", v.versionCode, "versionName", v.versionName,
                "url", v.url, "description", v.description, "force", v.force, "update", v.versionCode > current));
    }

    /** what = "mobile" or "username"; success means the value is free. */
    private Reply validate(String what, String value) {
        if (value == null || value.trim().length() == 0) {
            return json(200, fail("empty", "Nothing to check"));
        }
        if (what.equals("mobile") && !isMobile(value.trim())) {
            return json(200, fail("invalid_mobile", "This is not a mobile number"));
        }
        if (!what.equals("mobile") && !what.equals("username")) {
            return json(404, fail("not_found", "No such service"));
        }
        if (data.findByLogin(value) != null) {
            return json(200, fail("occupied", "This account is taken already"));
        }
        return json(200, map("success", true, "msg", ""));
    }

    /** role "student" registers a user name; "parent" and "teacher" a mobile. inviteCode: the inviter's id or user name. */
    private Reply register(Map<String, String> params) {
        String role = params.get("role");
        String account = params.get("username");
        String password = params.get("password");
        String invite = params.get("inviteCode");
        int type = "teacher".equals(role) ? StubData.TYPE_TEACHER : "parent".equals(role) ? StubData.TYPE_PARENT
                : "student".equals(role) ? StubData.TYPE_STUDENT : -1;
        if (type < 0) {
            return json(200, fail("invalid_role", "Unknown role: " + role));
        }
        if (account == null || account.trim().length() < 5 || account.trim().length() > 40) {
            return json(200, fail("invalid_account", "The account needs 5 to 40 characters"));
        }
        if (password == null || password.length() < 6) {
            return json(200, fail("weak_password", "The password needs at least 6 characters"));
        }
        account = account.trim();
        boolean mobile = isMobile(account);
        if (type != StubData.TYPE_STUDENT && !mobile) {
            return json(200, fail("invalid_mobile", "Teachers and parents register with a mobile number"));
        }
        if (data.findByLogin(account) != null) {
            return json(200, fail("occupied", "This account is taken already"));
        }
        StubData.Account inviter = null;
        if (invite != null && invite.trim().length() > 0) {
            inviter = data.findById(invite.trim());
            if (inviter == null) {
                inviter = data.findByLogin(invite.trim());
            }
            if (inviter == null) {
                return json(200, fail("invalid_invite", "Unknown invite code"));
            }
        }
        StubData.Account a = data.createAccount(account, mobile ? account : null, null, password, type, null);
        if (inviter != null) {
            data.addFriend(a, inviter);
        }
        return json(200, map("success", true, "msg", "Registered", "message", "Registered", "userId", a.id));
    }

    /** Issues a password-reset code for a mobile (or e-mail) of an account; GET stub/codes/{it} reads it. */
    private Reply resetCode(Map<String, String> params) {
        String account = params.get("mobile") != null ? params.get("mobile") : params.get("email");
        StubData.Account a = data.findByLogin(account);
        if (a == null || !(account.trim().equals(a.mobile) || account.trim().equalsIgnoreCase(a.email))) {
            return json(200, fail("unknown_account", "No account has this mobile or e-mail"));
        }
        data.issueResetCode(account);
        return json(200, map("success", true, "msg", "A code has been sent to " + account.trim()));
    }

    private Reply resetPassword(Map<String, String> params) {
        String account = params.get("account");
        String password = params.get("password");
        StubData.Account a = data.findByLogin(account);
        if (a == null) {
            return json(200, fail("unknown_account", "No account has this mobile or e-mail"));
        }
        if (password == null || password.length() < 6) {
            return json(200, fail("weak_password", "The password needs at least 6 characters"));
        }
        if (!data.takeResetCode(account, String.valueOf(params.get("captcha")))) {
            return json(200, fail("wrong_code", "The code is wrong or used"));
        }
        data.setPassword(a, password);
        return json(200, map("success", true, "msg", ""));
    }

    /** The school's splash picture, when the school has one newer than the client's time. */
    private Reply splash(Map<String, String> params) {
        StubData.School school = data.getSchool();
        if (!school.id.equals(params.get("schoolId")) || school.splashTime <= 0) {
            return json(200, fail("no_splash", "No splash picture"));
        }
        long time = parseLong(params.get("time"));
        if (time >= school.splashTime) {
            return json(200, fail("no_newer_splash", "No newer splash picture"));
        }
        int w = Math.max(1, Math.min(4096, parseInt(params.get("width"), 720)));
        int h = Math.max(1, Math.min(4096, parseInt(params.get("height"), 1280)));
        return json(200, map("success", true, "time", school.splashTime,
                "url", "stub/splash/" + school.id + ".png?width=" + w + "&height=" + h));
    }

    /** Draws the splash picture: a clover on the school's colour. */
    private Reply splashPicture(String schoolId, Map<String, String> params) {
        StubData.School school = data.getSchool();
        if (!(school.id + ".png").equals(schoolId)) {
            return json(404, fail("not_found", "No such picture"));
        }
        int w = Math.max(1, Math.min(4096, parseInt(params.get("width"), 720)));
        int h = Math.max(1, Math.min(4096, parseInt(params.get("height"), 1280)));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(school.splashColor == null ? "3c9a5f" : school.splashColor, 16)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        int r = Math.max(2, Math.min(w, h) / 10);
        int cx = w / 2;
        int cy = h / 2;
        g.fillOval(cx - 2 * r, cy - r, 2 * r, 2 * r);
        g.fillOval(cx, cy - r, 2 * r, 2 * r);
        g.fillOval(cx - r, cy - 2 * r, 2 * r, 2 * r);
        g.fillOval(cx - r, cy, 2 * r, 2 * r);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "image/png", out.toByteArray());
    }

    /** Files under the download folder (setting stub.download.dir, default stubs/server/download), e.g. the apk. */
    private Reply download(String name) {
        File dir = new File(System.getProperty("stub.download.dir", "stubs/server/download"));
        File file = new File(dir, name);
        try {
            if (name.contains("..") || !file.isFile()) {
                return json(404, fail("not_found", "No such file: " + name));
            }
            String type = name.endsWith(".apk") ? "application/vnd.android.package-archive"
                    : name.endsWith(".png") ? "image/png" : "application/octet-stream";
            return new Reply(200, type, Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return json(500, fail("server_error", String.valueOf(e.getMessage())));
        }
    }

    private Reply contacts(StubData.Account me, String type) {
        String t = type == null || type.length() == 0 ? "all" : type;
        List<Object> teachers = new ArrayList<Object>();
        List<Object> parents = new ArrayList<Object>();
        List<Object> students = new ArrayList<Object>();
        List<Object> admins = new ArrayList<Object>();
        for (StubData.Account a : data.contactsOf(me)) {
            if (a.type == StubData.TYPE_TEACHER && (t.equals("all") || t.equals("teacher"))) {
                teachers.add(contact(a));
            } else if (a.type == StubData.TYPE_PARENT && (t.equals("all") || t.equals("parent"))) {
                parents.add(contact(a));
            } else if (a.type == StubData.TYPE_STUDENT && (t.equals("all") || t.equals("student"))) {
                students.add(contact(a));
            } else if (a.type == StubData.TYPE_ADMIN && (t.equals("all") || t.equals("admin"))) {
                admins.add(contact(a));
            }
        }
        return json(200, map("type", t, "teachers", teachers, "parents", parents, "students", students, "admins", admins));
    }

    private Reply addContacts(StubData.Account me, Map<String, String> params) {
        String ids = params.get("ids");
        List<StubData.Account> others = new ArrayList<StubData.Account>();
        for (String id : (ids == null ? "" : ids).split(",")) {
            if (id.trim().length() == 0) {
                continue;
            }
            StubData.Account other = data.findById(id.trim());
            if (other == null || other == me) {
                return json(200, fail("unknown_contact", "No such contact: " + id.trim()));
            }
            others.add(other);
        }
        if (others.isEmpty()) {
            return json(200, fail("no_contact", "No contact given"));
        }
        for (StubData.Account other : others) {
            data.addFriend(me, other);
        }
        return json(200, map("success", true, "added", others.size()));
    }

    private Reply search(String clause, String value) {
        List<Object> found = new ArrayList<Object>();
        if (value == null) {
            return json(200, found);
        }
        for (StubData.Account a : data.getAccounts()) {
            String field = "userName".equals(clause) ? a.userName : "mobile".equals(clause) ? a.mobile
                    : "email".equals(clause) ? a.email : "name".equals(clause) ? a.name
                    : "classId".equals(clause) ? a.classId : "id".equals(clause) ? a.id : null;
            if (field != null && field.equalsIgnoreCase(value.trim())) {
                found.add(contact(a));
            }
        }
        return json(200, found);
    }

    private Reply relatives(StubData.Account me, String type) {
        boolean parents = type == null || type.equals("all") || type.equals("parent");
        boolean children = type == null || type.equals("all") || type.equals("child");
        List<Object> found = new ArrayList<Object>();
        for (StubData.Account a : data.relativesOf(me, parents, children)) {
            found.add(contact(a));
        }
        return json(200, found);
    }

    /** An account as the app's Contact reads it (no password). */
    private Map<String, Object> contact(StubData.Account a) {
        StubData.School school = data.getSchool();
        return map("id", a.id, "userName", a.userName, "name", a.name, "type", a.type, "schoolId", a.schoolId,
                "classId", a.classId, "mobile", a.mobile, "email", a.email, "avatarUrl", a.avatarUrl,
                "director", a.director, "ecampus", a.ecampus, "status", a.status, "apps", a.apps,
                "loadingLatestTime", school.id.equals(a.schoolId) ? school.splashTime : 0L);
    }

    // ---- helpers ----

    private Reply json(int status, Object body) {
        return new Reply(status, "application/json", gson.toJson(body));
    }

    private static Map<String, Object> fail(String code, String message) {
        return map("success", false, "code", code, "msg", message, "message", message);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (key.length() > 0) {
                into.put(key, value);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isMobile(String s) {
        return s.matches("1\\d{10}");
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
