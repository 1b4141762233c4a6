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
import java.io.Reader;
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
    private final List<Routes> moreRoutes = new ArrayList<Routes>();
    final GroupStub groups;

    /**
     * httpPort 0 = a free port; the XMPP port comes from stub.xmpp.port (default 5222, or a free port when
     * httpPort is 0; negative = no XMPP server).
     */
    public StubServer(int httpPort) throws IOException {
        this.wantedHttpPort = httpPort;
        this.wantedXmppPort = Integer.getInteger("stub.xmpp.port", httpPort == 0 ? 0 : 5222);
        this.xmppDomain = System.getProperty("stub.xmpp.domain", "clover.local");
        this.data = StubData.load();
        // before MediaStub, which answers every file/{id} (404 for one it lacks): the groups' pictures are file/{id} too
        groups = new GroupStub(this, data);
        moreRoutes.add(groups);
        ActivityStub activities = new ActivityStub(this, data);
        TweetStub tweets = new TweetStub(this, data, activities);
        moreRoutes.add(tweets);
        moreRoutes.add(new NoticeStub(this, data, tweets.notices));
        moreRoutes.add(activities);
        moreRoutes.add(new ScreenStub(this, data, tweets));
        moreRoutes.add(new HomeworkStub(this, data));
        moreRoutes.add(new SpaceStub(this, data, tweets));
        moreRoutes.add(new ChatStub(this, data));
        moreRoutes.add(new MediaStub(this, data));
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
            xmpp.serve(GroupStub.GROUP, groups);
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

    /** The last code (reset, register, mobile, parent bind) sent to a mobile or e-mail (also GET stub/codes/{it}). */
    public String getLastCode(String mobileOrEmail) {
        return data.getLastCode(mobileOrEmail);
    }

    // ---- HTTP ----

    static class Reply {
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
            Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(ex.getRequestBody());
            if (body.length > 0 && (contentType == null || contentType.startsWith("application/x-www-form-urlencoded"))) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            } else if (body.length > 0 && contentType.startsWith("multipart/form-data")
                    && contentType.contains("boundary=")) {
                parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""),
                        params, files);
            }
            synchronized (data) {
                reply = route(ex.getRequestMethod(), path.split("/"), params, files,
                        data.accountForToken(ex.getRequestHeaders().getFirst("Authorization")));
            }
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

    private Reply route(String method, String[] p, Map<String, String> params, Map<String, byte[]> files,
            StubData.Account me) {
        boolean get = "GET".equals(method);
        if (p.length == 3 && p[0].equals("stub") && p[1].equals("codes") && get) {
            String code = data.getLastCode(p[2]);
            return code == null ? json(404, fail("no_code", "No code was sent to " + p[2]))
                    : ok("account", p[2], "code", code);
        }
        if (p.length == 3 && p[0].equals("stub") && p[1].equals("splash") && get) {
            return splashPicture(p[2], params);
        }
        if (p.length == 2 && p[0].equals("download") && get) {
            return download(p[1]);
        }
        if (p.length == 3 && p[0].equals("account") && p[2].equals("avatar") && get) {
            return avatar(p[1]);
        }
        if (p.length < 3 || !p[0].equals("services") || !p[1].equals("lexin")) {
            return json(404, fail("not_found", "No such service"));
        }
        if (p[2].equals("contacts") && me == null) {
            return json(401, fail("not_signed_in", "Please sign in first"));
        }
        switch (method + " " + join(p, 2)) {
            case "GET config/agreement":
                return agreement();
            case "GET app/version":
                return version(params);
            case "GET config/splash":
                return splash(params);
            case "POST account/login":
                return login(params);
            case "GET account/validate/mobile":
                return validate("mobile", params.get("mobile"));
            case "GET account/validate/username":
                return validate("username", params.get("username"));
            case "POST account/register":
                return register(params);
            case "POST account/register/captcha":
                return sendCode("register", params.get("mobile"), true);
            case "POST account/register/captcha/verify":
                if (!data.checkCode("register", params.get("mobile"), params.get("captcha"), false)) {
                    return no("wrong_code", "The code is wrong or used");
                }
                data.verifiedMobiles.add(params.get("mobile").trim());
                return ok();
            case "GET account/retrieve":
                return retrieve(params.get("account"));
            case "POST account/captcha":
                return resetCode(params);
            case "POST account/password/reset":
                return resetPassword(params);
            case "GET school/search":
                return searchSchools(params);
            case "GET class/name":
                StubData.SchoolClass c = data.findClass(String.valueOf(params.get("code")), true);
                return c == null ? no("unknown_class", "No class has this code") : ok("data", c.name);
            case "GET class/names":
                List<Object> found = new ArrayList<Object>();
                for (String code : String.valueOf(params.get("codes")).split(",")) {
                    StubData.SchoolClass named = data.findClass(code, true);
                    if (named != null) {
                        found.add(classModel(named));
                    }
                }
                return ok("list", found);
            case "GET contacts":
                return contacts(me, params.get("type"));
            case "POST contacts/add":
                return addContacts(me, params);
            case "GET contacts/search":
                return search(params.get("clause"), params.get("value"));
            case "GET contacts/relative":
                return relatives(me, params.get("type"));
            default:
                break;
        }
        if (p.length == 5 && p[2].equals("user") && p[4].equals("avatar") && get) {
            return avatar(p[3]);
        }
        if (p.length == 6 && p[2].equals("user") && join(p, 4).equals("update/password")) {
            return user(method + " update/password", p[3], params, files, me);
        }
        if (p.length == 5 && p[2].equals("school") && p[4].matches("levels|grades|classes") && get) {
            return schoolParts(data.findSchool(p[3]), p[4], params);
        }
        for (Routes r : moreRoutes) {
            Reply reply = r.route(method, join(p, 2), params, files, me);
            if (reply != null) {
                return reply;
            }
        }
        if (p.length >= 5 && p[2].equals("u")) {
            return user(method + " " + join(p, 4), p[3], params, files, me);
        }
        return json(404, fail("not_found", "No such service"));
    }

    /**
     * services/lexin/u/{uid}/... (and user/{uid}/update/password): the signed-in user's own account, profile,
     * school and classes.
     */
    private Reply user(String call, String uid, Map<String, String> params, Map<String, byte[]> files,
            StubData.Account me) {
        if (me != null && call.equals("GET classes") && data.findById(uid) != null) {
            List<Object> list = new ArrayList<Object>();
            for (StubData.SchoolClass c : data.classesOf(data.findById(uid))) {
                list.add(classModel(c));
            }
            return ok("list", list);
        }
        if (me == null || !me.id.equals(uid)) {
            return no("not_signed_in", "Please sign in as this user first");
        }
        String mobile = params.get("mobile");
        switch (call) {
            case "GET info":
                return info(me);
            case "POST info":
                return saveInfo(me, params.get("name"), params.get("stdno"));
            case "GET parents":
                List<Object> parents = new ArrayList<Object>();
                for (StubData.Account a : data.relativesOf(me, true, false)) {
                    parents.add(map("id", a.id, "name", nameOf(a),
                            "relation", a.relation == 0 ? null : String.valueOf(a.relation)));
                }
                return ok("parentsList", parents);
            case "POST relation":
                int relation = parseInt(params.get("relation"), 0);
                StubData.Account child = data.childOf(me);
                if (child == null) {
                    return no("no_child", "Bind your child's account first");
                }
                if (relation != 1 && relation != 2) {
                    return no("invalid_relation", "The relation is 1 (father) or 2 (mother)");
                }
                me.relation = relation;
                return ok("childName", nameOf(child));
            case "POST school/join":
                StubData.School school = data.findSchool(params.get("schoolId"));
                if (school == null) {
                    return no("unknown_school", "No such school");
                }
                data.joinSchool(me, school);
                return ok("verify", school.review);
            case "POST class/join/code":
                return joinClass(me, params.get("code"), true);
            case "POST class/join/id":
                return joinClass(me, params.get("classId"), false);
            case "POST child/class/join":
                StubData.Account student = data.findById(String.valueOf(params.get("studentId")));
                if (student == null || !student.id.equals(me.childId)) {
                    return no("not_your_child", "This student is not bound to you");
                }
                return joinClass(student, params.get("code"), true);
            case "POST class/create":
                return createClass(me, params.get("name"), params.get("gradeId"),
                        params.get("schoolId") != null ? params.get("schoolId") : me.schoolId);
            case "POST parent/bind/captcha":
                StubData.Account taken = data.findByLogin(mobile);
                if (me.type != StubData.TYPE_STUDENT || taken != null && taken.type != StubData.TYPE_PARENT) {
                    return no("not_parent", "Only a student binds a parent's mobile");
                }
                return sendCode("bind", mobile, false);
            case "POST parent/bind":
                return bindParent(me, mobile, params.get("captcha"));
            case "POST mobile/captcha":
                return sendCode("mobile", mobile, true);
            case "POST email":
                String email = params.get("email") == null ? "" : params.get("email").trim();
                StubData.Account holder = data.findByLogin(email);
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return no("invalid_email", "This is not an e-mail address");
                }
                if (holder != null && holder != me) {
                    return no("occupied", "This e-mail is taken already");
                }
                me.email = email;
                return ok("email", email);
            case "POST avatar":
                if (!isPicture(files.get("file0"))) {
                    return no("bad_picture", "Send a picture (PNG, JPEG or GIF, at most 2 MB) as file0");
                }
                me.avatar = files.get("file0");
                return ok();
            case "GET bind/list":
                List<Object> roles = new ArrayList<Object>();
                for (StubData.Account a : data.getAccounts()) {
                    if (a != me && (me.bound.contains(a.id) || a.bound.contains(me.id))) {
                        roles.add(map("id", a.id, "userName", a.userName, "name", a.name, "type", a.type));
                    }
                }
                return ok("list", roles);
            case "POST bind/role":
                return bindChild(me, mobile, params.get("studentId"), params.get("name"), params.get("type"));
            case "POST update/password":
                return updatePassword(me, params.get("oldPwd"), params.get("newPwd"));
            case "POST mobile":
                StubData.Account other = data.findByLogin(mobile);
                if (other != null && other != me) {
                    return no("occupied", "This mobile is taken already");
                }
                if (!data.checkCode("mobile", mobile, params.get("captcha"), true)) {
                    return no("wrong_code", "The code is wrong or used");
                }
                me.mobile = mobile.trim();
                return ok();
            default:
                return json(404, fail("not_found", "No such service"));
        }
    }

    /** More services/lexin/... handlers (path without that prefix); null when a path is not theirs. */
    interface Routes {
        Reply route(String method, String path, Map<String, String> params, Map<String, byte[]> files,
                StubData.Account me);
    }

    private Reply login(Map<String, String> params) {
        StubData.Account a = data.authenticate(params.get("username"), params.get("password"));
        if (a == null) {
            return no("invalid_credentials", "Wrong user name or password");
        }
        if (a.status < 0) {
            return no("account_disabled", "This account has been disabled");
        }
        Map<String, Object> answer = map("success", true, "token", data.issueToken(a), "user", contact(a),
                // a teacher of a school may create its classes
                "createClass", a.type == StubData.TYPE_TEACHER && a.schoolId != null,
                // the plus menu: a class's members publish essays; a school's directors school notices too
                "publishEssay", !data.classesOf(a).isEmpty(), "schoolNotice", a.director);
        if (xmpp != null) {
            answer.put("xmppDomain", xmppDomain);
            answer.put("xmppPort", xmpp.getPort());
        }
        return json(200, answer);
    }

    private Reply updatePassword(StubData.Account me, String oldPwd, String newPwd) {
        if (oldPwd == null || !oldPwd.equals(me.password)) {
            return no("wrong_password", "The old password is wrong");
        }
        if (newPwd == null || newPwd.length() < 6) {
            return no("weak_password", "The new password needs at least 6 characters");
        }
        data.setPassword(me, newPwd);
        return ok();
    }

    private Reply agreement() {
        StubData.Agreement agreement = data.getAgreement();
        StubData.School school = data.getSchools().get(0);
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
            return no("no_version", "No version for this platform");
        }
        return ok("versionCode", v.versionCode, "versionName", v.versionName, "url", v.url,
                "description", v.description);
    }

    /** what = "mobile" or "username"; success means the value is free. */
    private Reply validate(String what, String value) {
        if (value == null || value.trim().length() == 0) {
            return no("empty", "Nothing to check");
        }
        if (what.equals("mobile") && !isMobile(value.trim())) {
            return no("invalid_mobile", "This is not a mobile number");
        }
        if (data.findByLogin(value) != null) {
            return no("occupied", "This account is taken already");
        }
        return ok();
    }

    /**
     * role "student" registers a user name (a mobile whose code was verified: a teacher); "parent" and "teacher"
     * a mobile. inviteCode: the inviter's id or user name.
     */
    private Reply register(Map<String, String> params) {
        String role = params.get("role");
        String account = params.get("username");
        String password = params.get("password");
        String invite = params.get("inviteCode");
        int type = "teacher".equals(role) ? StubData.TYPE_TEACHER : "parent".equals(role) ? StubData.TYPE_PARENT
                : "student".equals(role) ? StubData.TYPE_STUDENT : -1;
        if (type < 0) {
            return no("invalid_role", "Unknown role: " + role);
        }
        if (account == null || account.trim().length() < 5 || account.trim().length() > 40) {
            return no("invalid_account", "The account needs 5 to 40 characters");
        }
        if (password == null || password.length() < 6) {
            return no("weak_password", "The password needs at least 6 characters");
        }
        account = account.trim();
        boolean mobile = isMobile(account);
        if (type != StubData.TYPE_STUDENT && !mobile) {
            return no("invalid_mobile", "Teachers and parents register with a mobile number");
        }
        if (data.findByLogin(account) != null) {
            return no("occupied", "This account is taken already");
        }
        StubData.Account inviter = null;
        if (invite != null && invite.trim().length() > 0) {
            inviter = data.findById(invite.trim());
            if (inviter == null) {
                inviter = data.findByLogin(invite.trim());
            }
            if (inviter == null) {
                return no("invalid_invite", "Unknown invite code");
            }
        }
        // The app's RegistAccountTask sends only "parent" or "student"; a "student" whose mobile passed the
        // registration code check came through the teacher form (students register a user name, without code).
        if (data.verifiedMobiles.remove(account) && type == StubData.TYPE_STUDENT) {
            type = StubData.TYPE_TEACHER;
        }
        StubData.Account a = data.createAccount(account, mobile ? account : null, null, password, type, null);
        if (inviter != null) {
            data.addFriend(a, inviter);
        }
        return ok("msg", "Registered", "message", "Registered", "userId", a.id);
    }

    /** Issues a password-reset code for a mobile (or e-mail) of an account; GET stub/codes/{it} reads it. */
    private Reply resetCode(Map<String, String> params) {
        String account = params.get("mobile") != null ? params.get("mobile") : params.get("email");
        StubData.Account a = data.findByLogin(account);
        if (a == null || !(account.trim().equals(a.mobile) || account.trim().equalsIgnoreCase(a.email))) {
            return no("unknown_account", "No account has this mobile or e-mail");
        }
        data.issueCode("reset", account);
        return ok("msg", "A code has been sent to " + account.trim());
    }

    private Reply resetPassword(Map<String, String> params) {
        String account = params.get("account");
        String password = params.get("password");
        StubData.Account a = data.findByLogin(account);
        if (a == null) {
            return no("unknown_account", "No account has this mobile or e-mail");
        }
        if (password == null || password.length() < 6) {
            return no("weak_password", "The password needs at least 6 characters");
        }
        if (!data.checkCode("reset", account, params.get("captcha"), true)) {
            return no("wrong_code", "The code is wrong or used");
        }
        data.setPassword(a, password);
        return ok();
    }

    /** The school's splash picture, when the school has one newer than the client's time. */
    private Reply splash(Map<String, String> params) {
        StubData.School school = data.findSchool(params.get("schoolId"));
        if (school == null || school.splashTime <= 0) {
            return no("no_splash", "No splash picture");
        }
        long time = parseLong(params.get("time"));
        if (time >= school.splashTime) {
            return no("no_newer_splash", "No newer splash picture");
        }
        int w = size(params.get("width"), 720);
        int h = size(params.get("height"), 1280);
        return ok("time", school.splashTime,
                "url", "stub/splash/" + school.id + ".png?width=" + w + "&height=" + h);
    }

    /** Draws the splash picture: a clover on the school's colour. */
    private Reply splashPicture(String schoolId, Map<String, String> params) {
        StubData.School school = data.findSchool(schoolId.replaceFirst("\\.png$", ""));
        if (school == null || !schoolId.endsWith(".png")) {
            return json(404, fail("not_found", "No such picture"));
        }
        int w = size(params.get("width"), 720);
        int h = size(params.get("height"), 1280);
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

    /**
     * Files under the download folder (setting stub.download.dir, default stubs/server/download), e.g. the apk;
     * the apk of the offered version, when no such file is there, is a small package that the server makes.
     */
    private Reply download(String name) {
        File dir = new File(System.getProperty("stub.download.dir", "stubs/server/download"));
        File file = new File(dir, name);
        try {
            StubData.Version v = data.getVersion();
            if (!file.isFile() && v != null && ("download/" + name).equals(v.url)) {
                return new Reply(200, "application/vnd.android.package-archive", madeApk(v));
            }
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

    /** A zip (the form of an apk) that names the version and holds its description. */
    private static byte[] madeApk(StubData.Version v) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out);
        java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry("assets/version.txt");
        entry.setTime(v.versionCode * 1000L); // the same bytes each time it is asked for
        zip.putNextEntry(entry);
        zip.write((v.versionCode + " " + v.versionName + "\n" + v.description + "\n").getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return out.toByteArray();
    }

    private Reply contacts(StubData.Account me, String type) {
        String t = type == null || type.length() == 0 ? "all" : type;
        return json(200, map("type", t, "teachers", contacts(me, t, "teacher", StubData.TYPE_TEACHER),
                "parents", contacts(me, t, "parent", StubData.TYPE_PARENT),
                "students", contacts(me, t, "student", StubData.TYPE_STUDENT),
                "admins", contacts(me, t, "admin", StubData.TYPE_ADMIN)));
    }

    /** The contacts of one type, when the asked type is "all" or its role. */
    private List<Object> contacts(StubData.Account me, String asked, String role, int type) {
        List<Object> list = new ArrayList<Object>();
        if (asked.equals("all") || asked.equals(role)) {
            for (StubData.Account a : data.contactsOf(me)) {
                if (a.type == type) {
                    list.add(contact(a));
                }
            }
        }
        return list;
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
                return no("unknown_contact", "No such contact: " + id.trim());
            }
            others.add(other);
        }
        if (others.isEmpty()) {
            return no("no_contact", "No contact given");
        }
        for (StubData.Account other : others) {
            data.addFriend(me, other);
        }
        return ok("added", others.size());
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
        StubData.School school = data.findSchool(a.schoolId);
        return map("id", a.id, "userName", a.userName, "name", a.name, "type", a.type, "schoolId", a.schoolId,
                "classId", a.classId, "mobile", a.mobile, "email", a.email, "avatarUrl", a.avatarUrl,
                "director", a.director, "ecampus", a.ecampus, "status", a.status, "apps", a.apps,
                "loadingLatestTime", school == null ? 0L : school.splashTime);
    }

    /** "Sends" a code for purpose to a mobile (read at stub/codes/{mobile}); mustBeFree: the mobile has no account. */
    private Reply sendCode(String purpose, String mobile, boolean mustBeFree) {
        if (mobile == null || !isMobile(mobile.trim())) {
            return no("invalid_mobile", "This is not a mobile number");
        }
        if (mustBeFree && data.findByLogin(mobile) != null) {
            return no("occupied", "This mobile is taken already");
        }
        data.issueCode(purpose, mobile);
        return ok("msg", "A code has been sent to " + mobile.trim());
    }

    /** What the password-reset screens need: the account's login name and its mobile and e-mail. */
    private Reply retrieve(String account) {
        StubData.Account a = data.findByLogin(account);
        if (a == null) {
            return no("unknown_account", "No account has this name, mobile or e-mail");
        }
        return ok("account", a.userName, "email", a.email, "mobile", a.mobile);
    }

    /** Schools whose name holds the given text; page counts from 1. */
    private Reply searchSchools(Map<String, String> params) {
        String name = params.get("name") == null ? "" : params.get("name").trim().toLowerCase();
        int limit = Math.max(1, parseInt(params.get("limit"), 20));
        int skip = (Math.max(1, parseInt(params.get("page"), 1)) - 1) * limit;
        List<Object> list = new ArrayList<Object>();
        for (StubData.School s : data.getSchools()) {
            if (s.name.toLowerCase().contains(name) && skip-- <= 0 && list.size() < limit) {
                list.add(map("id", s.id, "name", s.name, "review", s.review));
            }
        }
        return ok("list", list);
    }

    /** A school's levels, the grades of a level (levelId) or the classes of a grade (gradeId). */
    private Reply schoolParts(StubData.School school, String what, Map<String, String> params) {
        if (school == null) {
            return no("unknown_school", "No such school");
        }
        List<Object> list = new ArrayList<Object>();
        for (StubData.Level level : school.levels) {
            if (what.equals("levels")) {
                list.add(map("id", level.id, "name", level.name));
            }
            for (StubData.Grade g : level.grades) {
                if (what.equals("grades") && level.id.equals(params.get("levelId"))) {
                    list.add(map("id", g.id, "name", g.name, "levelId", level.id));
                }
                for (StubData.SchoolClass c : g.classes) {
                    if (what.equals("classes") && g.id.equals(params.get("gradeId"))) {
                        list.add(map("id", c.id, "name", c.name, "code", c.code, "gradeId", g.id));
                    }
                }
            }
        }
        return ok("list", list);
    }

    /** A class as the app's ClassModel reads it. */
    private static Map<String, Object> classModel(StubData.SchoolClass c) {
        return map("id", c.id, "name", c.name, "code", c.code, "gradeId", c.grade.id, "gradeName", c.grade.name,
                "schoolId", c.grade.school.id, "schoolName", c.grade.school.name);
    }

    /** PerfectInfoFragment.PersonalInfo; a parent's school and class are its child's when it has none itself. */
    private Reply info(StubData.Account me) {
        StubData.Account child = data.childOf(me);
        StubData.School school = data.findSchool(me.schoolId != null || child == null ? me.schoolId : child.schoolId);
        List<StubData.SchoolClass> classes = data.classesOf(me);
        StringBuilder parents = new StringBuilder();
        for (StubData.Account a : data.relativesOf(me, true, false)) {
            parents.append(parents.length() > 0 ? ", " : "").append(nameOf(a));
        }
        boolean verify = school != null && school.review;
        // a parent without a child gets no child name: the page's child row shows "not bound" and offers linking one
        String childName = child != null ? nameOf(child) : null;
        return ok("verify", verify, "stdno", me.stdno, "name", me.name, "email", me.email, "mobile", me.mobile,
                "childName", childName, "childUid", child == null ? null : child.id,
                "className", classes.isEmpty() ? null : classes.get(0).name,
                "parentName", parents.length() == 0 ? null : parents.toString(),
                "schoolName", school == null ? null : school.name,
                "schoolId", school == null ? null : verify ? "-1" : school.id);
    }

    /** Name (all but parents need one) and student number (students; once given it may not be cleared). */
    private Reply saveInfo(StubData.Account me, String name, String stdno) {
        name = name == null ? "" : name.trim();
        stdno = stdno == null ? "" : stdno.trim();
        if (name.length() > 40 || stdno.length() > 20) {
            return no("too_long", "The name may have 40 characters, the student number 20");
        }
        if (name.length() == 0 && me.type != StubData.TYPE_PARENT) {
            return no("empty_name", "Please enter your name");
        }
        if (me.type == StubData.TYPE_STUDENT && stdno.length() == 0 && me.stdno != null) {
            return no("empty_stdno", "The student number may not be cleared");
        }
        if (name.length() > 0) {
            me.name = name;
        }
        if (me.type == StubData.TYPE_STUDENT && stdno.length() > 0) {
            me.stdno = stdno;
        }
        return ok();
    }

    /** Puts an account in the class of a join code (byCode) or id; verify = its school reviews joins. */
    private Reply joinClass(StubData.Account who, String key, boolean byCode) {
        StubData.SchoolClass c = key == null ? null : data.findClass(key, byCode);
        if (c == null) {
            return no("unknown_class", byCode ? "No class has this code" : "No such class");
        }
        data.joinClass(who, c);
        return ok("classId", c.id, "className", c.name, "schoolName", c.grade.school.name,
                "verify", c.grade.school.review);
    }

    /** A teacher or admin adds a class to a grade of the school; a teacher joins it. */
    private Reply createClass(StubData.Account me, String name, String gradeId, String schoolId) {
        if (me.type != StubData.TYPE_TEACHER && me.type != StubData.TYPE_ADMIN) {
            return no("not_teacher", "Only teachers make classes");
        }
        StubData.Grade grade = data.findGrade(gradeId);
        if (grade == null || !grade.school.id.equals(schoolId)) {
            return no("unknown_grade", "No such grade in this school");
        }
        if (name == null || name.trim().length() == 0 || name.trim().length() > 40) {
            return no("invalid_name", "The class needs a name of at most 40 characters");
        }
        for (StubData.SchoolClass c : grade.classes) {
            if (c.name.equalsIgnoreCase(name.trim())) {
                return no("class_exists", "This grade has a class of this name already");
            }
        }
        StubData.SchoolClass c = data.createClass(grade, name.trim());
        if (me.type == StubData.TYPE_TEACHER) {
            data.joinClass(me, c);
        }
        return ok("classId", c.id, "code", c.code);
    }

    /** A student binds the parent account of a mobile, with the code sent to it by parent/bind/captcha. */
    private Reply bindParent(StubData.Account me, String mobile, String code) {
        StubData.Account parent = data.findByLogin(mobile);
        if (me.type != StubData.TYPE_STUDENT || parent == null || parent.type != StubData.TYPE_PARENT
                || !mobile.trim().equals(parent.mobile)) {
            return no("unknown_parent", "No parent account has this mobile");
        }
        if (parent.childId != null && !parent.childId.equals(me.id)) {
            return no("bound_elsewhere", "This parent is bound to another child");
        }
        if (!data.checkCode("bind", mobile, code, true)) {
            return no("wrong_code", "The code is wrong or used");
        }
        parent.childId = me.id;
        return ok();
    }

    /** A parent names its child by student number and name; type 1: it becomes the child's parent. */
    private Reply bindChild(StubData.Account me, String mobile, String stdno, String name, String type) {
        if (me.type != StubData.TYPE_PARENT || !"1".equals(type)) {
            return no("not_parent", "Only a parent binds a child (type 1)");
        }
        if (mobile != null && me.mobile != null && !mobile.trim().equals(me.mobile)) {
            return no("wrong_mobile", "This is not your mobile");
        }
        StubData.Account child = null;
        for (StubData.Account a : data.getAccounts()) {
            if (a.type == StubData.TYPE_STUDENT && a.stdno != null && a.stdno.equals(String.valueOf(stdno).trim())
                    && a.name != null && a.name.equalsIgnoreCase(String.valueOf(name).trim())) {
                child = a;
            }
        }
        if (child == null) {
            return no("unknown_student", "No student has this number and name");
        }
        if (me.childId != null && !me.childId.equals(child.id)) {
            return no("bound_elsewhere", "You are bound to another child");
        }
        me.childId = child.id;
        return ok();
    }

    /** A PNG, JPEG or GIF picture of at most 2 MB. */
    private static boolean isPicture(byte[] b) {
        try {
            return b != null && b.length <= 2 << 20 && ImageIO.read(new java.io.ByteArrayInputStream(b)) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** The uploaded avatar of an account. */
    private Reply avatar(String uid) {
        StubData.Account a = data.findById(uid);
        if (a == null || a.avatar == null) {
            return json(404, fail("no_avatar", "No avatar"));
        }
        byte[] b = a.avatar;
        String type = b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' ? "image/png"
                : b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 ? "image/jpeg"
                : b.length > 3 && b[0] == 'G' && b[1] == 'I' ? "image/gif" : "application/octet-stream";
        return new Reply(200, type, b);
    }

    static String nameOf(StubData.Account a) {
        return a.name != null && a.name.length() > 0 ? a.name : a.userName;
    }

    /** "teacher", "parent", "student" or "admin", as the app names roles. */
    static String roleOf(StubData.Account a) {
        return a.type == StubData.TYPE_TEACHER ? "teacher" : a.type == StubData.TYPE_PARENT ? "parent"
                : a.type == StubData.TYPE_STUDENT ? "student" : "admin";
    }

    /** A chat message from an account (null: the server) to an account, over the XMPP server when it runs. */
    void sendXmpp(String fromId, String toId, String body) {
        if (xmpp != null) {
            xmpp.send(fromId, toId, body);
        }
    }

    // ---- helpers ----

    /** A seed file: stubs/server/stubserver/{name}.json, or the file that system property stub.{name} names. */
    static <T> T seed(String name, Class<T> type) throws IOException {
        try (Reader reader = Files.newBufferedReader(new File(System.getProperty("stub." + name,
                "stubs/server/stubserver/" + name + ".json")).toPath(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, type);
        }
    }

    Reply json(int status, Object body) {
        return new Reply(status, "application/json", gson.toJson(body));
    }

    /** A success answer with more keys (a "msg" given replaces the empty one). */
    Reply ok(Object... more) {
        Map<String, Object> answer = map("success", true, "msg", "");
        answer.putAll(map(more));
        return json(200, answer);
    }

    Reply no(String code, String message) {
        return json(200, fail(code, message));
    }

    private static String join(String[] parts, int from) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < parts.length; i++) {
            b.append(i > from ? "/" : "").append(parts[i]);
        }
        return b.toString();
    }

    static Map<String, Object> fail(String code, String message) {
        return map("success", false, "code", code, "msg", message, "message", message);
    }

    static Map<String, Object> map(Object... keysAndValues) {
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

    /** multipart/form-data: text parts into params, file parts (those with a filename) into files. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
            Map<String, byte[]> files) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int at = text.indexOf(delimiter);
        while (at >= 0 && !text.startsWith("--", at + delimiter.length())) {
            int headStart = at + delimiter.length() + 2;
            int headEnd = text.indexOf("\r\n\r\n", headStart);
            int next = text.indexOf("\r\n" + delimiter, headStart);
            if (headEnd < 0 || next < headEnd) {
                return;
            }
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
            if (name.find()) {
                if (head.contains("filename=")) {
                    files.put(name.group(1), value);
                    java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                    params.put(name.group(1) + ".name", file.find() ? file.group(1) : null);
                } else {
                    params.put(name.group(1), new String(value, StandardCharsets.UTF_8));
                }
            }
            at = next + 2;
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

    static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The page asked for ("page" from 1, "limit", else the given limit). */
    static <T> List<T> page(List<T> all, Map<String, String> params, int limit) {
        int size = Math.max(1, parseInt(params.get("limit"), limit));
        int from = Math.min(all.size(), (Math.max(1, parseInt(params.get("page"), 1)) - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    /** A picture side in pixels, 1 to 4096. */
    private static int size(String s, int fallback) {
        return Math.max(1, Math.min(4096, parseInt(s, fallback)));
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
